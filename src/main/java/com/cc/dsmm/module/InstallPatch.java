/*
 * Applies a game patch as an AsyncTask, optionally running the back step first. The patch files
 * are unpacked into the CACHE folder and each top-level entry there is appended into the data
 * pack, with CZip tried first and Zip as the fallback. The progress dialog is built before the
 * task runs but shown only through a "show" progress marker, after the back step. A Timer polls
 * the archive's progress every 500 ms. On success the game is launched or a completion dialog is
 * shown, then the cache and the .bak file are deleted.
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
import com.cc.dsmm.fragment.PatchDeleteFragment;
import com.cc.dsmm.fragment.PatchInstallFragment;
import com.cc.dsmm.listener.OnProgressChangeListener;
import com.cc.dsmm.utils.CZip;
import com.cc.dsmm.utils.FileUtils;
import com.cc.dsmm.utils.Zip;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 代表安装游戏补丁 AsyncTask
 */
public class InstallPatch extends AsyncTask<Object, String, Object> implements
		OnProgressChangeListener {

	private Zip zip;
	private CZip czip;

	/**
	 * Chosen at construction; when true, AdvancedBack runs before unzipping, and the delete list
	 * is marked for reload.
	 */
	private boolean isBackPatch = false;

	/**
	 * Used only as an argument to AdvancedBack.
	 */
	private boolean isRog = true;
	private ProgressDialog dialog;

	/**
	 * Path of the game's data pack; it also gives the launch package name and the .bak location.
	 */
	private String GAME_OBB_DATA_PATH;

	private long modsSize = 0;

	private List<CMod> list;



	public void setIsRog(boolean isRog) {
		this.isRog = isRog;
	}

	public boolean isRog() {
		return isRog;
	}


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


	public InstallPatch(String gameZipSitePath, boolean isBackPatch) {
		GAME_OBB_DATA_PATH = gameZipSitePath;
		this.isBackPatch = isBackPatch;
	}

	// 开始安装
	public void installMods() {
		this.execute();
	}

	@Override
	public void onChange(int number) {
		setProgInUI(number);
	}

	// 开始前
	@Override
	protected void onPreExecute() {

		// Only configured here; the dialog becomes visible when onProgressUpdate receives "show".
		dialog = new ProgressDialog(DsSetting.activity);
		dialog.setTitle("正在处理...");
		dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		dialog.setMax(100);
		dialog.setCancelable(false);


	}

	// 后台运行
	@Override
	protected Object doInBackground(Object... params) {
		// true only when the patch went into the pack
		boolean appended = false;
		try {
			HandlePatch hp = new HandlePatch(this);
			if (isBackPatch)
				hp.AdvancedBack(GAME_OBB_DATA_PATH, list, isRog);

			// The "show" marker makes onProgressUpdate display the dialog instead of setting a
			// title.
			publishProgress("show");

			publishProgress("正在解压补丁...");
			hp.AdvancedUnZip(GAME_OBB_DATA_PATH, list);
			publishProgress("正在添加补丁...");

			startPlayerTimer();
			// The Zip path is tried only if CZip fails to open the pack. A non-"true" result from
			// both shows the failure dialog.
			if (!appendDsmm().equals("true") && !appendDsmmForZip().equals("true"))
				CMessage.DiaInUiThreadNoButton("补丁添加失败", "压缩包打开失败!!");
			else
				appended = true;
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
		// Values other than "show" are dialog titles.
		if (!values[0].equals("show"))
			dialog.setTitle(values[0]);
		else
			dialog.show();
	}

	// 完成后
	@Override
	protected void onPostExecute(Object result) {
		// Only a patch that went into the pack is followed by the success message, the game start
		// and the cache clearing; a failure has shown its message, and the progress is dismissed.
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
		String pakegeName = null;
		try {
			// Takes the parent directory name. For example, "a/b/pkg/data.obb" gives "pkg". A path
			// with no "/" makes substring throw, and the whole path is returned.
			pakegeName = gamePath.substring(0, gamePath.lastIndexOf("/"));
			pakegeName = pakegeName.substring(pakegeName.lastIndexOf("/") + 1);
		} catch (Exception e) {
			pakegeName = gamePath;
			e.printStackTrace();
		}
		return pakegeName;
	}



	// 添加到压缩包 Common
	private String appendDsmm() {

		try {
			czip = new CZip(GAME_OBB_DATA_PATH);
		} catch (IOException e) {
			return e.getMessage();
		}

		if (czip != null) {

			czip.setInstallModsSize(modsSize);

			File pathList = new File(DsSetting.CACHE);
			// Each top-level entry of CACHE goes into the pack root under its own name, so
			// "CACHE/foo" becomes "foo". If CACHE does not exist, list() returns null, and the
			// loop's exception is reported by doInBackground's catch.
			String[] files = pathList.list();
			for (int i = 0; i < files.length; i++) {

				String file = files[i];
				czip.addFiles(new String[] { DsSetting.CACHE + "/" + file, file });
			}

			czip.appendFiles();
		}
		return "true";
	}

	// 添加到压缩包 Zip
	private String appendDsmmForZip() {

		try {
			zip = new Zip(GAME_OBB_DATA_PATH);
		} catch (IOException e) {
			return e.getMessage();
		}

		if (zip != null) {
			zip.setInstallModsSize(modsSize);

			File pathList = new File(DsSetting.CACHE);
			String[] files = pathList.list();
			for (int i = 0; i < files.length; i++) {

				String file = files[i];
				zip.addFiles(new String[] { DsSetting.CACHE + "/" + file, file });
			}

			zip.appendFiles();
		}

		return "true";
	}

	// ----是否启动游戏---
	public void isStartGame() {

		try {
			// With auto start on, the launch is attempted at once, and a failed launch only shows
			// a toast.
			if (DsSetting.auto_start_game) {

				try {

					Intent mIntent = DsSetting.activity.getPackageManager()
							.getLaunchIntentForPackage(
									getGamePakegeName(GAME_OBB_DATA_PATH));
					DsSetting.activity.startActivity(mIntent);

				} catch (Exception e) {

					CMessage.ToaInUiThreadShort("启动游戏失败!!!");
				}

				updataViewData();

			} else {

				AlertDialog.Builder builder = new AlertDialog.Builder(
						DsSetting.activity);
				builder.setCancelable(false);
				builder.setMessage("补丁已全部安装完成!");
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

			// This runs right after the dialog is shown, before the user chooses, so the cache is
			// cleared on both paths.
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
		
		// Refreshes the install list if it is the activity's current frame, and otherwise
		// refreshes the delete list.
		if(DsSetting.activity.getUse_frame().equals(PatchInstallFragment.getInstance()))
			PatchInstallFragment.getInstance().updateData();
		else
			PatchDeleteFragment.getInstance().updateData();
		if (isBackPatch) {

			PatchDeleteFragment.getInstance().setIsReData(true);
		}
		if (dialog != null) {

			dialog.dismiss();
			dialog = null;
		}

	}

	// 定時器 自增
	protected synchronized void startPlayerTimer() {
		// Stops any earlier timer so that only one poller runs. It first fires after 500 ms, then
		// every 500 ms.
		stopPlayerTimer();
		if (playTimer == null) {
			playTimer = new PlayerTimer();
			timer = new Timer();
			timer.schedule(playTimer, 500, 500);
		}
	}

	// 停止定时器
	protected synchronized void stopPlayerTimer() {
		try {

			if (playTimer != null) {
				playTimer.cancel();
				timer.cancel();
				playTimer = null;
			}

		} catch (Exception e) {

			e.printStackTrace();
		}
	}

	public class PlayerTimer extends TimerTask {

		@Override
		public void run() {
			// Prefers czip's progress. The dialog is checked here on the Timer thread, and again
			// on the UI thread in setProgInUI.
			if (czip != null && dialog != null && dialog.isShowing()) {
				int x = czip.multProg();
				setProgInUI(x);
			} else if (zip != null && dialog != null && dialog.isShowing()) {
				int x = zip.multProg();
				setProgInUI(x);
			}
		}

	}

	/**
	 * Posts to the UI thread; the isShowing check there drops values that arrive after dismissal.
	 */
	public synchronized void setProgInUI(final int progress) {
		DsSetting.activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (dialog != null && dialog.isShowing() == true)
					dialog.setProgress(progress);
			}
			
		});
	}

	// 结束提交
	public void exit() {

		// Passes true to setIsExit on each archive created so far; the task itself keeps running.
		if (zip != null)
			zip.setIsExit(new Boolean(true));

		if (czip != null)
			czip.setIsExit(new Boolean(true));

	}

}
