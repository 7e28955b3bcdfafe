/*
 * Shows a folder picker in an AlertDialog and keeps one list, data, that it shares with
 * FileBrowserAdapter. updateData refills that list for a folder and notifies the adapter.
 * onItemClick, called back by the adapter, moves up, moves down or picks a file. The setters must
 * be called before open, which reads canCheckFile to decide the buttons and readPath to pick the
 * start folder. editPath must be set before anything is chosen.
 */
package com.cc.dsmm.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cc.dsmm.R;
import com.cc.dsmm.adapter.FileBrowserAdapter;
import com.cc.dsmm.data.DsSetting;
import com.cc.dsmm.entity.CFile;
import com.cc.dsmm.listener.OnFileBrowserItemClickListener;
import com.cc.dsmm.utils.FileCompatator;
import com.cc.dsmm.utils.SDCardUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 选择文件或文件夹的对话框: 列出文件夹(允许时也列出文件)，点击文件夹进入，"返回上一级"回到上一级。
 * 可选择文件时点击文件即选中它；否则"选择"按钮选中当前文件夹(路径以 "/" 结尾)。
 * 选中的路径写入 editPath。读取路径是文件或不存在时从它最近的存在的上级文件夹开始。
 */
public class FileBrowser implements OnFileBrowserItemClickListener {

	private Activity activity;
	private boolean onlyShowFolder, canCheckFile;
	private String readPath;
	/**
	 * The current folder's path; the title shows it with a trailing slash.
	 */
	private String path;
	private TextView editPath;
	private TextView title;
	private FileBrowserAdapter adapter;
	private List<CFile> data;
	private AlertDialog dialog;

	public FileBrowser(Activity activity) {
		this.activity = activity;
		data = new ArrayList<CFile>();
	}

	public void setOnlyShowFolder(boolean b) {
		onlyShowFolder = b;
	}

	public void setReadPath(String p) {
		readPath = p;
	}

	public void setEditPath(TextView view) {
		editPath = view;
	}

	public void setCanCheckFile(boolean b) {
		canCheckFile = b;
	}

	public void open() {
		RelativeLayout view = (RelativeLayout) activity.getLayoutInflater().inflate(R.layout.zip_browser, null);
		title = (TextView) view.findViewById(R.id.zip_browser_title);
		RecyclerView recy = (RecyclerView) view.findViewById(R.id.zip_browser_recy);
		recy.setLayoutManager(new LinearLayoutManager(activity));
		recy.setHasFixedSize(true);
		adapter = new FileBrowserAdapter(activity);
		adapter.setOnFileBrowserItemClickListener(this);
		adapter.setData(data);
		recy.setAdapter(adapter);
		dialog = new AlertDialog.Builder(activity).create();
		dialog.setView(view);
		// When files can be picked, clicking a file chooses it, so no folder button is added.
		if (!canCheckFile) {
			dialog.setButton(DialogInterface.BUTTON_POSITIVE, "选择", new ChooseClickListener());
		}
		// With a null listener, clicking only closes the dialog.
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消", (DialogInterface.OnClickListener) null);
		updateData(getStartFolder());
		dialog.show();
	}

	/**
	 * 读取路径最近的存在的文件夹，都不存在时为第一个SD卡路径
	 */
	private File getStartFolder() {
		// Climbs parents until it finds a folder. For example, "/sdcard/mods/a.zip" starts in
		// "/sdcard/mods" when that folder exists. An absolute path reaches at least the root, so
		// only null, empty or a relative path with no existing parent falls back.
		File file = readPath == null || readPath.equals("") ? null : new File(readPath);
		while (file != null && !file.isDirectory()) {
			file = file.getParentFile();
		}
		if (file == null) {
			file = new File(SDCardUtils.getExtSDCardPaths().get(0));
		}
		return file;
	}

	private void updateData(File folder) {
		path = folder.getPath();
		// The root path "/" already ends in a slash.
		title.setText(path.endsWith("/") ? path : new StringBuffer().append(path).append("/").toString());
		data.clear();
		// There is no back row at the root, so onItemClick never asks for a null parent.
		if (folder.getParentFile() != null) {
			CFile up = new CFile("返回上一级", "");
			up.setIsTag(true);
			data.add(up);
		}
		File[] list = folder.listFiles();
		if (list != null) {
			for (File f : FileCompatator.sort(list)) {
				// Hidden files appear only when DsSetting.show_hide_file is set, and in
				// folder-only mode files are left out.
				if ((DsSetting.show_hide_file || !f.isHidden()) && (!onlyShowFolder || f.isDirectory())) {
					data.add(new CFile(f.getName(), f.getPath()));
				}
			}
		}
		// The adapter holds this same list object, so refilling it in place is what the adapter
		// shows.
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onItemClick(CFile item) {
		if (item.isTag()) {
			updateData(new File(path).getParentFile());
		} else {
			File file = new File(item.getPath());
			if (file.isDirectory()) {
				updateData(file);
			} else if (canCheckFile) {
				editPath.setText(file.getPath());
				dialog.dismiss();
			}
		}
	}

	@Override
	public void onLongItemClick(CFile item) {
	}

	class ChooseClickListener implements DialogInterface.OnClickListener {

		@Override
		public void onClick(DialogInterface d, int which) {
			// Takes the title text rather than path, so the written value carries the slash added
			// in updateData. AlertDialog closes itself after the click.
			editPath.setText(title.getText().toString());
		}
	}
}
