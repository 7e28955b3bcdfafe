/*
 * Binds a caller-owned list of AppInfo rows and keeps exactly one row checked at a time. Tapping a
 * row runs checkApp, which clears every other row's flag, rebinds all rows and updates the
 * optional title view. isRog only chooses which of two game labels prefixes that title, and the
 * caller reads the selection back from its own list.
 */
package com.cc.dsmm.adapter;

import android.app.Activity;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cc.dsmm.R;
import com.cc.dsmm.data.CMessage;
import com.cc.dsmm.entity.AppInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists installed apps in zip_browser_item rows (icon, name, package name) for picking the game. A tap
 * checks that app only, marks its row and shows the game and the app's name in the title.
 */
public class CheckAppAdapter extends RecyclerView.Adapter<CheckAppAdapter.AppViewHolder> {

	private Activity context;
	private List<AppInfo> data;
	private TextView title;
	/**
	 * Uses the rog label until setIsRog changes it.
	 */
	private boolean isRog = true;

	public CheckAppAdapter(Activity context) {
		this.context = context;
		data = new ArrayList<AppInfo>();
	}

	/**
	 * Keeps the caller's list, whose check marks the caller reads back.
	 */
	public void setData(List<AppInfo> data) {
		this.data = data;
	}

	public void setTitle(TextView title) {
		this.title = title;
	}

	public void setIsRog(boolean isRog) {
		this.isRog = isRog;
	}

	@Override
	public AppViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View v = LayoutInflater.from(context).inflate(R.layout.zip_browser_item, parent, false);
		return new AppViewHolder(v);
	}

	@Override
	public void onBindViewHolder(AppViewHolder holder, int position) {
		try {
			final AppInfo app = data.get(position);
			// The background is reset both ways because RecyclerView reuses holders; without the
			// else branch a recycled row would keep another row's highlight.
			if (app.isCheck()) {
				holder.parent.setBackgroundColor(Color.parseColor("#ccc3c3"));
			} else {
				holder.parent.setBackground(null);
			}
			holder.name.setText(app.getAppName());
			// The time view shows the package name in this list.
			holder.time.setText(app.getPackageName());
			try {
				// Looked up on every bind; if the package manager cannot find the package, a fixed
				// fallback drawable is shown instead.
				holder.icon.setImageDrawable(context.getPackageManager().getApplicationIcon(app.getPackageName()));
			} catch (Exception e) {
				holder.icon.setImageResource(R.drawable.fdw);
			}
			holder.parent.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					checkApp(app);
				}
			});
		} catch (Exception e) {
			// Any other failure while binding shows a dialog instead of crashing, and the row may
			// be left partly filled.
			CMessage.DiaInUiThreadNoButton("列表加载出错!", e.getMessage());
		}
	}

	/**
	 * Compares by reference, so exactly one entry is checked even if two AppInfo objects hold the
	 * same package; tapping row 2 of 3 leaves the flags false, true, false.
	 */
	private void checkApp(AppInfo app) {
		for (AppInfo info : data) {
			info.setCheck(info == app);
		}
		// Full refresh so the previously highlighted row loses its background.
		notifyDataSetChanged();
		if (title != null) {
			title.setText(new StringBuffer().append(isRog ? "饥荒巨人国: " : "饥荒海难: ").append(app.getAppName()).toString());
		}
	}

	@Override
	public int getItemCount() {
		return data.size();
	}

	public class AppViewHolder extends RecyclerView.ViewHolder {
		ImageView icon;
		TextView name;
		TextView time;
		RelativeLayout parent;

		public AppViewHolder(View itemView) {
			super(itemView);
			icon = (ImageView) itemView.findViewById(R.id.file_icon);
			name = (TextView) itemView.findViewById(R.id.file_name);
			time = (TextView) itemView.findViewById(R.id.file_time);
			parent = (RelativeLayout) itemView.findViewById(R.id.file_browser_parent);
		}
	}
}
