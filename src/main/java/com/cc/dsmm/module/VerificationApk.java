/*
 * Checks that a game's data pack can be worked on before installation. Failures are reported in a
 * dialog; success is reported through the listener. verification picks the package name and pack
 * path from isRog, fails if that package is not installed, and fails if an existing pack cannot be
 * opened as a zip. It then ends in isObbExit, which fails if the pack is not a regular file.
 */
package com.cc.dsmm.module;

import android.app.Activity;
import android.content.pm.PackageManager;

import com.cc.dsmm.data.CMessage;
import com.cc.dsmm.data.DsSetting;
import com.cc.dsmm.data.WriteSetting;
import com.cc.dsmm.listener.VerificationObbExitListener;

import org.apache.tools.zip.ZipFile;

import java.io.File;

/**
 * 安装前检查游戏与数据包: isObbExit 只看数据包文件在不在; verification 还要求游戏已安装、数据包能作为压缩包打开。
 * 检查通过时回调 dontStarveObbBe(true), 否则用 CMessage 说明原因。
 */
public class VerificationApk {

	private Activity activity;
	private boolean isRog;
	private VerificationObbExitListener listener;

	public VerificationApk(Activity activity, boolean isRog) {
		this.activity = activity;
		this.isRog = isRog;
	}

	public void setVerificationObbExitListener(VerificationObbExitListener listener) {
		this.listener = listener;
	}

	public void isObbExit(String pack) {
		// A null pack counts as missing, and the message then shows "null".
		if (pack != null && new File(pack).isFile()) {
			// With no listener set, a passing check has no visible effect.
			if (listener != null)
				listener.dontStarveObbBe(true);
		} else {
			CMessage.DiaInUiThreadNoButton("数据包不存在", new StringBuffer().append("请检查数据包路径: ").append(pack).toString());
		}
	}

	public void verification() {
		String game = isRog ? "巨人国" : "海难";
		String pack = isRog ? DsSetting.ROG_OBB_DATA_PATH : DsSetting.SW_OBB_DATA_PATH;
		try {
			activity.getPackageManager().getPackageInfo(isRog ? WriteSetting.ROG_PACKAGE : WriteSetting.SW_PACKAGE, 0);
		} catch (PackageManager.NameNotFoundException e) {
			CMessage.DiaInUiThreadNoButton("验证失败", new StringBuffer().append("未安装饥荒").append(game).append("!").toString());
			return;
		}
		// A missing pack skips the zip test here and is reported by isObbExit instead.
		if (pack != null && new File(pack).isFile()) {
			try {
				// Opening and closing only proves the file opens as a zip; no entry is read.
				ZipFile zipFile = new ZipFile(pack);
				zipFile.close();
			} catch (Exception e) {
				CMessage.DiaInUiThreadNoButton("验证失败", new StringBuffer().append("数据包无法打开: ").append(pack).toString());
				return;
			}
		}
		isObbExit(pack);
	}
}
