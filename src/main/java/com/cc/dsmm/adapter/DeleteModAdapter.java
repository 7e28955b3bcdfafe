/*
 * Renders a caller-supplied list of CMod entries and sends row taps and checkbox taps separately
 * to one OnDeleteModItemClickListener. The adapter never changes a CMod's check flag itself, and
 * each bind sets the box from getCheck again, so a tick the listener does not record is undone on
 * the next rebind. Every bind reads the file system for the icon and size and uses the rog_or_sw
 * code to pick the label.
 */
package com.cc.dsmm.adapter;

import android.app.Activity;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.cc.dsmm.R;
import com.cc.dsmm.entity.CMod;
import com.cc.dsmm.listener.OnDeleteModItemClickListener;
import com.cc.dsmm.utils.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 已安装模组(或补丁备份)的列表, 每行一个勾选框, 沿用 install_mod_fragment_item。
 * 行是文件时显示大小, 有巨人国/海难标记时显示标记。
 */
public class DeleteModAdapter extends RecyclerView.Adapter<DeleteModAdapter.DeleteViewHolder> {

	private Activity context;
	private List<CMod> data;
	/**
	 * Has to be set before rows are tapped, since both click handlers call it directly.
	 */
	private OnDeleteModItemClickListener onDeleteModItemClickListener;

	public DeleteModAdapter(Activity context) {
		this.context = context;
		data = new ArrayList<CMod>();
	}

	public void setOnDeleteModItemClickListener(OnDeleteModItemClickListener onDeleteModItemClickListener) {
		this.onDeleteModItemClickListener = onDeleteModItemClickListener;
	}

	public void setData(List<CMod> data) {
		this.data = data;
	}

	@Override
	public DeleteViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View v = LayoutInflater.from(context).inflate(R.layout.install_mod_fragment_item, parent, false);
		return new DeleteViewHolder(v);
	}

	@Override
	public void onBindViewHolder(DeleteViewHolder holder, int position) {
		final CMod mod = data.get(position);
		holder.title.setText(mod.getName());
		// A null check flag counts as unchecked, which avoids unboxing a null Boolean.
		holder.check.setChecked(mod.getCheck() != null && mod.getCheck());
		File file = new File(mod.getPath());
		// A path that no longer exists is not a file, so it gets the folder icon and an empty
		// size.
		if (file.isFile()) {
			holder.image.setImageResource(R.drawable.fcf);
			holder.size.setText(FileUtils.getFileSize(file.length()));
		} else {
			holder.image.setImageResource(R.drawable.fdr);
			holder.size.setText("");
		}
		// The state icon from the shared item layout is always hidden in this list.
		holder.state.setVisibility(View.GONE);
		// getRog_or_sw must not be null; "r" and "s" pick the two labels and any other code clears
		// the text, so a recycled row does not keep an old label.
		if (mod.getRog_or_sw().equals("r")) {
			holder.color.setText("巨人国");
			holder.color.setTextColor(Color.MAGENTA);
		} else if (mod.getRog_or_sw().equals("s")) {
			holder.color.setText("海难");
			holder.color.setTextColor(Color.CYAN);
		} else {
			holder.color.setText("");
		}
		holder.root.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onDeleteModItemClickListener.onItemClick(mod);
			}
		});
		// The checkbox has its own handler because it takes its own click, so ticking it reports
		// onCheckBoxClick, not onItemClick.
		holder.check.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onDeleteModItemClickListener.onCheckBoxClick(mod);
			}
		});
	}

	@Override
	public int getItemCount() {
		return data.size();
	}

	public class DeleteViewHolder extends RecyclerView.ViewHolder {
		View root;
		ImageView image;
		ImageView state;
		TextView title;
		CheckBox check;
		TextView size;
		TextView color;

		public DeleteViewHolder(View rootView) {
			super(rootView);
			root = rootView.findViewById(R.id.install_mod_fragment_root_view);
			image = (ImageView) rootView.findViewById(R.id.install_mods_item_image);
			state = (ImageView) rootView.findViewById(R.id.install_mods_item_state);
			title = (TextView) rootView.findViewById(R.id.install_mods_item_title);
			check = (CheckBox) rootView.findViewById(R.id.install_mods_item_check);
			size = (TextView) rootView.findViewById(R.id.install_mods_item_size);
			color = (TextView) rootView.findViewById(R.id.install_mods_item_color);
		}
	}
}
