/*
 * Shows a dialog for viewing and changing the two OBB data-file paths held in DsSetting (one for
 * ROG, one for SW), and for deleting those files. loadObbData is the entry point: a background
 * task reloads the settings behind a blocking progress dialog. showView then builds the path
 * dialog on the UI thread, and setViewListener wires the two path fields. The fields, dialogs and
 * delete listeners all read and write the static paths and DsSetting.activity directly, so the
 * singleton holds only references to the views currently shown.
 */
package com.cc.dsmm.views;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cc.dsmm.R;
import com.cc.dsmm.data.CMessage;
import com.cc.dsmm.data.DsSetting;
import com.cc.dsmm.data.WriteSetting;
import com.cc.dsmm.fragment.RogModListFragment;
import com.cc.dsmm.fragment.SwModListFragment;
import com.cc.dsmm.task.LoadInstallAppTask;

import java.io.File;

public class ObbMessageView {

	private RelativeLayout view;

	private TextView rog_view;

	private TextView sw_view;

	/**
	 * Created lazily by getInstance and then reused, so view, rog_view and sw_view are replaced
	 * each time showView runs.
	 */
	private static ObbMessageView obbView=null;

	public static ObbMessageView getInstance() {
		if (obbView == null) {
			obbView = new ObbMessageView();
		}
		return obbView;
	}

	public void loadObbData() {
		new LoadObbDataTask().execute();
	}

	private class LoadObbDataTask extends AsyncTask<String, String, String> {

		ProgressDialog dialog;

		@Override
		protected void onPreExecute() {
			// The dialog cannot be cancelled, so the user cannot act until the settings have been
			// read.
			dialog = new ProgressDialog(DsSetting.activity);
			dialog.setMessage("读取中...");
			dialog.setCancelable(false);
			dialog.show();
		}

		@Override
		protected String doInBackground(String[] params) {
			// Runs off the UI thread; the null result is ignored by onPostExecute.
			DsSetting.readSetting();
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			// Runs on the UI thread after readSetting, so the fields show the freshly loaded
			// paths.
			showView();
			if (dialog != null) {
				dialog.dismiss();
			}
		}

	}

	private void showView() {
		AlertDialog.Builder builder = new AlertDialog.Builder(DsSetting.activity);
		view = (RelativeLayout) DsSetting.activity.getLayoutInflater().inflate(R.layout.obb_message_view, null);
		rog_view = (TextView) view.findViewById(R.id.obb_view_rog_path);
		sw_view = (TextView) view.findViewById(R.id.obb_view_sw_path);
		rog_view.setText(DsSetting.ROG_OBB_DATA_PATH);
		sw_view.setText(DsSetting.SW_OBB_DATA_PATH);
		builder.setView(view);
		builder.setCancelable(false);
		builder.setNegativeButton("取消", null);
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// A typed path is accepted only if it names an existing regular file; otherwise
				// the old value stays and no message is shown. Settings are written once, even
				// when both paths change.
				boolean reWrite = false;
				String new_rog_path = rog_view.getText().toString();
				String new_sw_path = sw_view.getText().toString();
				if (new_rog_path != null && new File(new_rog_path).isFile()) {
					DsSetting.ROG_OBB_DATA_PATH = new_rog_path;
					reWrite = true;
				}
				if (new_sw_path != null && new File(new_sw_path).isFile()) {
					DsSetting.SW_OBB_DATA_PATH = new_sw_path;
					reWrite = true;
				}
				if (reWrite) {
					DsSetting.writeSetting();
				}
			}
		});
		builder.setNeutralButton("删除数据包", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				deleteObbData();

			}
		});
		// Listeners are attached only after the views are inflated and assigned above;
		// setViewListener dereferences rog_view and sw_view.
		builder.show();
		setViewListener();
	}

	/**
	 * 删除数据包
	 */
	private void deleteObbData() {
		// Reuses the game_check layout with its checkbox and subtext hidden; each option receives
		// this dialog so it can close it.
		AlertDialog builder = new AlertDialog.Builder(DsSetting.activity).create();
		LinearLayout view = (LinearLayout) DsSetting.activity.getLayoutInflater().inflate(R.layout.game_check, null);
		TextView rog = (TextView) view.findViewById(R.id.game_check_rog);
		TextView sw = (TextView) view.findViewById(R.id.game_check_sw);
		CheckBox check_box = (CheckBox) view.findViewById(R.id.game_check_check);
		TextView subtext = (TextView) view.findViewById(R.id.game_check_subtext);
		check_box.setVisibility(View.GONE);
		subtext.setVisibility(View.GONE);
		rog.setOnClickListener(new RogDeleteListener(builder));
		sw.setOnClickListener(new SwDeleteListener(builder));
		builder.setView(view);
		builder.show();
	}

	class RogDeleteListener implements View.OnClickListener {

		private final AlertDialog builder;

		RogDeleteListener(AlertDialog builder) {
			this.builder = builder;
		}

		@Override
		public void onClick(View v) {
			// The chooser closes first. The package check gates the whole action, and a failing
			// check shows only a message.
			builder.dismiss();
			if (WriteSetting.isNoObbDataApp(WriteSetting.ROG_PACKAGE, 160)) {
				// If the stored path is missing or is not a file, nothing happens and no message
				// appears.
				if (new File(DsSetting.ROG_OBB_DATA_PATH).exists() && new File(DsSetting.ROG_OBB_DATA_PATH).isFile()) {
					AlertDialog dialog = new AlertDialog.Builder(DsSetting.activity).create();
					dialog.setTitle("正在删除");
					dialog.setMessage(new File(DsSetting.ROG_OBB_DATA_PATH).getName());
					dialog.show();
					// Deletion runs synchronously on the UI thread, between showing and dismissing
					// the "deleting" dialog. On success the path falls back to WriteSetting's
					// default and is saved. The ROG mod list is refreshed now if it is the
					// fragment in use; otherwise it is flagged to reload later.
					if (new File(DsSetting.ROG_OBB_DATA_PATH).delete()) {
						DsSetting.ROG_OBB_DATA_PATH = WriteSetting.getDontStarveObbPath(DsSetting.activity);
						DsSetting.writeSetting();
						if (DsSetting.activity.getUse_frame().equals(RogModListFragment.getInstance())) {
							RogModListFragment.getInstance().updateData();
						} else {
							RogModListFragment.getInstance().setIsReData(true);
						}
					} else {
						CMessage.DiaInUiThreadNoButton("错误", "数据包删除失败!");
					}
					dialog.dismiss();
				}
			} else {
				CMessage.DiaInUiThreadNoButton(null, "此功能只支持直装且数据包内置版本的饥荒");
			}
		}

	}

	/**
	 * Same flow as RogDeleteListener, but for the SW package (checked with 480), SW_OBB_DATA_PATH,
	 * its default path and SwModListFragment.
	 */
	class SwDeleteListener implements View.OnClickListener {

		private final AlertDialog builder;

		SwDeleteListener(AlertDialog builder) {
			this.builder = builder;
		}

		@Override
		public void onClick(View v) {
			builder.dismiss();
			if (WriteSetting.isNoObbDataApp(WriteSetting.SW_PACKAGE, 480)) {
				if (new File(DsSetting.SW_OBB_DATA_PATH).exists() && new File(DsSetting.SW_OBB_DATA_PATH).isFile()) {
					AlertDialog dialog = new AlertDialog.Builder(DsSetting.activity).create();
					dialog.setTitle("正在删除");
					dialog.setMessage(new File(DsSetting.SW_OBB_DATA_PATH).getName());
					dialog.show();
					if (new File(DsSetting.SW_OBB_DATA_PATH).delete()) {
						DsSetting.SW_OBB_DATA_PATH = WriteSetting.getDontStarveSwObbPath(DsSetting.activity);
						DsSetting.writeSetting();
						if (DsSetting.activity.getUse_frame().equals(SwModListFragment.getInstance())) {
							SwModListFragment.getInstance().updateData();
						} else {
							SwModListFragment.getInstance().setIsReData(true);
						}
					} else {
						CMessage.DiaInUiThreadNoButton("错误", "数据包删除失败!");
					}
					dialog.dismiss();
				}
			} else {
				CMessage.DiaInUiThreadNoButton(null, "此功能只支持直装且数据包内置版本的饥荒");
			}
		}

	}

	private void setViewListener() {
		// rog监听
		rog_view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A tap starts LoadInstallAppTask in ROG mode, with this field passed as its
				// target view.
				LoadInstallAppTask task = new LoadInstallAppTask(DsSetting.activity);
				task.setIsRog(true);
				task.setObbTitle(rog_view);
				task.execute();
			}
		});
		rog_view.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// A long press opens a file browser at the field's current text, with files
				// selectable, and hands the field over as the browser's edit target.
				FileBrowser browser = new FileBrowser(DsSetting.activity);
				browser.setOnlyShowFolder(false);
				browser.setReadPath(rog_view.getText().toString());
				browser.setEditPath(rog_view);
				browser.setCanCheckFile(true);
				browser.open();
				return true;
			}
		});
		// sw监听
		sw_view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same as the ROG tap handler, but with setIsRog(false) and sw_view.
				LoadInstallAppTask task = new LoadInstallAppTask(DsSetting.activity);
				task.setIsRog(false);
				task.setObbTitle(sw_view);
				task.execute();
			}
		});
		sw_view.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				FileBrowser browser = new FileBrowser(DsSetting.activity);
				browser.setOnlyShowFolder(false);
				browser.setReadPath(sw_view.getText().toString());
				browser.setEditPath(sw_view);
				browser.setCanCheckFile(true);
				browser.open();
				return true;
			}
		});
	}
}
