/*
 * Holds static file helpers that share no state; each one works only on the File, number or stream
 * passed to it.
 */
package com.cc.dsmm.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 文件工具类: 删除文件夹、大小和时间的显示文本、读取文本
 */
public class FileUtils {

	/**
	 * 删除文件或整个文件夹
	 */
	public static void deleteDir(File dir) {
		// Children are deleted first because a folder can only be removed when empty. For a plain
		// file, listFiles gives null and the file is simply deleted.
		File[] files = dir.listFiles();
		if (files != null) {
			for (File file : files) {
				deleteDir(file);
			}
		}
		dir.delete();
	}

	/**
	 * 字符串 s 中 c 出现的次数
	 */
	public static int getCharNumInString(String s, String c) {
		int num = 0;
		int index = s.indexOf(c);
		while (index != -1) {
			num++;
			// The search restarts after each match, so matches never overlap: "aaaa" with "aa"
			// counts 2.
			index = s.indexOf(c, index + c.length());
		}
		return num;
	}

	/**
	 * 文件大小文本，例: 1536 字节为 "1.5KB"
	 */
	public static String getFileSize(long size) {
		DecimalFormat df = new DecimalFormat("#.##");
		// Bounds are exclusive: 1023 gives "1023B" and 1024 gives "1KB". "#.##" keeps at most two
		// decimals and drops trailing zeros, so 1048576 gives "1MB".
		if (size < 1024) {
			return new StringBuffer().append(size).append("B").toString();
		} else if (size < 1024 * 1024) {
			return new StringBuffer().append(df.format(size / 1024.0)).append("KB").toString();
		} else if (size < 1024 * 1024 * 1024) {
			return new StringBuffer().append(df.format(size / 1048576.0)).append("MB").toString();
		}
		return new StringBuffer().append(df.format(size / 1073741824.0)).append("GB").toString();
	}

	public static String getFileSize(File file) {
		return getFileSize(file.length());
	}

	public static String getFileTime(long time) {
		// Formats in the device's default time zone.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(time));
	}

	/**
	 * 文件夹下第一级文件夹的名称
	 */
	public static List<String> getFolderFristDir(String path) {
		List<String> list = new ArrayList<String>();
		// listFiles gives null when path is not a readable folder, which yields an empty list.
		// Otherwise the order follows listFiles.
		File[] files = new File(path).listFiles();
		if (files != null) {
			for (File file : files) {
				if (file.isDirectory()) {
					list.add(file.getName());
				}
			}
		}
		return list;
	}

	/**
	 * 读取全部文本(UTF-8)，保留换行
	 */
	public static String readFile(InputStream is) throws java.io.IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int len;
		while ((len = is.read(buffer)) != -1) {
			out.write(buffer, 0, len);
		}
		is.close();
		// Decoding only after all bytes are collected keeps multi-byte characters whole even when
		// a read splits them. The stream is closed here.
		return out.toString("UTF-8");
	}
}
