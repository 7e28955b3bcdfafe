/*
 * Orders File objects so that directories come before plain files, comparing names alphabetically
 * and ignoring case within each group; sort applies this order to an array.
 */
package com.cc.dsmm.utils;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 文件列表排列顺序说明
 * 1、此处排列是按字母表顺序 忽略大小写
 * 2、先显示文件夹 后显示文件
 */
public class FileCompatator implements Comparator<File> {

	/**
	 * Example: a directory named "b" sorts before the file "A.txt". Paths that are neither
	 * directory nor file fall to the last branch and are ordered by name only.
	 */
	@Override
	public int compare(File f1, File f2) {
		 if (f1.isDirectory()&&f2.isDirectory()) {
			 return f1.getName().compareToIgnoreCase(f2.getName());
    	}else if(f1.isDirectory()&&f2.isFile()){
               return -1;
    	}else if(f2.isDirectory()&&f1.isFile()){
               return 1;
    	}else{
               return f1.getName().compareToIgnoreCase(f2.getName());
    	}
	}
	
	/**
	 * Arrays.asList is backed by the given array, so sorting also reorders the argument itself. On
	 * failure the input array is returned as it was.
	 */
	public static File[] sort(File[] unsorted) {
		try {
			List<File> files = Arrays.asList(unsorted);
			Collections.sort(files, new FileCompatator());
			return files.toArray(new File[files.size()]);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return unsorted;		
	}
	
}
