/*
 * Process-wide statics shared across the app: the running MainActivity and application context,
 * five boolean options, the game data and search paths, and file paths under the app folder.
 * initPath must run before readSetting, since readSetting opens setting_file_path. readSetting
 * parses the file into a map and then assigns every field, so missing or unreadable keys fall back
 * to false or to computed paths, while writeSetting rewrites the whole file from the current
 * fields.
 */
package com.cc.dsmm.data;

import android.content.Context;

import com.cc.dsmm.MainActivity;
import com.cc.dsmm.utils.SDCardUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

/**
 * 全局状态: 当前界面、设置项和应用文件路径。设置文件每行 key=value，缺少的项取默认值
 */
public class DsSetting {
	/**
	 * Set in MainActivity.onCreate; CMessage and the obb defaults read it, so it is null until
	 * then.
	 */
	public static MainActivity activity;
	public static Context context;

	/**
	 * Starting values only; readSetting overwrites all five.
	 */
	public static boolean show_hide_file = false;
	public static boolean load_mods = false;
	public static boolean auto_start_game = false;
	public static boolean auto_search = false;
	public static boolean va_obb_data = false;

	public static String ROG_OBB_DATA_PATH;
	public static String SW_OBB_DATA_PATH;
	public static String search_path;

	//应用文件夹下的路径
	public static String MODS;
	public static String CACHE;
	public static String BACKUP;
	public static String setting_file_path;
	public static String mods_file;
	public static String patch_file;
	public static String mods_list_file_path;
	public static String mods_name_list_path;
	public static String patch_list_file_path;

	public static void initPath(File appDir) {
		MODS = new File(appDir, "mods").getPath();
		CACHE = new File(appDir, "cache").getPath();
		BACKUP = new File(appDir, "backup").getPath();
		setting_file_path = new File(appDir, "setting.txt").getPath();
		mods_file = new File(appDir, "mods.txt").getPath();
		patch_file = new File(appDir, "patch.txt").getPath();
		mods_list_file_path = new File(appDir, "mods_list.txt").getPath();
		mods_name_list_path = new File(appDir, "mods_name.txt").getPath();
		patch_list_file_path = new File(appDir, "patch_list.txt").getPath();
	}

	public static void readSetting() {
		Map<String, String> map = new HashMap<String, String>();
		try {
			File file = new File(setting_file_path);
			if (file.exists()) {
				BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
				String line;
				while ((line = reader.readLine()) != null) {
					// Lines without "=" are skipped and the key ends at the first "=", so values
					// may contain "="; e.g. "search_path=/a=b/" gives key search_path and value
					// "/a=b/". A repeated key keeps its last value.
					if (line.indexOf("=") != -1)
						map.put(line.substring(0, line.indexOf("=")), line.substring(line.indexOf("=") + 1));
				}
				reader.close();
			}
		} catch (Exception e) {
			// On a read error the map keeps what was read so far, and the assignments below still
			// run with defaults for the rest.
			CMessage.DiaInUiThreadNoButton("读取设置失败", e.getMessage());
		}
		// Only the exact text "true" turns an option on; "TRUE" or a missing key gives false.
		show_hide_file = "true".equals(map.get("show_hide_file"));
		load_mods = "true".equals(map.get("load_mods"));
		auto_start_game = "true".equals(map.get("auto_start_game"));
		auto_search = "true".equals(map.get("auto_search"));
		va_obb_data = "true".equals(map.get("va_obb_data"));
		// A key present with an empty value stays empty; only a missing key triggers the computed
		// default, which needs activity to be set.
		ROG_OBB_DATA_PATH = map.containsKey("ROG_OBB_DATA_PATH") ? map.get("ROG_OBB_DATA_PATH") : WriteSetting.getDontStarveObbPath(activity);
		SW_OBB_DATA_PATH = map.containsKey("SW_OBB_DATA_PATH") ? map.get("SW_OBB_DATA_PATH") : WriteSetting.getDontStarveSwObbPath(activity);
		search_path = map.containsKey("search_path") ? map.get("search_path") : SDCardUtils.getExtSDCardPaths().get(0) + "/";
	}

	public static void writeSetting() {
		try {
			// Overwrites the file with these eight keys in fixed order, so any other lines it held
			// are dropped.
			PrintWriter writer = new PrintWriter(new FileWriter(new File(setting_file_path), false));
			writer.println("show_hide_file=" + show_hide_file);
			writer.println("load_mods=" + load_mods);
			writer.println("auto_start_game=" + auto_start_game);
			writer.println("auto_search=" + auto_search);
			writer.println("va_obb_data=" + va_obb_data);
			writer.println("search_path=" + search_path);
			writer.println("ROG_OBB_DATA_PATH=" + ROG_OBB_DATA_PATH);
			writer.println("SW_OBB_DATA_PATH=" + SW_OBB_DATA_PATH);
			writer.close();
		} catch (Exception e) {
			CMessage.DiaInUiThreadNoButton("写入设置失败", e.getMessage());
		}
	}
}
