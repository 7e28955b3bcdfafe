/*
 * Hands back the given stream itself; length and keyLength are not used.
 */
package com.cc.dsmm.utils;

import java.io.InputStream;

/**
 * 资源解密的占位实现: 不做任何解码，原样返回数据。PayView 的资源 w、z 是普通的占位图片
 */
public class FileEncryptUtils {

	public static InputStream decryptToByte(InputStream in, int length, int keyLength) {
		return in;
	}
}
