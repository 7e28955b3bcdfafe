/*
 * Lists the mod folders inside the Rog or Sw data pack for the uninstall view. doInBackground
 * reads and sorts the folder names. onPostExecute turns each name into a CMod whose name and path
 * are both the folder name, refilling the list from setData in place, and passes it to the
 * listener.
 */
package com.cc.dsmm.task;

import android.os.AsyncTask;

import com.cc.dsmm.data.DsSetting;
import com.cc.dsmm.entity.CMod;
import com.cc.dsmm.listener.OnInstallModUpdateListener;
import com.cc.dsmm.utils.ZipUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 读取巨人国或海难数据包 mods/ 下的模组文件夹(卸载列表), 名称与路径都是文件夹名, 按名称排序。
 * 名称在后台读出, 在 UI 线程里再填进共用的列表并回调。
 */
public class LoadInstallModTask extends AsyncTask<Object, Object, List<String>> {

	private boolean isRog;
	private List<CMod> data;
	private OnInstallModUpdateListener listener;

	public LoadInstallModTask(boolean isRog) {
		this.isRog = isRog;
	}

	public void setOnInstallModUpdateListener(OnInstallModUpdateListener listener) {
		this.listener = listener;
	}

	public void setData(List<CMod> data) {
		this.data = data;
	}

	@Override
	protected List<String> doInBackground(Object... params) {
		List<String> names = new ArrayList<String>(ZipUtils.getAllMods(isRog ? DsSetting.ROG_OBB_DATA_PATH : DsSetting.SW_OBB_DATA_PATH));
		// Sorted ignoring case: ["b", "A", "c"] becomes ["A", "b", "c"].
		Collections.sort(names, String.CASE_INSENSITIVE_ORDER);
		return names;
	}

	@Override
	protected void onPostExecute(List<String> names) {
		// Without setData, a new list is built and passed to the listener.
		if (data == null) {
			data = new ArrayList<CMod>();
		}
		// The list is cleared and refilled on the UI thread, so a list shared with the view keeps
		// its identity.
		data.clear();
		for (String name : names) {
			data.add(new CMod(name, name, "模组", true, 0, new Boolean(false)));
		}
		if (listener != null)
			listener.onInstallModUpdate(data);
	}
}
