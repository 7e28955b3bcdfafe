/*
 * Holds one installed application's display name, package name, APK path, user-app flag and
 * selection flag as plain mutable fields, each with a getter and a setter; nothing is validated,
 * and every field starts null or false.
 */
package com.cc.dsmm.entity;

/**
 * 已安装应用的信息: 名称、包名、APK路径、是否用户应用、是否选中
 */
public class AppInfo {
	private String appName;
	private String packageName;
	private String apkPath;
	private boolean userApp;
	/**
	 * A new entry starts unselected until setCheck(true) is called.
	 */
	private boolean check = false;

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public String getAppName() {
		return this.appName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public String getPackageName() {
		return this.packageName;
	}

	public void setApkPath(String apkPath) {
		this.apkPath = apkPath;
	}

	public String getApkPath() {
		return this.apkPath;
	}

	public void setUserApp(boolean userApp) {
		this.userApp = userApp;
	}

	public boolean isUserApp() {
		return this.userApp;
	}

	public void setCheck(boolean check) {
		this.check = check;
	}

	public boolean isCheck() {
		return this.check;
	}
}
