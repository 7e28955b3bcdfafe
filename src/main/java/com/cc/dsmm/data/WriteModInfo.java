/*
 * Reads and writes the app's mod record files, handing every write format to WritePatchInfo.
 * readMods builds a name-to-path map from "name=path" lines, keeps only paths that still exist,
 * and prunes stale lines from the file once enough have gathered. writeModsList and writeModsName
 * drop tag rows before writing, so those rows in a CMod list never reach the files.
 */
package com.cc.dsmm.data;

import android.content.Context;

import com.cc.dsmm.entity.CMod;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 模组配置文件的读写: WritePatchInfo 的模组版。"名称=路径" 文件与 "\&" 分隔的标记列表格式相同,
 * 所以写法直接交给 WritePatchInfo; 只有读取时模组文件夹也算有效路径(文件夹模组)。
 */
public class WriteModInfo {

	/**
	 * 读取模组配置文件中的模组列表(名称 -> 路径), 文件不存在时返回 null
	 * @param modsPath
	 * @param context
	 * @return
	 */
	public static Map<String, String> readMods(String modsPath, Context context) {
		Map<String, String> mods = null;
		List<String> errorstrings = null;
		BufferedReader bufferedReader = null;
		InputStreamReader fileInputStreamReader = null;
		try {
			// A missing file gives null rather than an empty map, so callers must check for null;
			// an existing empty file gives an empty map.
			if (!((new File(modsPath)).exists())) {
				return mods;
			}
			fileInputStreamReader = new InputStreamReader(new FileInputStream(new File(modsPath)), "UTF-8");
			bufferedReader = new BufferedReader(fileInputStreamReader);
			String readstring = "";
			mods = new HashMap<String, String>();
			errorstrings = new ArrayList<String>();
			while ((readstring = bufferedReader.readLine()) != null) {
				// Lines without "=" are ignored and never count as stale; a repeated name keeps
				// the last existing path.
				if (readstring.indexOf("=") != -1) {
					String key = readstring.substring(0, readstring.indexOf("="));
					String value = readstring.substring(readstring.indexOf("=") + 1);
					// 文件与文件夹都保留, 已不存在的路径记下待清理
					if (!(new File(value)).exists()) {
						// The whole raw line, not just the key, is recorded for pruning.
						errorstrings.add(readstring);
						continue;
					}
					mods.put(key, value);
				}
			}
		} catch (Exception e1) {
			// After a read error the dialog is shown and the entries gathered so far are still
			// returned.
			CMessage.DiaInUiThreadNoButton("读取配置文件出错", e1.getMessage());
		} finally {
			try {
				if (fileInputStreamReader != null)
					fileInputStreamReader.close();
				if (bufferedReader != null)
					bufferedReader.close();
				// Pruning starts only at five or more stale lines, so a few missing paths are
				// simply skipped on each read without rewriting the file; it runs after both
				// readers are closed.
				if (errorstrings != null && errorstrings.size() >= 5) {
					WritePatchInfo.deletePatchsItem(modsPath, errorstrings, context);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return mods;
	}

	/**
	 * 将模组列表写入配置文件(名称=路径)
	 */
	public static void writeMods(Context context, String modsPath, Set<String> mods) {
		WritePatchInfo.writePatchs(context, modsPath, mods);
	}

	/**
	 * 将模组标记写入列表文件, 标签行不写; 由 WritePatchInfo.readPatchsList 读回
	 */
	public static void writeModsList(String info_path, List<CMod> mods_list) {
		List<CMod> mods = new ArrayList<CMod>();
		for (CMod cMod : mods_list) {
			// Rows marked as tags are left out; the rest keep their order.
			if (!cMod.getIsTag()) {
				mods.add(cMod);
			}
		}
		WritePatchInfo.writePatchsList(info_path, mods);
	}

	/**
	 * 将模组名称写入文件, 一行一个, 标签行不写
	 */
	public static void writeModsName(String info_path, List<CMod> mods_list) {
		try {
			// The false flag overwrites the file on every call.
			FileWriter fileWriter = new FileWriter(new File(info_path), false);
			PrintWriter printWriter = new PrintWriter(fileWriter);
			for (CMod cMod : mods_list) {
				// Rows with a null name are skipped too, so the file holds one line per named mod
				// in list order.
				if (!cMod.getIsTag() && cMod.getName() != null) {
					printWriter.println(cMod.getName());
				}
			}
			printWriter.close();
			fileWriter.close();
		} catch (Exception e) {
			// A write error shows only a short toast, and the file may be left partly written.
			CMessage.ToaInUiThreadShort(e.getMessage());
		}
	}

	public static List<String> splitStringToList(String str) {
		return WritePatchInfo.splitStringToList(str);
	}
}
