/*
 * Scans a chosen folder, or the first external card, for zip files and folders that
 * VerificationMod accepts as mods or patches. The path sets are seeded from the stored mod and
 * patch files when the object is built, and are written back after each scan. showSearchView
 * builds the search dialog, and its Search button calls runThread, which starts run on a new
 * thread. run walks the tree through findfile, refreshes the visible list fragment on the UI
 * thread and posts notices. stopThread only raises exitThread and shows a pause dialog, which a
 * 500 ms timer or the end of run dismisses once runStarte is false.
 */
package com.cc.dsmm.task;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cc.dsmm.MainActivity;
import com.cc.dsmm.R;
import com.cc.dsmm.data.CMessage;
import com.cc.dsmm.data.DsSetting;
import com.cc.dsmm.data.WriteModInfo;
import com.cc.dsmm.data.WritePatchInfo;
import com.cc.dsmm.data.WriteSetting;
import com.cc.dsmm.fragment.RogModListFragment;
import com.cc.dsmm.fragment.SwModListFragment;
import com.cc.dsmm.module.VerificationMod;
import com.cc.dsmm.utils.SDCardUtils;
import com.cc.dsmm.views.FileBrowser;

import java.io.File;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class FindModsTask implements Runnable {

	/**
	 * Cooperative stop flag: findfile reads it at each entry and unwinds every recursion level
	 * once stopThread sets it. runThread clears it so an earlier stop does not cut the next scan
	 * short.
	 */
	private boolean exitThread = false;

	/**
	 * Hits in the current scan: run resets it to 0, and the end toast and notice report it.
	 */
	private int size = 0;

	private String searchPath = "";

	/**
	 * Mod paths seeded from the stored mod file and written back whole after each scan; as a set
	 * it stores a path found again only once.
	 */
	private Set<String> mods = null;

	/**
	 * Patch paths, kept the same way as mods but in the patch file.
	 */
	private Set<String> patch;

	/**
	 * First external card path with a slash appended by the constructor, so "/sd" becomes "/sd/".
	 * run compares the search path with it to decide on a whole-card scan.
	 */
	private String SD_PATH = "";

	private Thread thread;
	/**
	 * Pause dialog shown by stopThread and closed through DismissProgressRunnable.
	 */
	private ProgressDialog dialog;

	/**
	 * Search dialog from showSearchView, dismissed by the Search button.
	 */
	private AlertDialog builder;

	/**
	 * Repeating dismiss task, or null when none is scheduled.
	 */
	private TimerTask stopSearchThread;

	public void setRunStarte(boolean run) {
		this.runStarte = run;
	}

	public boolean isRunStarte() {
		return runStarte;
	}

	public void setExitThread(boolean b) {
		exitThread = b;
	}

	public boolean isExitThread() {
		return exitThread;
	}
	
	public void setSearchPath(String path) {
		this.searchPath = path;
	}
	
	public String getSearchPath() {
		return searchPath;
	}
	
	
	/**
	 * 是否在运行
	 */
	private boolean runStarte = false;

	public FindModsTask() {
		mods = new HashSet<String>();
		// Only the first path returned is used.
		SD_PATH = SDCardUtils.getExtSDCardPaths().get(0);
		//在此我使用自定義的SearchPath
		searchPath = SD_PATH+"/";
		SD_PATH= SD_PATH+"/";
		// The values of the stored map are the paths; its keys are not used here.
		Map<String, String> map = WriteModInfo.readMods(DsSetting.mods_file,
				DsSetting.activity);
		if (map != null && !map.isEmpty())
			mods.addAll(map.values());
		patch = new HashSet<String>();
		Map<String, String> pa = WritePatchInfo.readPatchs(
				DsSetting.patch_file, DsSetting.activity);
		if (pa != null && !pa.isEmpty())
			patch.addAll(pa.values());
	}

	/**
	 * Reloads settings so the dialog opens on the last saved search path. All four listeners get
	 * the same path view, so they read and write one shared text.
	 */
	public void showSearchView() {
		DsSetting.readSetting();
		setSearchPath(DsSetting.search_path);
		RelativeLayout view = (RelativeLayout) DsSetting.activity
				.getLayoutInflater().inflate(R.layout.search_mods, null);
		TextView pathView = (TextView) view.findViewById(R.id.search_mods_path);
		Button search = (Button) view.findViewById(R.id.search_mods_search);
		Button qq = (Button) view.findViewById(R.id.search_mods_searchQQ);
		Button reset = (Button) view.findViewById(R.id.search_mods_repath);

		pathView.setText(getSearchPath());
		qq.setOnClickListener(new QqDownloadClickListener(pathView));
		reset.setOnClickListener(new ResetPathClickListener(pathView));
		pathView.setOnClickListener(new BrowseClickListener(pathView));
		search.setOnClickListener(new SearchClickListener(pathView));
		// Kept in a field so SearchClickListener can dismiss it.
		builder = new AlertDialog.Builder(DsSetting.activity).create();
		builder.setView(view);
		builder.show();
	}

	/**
	 * Replaces the path and clears the stop flag, but starts no thread while runStarte is set.
	 */
	public void runThread(String searchPath) {
		setSearchPath(searchPath);
		setExitThread(false);
		if (!runStarte) {
			thread = new Thread(this);
			thread.start();
		}
	}
	/**
	 * Same as the public form, but keeps the path that SearchClickListener has already set.
	 */
	private void runThread(){
		setExitThread(false);
		if (!runStarte) {
			thread = new Thread(this);
			thread.start();
		}
	}
	/**
	 * Only raises the flag, and the scan thread notices it at its next check. The pause dialog
	 * therefore stays up until run clears runStarte, after which the timer or run's finally closes
	 * it.
	 */
	public void stopThread() {
		setExitThread(true);
		dialog = new ProgressDialog(DsSetting.activity);
		dialog.setMessage("暂停中 请稍候...");
		dialog.setCancelable(false);
		dialog.show();	
		this.startSearchThreadTimer();
	}

	@Override
	public void run() {
		try {
			CMessage.ToaInUiThreadShort("开始扫描模组/补丁");
			this.showNotice(2, "正在搜索模组/补丁","扫描" + getSearchPath());
			// runStarte is set here, on the scan thread, not in runThread.
			this.setRunStarte(true);
			size = 0;
			String tencent = SD_PATH + "/tencent";
			// When the whole card is searched, tencent is scanned first, and the full pass then
			// skips it.
			if (getSearchPath().equals(SD_PATH)) {
				// Example: with SD_PATH "/sd/" and search path "/sd/", "/sd/tencent" is scanned
				// alone first, then the second pass skips paths starting with "/sd/tencent". Any
				// other search path, even one inside tencent, gets a single pass with no skipping.
				this.findfile(tencent, false);
				this.findfile(getSearchPath(), true);
			}else {
				this.findfile(getSearchPath(), false);
			}
			// Both sets are written back whole, with the entries loaded in the constructor, even
			// when a stop ended the walk early.
			WriteModInfo.writeMods(DsSetting.activity, DsSetting.mods_file,
					mods);
			WritePatchInfo.writePatchs(DsSetting.activity,
					DsSetting.patch_file, patch);
			//更新视图
			updateOtherView();			  
			CMessage.ToaInUiThreadShort("搜索完成 本次共找到" + size + "个模组/补丁");
			this.showNotice(2, "本次共找到" + size + "个模组/补丁","模组/补丁搜索完成");
		} catch (Exception e) {
			CMessage.DiaInUiThreadNoButton("扫描模组/补丁错误", e.getMessage());
		}finally{		
			// runStarte must be cleared before stopDialogDismiss, which posts the dismiss only
			// when no scan is running.
			setRunStarte(false);
			this.stopSearchThreadTimer();
			this.stopDialogDismiss();
		}
	}

	/**
	 * Adds zips that VerificationMod accepts as mods, or else as patches, and directories it
	 * accepts as mods. A mod directory is not descended into. Hidden names are skipped. size starts
	 * at 0 with each scan and grows on every hit, including paths already in the sets.
	 */
	private void findfile(String path, boolean skipTencent) {
		try {
			if (!isExitThread()) {
				File file = new File(path);

				// Taken only when the path itself is a zip, that is, when the search path names a
				// file. Recursion and the tencent pass only pass folders.
				if (file.isFile() && !file.getName().startsWith(".")
						&& file.getName().toLowerCase().endsWith(".zip")) {
					// A zip is tested as a mod first and only tested as a patch when that returns
					// 0 or less, so one scan never puts it in both sets.
					if (VerificationMod.ZipIsMod(file.getPath()) > 0) {
						mods.add(file.getPath());
						size++;
					} else if (VerificationMod.ZipIsOtherFile(file.getPath()) > 0) {
						patch.add(file.getPath());
						size++;
					}
				} else if (file.isDirectory()
						&& !file.getName().startsWith(".") && !isExitThread()) {

					String[] filelist = file.list();
					for (int i = 0; i < filelist.length; i++) {
						String name = filelist[i];
						File readfile = new File(path + "/" + name);
						// Skips everything under the parent of this app's external files folder,
						// so the app's own data folder is not scanned.
						if (readfile
								.getPath()
								.startsWith(
										DsSetting.activity
												.getExternalFilesDir(null)
												.getParent()))
							continue;
						// 扫描整个SD卡时跳过已单独扫描过的tencent目录
						if (readfile.getPath().startsWith(SD_PATH + "tencent")
								&& skipTencent)
							continue;
						if (readfile.getName().startsWith("."))
							continue;
						// Checked on each entry, so a stop ends the loop at this level, and each
						// caller's loop ends at its own next check.
						if (isExitThread()) {
							break;
						}
						if (readfile.isFile()
								&& readfile.getName().toLowerCase()
										.endsWith(".zip")) {
							if (VerificationMod.ZipIsMod(readfile.getPath()) > 0) {
								mods.add(readfile.getPath());
								size++;
							} else if (VerificationMod.ZipIsOtherFile(readfile
									.getPath()) > 0) {
								patch.add(readfile.getPath());
								size++;
							}
						} else if (readfile.isDirectory()) {
							if (isExitThread()) {
								break;
							}
							// A folder VerificationMod takes as a mod is added whole and not
							// searched further; any other folder is searched by recursion.
							if (VerificationMod.DirIsMod(readfile.getPath())) {
								mods.add(readfile.getPath());
								size++;
							} else {
								findfile(readfile.getPath(), skipTencent);
							}
						}
					}
				}
			}
		} catch (Exception e) {
			// The catch is per call, so an error ends only that folder's loop and the parent goes
			// on with its next entry.
			CMessage.DiaInUiThreadNoButton(null, e.getMessage());
		}
	}

	/**
	 * 更新模组列表视图
	 */
	class UpdateViewRunnable implements Runnable {
		/**
		 * Refreshes only the list fragment now shown, and skips it while that fragment reports a
		 * running task.
		 */
		@Override
		public void run() {
			if (DsSetting.activity.getUse_frame().equals(
					 RogModListFragment.getInstance())) {
				if (RogModListFragment.getInstance()
						.isRunningTask() == false) {
					RogModListFragment.getInstance().updateData();
				}
			} else if (DsSetting.activity.getUse_frame().equals(
					 SwModListFragment.getInstance())) {
				if (SwModListFragment.getInstance()
						.isRunningTask() == false) {
					SwModListFragment.getInstance().updateData();
				}
			}
		}
	}
	/**
	 * The fragments must be touched on the UI thread, while run calls this from the scan thread.
	 */
	private void updateOtherView() {
		DsSetting.activity.runOnUiThread(new UpdateViewRunnable());
	}
	
	/**
	 * 單機Qq下載鍵
	 * 
	 *
	 */
	class QqDownloadClickListener implements View.OnClickListener {

		private final TextView path;

		public QqDownloadClickListener(TextView path) {
			this.path = path;
		}

		@Override
		public void onClick(View v) {
			// Saved only when the folder exists. The searchPath field is left alone, because the
			// Search button reads the text view.
			String qqPath = SD_PATH + "tencent/QQfile_recv/";
			if (new File(qqPath).exists() && new File(qqPath).isDirectory()) {
				this.path.setText(qqPath);
				WriteSetting.ModifySetting(DsSetting.setting_file_path,
						"search_path", qqPath, DsSetting.activity);
			} else {
				CMessage.DiaInUiThreadNoButton("设置失败", "QQ下载目录不存在!");
			}
		}
	}
	
	class ResetPathClickListener implements View.OnClickListener{
		private final TextView path;

		public ResetPathClickListener(TextView path) {
			this.path = path;
		}

		@Override
		public void onClick(View v) {			
			// Resetting to the card root makes run do the two-pass whole-card scan.
			path.setText(SD_PATH);
			WriteSetting.ModifySetting(DsSetting.setting_file_path,
					"search_path", SD_PATH, DsSetting.activity);
		}
		
	}
	class BrowseClickListener implements View.OnClickListener{
		private final TextView path;

		public BrowseClickListener(TextView path) {
			this.path = path;
		}
		@Override
		public void onClick(View v) {
			FileBrowser browse = new FileBrowser(DsSetting.activity);
			//设置仅能选择一个文件夹
			browse.setOnlyShowFolder(true);
			// The browser shows folders only, opens at the current searchPath and is given the
			// path view to edit.
			browse.setReadPath(getSearchPath());
			browse.setEditPath(this.path);
			browse.open();
		}
		
	}
	class SearchClickListener implements View.OnClickListener{
		private final TextView path;
		public SearchClickListener(TextView path) {
			this.path = path;
		}

		@Override
		public void onClick(View v) {			
			//判断路径是否正确
			if(path.getText()==null||path.getText().toString().equals("")){
				CMessage.DiaInUiThreadNoButton(null,"搜索路径不正确!");
			}
			File file = new File(path.getText().toString());
			if(!file.exists()){
				CMessage.DiaInUiThreadNoButton(null, "搜索路径不存在: "+path.getText().toString());
			}
			
			// The typed text is stored as the search path and saved before the file and folder
			// checks below.
			setSearchPath(path.getText().toString());
			WriteSetting.ModifySetting(DsSetting.setting_file_path,
					"search_path", getSearchPath(), DsSetting.activity);
			
			// A scan starts only for a folder, while the dialog is dismissed in every case.
			if(new File(getSearchPath()).isFile()){
				CMessage.DiaInUiThreadNoButton(null, "请选择文件夹!!!");
			}else if (new File(getSearchPath()).isDirectory()) {
				runThread();
			}
			builder.dismiss();
		}
	}
	/**
	 * Runs on the timer thread and retries the dismiss until run has cleared runStarte.
	 */
	public class StopSearchThread extends TimerTask {
		@Override
		public void run() {
			stopDialogDismiss();
		}
	}

	/**
	 * Synchronized because the UI thread (stopThread) and the scan thread (run) both reach this
	 * pair. Cancelling first keeps at most one task, which first runs after 500 ms and then every
	 * 500 ms.
	 */
	protected synchronized void startSearchThreadTimer() {
		this.stopSearchThreadTimer();
		if (stopSearchThread == null) {
			stopSearchThread = new StopSearchThread();
			new Timer().schedule(stopSearchThread, 500, 500);
		}
	}

	protected synchronized void stopSearchThreadTimer() {
		try {
			if (stopSearchThread != null) {
				stopSearchThread.cancel();
				stopSearchThread = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	class DismissProgressRunnable implements Runnable {
		@Override
		public void run() {
			if (dialog != null) {
				dialog.dismiss();
			}
		}
	}

	private void stopDialogDismiss() {
		if (!isRunStarte()) {
			// While a scan runs, timer ticks post nothing.
			DsSetting.activity.runOnUiThread(new DismissProgressRunnable());
		}
	}
	/**
	 * Posts only below Android O; on newer versions nothing is shown. The finished message (id 2)
	 * replaces the start message. Tapping it opens MainActivity.
	 */
	public void showNotice(int id,String text,String ticker) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			NotificationManager manager = (NotificationManager) DsSetting.activity
			  .getSystemService(Context.NOTIFICATION_SERVICE);
			  	Intent intent = new Intent(
				  DsSetting.activity, MainActivity.class);
			  	// Request code 100 with FLAG_UPDATE_CURRENT gives one pending intent that each
			  	// notice updates.
			  	PendingIntent pendingIntent = PendingIntent.getActivity(
					  DsSetting.activity, 100, intent,
			    PendingIntent.FLAG_UPDATE_CURRENT);
			  	Notification.Builder builder = new Notification.Builder(
					  DsSetting.activity);
			  	builder.setContentTitle(
					  DsSetting.activity
					    .getString(R.string.app_name))
			    .setContentText(
			    		text).setTicker(ticker)
			    .setSmallIcon(R.drawable.ic_launcher).setAutoCancel(true)
			    .setWhen(System.currentTimeMillis()).setPriority(Notification.PRIORITY_HIGH)
			    .setVisibility(Notification.VISIBILITY_PUBLIC).setOngoing(true)
			    .setContentIntent(pendingIntent);
			  	Notification notification = builder.build();
			  	manager.notify(id, notification);
		  }
	  }
}
