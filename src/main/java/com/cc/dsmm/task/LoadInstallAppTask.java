/*
 * Lists user-installed apps in the background, shows them in a dialog for picking a game, and
 * derives that game's obb data path from its APK. On confirm, the first checked app goes to
 * LoadObbVersionTask, which reads classes.dex from the APK and asks CrackDontStarve for a version
 * number. From that number it builds "main.<version>.<package>.obb" under the app's obb parent
 * folder, makes sure a file exists there through obbRename, and stores the path as the ROG or SW
 * path according to isRog before saving settings.
 */
package com.cc.dsmm.task;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cc.dsmm.R;
import com.cc.dsmm.adapter.CheckAppAdapter;
import com.cc.dsmm.data.CMessage;
import com.cc.dsmm.data.DsSetting;
import com.cc.dsmm.data.WriteSetting;
import com.cc.dsmm.entity.AppInfo;
import com.cc.dsmm.module.AppInfoParser;
import com.cc.dsmm.module.CrackDontStarve;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipFile;
import org.apache.tools.zip.ZipOutputStream;

public class LoadInstallAppTask extends
		AsyncTask<String, Void, String> {

	private Activity context;

	/**
	 * Holds user apps only, refilled by doInBackground. The adapter is handed this list, and
	 * confirm reads each item's checked flag from it.
	 */
	private List<AppInfo> userApp;

	private ProgressDialog dialog;
	/**
	 * Picks which setting receives the path: true means the ROG path, false the SW path.
	 */
	private boolean isRog = true;
	/**
	 * 公共视图
	 */
	private RecyclerView recy;
	private CheckAppAdapter adapter;
	/**
	 * Optional view that shows the final obb path once it is set.
	 */
	private TextView obbTitle;
	private TextView title;
	private RelativeLayout view;

	public LoadInstallAppTask(Activity context) {
		this.context = context;
		this.userApp = new ArrayList<AppInfo>();
	}
	public void setObbTitle(TextView text) {
		obbTitle = text;
	}
	public TextView getObbTitle() {
		return obbTitle;
	}
	public void setIsRog(boolean isRog){
		this.isRog = isRog;
	}
	public boolean isRog(){
		return this.isRog;
	}

	@Override
	protected void onPreExecute() {
		dialog = new ProgressDialog(context);
		dialog.setMessage("正在加载已安装的应用...");
		dialog.setCancelable(false);
		dialog.show();
	}

	@Override
	protected String doInBackground(String[] params) {
		// Cleared first so the list holds only this load's apps.
		userApp.clear();

		for (AppInfo appInfo : AppInfoParser.getAppInfos(context)) {
			if (appInfo.isUserApp()) {
				userApp.add(appInfo);
			}
		}
		return null;
	}

	@Override
	protected void onPostExecute(String result) {
		if (dialog != null) {
			dialog.dismiss();
		}
		this.showCheckAppView();
	}

	private void showCheckAppView() {
		initView();
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setView(view);
		builder.setPositiveButton("确定", new ConfirmClickListener());
		builder.setNeutralButton("取消", null);
		builder.show();
	}

	/**
	 * The adapter gets the title view and isRog as well as the data, and the title names the game
	 * to pick.
	 */
	private void initView() {
		view = (RelativeLayout) context.getLayoutInflater().inflate(
				R.layout.zip_browser, null);
		title = (TextView) view.findViewById(R.id.zip_browser_title);
		title.setTextColor(Color.parseColor("#2874f0"));
		recy = (RecyclerView) view.findViewById(R.id.zip_browser_recy);
		recy.setLayoutManager(new LinearLayoutManager(context));
		recy.setHasFixedSize(true);
		adapter = new CheckAppAdapter(context);
		adapter.setData(userApp);
		adapter.setTitle(title);
		adapter.setIsRog(this.isRog);
		recy.setAdapter(adapter);
		if (this.isRog) {
			title.setText("请选择 饥荒巨人国");
		} else {
			title.setText("请选择 饥荒海难");
		}
	}
	/**
	 * @param path
	 *            obb数据包所在文件夹
	 * @param obb_path
	 *            obb数据包的文件夹名
	 * @param OBB
	 *            obb数据包路径 创建空obb文件
	 */
	private void obbRename(String path, String obb_path, String OBB) {
		File[] obbfile = null;
		// An existing obb file is kept as it is.
		if (new File(OBB).exists() && new File(OBB).isFile()) {
			return;
		}
		// The folder is path/obb_path. The first file whose name contains the package name is
		// renamed to OBB, so an older "main.20.com.example.game.obb" takes the new version's name.
		// If the folder holds files but none matches, nothing is renamed or created.
		obbfile = new File(path + "/" + obb_path).listFiles();
		if (obbfile != null && obbfile.length >= 1) {
			for (int i = 0; i < obbfile.length; i++) {
				File file = obbfile[i];
				if (file.getName().contains(obb_path)) {
					file.renameTo(new File(OBB));
					break;
				}
			}
		} else {
			// 创建空数据包
			ZipOutputStream zipOutputStream = null;
			try {
				File file = new File(OBB);
				// Reached only when the folder is missing or empty: parent folders are made and an
				// empty zip is written at OBB.
				if (!file.getParentFile().exists()) {
					file.getParentFile().mkdirs();
				}
				zipOutputStream = new ZipOutputStream(file);
				zipOutputStream.close();
				CMessage.ToaInUiThreadShort("已自动创建空数据包");
			} catch (Exception e) {
				CMessage.DiaInUiThreadNoButton("创建空数据包失败!", e.getMessage());
			}
		}
	}

	class ConfirmClickListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Only the first checked app is used, even when several are checked.
			List<AppInfo> infos = new ArrayList<AppInfo>();
			for (AppInfo info : userApp) {
				if (info.isCheck()) {
					infos.add(info);
				}
			}
			// With nothing checked this only shows a toast, and no version lookup starts.
			if (infos.size() < 1) {
				CMessage.ToaInUiThreadShort("未选择...");
				return;
			}
			LoadObbVersionTask task = new LoadObbVersionTask(
					infos.get(0));
			task.execute();
		}
	}

	/**
	 * 解析饥荒dex，获取obb版本号
	 * 
	 *
	 */
	private class LoadObbVersionTask extends
			AsyncTask<String, Void, String> {

		private AppInfo app;
		private ProgressDialog progress;

		public LoadObbVersionTask(AppInfo app) {
			this.app = app;
		}

		@Override
		protected void onPreExecute() {
			progress = new ProgressDialog(context);
			progress.setCancelable(false);
			progress.setTitle(app.getAppName());
			progress.setMessage("正在解析...");
			progress.show();
		}

		@Override
		protected String doInBackground(String... params) {
			ZipFile zipFile = null;
			try {
				// dex size is passed to CrackDontStarve before parsing. null comes back when the
				// APK has no classes.dex or an error occurs.
				zipFile = new ZipFile(app.getApkPath());
				ZipEntry dex = zipFile.getEntry("classes.dex");
				if (dex != null) {
					CrackDontStarve obb = new CrackDontStarve(
							DsSetting.activity);
					obb.setFileSize((int) dex.getSize());
					// 只解析 obb version
					int returnObb = obb.getDontStarveVersion(zipFile
							.getInputStream(dex));
					return returnObb + "";
				}
			} catch (Exception e) {
				CMessage.DiaInUiThreadNoButton(
						"解析失败!", e.getMessage());
			} finally {
				// Runs on every exit, including the early return of the version.
				ZipFile.closeQuietly(zipFile);
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			progress.dismiss();
			// Both null and "0" count as failure.
			if (result != null && !result.equals("0")) {
				String parent = DsSetting.activity.getObbDir()
						.getParent();
				// Example: parent ".../Android/obb", version 23 and package "com.example.game"
				// give ".../Android/obb/com.example.game/main.23.com.example.game.obb".
				String obb_dir = "main." + result + "." + app.getPackageName() + ".obb";
				String OBB = parent + "/" + app.getPackageName() + "/"
						+ obb_dir;					
					if (isRog()) {
						obbRename(parent, app.getPackageName(), OBB);
						// va_obb_data is only cleared here, when the package name lacks the
						// expected ending, and never set true.
						if (!app.getPackageName().endsWith(
								WriteSetting.ROG_PACKAGE)) {
							DsSetting.va_obb_data = false;
						}
						// 获取OBB路径
						DsSetting.ROG_OBB_DATA_PATH = OBB;
						if (obbTitle != null)
							obbTitle.setText(DsSetting.ROG_OBB_DATA_PATH);
					} else {
						obbRename(parent, app.getPackageName(), OBB);
						if (!app.getPackageName().endsWith(
								WriteSetting.SW_PACKAGE)) {
							DsSetting.va_obb_data = false;
						}
						DsSetting.SW_OBB_DATA_PATH = OBB;
						if (obbTitle != null)
							obbTitle.setText(DsSetting.SW_OBB_DATA_PATH);
					}
					// Saves the path from either branch.
					DsSetting.writeSetting();
					CMessage.ToaInUiThreadShort("数据包路径设置成功!");
				
			} else {
				CMessage.ToaInUiThreadShort("获取饥荒数据包名失败!");
			}
		}
	}
}
