/*
 * Renames an entry inside a zip as an AsyncTask. onPreExecute shows a progress dialog on the UI
 * thread that cannot be cancelled. doInBackground does the file work and returns an error text or
 * null. onPostExecute closes the dialog, shows any error and calls the listener. All setters must
 * be called before execute, because doInBackground reads oldName, newName and isFolder and ignores
 * the params passed to execute.
 */
package com.cc.dsmm.task;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.cc.dsmm.data.CMessage;
import com.cc.dsmm.data.DsSetting;

import java.io.File;
import java.io.InputStream;
import java.util.Enumeration;

import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipFile;
import org.apache.tools.zip.ZipOutputStream;

/**
 * 重命名压缩包中的一个条目(文件夹则为其下的所有条目): 把压缩包写到同一文件夹的 ".tmp" 文件，
 * 条目按新名称写入，其余原样复制(压缩方式和时间不变)，再用它替换原压缩包，之后重新打开浏览。
 * 新名称已存在时不做修改。
 */
public class ZipEntryRaName extends AsyncTask<String, Integer, String> {

	private String zipPath;
	private ZipEntry zipEntry;
	private boolean isFolder;
	private String oldName, newName;
	/**
	 * Called after every run, whether it worked or not, so the caller can reopen its view of the
	 * zip.
	 */
	private OnZipEntryRenameListener open;
	private ProgressDialog dialog;

	public interface OnZipEntryRenameListener {
		void openFolder();
	}

	public ZipEntryRaName(String zip, ZipEntry zipEntry) {
		this.zipPath = zip;
		this.zipEntry = zipEntry;
	}

	public void setIsFolder(boolean isFolder) {
		this.isFolder = isFolder;
	}

	public void setOldName(String oldName) {
		this.oldName = oldName;
	}

	public void setNewName(String newName) {
		this.newName = newName;
	}

	public void setOpen(OnZipEntryRenameListener open) {
		this.open = open;
	}

	/**
	 * 条目的新名称，不需要改名的返回 null
	 */
	private String rename(String name) {
		// For a folder, every name that starts with oldName gets newName in front of the rest. For
		// example, with oldName "a/" and newName "b/", "a/x/y.txt" becomes "b/x/y.txt". For a
		// file, only the exact name matches.
		if (isFolder) {
			if (name.startsWith(oldName)) {
				return new StringBuffer().append(newName).append(name.substring(oldName.length())).toString();
			}
		} else if (name.equals(oldName)) {
			return newName;
		}
		return null;
	}

	@Override
	protected void onPreExecute() {
		dialog = new ProgressDialog(DsSetting.activity);
		dialog.setTitle(zipEntry.getName());
		dialog.setMessage("正在重命名...");
		dialog.setCancelable(false);
		dialog.show();
	}

	@Override
	protected String doInBackground(String... params) {
		// There is nothing to do here: returning null shows no error, and onPostExecute still
		// calls the listener.
		if (oldName.equals(newName)) {
			return null;
		}
		File zipFile = new File(zipPath);
		File tmp = new File(new StringBuffer().append(zipPath).append(".tmp").toString());
		ZipFile zip = null;
		ZipOutputStream out = null;
		try {
			zip = new ZipFile(zipFile);
			// 新名称与其他条目重复时不修改
			Enumeration<ZipEntry> entries = zip.getEntries();
			while (entries.hasMoreElements()) {
				String name = entries.nextElement().getName();
				// Only entries that keep their name can clash, so the entries being renamed never
				// clash with themselves. For example, renaming folder "a/" to "b/" fails when
				// "b/c.txt" already exists.
				if (rename(name) == null && (name.equals(newName) || (isFolder && name.startsWith(newName)))) {
					zip.close();
					return "名称已存在!";
				}
			}
			out = new ZipOutputStream(tmp);
			byte[] buf = new byte[8192];
			entries = zip.getEntries();
			while (entries.hasMoreElements()) {
				ZipEntry e = entries.nextElement();
				String name = rename(e.getName());
				// The new entry copies only the name, time and method from the old one. The data
				// is read through the input stream and compressed again.
				ZipEntry ne = new ZipEntry(name == null ? e.getName() : name);
				ne.setTime(e.getTime());
				ne.setMethod(e.getMethod());
				out.putNextEntry(ne);
				// Folder entries carry no data, only their header.
				if (!e.isDirectory()) {
					InputStream in = zip.getInputStream(e);
					int len;
					while ((len = in.read(buf)) != -1) {
						out.write(buf, 0, len);
					}
					in.close();
				}
				out.closeEntry();
			}
			out.close();
			out = null;
			zip.close();
			zip = null;
			// 改名覆盖原压缩包，失败时原压缩包不变
			if (!tmp.renameTo(zipFile)) {
				return "替换压缩包失败!";
			}
		} catch (Exception e) {
			return e.getMessage();
		} finally {
			try {
				if (out != null) {
					out.close();
				}
				if (zip != null) {
					zip.close();
				}
			} catch (Exception e) {
			}
			// On success the rename has already moved tmp away, so this only removes a partly
			// written tmp.
			if (tmp.exists()) {
				tmp.delete();
			}
		}
		return null;
	}

	@Override
	protected void onPostExecute(String error) {
		if (dialog != null) {
			dialog.dismiss();
		}
		if (error != null) {
			CMessage.DiaInUiThreadNoButton("重命名失败!", error);
		}
		// 浏览时打开的压缩包已关闭，无论成功与否都重新打开
		if (open != null) {
			open.openFolder();
		}
	}
}
