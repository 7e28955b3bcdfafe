/*
 * Saves the editor's text to a file on a background thread behind a non-cancelable horizontal
 * progress dialog. If the write succeeds, the text is recorded as the editor's saved content and
 * the user is asked whether to update the zip archive entry. Confirming runs a nested task that
 * passes the written file and the entry's name to CZip for the archive at _zipPath, deletes the
 * written file, and reopens the archive view at _openFileUrl with lastPosition and lastOffset
 * restored. The zip path, entry, open url, position and offset setters must be called before
 * start, because the later steps read them.
 */
package com.evdera.textwarrior.common;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.cc.dsmm.data.CMessage;
import com.cc.dsmm.data.DsSetting;
import com.cc.dsmm.utils.CZip;
import com.cc.dsmm.views.ZipFolder;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;

import org.apache.tools.zip.ZipEntry;

public class WriteInputStreamTask extends AsyncTask {
	private File _file;
	private ProgressDialog _dlg;
	private CodeEditor _edit;
	private SaveFileInZipTask _save;
	private AlertDialog _dialog;
	private ProgressDialog _alert;
	public String _filePath;
	public String _zipPath;
	public ZipEntry _zipEntry;
	/**
	 * Scroll state handed to ZipFolder once the archive update ends, so the reopened view returns
	 * to where the user was.
	 */
	private int lastPosition, lastOffset;
	private String _openFileUrl;
	
	public void setLastOffset(int offset) {
		this.lastOffset = offset;
	}

	public void setLastPosition(int position) {
		this.lastPosition = position;
	}

	public void setOpenFileUrl(String url) {
		this._openFileUrl = url;
	}

	public void setZipPath(String path) {
		this._zipPath = path;
	}

	public void setZipEntry(ZipEntry entry) {
		this._zipEntry = entry;
	}

	public WriteInputStreamTask(CodeEditor edit, String filepath) {
		this(edit, new File(filepath));
	}

	public WriteInputStreamTask(CodeEditor edit, File file) {
		_file = file;
		_filePath = _file.getPath();
		_edit = edit;
		_dlg = new ProgressDialog(edit.getContext());
		_dlg.setCancelable(false);
		_dlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		_dlg.setTitle("正在保存");
		_dlg.setIcon(android.R.drawable.ic_dialog_info);
	}

	/**
	 * execute runs doInBackground off the UI thread, and onPostExecute dismisses the dialog shown
	 * here; an AsyncTask executes only once, so each save needs a new instance.
	 */
	public void start() {
		execute();
		_dlg.show();
	}

	@Override
	protected Object doInBackground(Object[] params) {
		BufferedWriter dos = null;
		try {
			// FileWriter truncates an existing file, so the whole editor text replaces any earlier
			// content.
			dos = new BufferedWriter(new FileWriter(_file));
			dos.write(_edit.getText().toString()); //Write in
			dos.close(); //Close

		} catch (Exception e1) {
			CMessage.DiaInUiThreadNoButton("保存文件出错!", e1.getMessage());
			// null tells onPostExecute that the file was not written
			return null;
		} finally {
			if (dos != null) {
				try {
					dos.close();
				} catch (Exception e2) {
				}
			}
		}
		// An empty string rather than null is what marks success for onPostExecute.
		return "";
	}

	@Override
	protected void onPostExecute(Object result) {
		super.onPostExecute(result);
		// Only a finished write records the current text as saved and offers to update the zip.
		if (result != null)
			_edit.setFileContent(_edit.getText().toString()); // 设置原始数据
		_dlg.dismiss();
		if (result != null)
			showIsSave();
	}

	@Override
	protected void onProgressUpdate(Object[] values) {
		super.onProgressUpdate(values);
	}

	public void showIsSave() {
		DsSetting.activity.backOldFragment();
		_dialog = new AlertDialog.Builder(DsSetting.activity).create();
		_dialog.setTitle("提示");
		// _zipEntry must already be set through setZipEntry when a successful save reaches this
		// dialog.
		_dialog.setMessage("文件\"" + _zipEntry.getName() + "\"已被修改 你希望在压缩包里更新它吗?");
		_dialog.setCancelable(false);
		_dialog.setButton("确定", new SaveClickListener());
		_dialog.setButton2("取消", new CancelClickListener());
		_dialog.show();
	}

	class SaveClickListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			_save = new SaveFileInZipTask();
			_save.execute();
		}
	}

	class CancelClickListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
		}
	}

	private class SaveFileInZipTask extends AsyncTask<String, Integer, Object> {
		@Override
		protected void onPreExecute() {
			_alert = new ProgressDialog(DsSetting.activity);
			_alert.setTitle(new File(_zipPath).getName());
			_alert.setMessage("正在更新...");
			_alert.setCancelable(false);
			_alert.show();
		}

		@Override
		protected Object doInBackground(String... params) {
			try {
				CZip _zip = new CZip(_zipPath);
				// The local file path is passed together with the entry name taken from the opened
				// zip entry.
				_zip.addFiles(new String[] { _filePath, _zipEntry.getName() });
				_zip.appendFiles();
				_zip.close();
				// The written file is removed only when adding, appending and closing all returned
				// without throwing; on failure it stays on disk.
				if (new File(_filePath).exists()
						&& new File(_filePath).isFile()) {
					new File(_filePath).delete();
				}
			} catch (Exception e) {
				CMessage.DiaInUiThreadNoButton("更新失败!", e.getMessage());
			}
			// The result is always null, so onPostExecute reopens the archive whether or not the
			// update failed.
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
		}

		@Override
		protected void onPostExecute(Object result) {
			try {
				// 压缩包
				ZipFolder _zipFolder = new ZipFolder(DsSetting.activity,
						_zipPath);
				_zipFolder.setEntry(_openFileUrl);
				_zipFolder.setLastPosition(lastPosition);
				_zipFolder.setLastOffset(lastOffset);
				_zipFolder.setAutoScroll(true);
				_zipFolder.showZipFolder();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Dismissing in finally closes the progress dialog even when building or showing
				// the ZipFolder throws.
				if (_alert != null) {
					_alert.dismiss();
				}
			}
		}

		@Override
		protected void onCancelled() {
		}
	}
}
