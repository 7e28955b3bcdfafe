/*
 * Shows a text editor for either a file on disk or an input stream, loads the content on a
 * background task, and saves it by one of two routes. setFile or setInput chooses the source and
 * marks it new. Creating the view, or showing the page again, then starts LoadTextTask, which
 * reads all the bytes, picks a charset and fills the editor. Save writes the text back to the file
 * in the detected encoding, or hands the editor to the zip listener when one is set; back follows
 * the same split. The instance is a shared singleton, so state set by one caller is still there
 * for the next.
 */
package com.cc.dsmm.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.cc.dsmm.R;
import com.cc.dsmm.base.BaseFragment;
import com.cc.dsmm.data.CMessage;
import com.cc.dsmm.data.DsSetting;
import com.cc.dsmm.utils.CharsetUtils;
import com.evdera.textwarrior.common.CodeEditor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;

/**
 * 文本编辑页面: 打开一个文件(setFile)或压缩包中的一个条目(setInput)。
 * 编码由 CharsetUtils 识别，纯ASCII或无法识别时按 UTF-8；
 * 文件按原编码写回，压缩包条目交给 OnZipFileClickListener(临时文件在 CACHE 下，与条目同名)。
 */
public class EditFileFragment extends BaseFragment {

	/**
	 * Lazily created single instance returned by getInstance and shared by every caller.
	 */
	private static EditFileFragment fragment;
	private View rootView;
	private CodeEditor editor;
	private File file;
	private InputStream input;
	private String fileName = "";
	/**
	 * Charset chosen by the last successful load and reused by saveFile; it stays UTF-8 until a
	 * load sets it.
	 */
	private String encoding = "UTF-8";
	private OnZipFileClickListener zipFileBack;
	// 设置了新的文件或条目，显示时需要读入
	private boolean isNew;

	public interface OnZipFileClickListener {
		void onSave(CodeEditor editor, String encoding);

		void onBack();
	}

	public static EditFileFragment getInstance() {
		if (fragment == null) {
			fragment = new EditFileFragment();
		}
		return fragment;
	}

	public EditFileFragment() {
		setName("文本编辑");
	}

	/**
	 * 编辑文件，清除压缩包条目模式
	 */
	public void setFile(File file) {
		this.file = file;
		this.input = null;
		// Clearing the listener sends saveFile and goBack down the file route; setInput leaves any
		// listener in place, so the stream route depends on setZipFileBack.
		this.zipFileBack = null;
		this.isNew = true;
	}

	/**
	 * 编辑压缩包条目，清除文件模式
	 */
	public void setInput(InputStream input) {
		this.input = input;
		this.file = null;
		this.isNew = true;
	}

	public void setFileName(String name) {
		this.fileName = name;
		setName(name);
	}

	public void setZipFileBack(OnZipFileClickListener zipFileBack) {
		this.zipFileBack = zipFileBack;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.editor, container, false);
		initView();
		return rootView;
	}

	@Override
	public void initView() {
		editor = (CodeEditor) rootView.findViewById(R.id.editor_text);
		Button save = (Button) rootView.findViewById(R.id.editor_save);
		Button back = (Button) rootView.findViewById(R.id.editor_back);
		save.setOnClickListener(new SaveClickListener());
		back.setOnClickListener(new BackClickListener());
		// A load starts on every view creation whatever isNew holds; later shows go through
		// onHiddenChanged instead.
		new LoadTextTask().execute();
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		// 单例页面再次显示时只读入新设置的文件，返回本页面时保留正在编辑的文本
		if (!hidden && editor != null && isNew) {
			new LoadTextTask().execute();
		}
		super.onHiddenChanged(hidden);
	}

	private void saveFile() {
		if (zipFileBack != null) {
			File cache = new File(DsSetting.CACHE);
			// mkdirs makes sure the cache directory exists; the listener then receives, as its
			// second argument, the path of a file named fileName inside CACHE.
			cache.mkdirs();
			zipFileBack.onSave(editor, new File(cache, fileName).getPath());
		} else if (file != null) {
			OutputStreamWriter out = null;
			try {
				out = new OutputStreamWriter(new FileOutputStream(file), encoding);
				out.write(editor.getText().toString());
				out.close();
				// setFileContent is given the same text that was just written, as LoadTextTask
				// does after a load.
				editor.setFileContent(editor.getText().toString());
				CMessage.ToaInUiThreadShort("保存成功");
			} catch (Exception e) {
				CMessage.DiaInUiThreadNoButton("保存文件出错!", e.getMessage());
			} finally {
				if (out != null) {
					try {
						out.close();
					} catch (Exception e) {
					}
				}
			}
		}
	}

	class SaveClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			saveFile();
		}
	}

	class BackClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			goBack();
		}
	}

	/**
	 * 返回按钮和返回键: 压缩包条目回到压缩包浏览，文件回到上一个页面
	 */
	public void goBack() {
		if (zipFileBack != null) {
			zipFileBack.onBack();
		} else {
			DsSetting.activity.backOldFragment();
		}
	}

	/**
	 * 读入全部字节，识别编码后转成文本
	 */
	private class LoadTextTask extends AsyncTask<String, Integer, String> {
		/**
		 * These fields capture file and input when the task is constructed, so a later setFile or
		 * setInput does not change what this run reads.
		 */
		private File loadFile = file;
		private InputStream loadInput = input;
		private String error;

		@Override
		protected void onPreExecute() {
			// isNew is cleared on the UI thread before the read starts, so showing the page during
			// the load does not start a second load of the same source.
			isNew = false;
			editor.setText("");
			editor.setFileContent("");
		}

		@Override
		protected String doInBackground(String... params) {
			InputStream in = null;
			try {
				if (loadFile != null) {
					in = new FileInputStream(loadFile);
				} else if (loadInput != null) {
					in = loadInput;
				} else {
					return null;
				}
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buf = new byte[4096];
				int len;
				while ((len = in.read(buf)) != -1) {
					bytes.write(buf, 0, len);
				}
				// The whole content is buffered first so the same bytes serve both detection and
				// decoding; a result that is null, "ASCII" or a name Charset does not support
				// falls back to UTF-8.
				String code = CharsetUtils.guestFileEncoding(new ByteArrayInputStream(bytes.toByteArray()));
				if (code == null || code.equals("ASCII") || !Charset.isSupported(code)) {
					code = "UTF-8";
				}
				// encoding is written here on the background thread and read later by saveFile on
				// the UI thread.
				encoding = code;
				return new String(bytes.toByteArray(), code);
			} catch (Exception e) {
				// On failure, error is set and null is returned; onPostExecute then shows the
				// dialog and leaves the editor empty, as onPreExecute left it.
				error = e.getMessage();
			} finally {
				if (in != null) {
					try {
						// The finally block also closes a stream that was passed in through
						// setInput, so one stream serves one load.
						in.close();
					} catch (Exception e) {
					}
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(String text) {
			if (error != null) {
				CMessage.DiaInUiThreadNoButton("打开文件失败!", error);
			}
			if (text != null) {
				editor.setText(text);
				editor.setFileContent(text);
			}
		}
	}
}
