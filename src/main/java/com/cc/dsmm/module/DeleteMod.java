/*
 * Rewrites a game's data pack without the chosen mod folders, as a background task behind a modal
 * progress dialog. deleteMods starts the task. doInBackground copies every kept entry into a
 * sibling ".tmp" file, filtering mods/modsettings.lua on the way, and then puts the copy in place
 * of the pack. onPostExecute shows either the error string or a success toast, then refreshes the
 * fragments of the game named by game. setList must be called before deleteMods, because both the
 * entry filter and the settings filter read list.
 */
package com.cc.dsmm.module;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.cc.dsmm.data.CMessage;
import com.cc.dsmm.data.DsSetting;
import com.cc.dsmm.fragment.RogDeleteModFragment;
import com.cc.dsmm.fragment.RogModListFragment;
import com.cc.dsmm.fragment.SwDeleteModFragment;
import com.cc.dsmm.fragment.SwModListFragment;

import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipFile;
import org.apache.tools.zip.ZipOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

/**
 * 卸载模组 AsyncTask: 把数据包重写一遍(直接用 org.apache.tools.zip), 去掉以给定前缀("mods/<名称>/")开头的条目,
 * 并删掉 mods/modsettings.lua 中它们的 Add("<名称>") 行, 其余条目原样复制。
 * 新包先写到 "<数据包>.tmp", 成功后再替换数据包; 完成后像 InstallMod.updataViewData 一样刷新该游戏的列表。
 */
public class DeleteMod extends AsyncTask<Object, Object, String> {

	/**
	 * Path of the pack file being rewritten. The temporary copy lives at this path plus ".tmp".
	 */
	private String GAME_OBB_DATA_PATH;
	private String game;
	/**
	 * Entry-name prefixes to drop, such as "mods/abc/". The mod names removed from modsettings.lua
	 * are also derived from these prefixes.
	 */
	private List<String> list;
	private ProgressDialog dialog;

	public DeleteMod(String gameZipSitePath, String game) {
		GAME_OBB_DATA_PATH = gameZipSitePath;
		this.game = game;
	}

	public void setList(List<String> list) {
		this.list = list;
	}

	// 开始卸载
	public void deleteMods() {
		this.execute();
	}

	@Override
	protected void onPreExecute() {
		dialog = new ProgressDialog(DsSetting.activity);
		dialog.setMessage("正在卸载模组...");
		dialog.setCancelable(false);
		dialog.show();
	}

	@Override
	protected String doInBackground(Object... params) {
		File pack = new File(GAME_OBB_DATA_PATH);
		File temp = new File(GAME_OBB_DATA_PATH + ".tmp");
		ZipFile zipFile = null;
		ZipOutputStream out = null;
		try {
			// Turns each prefix into a bare mod name for matching Add lines. For example,
			// "mods/abc/" loses "mods/" and the trailing slash, giving "abc". A prefix without
			// either part passes through unchanged.
			List<String> names = new ArrayList<String>();
			for (String prefix : list) {
				String name = prefix.startsWith("mods/") ? prefix.substring(5) : prefix;
				names.add(name.endsWith("/") ? name.substring(0, name.length() - 1) : name);
			}
			zipFile = new ZipFile(pack, "UTF-8");
			out = new ZipOutputStream(temp);
			out.setEncoding("UTF-8");
			byte[] buffer = new byte[8192];
			Enumeration<ZipEntry> entries = zipFile.getEntries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				if (isDeleted(entry.getName())) {
					continue;
				}
				InputStream in = zipFile.getInputStream(entry);
				// The settings file is read fully and written as a new entry that keeps only the
				// old time. Its size and checksum therefore come from the filtered text, not the
				// original entry.
				if (entry.getName().equals("mods/modsettings.lua")) {
					ByteArrayOutputStream text = new ByteArrayOutputStream();
					int n;
					while ((n = in.read(buffer)) != -1) {
						text.write(buffer, 0, n);
					}
					byte[] settings = removeAddLines(text.toString("UTF-8"), names).getBytes("UTF-8");
					ZipEntry newEntry = new ZipEntry(entry.getName());
					newEntry.setTime(entry.getTime());
					out.putNextEntry(newEntry);
					out.write(settings);
				} else {
					// Every other entry is copied together with its metadata through the ZipEntry
					// copy constructor.
					out.putNextEntry(new ZipEntry(entry));
					int len;
					while ((len = in.read(buffer)) != -1) {
						out.write(buffer, 0, len);
					}
				}
				in.close();
				out.closeEntry();
			}
			// Both zip handles are closed and set to null before the swap. This stops the finally
			// block from closing them a second time, and the pack is not held open while it is
			// deleted.
			out.close();
			out = null;
			zipFile.close();
			zipFile = null;
			// A null return means success; onPostExecute treats any non-null string as the error
			// text.
			if (!pack.delete() || !temp.renameTo(pack)) {
				return "数据包替换失败!";
			}
			return null;
		} catch (Exception e) {
			// The exception's message becomes the error text shown to the user.
			return e.getMessage();
		} finally {
			try {
				if (out != null)
					out.close();
				if (zipFile != null)
					zipFile.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// After a successful rename the .tmp file no longer exists, so this only removes a
			// partial copy left by a failed run.
			if (temp.exists())
				temp.delete();
		}
	}

	/** 条目是否在要卸载的文件夹里(只按前缀判断) */
	private boolean isDeleted(String entryName) {
		for (String prefix : list) {
			if (entryName.startsWith(prefix)) {
				return true;
			}
		}
		return false;
	}

	/** 删掉 Add("<名称>") 行, 其余行连同换行符原样保留 */
	private String removeAddLines(String text, List<String> names) {
		StringBuffer sb = new StringBuffer();
		// The lookbehind splits after each newline without consuming it, so kept lines keep their
		// line endings. For example, "a\nb" splits into "a\n" and "b".
		for (String line : text.split("(?<=\n)")) {
			boolean drop = false;
			for (String name : names) {
				// A line is dropped when it contains the exact Add("name") text anywhere. For
				// example, names ["abc"] drops the line '  Add("abc")\n'.
				if (line.contains("Add(\"" + name + "\")")) {
					drop = true;
				}
			}
			if (!drop)
				sb.append(line);
		}
		return sb.toString();
	}

	@Override
	protected void onPostExecute(String error) {
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
		if (error != null) {
			CMessage.DiaInUiThreadNoButton("卸载模组出错", error);
		} else {
			CMessage.ToaInUiThreadShort("模组已卸载");
		}
		// Runs on both success and failure, so the lists reflect whatever the pack now holds.
		updataViewData();
	}

	public void updataViewData() {
		// Only these two game labels are handled; any other value of game refreshes nothing.
		if (game.equals("巨人国")) {
			RogDeleteModFragment.getInstance().updateData();
			RogDeleteModFragment.getInstance().setCheckButtonIsCheck(false);
			RogModListFragment.getInstance().setIsReData(true);
		} else if (game.equals("海难")) {
			SwDeleteModFragment.getInstance().updateData();
			SwDeleteModFragment.getInstance().setCheckButtonIsCheck(false);
			SwModListFragment.getInstance().setIsReData(true);
		}
	}
}
