/*
 * Returns true at the first char in U+4E00 to U+9FA5; an empty string gives false.
 */
package com.cc.dsmm.utils;

/**
 * 字符工具: 判断是否含有中文
 */
public class CharUtils {

	public static boolean isChinese(String str) {
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			if (c >= '\u4e00' && c <= '\u9fa5')
				return true;
		}
		return false;
	}
}
