/*
 * Orders zip entries with folders first, then by name ignoring case; sort changes the given list
 * in place.
 */
package com.cc.dsmm.utils;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.tools.zip.ZipEntry;

/**
 * 压缩包条目排列顺序(FileCompatator 的对应类)
 * 1、先显示文件夹(名称以"/"结尾) 后显示文件
 * 2、按字母表顺序 忽略大小写
 */
public class ZipEntryCompatator implements Comparator<ZipEntry> {

	@Override
	public int compare(ZipEntry e1, ZipEntry e2) {
		boolean d1 = e1.getName().endsWith("/");
		boolean d2 = e2.getName().endsWith("/");
		if (d1 && !d2) {
			return -1;
		} else if (d2 && !d1) {
			return 1;
		}
		// For example, "B/" comes before "a.txt", and "a.txt" comes before "B.txt".
		return e1.getName().compareToIgnoreCase(e2.getName());
	}

	public static void sort(List<ZipEntry> unsorted) {
		Collections.sort(unsorted, new ZipEntryCompatator());
	}
}
