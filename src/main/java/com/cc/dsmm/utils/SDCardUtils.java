/*
 * Starts with the primary storage path, then adds roots taken from getExternalFilesDirs; without
 * DsSetting.context only the primary path is returned.
 */
package com.cc.dsmm.utils;

import android.os.Environment;

import com.cc.dsmm.data.DsSetting;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 存储卡路径: 主存储在前，其余存储卡(若有)在后
 */
public class SDCardUtils {

	public static List<String> getExtSDCardPaths() {
		List<String> paths = new ArrayList<String>();
		paths.add(Environment.getExternalStorageDirectory().getPath());
		if (DsSetting.context != null) {
			File[] dirs = DsSetting.context.getExternalFilesDirs(null);
			for (File dir : dirs) {
				// 去掉 /Android/data/包名/files 得到存储卡根目录
				if (dir != null && dir.getPath().indexOf("/Android/") != -1) {
					String root = dir.getPath().substring(0, dir.getPath().indexOf("/Android/"));
					if (!paths.contains(root))
						paths.add(root);
				}
			}
		}
		return paths;
	}
}
