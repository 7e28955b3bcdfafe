/*
 * Classifies a zip or folder by its names. Both zip checks scan the entry names from
 * ZipUtils.getZipAllEntry. Each returns 1 at the first root-level hit; otherwise it finishes the
 * scan and returns 2 if a hit one folder deep was seen, or 0. DirIsMod only checks for modinfo.lua
 * directly inside the folder.
 */
package com.cc.dsmm.module;

import com.cc.dsmm.utils.FileUtils;
import com.cc.dsmm.utils.ZipUtils;

import java.io.File;
import java.util.List;

/**
 * 判断压缩包/文件夹是不是模组或补丁。结构码: 0 不是, 1 在压缩包根目录, 2 在根目录下的一个文件夹里
 * (HandleMod / HandlePatch 按结构码去掉这层外壳文件夹)。
 */
public class VerificationMod {

	/** 补丁包含的游戏数据文件夹 */
	private static final String[] GAME_FOLDERS = {"scripts/", "images/", "anim/", "sound/", "levels/",
			"minimap/", "bigportraits/", "fonts/", "shaders/", "movies/"};

	/**
	 * 压缩包是否是模组: 1 根目录有 modinfo.lua, 2 根目录下一个文件夹里有 modinfo.lua, 否则 0
	 */
	public static int ZipIsMod(String zip) {
		int structure = 0;
		List<String> entrys = ZipUtils.getZipAllEntry(zip);
		for (String name : entrys) {
			if (name.equals("modinfo.lua")) {
				return 1;
			}
			// "abc/modinfo.lua" counts because it has one slash; "a/b/modinfo.lua" does not.
			if (name.endsWith("/modinfo.lua") && FileUtils.getCharNumInString(name, "/") == 1) {
				structure = 2;
			}
		}
		return structure;
	}

	/**
	 * 压缩包是否是补丁(游戏数据文件夹): 1 在根目录, 2 在根目录下一个文件夹里, 否则 0
	 */
	public static int ZipIsOtherFile(String zip) {
		int structure = 0;
		List<String> entrys = ZipUtils.getZipAllEntry(zip);
		for (String name : entrys) {
			for (String folder : GAME_FOLDERS) {
				if (name.startsWith(folder)) {
					return 1;
				}
				// Only the part after the first slash is tested. "abc/scripts/x.lua" gives 2, but
				// "a/b/scripts/x.lua" does not, because "b/scripts/" is not a listed folder.
				if (name.indexOf("/") != -1 && name.substring(name.indexOf("/") + 1).startsWith(folder)) {
					structure = 2;
				}
			}
		}
		return structure;
	}

	/**
	 * 文件夹是否是模组(含有 modinfo.lua)
	 */
	public static boolean DirIsMod(String dir) {
		return new File(dir, "modinfo.lua").isFile();
	}
}
