/*
 * Searches below root for files and folders whose names contain the search text. The search runs
 * on a background thread behind a modal progress dialog. The setters configure the search and must
 * be called before execute. doInBackground lowercases the text once when case is ignored and walks
 * the tree depth first; onPostExecute hands the matches to the listener.
 */
package com.cc.dsmm.task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.cc.dsmm.data.DsSetting;
import com.cc.dsmm.listener.OnSearchFilesDataListener;
import com.cc.dsmm.utils.FileCompatator;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 在 root 文件夹中按名称搜索文件和文件夹(名称包含搜索内容)，可选是否搜索子文件夹、是否区分大小写。
 * 隐藏文件按 show_hide_file 设置跳过(与文件浏览器显示的一致)，结果按文件夹内的排列顺序给出。
 */
public class FindFilesTask extends AsyncTask<String, Integer, List<File>> {

	private Activity activity;
	private String root;
	private String searchText = "";
	private boolean isSearchChildFloder, isDistinguish;
	private OnSearchFilesDataListener onSearchFilesDataListener;
	private ProgressDialog dialog;

	public FindFilesTask(Activity activity, String root) {
		this.activity = activity;
		this.root = root;
	}

	public void setOnSearchFilesDataListener(OnSearchFilesDataListener onSearchFilesDataListener) {
		this.onSearchFilesDataListener = onSearchFilesDataListener;
	}

	public void setIsSearchChildFloder(boolean b) {
		isSearchChildFloder = b;
	}

	public void setIsDistinguish(boolean b) {
		isDistinguish = b;
	}

	public void setSearchText(String s) {
		searchText = s;
	}

	@Override
	protected void onPreExecute() {
		dialog = new ProgressDialog(activity);
		dialog.setMessage("正在搜索...");
		dialog.setCancelable(false);
		dialog.show();
	}

	@Override
	protected List<File> doInBackground(String... params) {
		List<File> result = new ArrayList<File>();
		// When isDistinguish is false, both the text and each name are lowercased, so "ABC"
		// matches "xabcy".
		String text = isDistinguish ? searchText : searchText.toLowerCase();
		findFiles(new File(root), text, result);
		return result;
	}

	private void findFiles(File folder, String text, List<File> result) {
		File[] list = folder.listFiles();
		// listFiles returns null for an unreadable folder or a non-folder, which ends that branch
		// quietly.
		if (list == null) {
			return;
		}
		// Each folder's items are sorted, and a matching folder is added before the matches inside
		// it, so results follow the browser's order, depth first.
		for (File f : FileCompatator.sort(list)) {
			// A skipped hidden folder is not searched, so nothing inside it is found.
			if (!DsSetting.show_hide_file && f.isHidden()) {
				continue;
			}
			String name = isDistinguish ? f.getName() : f.getName().toLowerCase();
			// An empty search text matches every name.
			if (name.contains(text)) {
				result.add(f);
			}
			if (isSearchChildFloder && f.isDirectory()) {
				findFiles(f, text, result);
			}
		}
	}

	@Override
	protected void onPostExecute(List<File> result) {
		if (dialog != null) {
			dialog.dismiss();
		}
		if (onSearchFilesDataListener != null) {
			onSearchFilesDataListener.showDataView(result);
		}
	}
}
