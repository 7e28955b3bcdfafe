/*
 * Builds the grouped install list on a background thread and swaps it into the caller's shared
 * collections on the UI thread. doInBackground reads the saved mods and marks, and sets each mod's
 * installed state by checking it against the pack's mod folders. It sorts mods into zip, folder
 * and pack-only groups, and addGroup fills newData and newTag from them. onPostExecute replaces
 * data, tag and dataPath in place and calls the listener. Cancelling stops the scan between mods,
 * and AsyncTask does not run onPostExecute for a cancelled task.
 */
package com.cc.dsmm.task;

import android.os.AsyncTask;

import com.cc.dsmm.data.DsSetting;
import com.cc.dsmm.data.WriteModInfo;
import com.cc.dsmm.data.WritePatchInfo;
import com.cc.dsmm.entity.CMod;
import com.cc.dsmm.listener.OnModUpdateListener;
import com.cc.dsmm.module.HandleMod;
import com.cc.dsmm.module.VerificationMod;
import com.cc.dsmm.utils.ZipUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 读取找到的模组(mods_file)与标记(mods_list_file_path), 按组排好后交给安装列表。
 * 分组: 压缩包模组、文件夹模组, 开启 load_mods 时再加上数据包里已有但没有对应文件的模组; 每组前一个标签行。
 * 列表在后台建好, 在 UI 线程里再填进共用的 data/tag/dataPath, 以免列表显示时被后台改动。
 */
public class LoadModsTask extends AsyncTask<Object, Object, Object> {

	private static final String TYPE_ZIP = "压缩包模组";
	private static final String TYPE_FOLDER = "文件夹模组";
	private static final String TYPE_PACK = "数据包内模组";

	/**
	 * Shared map from mod path to its CMod. Its entries are reused on the next load, so a mod
	 * keeps the same object.
	 */
	private Map<String, CMod> dataPath;
	private List<CMod> data;
	private List<CMod> tag;
	private boolean isRog = true;
	private OnModUpdateListener listener;

	/**
	 * Built in the background and copied into the shared fields only in onPostExecute.
	 */
	private Map<String, CMod> newDataPath;
	private List<CMod> newData;
	private List<CMod> newTag;

	public LoadModsTask(Map<String, CMod> dataPath, List<CMod> data, List<CMod> tag) {
		this.dataPath = dataPath;
		this.data = data;
		this.tag = tag;
	}

	public void setModUpdataListener(OnModUpdateListener listener) {
		this.listener = listener;
	}

	public void setRog(boolean isRog) {
		this.isRog = isRog;
	}

	@Override
	protected Object doInBackground(Object... params) {
		Map<String, String> mods = WriteModInfo.readMods(DsSetting.mods_file, DsSetting.activity);
		Map<String, CMod> marks = WritePatchInfo.readPatchsList(DsSetting.mods_list_file_path);
		Set<String> installed = ZipUtils.getAllMods(isRog ? DsSetting.ROG_OBB_DATA_PATH : DsSetting.SW_OBB_DATA_PATH);
		// A mod marked with the other game's code is hidden from this list.
		String other = isRog ? "s" : "r";

		List<CMod> zips = new ArrayList<CMod>();
		List<CMod> folders = new ArrayList<CMod>();
		List<CMod> packs = new ArrayList<CMod>();
		List<String> given = new ArrayList<String>();
		newDataPath = new HashMap<String, CMod>();

		if (mods != null) {
			for (Map.Entry<String, String> entry : mods.entrySet()) {
				if (isCancelled())
					return null;
				String path = entry.getValue();
				boolean isFolder = new File(path).isDirectory();
				// A mod already in dataPath keeps its CMod. A new one gets its structure code from
				// ZipIsMod for a zip, or 0 for a folder.
				CMod cMod = dataPath.get(path);
				if (cMod == null) {
					cMod = new CMod(entry.getKey(), path, isFolder ? TYPE_FOLDER : TYPE_ZIP, false,
							isFolder ? 0 : VerificationMod.ZipIsMod(path), new Boolean(false));
				}
				String folder = HandleMod.getModFolderName(path);
				given.add(folder);
				// A mod counts as installed when the pack has a mods folder with its derived name.
				// For example, path ".../abc.zip" is installed when the pack has "abc".
				cMod.setState(installed.contains(folder));
				// Only mods from mods_file enter newDataPath; pack-only mods are not keyed by
				// path.
				newDataPath.put(path, cMod);
				(isFolder ? folders : zips).add(cMod);
			}
		}
		if (DsSetting.load_mods) {
			for (String folder : installed) {
				// A pack folder with no matching saved mod becomes a pack-only entry named by the
				// folder.
				if (!given.contains(folder)) {
					CMod cMod = new CMod(folder, folder, TYPE_PACK, true, 0, new Boolean(false));
					packs.add(cMod);
				}
			}
		}

		newData = new ArrayList<CMod>();
		newTag = new ArrayList<CMod>();
		addGroup(TYPE_ZIP, zips, marks, other);
		addGroup(TYPE_FOLDER, folders, marks, other);
		addGroup(TYPE_PACK, packs, marks, other);
		return null;
	}

	/**
	 * 按标记设置每个模组, 组内按名称排序; 组内有可见模组时先加一个标签行
	 */
	private void addGroup(String type, List<CMod> group, Map<String, CMod> marks, String other) {
		boolean visible = false;
		for (CMod cMod : group) {
			// Marks are looked up by mod name, so a mark applies to every mod with that name.
			CMod mark = marks.get(cMod.getName());
			if (mark != null) {
				cMod.setRog_or_sw(mark.getRog_or_sw());
			}
			// Every mod must carry a Rog/Sw code here. Hidden mods are unchecked, so a hidden mod
			// is never left selected.
			cMod.setDismiss(cMod.getRog_or_sw().equals(other));
			if (cMod.isDismiss()) {
				cMod.setCheck(new Boolean(false));
			} else {
				visible = true;
			}
		}
		Collections.sort(group, new Comparator<CMod>() {
			@Override
			public int compare(CMod a, CMod b) {
				return a.getName().compareToIgnoreCase(b.getName());
			}
		});
		// A group whose mods are all hidden gets no tag row, but its mods are still added with
		// their dismiss flag set.
		if (visible) {
			CMod tagRow = new CMod();
			tagRow.setIsTag(new Boolean(true));
			tagRow.setType(type);
			newData.add(tagRow);
			newTag.add(tagRow);
		}
		newData.addAll(group);
	}

	@Override
	protected void onPostExecute(Object result) {
		// Clearing and refilling keeps the same collection objects, so whatever holds data, tag or
		// dataPath sees the new contents.
		data.clear();
		data.addAll(newData);
		tag.clear();
		tag.addAll(newTag);
		dataPath.clear();
		dataPath.putAll(newDataPath);
		if (listener != null)
			listener.onModUpdate(dataPath, data, tag);
	}
}
