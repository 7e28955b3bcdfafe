/*
 * Shows search results as zip_browser_item rows whose second line is the folder path relative to
 * rootPath. A tap first hands the file to the OnSearchFilesDataListener, then dismisses the dialog
 * given through setBuilder, and each step is skipped when its field is unset. The caller sets
 * data, root path and dialog before the list is shown.
 */
package com.cc.dsmm.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cc.dsmm.R;
import com.cc.dsmm.listener.OnSearchFilesDataListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 文件搜索结果列表: 每行显示名称和所在文件夹(相对搜索的根目录)，
 * 点击一行打开它所在的文件夹并关闭结果对话框。
 */
public class SearchListAdapter extends RecyclerView.Adapter<SearchListAdapter.SearchViewHolder> {

	private Activity context;
	private List<File> data;
	private String rootPath = "";
	/**
	 * The dialog that holds this list, closed after a result is picked.
	 */
	private AlertDialog builder;
	private OnSearchFilesDataListener onSearchFilesDataListener;

	public SearchListAdapter(Activity context) {
		this.context = context;
		data = new ArrayList<File>();
	}

	public void setOnSearchFilesDataListener(OnSearchFilesDataListener onSearchFilesDataListener) {
		this.onSearchFilesDataListener = onSearchFilesDataListener;
	}

	public void setData(List<File> data) {
		this.data = data;
	}

	public void setRootPath(String rootPath) {
		this.rootPath = rootPath;
	}

	public void setBuilder(AlertDialog builder) {
		this.builder = builder;
	}

	@Override
	public SearchViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View v = LayoutInflater.from(context).inflate(R.layout.zip_browser_item, parent, false);
		return new SearchViewHolder(v);
	}

	@Override
	public void onBindViewHolder(SearchViewHolder holder, int position) {
		final File file = data.get(position);
		holder.name.setText(file.getName());
		// 所在文件夹: 去掉搜索的根目录，根目录下的显示为 "/"
		String parent = new StringBuffer().append(file.getParent()).append("/").toString();
		// With rootPath "/sdcard/", a file in "/sdcard/Mods" gives parent "/sdcard/Mods/", which
		// becomes "/Mods/"; a file directly in the root gives "" after the cut and shows "/". A
		// parent outside rootPath is shown in full.
		if (parent.startsWith(rootPath)) {
			parent = new StringBuffer().append("/").append(parent.substring(rootPath.length())).toString();
		}
		holder.time.setText(parent);
		// Only two icons here: folder or plain file, with no extension lookup as in the other
		// lists.
		holder.icon.setImageResource(file.isDirectory() ? R.drawable.fdr : R.drawable.fdb);
		holder.parent.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The listener runs before dismiss, so the page is updated while the dialog is
				// still open.
				if (onSearchFilesDataListener != null) {
					onSearchFilesDataListener.updateView(file);
				}
				if (builder != null) {
					builder.dismiss();
				}
			}
		});
	}

	@Override
	public int getItemCount() {
		return data.size();
	}

	public class SearchViewHolder extends RecyclerView.ViewHolder {
		ImageView icon;
		TextView name;
		TextView time;
		RelativeLayout parent;

		public SearchViewHolder(View itemView) {
			super(itemView);
			icon = (ImageView) itemView.findViewById(R.id.file_icon);
			name = (TextView) itemView.findViewById(R.id.file_name);
			time = (TextView) itemView.findViewById(R.id.file_time);
			parent = (RelativeLayout) itemView.findViewById(R.id.file_browser_parent);
		}
	}
}
