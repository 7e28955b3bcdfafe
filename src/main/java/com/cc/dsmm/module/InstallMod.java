/*
 * Runs a mod install as an Android AsyncTask: a progress dialog is shown, the selected mods are
 * unpacked, a modsettings.lua is built, and the mods folder is appended into the game's data pack.
 * CZip is tried first, and Zip only when CZip cannot open the pack. While the pack is written, a
 * Timer polls the archive's progress every 500 ms and posts it to the dialog on the UI thread. On
 * success the game is started or a completion dialog is shown, and the temporary folders and the
 * .bak file are deleted.
 */
package com.cc.dsmm.module;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;

import com.cc.dsmm.data.CMessage;
import com.cc.dsmm.data.DsSetting;
import com.cc.dsmm.entity.CMod;
import com.cc.dsmm.fragment.RogDeleteModFragment;
import com.cc.dsmm.fragment.RogModListFragment;
import com.cc.dsmm.fragment.SwDeleteModFragment;
import com.cc.dsmm.fragment.SwModListFragment;
import com.cc.dsmm.listener.OnProgressChangeListener;
import com.cc.dsmm.utils.CZip;
import com.cc.dsmm.utils.CZipUtils;
import com.cc.dsmm.utils.FileUtils;
import com.cc.dsmm.utils.Zip;
import com.cc.dsmm.utils.ZipUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 代表安装Mod AsyncTask
 */
public class InstallMod extends AsyncTask<Object, String, Object> implements
		OnProgressChangeListener {

	/**
	 * Handles to the open pack. writeModSettings and the append methods both set them, and
	 * PlayerTimer polls czip in preference to zip.
	 */
	private Zip zip;
	private CZip czip;

	private ProgressDialog dialog;

	/**
	 * Full path of the game's data pack. Its parent directory name also gives the package to
	 * launch, and its directory holds the .bak file.
	 */
	private String GAME_OBB_DATA_PATH;

	/**
	 * Passed to setInstallModsSize on whichever archive does the append.
	 */
	private long modsSize = 0;

	private String game;

	private List<CMod> list;

	
	/**
	 * playTimer is non-null only while polling runs; startPlayerTimer and stopPlayerTimer change
	 * it under this object's lock.
	 */
	private TimerTask playTimer;
	private Timer timer;

	public void setList(List<CMod> list) {
		this.list = list;
	}

	public List<CMod> getList() {
		return list;
	}

	public void setModsSize(long modsSize) {
		this.modsSize = modsSize;
	}

	public long getModsSize() {
		return modsSize;
	}


	public InstallMod(String gameZipSitePath, String game) {
		GAME_OBB_DATA_PATH = gameZipSitePath;
		this.game = game;
	}

	// 开始安装
	public void installMods() {
		this.execute();
	}
	
	

	@Override
	public void onChange(int number) {
		// Lets HandleMod, which receives this task, report progress from the background thread
		// through the same UI-thread path as the timer.
		setProgInUI(number);
	}

	// 开始前
	@Override
	protected void onPreExecute() {
		
		dialog = new ProgressDialog(DsSetting.activity);
		dialog.setTitle("正在处理模组...");
		dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		// Progress values from onChange and multProg are shown against a maximum of 100.
		dialog.setMax(100);
		dialog.setCancelable(false);
		dialog.show();
	}

	// 后台运行
	@Override
	protected Object doInBackground(Object... params) {
		// true only when the mods went into the pack
		boolean appended = false;
		try {
			publishProgress("正在解压模组...");
			// An exception here goes to the catch, so nothing is appended and false is returned.
			new HandleMod(this).Advanced(GAME_OBB_DATA_PATH, list);
			publishProgress("正在添加模组...");
						
			startPlayerTimer();
			// Because of the short-circuit, the Zip path runs only when the CZip path fails. For
			// example, if CZip's constructor throws IOException("bad"), appendDsmm returns "bad",
			// which is not "true", and appendDsmmForZip is tried. Each path rewrites
			// modsettings.lua first.
			if (!appendDsmm().equals("true") && !appendDsmmForZip().equals("true"))
				CMessage.DiaInUiThreadNoButton("模组添加失败", "压缩包打开失败!!");
			else
				appended = true;
			// Stops polling before the task returns, so no progress is posted after onPostExecute.
			stopPlayerTimer();
		} catch (Exception e) {
			stopPlayerTimer();
			CMessage.DiaInUiThreadNoButton(null, e.getMessage());

		}
		return appended;
	}

	// 更新UI
	@Override
	protected void onProgressUpdate(String... values) {
		dialog.setTitle(values[0]);
	}

	// 完成后: 失败时只关掉进度框并刷新列表, 不提示完成、不启动游戏, 也不清除缓存(.bak 可能是数据包仅剩的副本)
	@Override
	protected void onPostExecute(Object result) {
		if (Boolean.TRUE.equals(result))
			isStartGame();
		else
			updataViewData();
	}

	// 退出
	@Override
	protected void onCancelled() {
		super.onCancelled();
	}

	// 获取包名
	private String getGamePakegeName(String gamePath) {
		// Takes the name of the pack's parent directory. For example, "a/b/pkg/data.obb" gives
		// "a/b/pkg" and then "pkg". A path with no "/" makes substring(0, -1) throw, so the whole
		// path is returned.
		String pakegeName = null;
		try {
			pakegeName = gamePath.substring(0, gamePath.lastIndexOf("/"));
			pakegeName = pakegeName.substring(pakegeName.lastIndexOf("/") + 1);
		} catch (Exception e) {
			pakegeName = gamePath;
			e.printStackTrace();
		}
		return pakegeName;
	}

	// 写出modsettings.lua文件
	private void writeModSettings() {

		try {
			// A set, so a folder that exists both on disk and in the pack gets only one Add line.
			Set<String> folderNames = new HashSet<String>();

			// 把可能有的单纯文件夹也加入数组里
			folderNames.addAll(FileUtils.getFolderFristDir(DsSetting.MODS));

			// 把已存在的文件夹也加入
			folderNames.addAll(ZipUtils.getAllMods(GAME_OBB_DATA_PATH));

			String readString = null;

			// Written into the MODS folder, so it is packed together with the mods under "mods".
			File newMod = new File(DsSetting.MODS + "/modsettings.lua");
			if (!newMod.exists()) {

				try {
					newMod.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}

			}

			// Reads the pack's current modsettings through CZipUtils, falling back to ZipUtils. If
			// both fail, readString stays null and a fresh file is written.
			try {
				czip = new CZip(GAME_OBB_DATA_PATH);
				readString = CZipUtils.readModsettings(GAME_OBB_DATA_PATH);
			} catch (Exception e) {
				try {
					zip = new Zip(GAME_OBB_DATA_PATH);
					readString = ZipUtils.readModsettings(GAME_OBB_DATA_PATH);
				} catch (Exception e1) {
					e.printStackTrace();
				}
			}

			// The false flag truncates, so every run rebuilds the file from scratch.
			FileWriter fw = new FileWriter(newMod, false);

			PrintWriter pw = new PrintWriter(fw);

			if (readString != null) {

				// The header lines are added only when the existing text lacks them; the old
				// content is then copied verbatim.
				if (!readString.contains("--  饥荒模组助手"))
					pw.println("--  饥荒模组助手");
				if (!readString.contains("--  作者: Example Dev"))
					pw.println("--  作者: Example Dev");
				pw.println(readString);
			} else {
				pw.println("--  饥荒模组助手");
				pw.println("--  作者: Example Dev");
			}

			for (String fileName : folderNames) { // 未处理多层Mod

				if (readString != null) {

					// This is a plain substring test. If the old text already contains Add("foo"),
					// no second line is written for foo.
					if (readString.contains("Add(\"" + fileName + "\")")) {
					} else {

						pw.println("Add(\"" + fileName + "\")");
						pw.flush();
						fw.flush();
					}
				} else {

					pw.println("Add(\"" + fileName + "\")");
					pw.flush();
					fw.flush();
				}
			}

			pw.close();
			fw.close();

		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	// 添加到压缩包 Common
	private String appendDsmm() {
		
		writeModSettings();

		try {
			czip = new CZip(GAME_OBB_DATA_PATH);
		} catch (IOException e) {
			return e.getMessage();
		}

		if (czip != null) {
			czip.setInstallModsSize(modsSize);
			// The pair is the local folder and its entry name inside the pack.
			czip.addFiles(new String[] { DsSetting.MODS, "mods" });
			czip.appendFiles();
		}
		// "true" is the success marker; any other return value is an exception message.
		return "true";
	}

	// 添加到压缩包 Zip
	private String appendDsmmForZip() {
		
		writeModSettings();

		try {
			zip = new Zip(GAME_OBB_DATA_PATH);
		} catch (IOException e) {
			return e.getMessage();
		}

		if (zip != null) {
			zip.setInstallModsSize(modsSize);
			zip.addFiles(new String[] { DsSetting.MODS, "mods" });
			zip.appendFiles();
		}
		return "true";
	}

	// ----是否启动游戏---
	public void isStartGame() {

		try {
			if (DsSetting.auto_start_game) {

				try {

					Intent mIntent = DsSetting.activity.getPackageManager()
							.getLaunchIntentForPackage(
									getGamePakegeName(GAME_OBB_DATA_PATH));
					DsSetting.activity.startActivity(mIntent);

				} catch (Exception e) {

					CMessage.ToaInUiThreadShort("启动游戏失败!!!");
				}

				// On this path the lists are refreshed and the dialog closed right after the
				// launch attempt.
				updataViewData();

			} else {

				AlertDialog.Builder builder = new AlertDialog.Builder(
						DsSetting.activity);
				builder.setCancelable(false);
				builder.setMessage("模组已全部安装完成!");
				builder.setNegativeButton("确定", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dia, int arg1) {

						updataViewData();
					}
				});

				builder.setNeutralButton("启动游戏", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dia, int arg1) {
						try {

							Intent mIntent = DsSetting.activity
									.getPackageManager()
									.getLaunchIntentForPackage(
											getGamePakegeName(GAME_OBB_DATA_PATH));
							DsSetting.activity.startActivity(mIntent);

						} catch (Exception e) {

							CMessage.ToaInUiThreadShort("启动游戏失败!!!");
						}

						updataViewData();
					}
				});

				builder.show();

			}
		} catch (Exception e) {

		} finally {

			// This runs as soon as the dialog is shown, before any button is pressed, so the cache
			// is cleared in both branches.
			clearCache();

		}

	}

	// 清除缓存
	private void clearCache() {
		try {

			if (new File(DsSetting.MODS).exists()) {

				FileUtils.deleteDir(new File(DsSetting.MODS));
			}
			if (new File(DsSetting.CACHE).exists()) {

				FileUtils.deleteDir(new File(DsSetting.CACHE));
			}

			// The .bak file sits beside the pack. For example, "a/b/data.obb" gives "a/b/.bak".
			String bakPath = GAME_OBB_DATA_PATH.substring(0,
					GAME_OBB_DATA_PATH.lastIndexOf("/") + 1).concat(".bak");

			if (new File(bakPath).exists())
				new File(bakPath).delete();
		} catch (Exception e) {

			CMessage.DiaInUiThreadNoButton("清除缓存出错", e.getMessage());
		}
	}

	public void updataViewData() {
		// Any other game value skips the list refresh, but the progress dialog is still dismissed
		// below.
		if (game.equals("巨人国")) {

			RogModListFragment.getInstance().updateData();
			RogModListFragment.getInstance().setCheckButtonIsCheck(false);
			RogDeleteModFragment.getInstance().setIsReData(true);
		} else if (game.equals("海难")) {

			SwModListFragment.getInstance().updateData();
			SwModListFragment.getInstance().setCheckButtonIsCheck(false);
			SwDeleteModFragment.getInstance().setIsReData(true);
		}
		if (dialog != null) {

			dialog.dismiss();
			dialog = null;
		}

	}

	// 定時器  自增
	protected synchronized void startPlayerTimer() {
		// Cancels any running timer first, so repeated calls never leave two pollers.
		stopPlayerTimer();
		if (playTimer == null) {
			playTimer = new PlayerTimer();
			timer = new Timer();
			// The first tick comes after 500 ms, then one every 500 ms.
			timer.schedule(playTimer, 500, 500);
		}
	}

	// 停止定时器
	protected synchronized void stopPlayerTimer() {
		try {

			if (playTimer != null) {
				playTimer.cancel();
				timer.cancel();
				// Only playTimer is cleared; the next start replaces timer with a new instance.
				playTimer = null;
			}

		} catch (Exception e) {

			e.printStackTrace();
		}
	}
	
	public class PlayerTimer extends TimerTask{

		@Override
		public void run() {
			// Runs on the Timer thread and reads progress only while the dialog is visible. The
			// dialog is read once, as the UI thread may set it to null meanwhile.
			ProgressDialog d = dialog;
			if(czip!=null && d!=null&&d.isShowing()){
				int x=czip.multProg();
				setProgInUI(x);
			}else if(zip!=null && d!=null&&d.isShowing()){
				int x=zip.multProg();
				setProgInUI(x);
			}
		}
		
	}
	
	/**
	 * ProgressDialog is touched only on the UI thread. The check runs there, so progress posted
	 * after dismissal is dropped.
	 */
	public synchronized void setProgInUI(final int progress){
		DsSetting.activity.runOnUiThread(new Runnable() {
						@Override
			public void run() {
				if (dialog != null && dialog.isShowing() == true)
				dialog.setProgress(progress);
			}

		});
	}
	
	// 结束提交
		public void exit(){
			
			
			// Passes true to setIsExit on each archive that has been created; this does not cancel
			// the AsyncTask itself.
			if(zip!=null)
				zip.setIsExit(new Boolean(true));
		
			if(czip!=null)
				czip.setIsExit(new Boolean(true));
			
		}

}
