/*
 * Renders ZipEntry rows from an archive listing and passes taps and long presses to one
 * OnZipFolderItemClickListener, which decides how to enter folders or act on files. An entry named
 * ".../返回上一级" serves as the parent-folder row and is recognised by its exact name for its text and
 * icon. Names are cut to their last path segment, and icons come from a chain of lowercase
 * extension checks.
 */
package com.cc.dsmm.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cc.dsmm.R;
import com.cc.dsmm.listener.OnZipFolderItemClickListener;
import com.cc.dsmm.utils.FileUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.tools.zip.ZipEntry;

/**
 * 压缩包浏览列表: 每行显示条目名称(路径的最后一段)、时间和文件大小，
 * 图标按扩展名选取，与 FileBrowserAdapter 相同(APK和图片不读取内容，用其占位图标)。
 */
public class ZipFolderAdapter extends RecyclerView.Adapter<ZipFolderAdapter.ZipViewHolder> {

	private Activity context;
	private List<ZipEntry> data;
	private OnZipFolderItemClickListener onZipFolderItemClickListener;

	public ZipFolderAdapter(Activity context) {
		this.context = context;
		data = new ArrayList<ZipEntry>();
	}

	public void setOnZipFolderItemClickListener(OnZipFolderItemClickListener onZipFolderItemClickListener) {
		this.onZipFolderItemClickListener = onZipFolderItemClickListener;
	}

	public void setData(List<ZipEntry> data) {
		this.data = data;
	}

	@Override
	public ZipViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View v = LayoutInflater.from(context).inflate(R.layout.zip_browser_item, parent, false);
		return new ZipViewHolder(v);
	}

	@Override
	public void onBindViewHolder(ZipViewHolder holder, int position) {
		final ZipEntry entry = data.get(position);
		// getName trims a trailing slash first, so a folder entry shows its own name rather than
		// an empty string.
		holder.name.setText(getName(entry.getName()));
		// 返回上一级一行显示 "..."，文件夹只显示时间，文件显示时间和大小
		if (entry.getName().equals(".../返回上一级")) {
			holder.time.setText("...");
		} else if (entry.getName().endsWith("/")) {
			holder.time.setText(FileUtils.getFileTime(entry.getTime()));
		} else {
			holder.time.setText(new StringBuffer().append(FileUtils.getFileTime(entry.getTime())).append(" ")
					.append(FileUtils.getFileSize(entry.getSize())).toString());
		}
		holder.icon.setImageResource(getIcon(entry.getName()));
		holder.parent.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The listener must be set before the list is shown; neither handler checks it for
				// null.
				onZipFolderItemClickListener.onItemClick(entry);
			}
		});
		holder.parent.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				onZipFolderItemClickListener.onLongItemClick(entry);
				// Returning true consumes the long press, so the click listener does not also
				// fire.
				return true;
			}
		});
	}

	@Override
	public int getItemCount() {
		return data.size();
	}

	/**
	 * 路径的最后一段: "a/b/" 为 "b"，"a/c.txt" 为 "c.txt"
	 */
	private String getName(String name) {
		if (name.endsWith("/")) {
			name = name.substring(0, name.length() - 1);
		}
		// ".../返回上一级" has no trailing slash, so its label is "返回上一级"; a name with no slash gives
		// -1 + 1 = 0 and is kept whole, e.g. "c.txt".
		return name.substring(name.lastIndexOf("/") + 1);
	}

	private int getIcon(String entryName) {
		// Lowercased first so "A.PNG" matches ".png"; the first matching branch wins, and anything
		// unmatched, including names without an extension, gets the generic file icon.
		String name = entryName.toLowerCase();
		// The parent row shares the folder icon even though its name has no trailing slash.
		if (name.endsWith("/") || name.equals(".../返回上一级")) {
			return R.drawable.fdr;
		} else if (name.endsWith(".ppt")) {
			return R.drawable.fcz;
		} else if (name.endsWith(".apk")) {
			return R.drawable.fdw;
		} else if (name.endsWith(".mp3") || name.endsWith(".ogg") || name.endsWith(".wav")) {
			return R.drawable.fdc;
		} else if (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png")) {
			return R.drawable.fdd;
		} else if (name.endsWith(".txt") || name.endsWith(".log")) {
			return R.drawable.fcv;
		} else if (name.endsWith(".html") || name.endsWith(".xml")) {
			return R.drawable.fdp;
		} else if (name.endsWith(".zip") || name.endsWith(".7z") || name.endsWith(".rar") || name.endsWith(".gzip") || name.endsWith(".jar")) {
			return R.drawable.fcf;
		} else if (name.endsWith(".pdf")) {
			return R.drawable.fda;
		} else if (name.endsWith(".link")) {
			return R.drawable.fer;
		} else if (name.endsWith(".mp4") || name.endsWith(".rmvb") || name.endsWith(".avi") || name.endsWith(".mtv") || name.endsWith(".wmv")) {
			return R.drawable.fch;
		} else if (name.endsWith(".doc") || name.endsWith(".xls") || name.endsWith(".xmls")) {
			return R.drawable.fdq;
		}
		return R.drawable.fdb;
	}

	public class ZipViewHolder extends RecyclerView.ViewHolder {
		ImageView icon;
		TextView name;
		TextView time;
		RelativeLayout parent;

		public ZipViewHolder(View itemView) {
			super(itemView);
			icon = (ImageView) itemView.findViewById(R.id.file_icon);
			name = (TextView) itemView.findViewById(R.id.file_name);
			time = (TextView) itemView.findViewById(R.id.file_time);
			parent = (RelativeLayout) itemView.findViewById(R.id.file_browser_parent);
		}
	}
}
