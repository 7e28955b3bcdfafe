/*
 * Builds the app list in one pass on the caller's thread over
 * PackageManager.getInstalledPackages(0). The flags value 0 asks for no extra package details,
 * since only applicationInfo is read. Each row starts unchecked, and rows keep the order the
 * package manager returns.
 */
package com.cc.dsmm.module;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.cc.dsmm.entity.AppInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the installed packages as AppInfo rows: label, package name, APK path (sourceDir) and
 * whether it is a user app (not FLAG_SYSTEM). Packages without an ApplicationInfo are skipped.
 */
public class AppInfoParser {

	public static List<AppInfo> getAppInfos(Context context) {
		List<AppInfo> infos = new ArrayList<AppInfo>();
		PackageManager pm = context.getPackageManager();
		for (PackageInfo packageInfo : pm.getInstalledPackages(0)) {
			ApplicationInfo app = packageInfo.applicationInfo;
			if (app == null) {
				continue;
			}
			AppInfo info = new AppInfo();
			// loadLabel gives the label the launcher would show for the app.
			info.setAppName(app.loadLabel(pm).toString());
			info.setPackageName(packageInfo.packageName);
			info.setApkPath(app.sourceDir);
			// The test is a bitwise AND: any flags value with the FLAG_SYSTEM bit set gives
			// userApp false, whatever its other bits are.
			info.setUserApp((app.flags & ApplicationInfo.FLAG_SYSTEM) == 0);
			info.setCheck(false);
			infos.add(info);
		}
		return infos;
	}
}
