/*
 * Edits single keys in a key=value settings file and works out default data paths for the two game
 * packages. ModifySetting rewrites the whole file with only the matching line changed, so other
 * keys, their order and unknown lines survive. getObbPath looks beside this app's own obb folder,
 * which is why it needs an Activity, and isNoObbDataApp judges a package by the size of its
 * installed APK.
 */
package com.cc.dsmm.data;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 设置文件(每行 key=value)的修改，以及两个游戏数据包的默认路径
 */
public class WriteSetting {

	/**
	 * Package names of the two games; getObbPath also uses them as folder names under the shared
	 * obb root.
	 */
	public static final String ROG_PACKAGE = "com.kleientertainment.doNotStarvePocket";
	public static final String SW_PACKAGE = "com.kleientertainment.doNotStarveShipwrecked";

	/**
	 * 替换 key 所在的行，没有时追加到末尾
	 */
	public static void ModifySetting(String path, String key, String value, Context context) {
		List<String> lines = new ArrayList<String>();
		boolean found = false;
		try {
			File file = new File(path);
			if (file.exists()) {
				BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
				String line;
				while ((line = reader.readLine()) != null) {
					// Matching key plus "=" keeps a key from matching a longer one it prefixes,
					// such as "a" against "ab=1"; every matching line is replaced, not only the
					// first.
					if (line.startsWith(key + "=")) {
						line = key + "=" + value;
						found = true;
					}
					lines.add(line);
				}
				reader.close();
			} else if (file.getParentFile() != null) {
				// Creates missing parent folders so the writer below can create the file.
				file.getParentFile().mkdirs();
			}
			// E.g. auto_search missing from a three-line file: the file is rewritten with four
			// lines, the new key last.
			if (!found)
				lines.add(key + "=" + value);
			PrintWriter writer = new PrintWriter(new FileWriter(file, false));
			for (String line : lines)
				writer.println(line);
			writer.close();
		} catch (Exception e) {
			CMessage.DiaInUiThreadNoButton("写入设置失败", e.getMessage());
		}
	}

	public static String getDontStarveObbPath(Activity activity) {
		return getObbPath(activity, ROG_PACKAGE);
	}

	public static String getDontStarveSwObbPath(Activity activity) {
		return getObbPath(activity, SW_PACKAGE);
	}

	/**
	 * obb根目录/包名/ 下的第一个 .obb 文件，没有时为 main.包名.obb
	 */
	private static String getObbPath(Activity activity, String packageName) {
		// getObbDir() is this app's own obb folder; its parent is the shared obb root, so dir is
		// root/packageName.
		File dir = new File(activity.getObbDir().getParent(), packageName);
		File[] files = dir.listFiles();
		if (files != null) {
			// Sorting makes the pick repeatable when several .obb files exist: the first in path
			// order wins.
			Arrays.sort(files);
			for (File file : files) {
				if (file.isFile() && file.getName().endsWith(".obb"))
					return file.getPath();
			}
		}
		// Returned even when the folder does not exist; nothing is created here.
		return new File(dir, "main." + packageName + ".obb").getPath();
	}

	/**
	 * 已安装且APK不小于 sizeMb MiB 时为真(数据包内置的版本)
	 */
	public static boolean isNoObbDataApp(String packageName, int sizeMb) {
		try {
			ApplicationInfo info = DsSetting.context.getPackageManager().getApplicationInfo(packageName, 0);
			// The 1024L factors keep the arithmetic in long, so large sizeMb values do not
			// overflow int; e.g. 100 gives 104857600 bytes.
			return new File(info.sourceDir).length() >= sizeMb * 1024L * 1024L;
		} catch (Exception e) {
			// Any failure, such as the package not being installed, reads as false.
			return false;
		}
	}
}
