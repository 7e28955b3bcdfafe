/*
 * Presents a zip archive as a browsable folder tree inside a dialog, opens .txt, .lua and .xml
 * entries in an editor fragment, and renames entries through a background task. The constructor
 * opens the archive, and showZipFolder then starts LoadZipEntriesTask. That task reads every entry
 * off the UI thread into allData and then calls initView, which builds the dialog and lists one
 * directory level with reFileData. Item clicks either move to another prefix or open a file. The
 * scroll listener tracks the top item so that a fresh ZipFolder can restore the view after a
 * rename, and so the same position can be handed to the save task. The archive is closed before
 * its path is handed to either the rename or the write task.
 */
package com.cc.dsmm.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.ClipboardManager;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cc.dsmm.R;
import com.cc.dsmm.adapter.ZipFolderAdapter;
import com.cc.dsmm.data.CMessage;
import com.cc.dsmm.data.DsSetting;
import com.cc.dsmm.fragment.EditFileFragment;
import com.cc.dsmm.listener.OnZipFolderItemClickListener;
import com.cc.dsmm.task.ZipEntryRaName;
import com.cc.dsmm.utils.FileUtils;
import com.cc.dsmm.utils.ZipEntryCompatator;
import com.evdera.textwarrior.common.CodeEditor;
import com.evdera.textwarrior.common.WriteInputStreamTask;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipFile;

public class ZipFolder implements OnZipFolderItemClickListener {
	private RecyclerView recy;
	private View view;
	private TextView title;
	/**
	 * Stays null if opening the archive fails; activity and zipPath are assigned first, so they
	 * are still set in that case.
	 */
	private ZipFile zip;
	private String zipPath;
	/**
	 * Holds every entry of the archive as read by the loader task, while data holds only the
	 * current directory's rows given to the adapter.
	 */
	private List<ZipEntry> allData;
	private List<ZipEntry> data;
	private Activity activity;
	/**
	 * The directory prefix currently shown inside the archive, "" for the root; initView opens
	 * this directory first, and the rename and save handlers pass it on.
	 */
	private String entry = "";
	private ZipEntryRaName.OnZipEntryRenameListener zipEntryRename = new ZipEntryRenameHandler();
	private ZipFolderAdapter adapter;
	private AlertDialog builder;
	private EditFileFragment.OnZipFileClickListener onZipFileClick = new ZipFileClickHandler();
	private LoadZipEntriesTask loadEntries;
	/**
	 * One-shot flag: when set before showZipFolder, initView restores lastPosition and lastOffset
	 * once and then clears the flag.
	 */
	private boolean autoScroll;

	public void setLastOffset(int lastOffset) {
		this.lastOffset = lastOffset;
	}

	public void setLastPosition(int lastPosition) {
		this.lastPosition = lastPosition;
	}

	public void setAutoScroll(boolean autoScroll) {
		this.autoScroll = autoScroll;
	}

	public boolean isAutoScroll() {
		return autoScroll;
	}

	public ZipFile getZip() {
		return zip;
	}

	/**
	 * Remembered when a file is opened, so onSave can tell the write task which entry to replace.
	 */
	private ZipEntry openZipEntry;
	/**
	 * Adapter position of the topmost visible row and its top edge in pixels, updated by
	 * getPositionAndOffset on every scroll state change.
	 */
	private int lastPosition;
	private int lastOffset;

	public void setEntry(String entry) {
		this.entry = entry;
	}

	public ZipFolder(Activity activity, String zipPath) {
		try {
			this.activity = activity;
			this.zipPath = zipPath;
			this.zip = new ZipFile(zipPath);
		} catch (IOException e) {
		}
	}

	/**
	 * 重命名对话框
	 * 
	 * @param zipEntry
	 */
	public void zipEntryRename(ZipEntry zipEntry) {
		// Uses DsSetting.activity rather than the activity passed to the constructor; the name
		// field starts filled with the entry's last path segment.
		View view = DsSetting.activity.getLayoutInflater()
				.inflate(R.layout.rename, null);
		final EditText nameInput = (EditText) view
				.findViewById(R.id.rename_edit);

		TextView title = (TextView) view.findViewById(R.id.rename_title);
		title.setText("重命名");

		nameInput.setHint(getZipEntryName(zipEntry));

		nameInput.setText(getZipEntryName(zipEntry));

		AlertDialog builder = new AlertDialog.Builder(DsSetting.activity)
				.create();
		builder.setView(view);

		// Validation and the actual rename happen in RenameConfirmListener; cancel does nothing
		// beyond closing the dialog.
		builder.setButton("确定", new RenameConfirmListener(nameInput, zipEntry));

		builder.setButton2("取消", new RenameCancelListener());

		builder.show();

	}

	/**
	 * 显示Zip预览
	 */
	public void showZipFolder() {
		// Showing is asynchronous: the dialog only appears once the task has loaded the entries
		// and called initView.
		loadEntries = new LoadZipEntriesTask();
		loadEntries.execute();
	}

	private void initView() {
		if (allData == null) {
			allData = new ArrayList<ZipEntry>();
		}

		if (data == null) {
			data = new ArrayList<ZipEntry>();
		}

		view = (RelativeLayout) activity.getLayoutInflater().inflate(
				R.layout.zip_browser, null);

		title = (TextView) view.findViewById(R.id.zip_browser_title);
		recy = (RecyclerView) view.findViewById(R.id.zip_browser_recy);

		LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
		recy.setLayoutManager(layoutManager);
		// Lists are created only if still null, so a reloaded view keeps the same list objects.
		recy.setHasFixedSize(true);
		recy.addOnScrollListener(new ScrollStateListener());

		adapter = new ZipFolderAdapter(activity);
		adapter.setOnZipFolderItemClickListener(this);
		recy.setAdapter(adapter);

		// Must run before the dialog is shown and before autoScroll, so that the adapter already
		// has rows to scroll to.
		reFileData(entry);

		builder = new AlertDialog.Builder(activity).create();
		// Not cancelable, so the Close button, which also closes the archive, is the way out of
		// the dialog.
		builder.setCancelable(false);
		builder.setView(view);
		builder.setButton("关闭", new CloseListener());
		builder.show();

		autoScroll();
	}

	private void autoScroll() {
		if (autoScroll) {
			setAutoScroll(false);
			scrollToPosition();
		}
	}

	/**
	 * 获取ZipEntry的名称
	 * 
	 * @param entry
	 * @return
	 */
	public String getZipEntryName(ZipEntry entry) {
		// Example traces: "a/" gives "a", "a/b/" gives "b", "a/b/c.txt" gives "c.txt", and "c.txt"
		// stays unchanged.
		String result = entry.getName();

		if (result.endsWith("/")) {
			if (FileUtils.getCharNumInString(result, "/") == 1) {
				result = result.substring(0, result.lastIndexOf("/"));
			} else if (FileUtils.getCharNumInString(result, "/") > 1) {
				String tem = result
						.substring(0, result.lastIndexOf("/"));
				result = tem.substring(tem.lastIndexOf("/") + 1);
			}

		} else {
			if (entry.getName().indexOf("/") != -1) {
				result = result.substring(result.lastIndexOf("/") + 1);
			}
		}

		return result;
	}

	/**
	 * 获取ZipEntry的父路径(相对于压缩文件内部的路径)
	 * 
	 * @param entry
	 * @return
	 */
	public String getZipEntryParent(ZipEntry entry) {
		// The result is either "" or ends with "/". Example traces: "a/" gives "", "a/b/" gives
		// "a/", "a/b/c.txt" gives "a/b/", and "c.txt" gives "".
		String result = entry.getName();
		if (result.endsWith("/")) {
			if (FileUtils.getCharNumInString(result, "/") == 1) {
				result = "";
			} else if (FileUtils.getCharNumInString(result, "/") > 1) {
				String tem = result.substring(0, result.lastIndexOf("/"));
				result = tem.substring(0, tem.lastIndexOf("/") + 1);
			}

		} else {
			if (entry.getName().indexOf("/") != -1) {
				result = result.substring(0, result.lastIndexOf("/") + 1);
			} else {
				result = "";
			}
		}

		return result;
	}

	/**
	 * 显示指定目录下的所有文件文件夹
	 * 
	 * @param url
	 */
	private void reFileData(String url) {

		// Example: url "a/" with entries "a/", "a/b/x.txt", "a/b/y.txt" and "a/c.txt". "a/" equals
		// url and is skipped. "a/b/x.txt" is cut to "b/" and becomes "a/b/". "a/b/y.txt" falls
		// under that recorded folder and is skipped. "a/c.txt" is added as a file, giving two
		// rows.
		try {

			data.clear();
			// The tag keeps the raw prefix for onItemClick, because the visible text may be
			// shortened by subStringInView.
			title.setTag(url);
			title.setText(subStringInView(new StringBuffer().append(new File(zipPath).getName()) // ZIP名
					.append("/").append(url).toString() // 路径
			));

			Set<String> newFolderSet = new HashSet<String>();

			for (ZipEntry e : allData) {

				if (!e.getName().equals(url)) {

					// Any entry under an already recorded subfolder, or a recorded file itself, is
					// skipped, so each subfolder is added only once however many entries it holds.
					if (newFolderSet.size() >= 1) { // 如果里面有存储来就不再进行存储，只需检查是否存在
						boolean inSet = false;
						for (String folderName : newFolderSet) {
							if (folderName.endsWith("/") ? e.getName().startsWith(folderName) : e.getName().equals(folderName)) {
								inSet = true;
								break;
							}
						}
						if (inSet) {
							continue;
						}
					}

					// With url "" every entry matches, so the root lists only top-level names.
					if (e.getName().startsWith(url)) { // 筛选出符合文件夹的条目
						String end = e.getName();
						String result = end.substring(end.indexOf(url)
								+ url.length()); // 获取文件夹中的文件和文件夹

						if (result.indexOf("/") != -1) { // 只取文件夹的上一级让它过滤到其他的文件
							result = result.substring(0,
									result.indexOf("/") + 1);
							result = new StringBuffer().append(url)
									.append(result).toString(); // 过滤出来的文件夹只有路径，没有相对路径，所以加上相对路径
						}

						if (!result.endsWith("/")) { // 过滤出来的是文件，也要加上相对路径名
							result = new StringBuffer().append(url)
									.append(result).toString();
						}

						newFolderSet.add(result);

						/*************** 获得文件和文件夹的ZipEntry **************/
						// 文件就不用管了，只有文件夹是新建的，它的名字不足以说明是文件夹还是文件
						if (zip.getEntry(result) != null) {
							data.add(zip.getEntry(result));
						} else {
							ZipEntry tem = new ZipEntry(result); // 压缩包中没有对应条目的文件夹
							tem.setTime(e.getTime());
							data.add(tem);
						}
						/*************** 获得文件和文件夹的ZipEntry **************/
					}
				}
			}
			// Keeps entry in step with the shown directory so the rename and save handlers reopen
			// the same place.
			this.entry = url;
			// Sorting happens before the back row is inserted, so the back row always stays at
			// index 0.
			ZipEntryCompatator.sort(data);
			if (!url.equals("")) {
				// A pseudo entry that is not in the archive; onItemClick recognises it by this
				// exact name, and it is added only below the root.
				data.add(0, new ZipEntry(".../返回上一级"));
			}
			adapter.setData(data);
			adapter.notifyDataSetChanged();
		} catch (Exception e) {
			CMessage.DiaInUiThreadNoButton("ZIP预览失败!", e.getMessage());
		}

	}

	/**
	 * 用于标题剪切
	 * 
	 * @param str
	 * @return
	 */
	public String subStringInView(String str) {
		// Keeps the tail of the path, which is the most specific part. Example: a 30-character
		// title becomes "..." plus its last 25 characters, 28 in all.
		String result = "";

		if (str.length() > 25) {
			result = new StringBuffer()
					.append("...")
					.append(str.substring(str.length() - 25, str.length()))
					.toString();
		} else {
			result = str;
		}

		return result;
	}

	public String subString(String str) {
		String result = "";

		// Keeps the head instead: a 40-character string becomes its first 36 characters followed
		// by "...".
		if (str.length() > 36) {
			result = new StringBuffer().append(str.substring(0, 36))
					.append("...").toString();
		} else {
			result = str;
		}

		return result;
	}

	/**
	 * 复制内容到剪切板
	 * 
	 * @param content
	 * @param activity
	 */
	@SuppressWarnings("deprecation")
	public void copy(String content, Activity activity) {
		ClipboardManager cbm = (ClipboardManager) activity
				.getSystemService(Context.CLIPBOARD_SERVICE);

		// The clipboard receives the content with surrounding whitespace removed, and paste trims
		// in the same way.
		cbm.setText(content.trim());
	}

	/**
	 * 从剪切板获取内容
	 * 
	 * @return
	 */
	@SuppressWarnings("deprecation")
	public String paste(Context context) {
		ClipboardManager cbm = (ClipboardManager) context
				.getSystemService(Context.CLIPBOARD_SERVICE);

		return cbm.getText().toString().trim();
	}

	/**
	 * 获取该zip的所有条目（包括文件夹）
	 * 
	 * @param zip
	 * @return 该Zip的所有条目（出错时为已读取的部分）
	 */
	public List<ZipEntry> getZipAllEntry(ZipFile zip) {
		List<ZipEntry> entrys = null;

		try {
			entrys = new ArrayList<ZipEntry>();

			// Entries arrive in archive order; reFileData sorts each directory listing itself.
			Enumeration<ZipEntry> tems = zip.getEntries();
			while (tems.hasMoreElements()) {
				ZipEntry tem = tems.nextElement();

				entrys.add(tem);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return entrys;
	}

	private void getPositionAndOffset() {
		LinearLayoutManager layoutManager = (LinearLayoutManager) recy
				.getLayoutManager();

		// Child 0 is the topmost attached row; its top is negative when it is partly scrolled off.
		// Nothing is recorded while the list has no children.
		View topView = layoutManager.getChildAt(0);
		if (topView != null) {
			lastOffset = topView.getTop();
			lastPosition = layoutManager.getPosition(topView);
		}
	}

	private void scrollToPosition() {
		// Applies whatever position was last recorded, or was set through the setters before
		// showing.
		if (recy.getLayoutManager() != null && lastPosition >= 0) {
			((LinearLayoutManager) recy.getLayoutManager())
					.scrollToPositionWithOffset(lastPosition, lastOffset);
		}
	}

	private void scrollToTopPosition() {
		if (recy.getLayoutManager() != null && lastPosition >= 0) {
			((LinearLayoutManager) recy.getLayoutManager())
					.scrollToPositionWithOffset(0, 0);
		}
	}

	@Override
	public void onLongItemClick(ZipEntry zipEntry) {
		zipEntryRename(zipEntry);
	}

	@Override
	public void onItemClick(ZipEntry zipEntry) {

		// Going up from "a/b/" removes the last segment to give "a/"; from "a/", which holds one
		// slash, it returns to the root.
		String currentUrl = title.getTag().toString();
		if (zipEntry.getName().equals(".../返回上一级")) {
			if (FileUtils.getCharNumInString(currentUrl, "/") == 1) {
				reFileData("");
				scrollToPosition();
			} else {
				String tem = currentUrl
						.substring(0, currentUrl.lastIndexOf("/"));
				reFileData(tem.substring(0, tem.lastIndexOf("/") + 1));
				scrollToPosition();
			}
		} else if (zipEntry.getName().endsWith("/")) {
			// Folder rows carry the full prefix, so it becomes the new url directly, and the new
			// listing starts at the top.
			reFileData(zipEntry.getName());
			scrollToTopPosition();
		} else {
			// Only these extensions, compared case-insensitively, open in the editor; clicks on
			// other files do nothing.
			String tem = zipEntry.getName().toLowerCase();
			if (tem.endsWith(".txt") || tem.endsWith(".lua")
					|| tem.endsWith(".xml")) {
				try {
					if (builder != null) {
						// Hidden rather than dismissed, so onBack can show the same browser again.
						builder.hide();
					}

					openZipEntry = zipEntry;

					EditFileFragment fragment = EditFileFragment.getInstance();
					fragment.setInput(getZip().getInputStream(zipEntry));
					fragment.setFileName(getZipEntryName(zipEntry));
					fragment.setZipFileBack(onZipFileClick);

					DsSetting.activity.switchConent(fragment);

				} catch (Exception e) {
					e.printStackTrace();
					// The entry could not be opened, so the hidden browser comes back with the reason.
					if (builder != null) {
						builder.show();
					}
					CMessage.DiaInUiThreadNoButton("打开失败!", e.getMessage());
				}
			}
		}
	}

	class RenameConfirmListener implements DialogInterface.OnClickListener {

		private final EditText nameInput;
		private final ZipEntry zipEntry;

		RenameConfirmListener(EditText nameInput, ZipEntry zipEntry) {
			this.nameInput = nameInput;
			this.zipEntry = zipEntry;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {

			// An empty name is ignored silently, and a name containing either slash is refused
			// with a toast.
			if (!nameInput.getText().toString().equals("")) {

				if (nameInput.getText().toString().contains("\\")
						|| nameInput.getText().toString().contains("/")) {
					CMessage.ToaInUiThreadShort("名称包含非法字符");
					return;
				}

				if (zip != null) {
					try {
						zip.close();
					} catch (IOException e) {
					}
				}

				// The new path keeps the parent. Example: "a/b/" renamed to "c" becomes "a/c/",
				// and "a/x.txt" renamed to "y.txt" becomes "a/y.txt".
				String oldPath = zipEntry.getName();
				String newPath = new StringBuffer()
						.append(getZipEntryParent(zipEntry))
						.append(nameInput.getText().toString()).toString();

				ZipEntryRaName reName = new ZipEntryRaName(zipPath, zipEntry);

				if (zipEntry.getName().endsWith("/")) { // 文件夹加上标识
					// A folder's new name must end with "/" to stay a folder entry, so the slash
					// is appended when it is missing.
					if (!newPath.endsWith("/")) {
						newPath = new StringBuffer().append(newPath)
								.append("/").toString();
					}
					reName.setIsFolder(true);
				} else {
					reName.setIsFolder(false);
				}

				reName.setOldName(oldPath);
				reName.setNewName(newPath);
				// When the task finishes, zipEntryRename reopens the browser at the same directory
				// and scroll position.
				reName.setOpen(zipEntryRename);

				reName.execute();
			}
		}

	}

	class RenameCancelListener implements DialogInterface.OnClickListener {

		@Override
		public void onClick(DialogInterface dialog, int which) {
		}

	}

	class CloseListener implements DialogInterface.OnClickListener {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			try {
				if (zip != null) {
					zip.close();
				}
			} catch (Exception e) {

			}
		}

	}

	class ScrollStateListener extends RecyclerView.OnScrollListener {

		@Override
		public void onScrollStateChanged(RecyclerView recyclerView,
				int newState) {
			super.onScrollStateChanged(recyclerView, newState);
			if (recyclerView.getLayoutManager() != null) {
				// Fires on every scroll state change, including settling to idle, so the stored
				// position follows the last scroll.
				getPositionAndOffset();
			}
		}

	}

	class ZipEntryRenameHandler implements ZipEntryRaName.OnZipEntryRenameListener {

		@Override
		public void openFolder() {
			if (builder != null) {
				builder.dismiss();
			}

			// This instance's archive was closed before renaming, so a new ZipFolder reopens the
			// file, reloads every entry and restores the directory and scroll offset.
			ZipFolder zipFolder = new ZipFolder(DsSetting.activity, zipPath);
			zipFolder.setEntry(entry);
			zipFolder.setLastPosition(lastPosition);
			zipFolder.setLastOffset(lastOffset);
			zipFolder.setAutoScroll(true);
			zipFolder.showZipFolder();
		}

	}

	class ZipFileClickHandler implements EditFileFragment.OnZipFileClickListener {

		@Override
		public void onSave(CodeEditor editor, String encoding) {
			// Dismissed rather than hidden, since the write task receives the directory and scroll
			// position needed to show the archive again.
			if (builder != null) {
				builder.dismiss();
			}

			if (zip != null) {
				try {
					zip.close();
				} catch (IOException e) {
				}
			}

			WriteInputStreamTask writeInputStream = new WriteInputStreamTask(
					editor, encoding);
			writeInputStream.setOpenFileUrl(entry);
			writeInputStream.setZipEntry(openZipEntry);
			writeInputStream.setZipPath(zipPath);
			writeInputStream.setLastPosition(lastPosition);
			writeInputStream.setLastOffset(lastOffset);
			writeInputStream.start();
		}

		@Override
		public void onBack() {
			// Re-shows the browser that onItemClick hid before switching to the editor.
			if (builder != null) {
				builder.show();
			}

			DsSetting.activity.backOldFragment();
		}

	}

	public class LoadZipEntriesTask extends AsyncTask<String, Integer, String> {
		private AlertDialog load;

		@Override
		protected void onPreExecute() {
			// The loading dialog is not cancelable and blocks input until onPostExecute dismisses
			// it.
			load = new AlertDialog.Builder(activity).create();
			load.setCancelable(false);
			load.setMessage("正在加载...");
			load.show();
		}

		@Override
		protected String doInBackground(String... p1) {
			try {
				allData = getZipAllEntry(zip);
			} catch (Exception e) {
				CMessage.DiaInUiThreadNoButton("获取ZIP条目失败!", e.getMessage());
			}
			// The result is null on every path, so onPostExecute always takes the branch that
			// calls initView.
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				if (result != null) {
					if (load != null) {
						load.dismiss();
					}
				} else {
					initView();
					if (load != null) {
						load.dismiss();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Dismisses again here, so the loading dialog also closes when initView throws.
				if (load != null) {
					load.dismiss();
				}
			}
		}

		@Override
		protected void onCancelled() {

		}
	}
}
