/*
 * Deletes the files behind a list of mods after the user confirms, then reports which list rows
 * went. deleteMods stores the list, shows a dialog naming each mod, and the confirm button starts
 * the task. doInBackground deletes only mods whose path is a value in the map read from mods_file.
 * It removes every map value equal to that path, rewrites the file with the remaining paths, and
 * collects each deleted mod's position for the listener.
 */
package com.cc.dsmm.task;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.cc.dsmm.data.CMessage;
import com.cc.dsmm.data.DsSetting;
import com.cc.dsmm.data.WriteModInfo;
import com.cc.dsmm.entity.CMod;
import com.cc.dsmm.listener.OnDeleteModListener;
import com.cc.dsmm.utils.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 删除选中模组的文件(确认后在后台进行): 只删除 mods_file 里登记的模组文件/文件夹(数据包内模组没有文件, 不删),
 * 再从 mods_file 中去掉它们, 最后把删掉的模组在列表中的位置(getPosition)交给 onDeleteMods。
 */
public class DeleteModsTask extends AsyncTask<Object, Object, List<Integer>> {

	private OnDeleteModListener listener;
	private List<CMod> mods;

	public void setOnDeleteModListener(OnDeleteModListener listener) {
		this.listener = listener;
	}

	public void deleteMods(List<CMod> mods) {
		this.mods = mods;
		// A null or empty list shows no dialog and never starts the task.
		if (mods == null || mods.size() < 1) {
			return;
		}
		StringBuffer names = new StringBuffer();
		for (CMod mod : mods) {
			names.append(mod.getName()).append("\n");
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(DsSetting.activity);
		builder.setTitle("删除模组");
		builder.setMessage(new StringBuffer().append("将会删除以下模组文件\n").append(names.toString()).toString());
		builder.setPositiveButton("删除", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Starts this same task object, so each DeleteModsTask can run only once;
				// AsyncTask throws IllegalStateException on a second execute.
				execute();
			}
		});
		builder.setNegativeButton("取消", null);
		builder.show();
	}

	@Override
	protected List<Integer> doInBackground(Object... params) {
		List<Integer> positions = new ArrayList<Integer>();
		try {
			Map<String, String> saved = WriteModInfo.readMods(DsSetting.mods_file, DsSetting.activity);
			if (saved == null) {
				saved = new HashMap<String, String>();
			}
			for (CMod mod : mods) {
				// Mods inside the data pack have no saved path, so they are skipped and keep their
				// rows.
				if (saved.containsValue(mod.getPath())) {
					File file = new File(mod.getPath());
					if (file.isDirectory()) {
						FileUtils.deleteDir(file);
					} else {
						file.delete();
					}
					// Removes every entry whose value is this path, since the same path may be
					// saved under more than one key.
					Iterator<String> paths = saved.values().iterator();
					while (paths.hasNext()) {
						if (paths.next().equals(mod.getPath()))
							paths.remove();
					}
					positions.add(mod.getPosition());
				}
			}
			// Only the remaining path values are written back; the set drops any duplicates.
			WriteModInfo.writeMods(DsSetting.activity, DsSetting.mods_file, new HashSet<String>(saved.values()));
		} catch (Exception e) {
			// Positions collected before the error are still returned to the listener.
			CMessage.DiaInUiThreadNoButton("删除模组出错!", e.getMessage());
		}
		return positions;
	}

	@Override
	protected void onPostExecute(List<Integer> positions) {
		if (listener != null)
			listener.onDeleteMods(positions);
	}
}
