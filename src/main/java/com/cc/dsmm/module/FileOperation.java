/*
 * Backs the file browser's actions on one path. It provides dialogs to create, rename and delete
 * files, plus a dialog for APK files that shows the label and version and offers to install the
 * APK or browse it as an archive. Each dialog hands its input to an inner listener, which checks
 * the name, acts on the file system and calls refresh to reload the browser at parentPath. For
 * that reason, setParentPath must be called before any action that refreshes. Deletion runs in a
 * background task that counts how many items are gone afterward.
 */
package com.cc.dsmm.module;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cc.dsmm.R;
import com.cc.dsmm.data.CMessage;
import com.cc.dsmm.entity.CFile;
import com.cc.dsmm.fragment.FileBrowserFragment;
import com.cc.dsmm.utils.FileUtils;
import com.cc.dsmm.views.ZipFolder;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * 文件浏览器中的文件操作: 新建、重命名、删除，以及APK的信息/安装/查看。
 * path 是所操作的文件(新建时为当前文件夹)，parentPath 是操作后刷新的文件夹。
 * APK 安装用 file:// 地址的 ACTION_VIEW，系统拒绝时提示错误。
 */
public class FileOperation {

	private Activity activity;
	/**
	 * The target path: the folder that receives a new item, the file being renamed, or the APK
	 * being shown.
	 */
	private String path;
	private String parentPath;

	public FileOperation(Activity activity, String path) {
		this.activity = activity;
		this.path = path;
	}

	public void setParentPath(String parentPath) {
		this.parentPath = parentPath;
	}

	private void refresh() {
		// Reloads the browser's singleton view at parentPath, which is passed on as it is, even
		// when null.
		FileBrowserFragment.getInstance().updateData(parentPath);
	}

	/**
	 * 名称为空或包含非法字符时提示，返回 false
	 */
	private boolean isNameRight(String name) {
		// name is the raw EditText text, so a name made only of spaces passes this check.
		if (name.equals("")) {
			CMessage.ToaInUiThreadShort("名称不能为空!");
			return false;
		}
		if (name.contains("/") || name.contains("\\")) {
			CMessage.ToaInUiThreadShort("名称包含非法字符");
			return false;
		}
		return true;
	}

	/**
	 * 新建文件或文件夹对话框
	 */
	public void showCreateNewFileDialog() {
		// Reuses the rename layout. The "文件" and "文件夹" buttons share one EditText and differ only
		// in their isFolder flag.
		LinearLayout view = (LinearLayout) activity.getLayoutInflater().inflate(R.layout.rename, null);
		TextView title = (TextView) view.findViewById(R.id.rename_title);
		title.setText("新建");
		EditText nameInput = (EditText) view.findViewById(R.id.rename_edit);
		nameInput.setHint("请输入名称");
		AlertDialog dialog = new AlertDialog.Builder(activity).create();
		dialog.setView(view);
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, "文件", new CreateClickListener(nameInput, false));
		dialog.setButton(DialogInterface.BUTTON_NEUTRAL, "文件夹", new CreateClickListener(nameInput, true));
		// The cast selects the OnClickListener overload of setButton, since a bare null would
		// match more than one overload.
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消", (DialogInterface.OnClickListener) null);
		dialog.show();
	}

	/**
	 * 重命名对话框
	 */
	public void showRenameFileDialog() {
		final File file = new File(path);
		LinearLayout view = (LinearLayout) activity.getLayoutInflater().inflate(R.layout.rename, null);
		TextView title = (TextView) view.findViewById(R.id.rename_title);
		title.setText("重命名");
		EditText nameInput = (EditText) view.findViewById(R.id.rename_edit);
		nameInput.setHint(file.getName());
		// Pre-filling the current name lets RenameClickListener treat an unchanged name as a
		// no-op.
		nameInput.setText(file.getName());
		AlertDialog dialog = new AlertDialog.Builder(activity).create();
		dialog.setView(view);
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, "确定", new RenameClickListener(nameInput, file));
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消", (DialogInterface.OnClickListener) null);
		dialog.show();
	}

	/**
	 * 确认后删除文件和文件夹
	 */
	public void deleteFiles(final List<CFile> files) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle("删除");
		builder.setMessage(new StringBuffer().append("确定删除选中的").append(files.size()).append("个文件?").toString());
		builder.setPositiveButton("删除", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Deletion runs off the UI thread; the final files list is read by the task.
				new DeleteFilesTask(files).execute();
			}
		});
		builder.setNegativeButton("取消", null);
		builder.show();
	}

	/**
	 * APK操作: 显示名称和版本，安装或以压缩包查看
	 */
	public void showApkOperationView() {
		String name = new File(path).getName();
		String version = "未知";
		try {
			PackageManager pm = activity.getPackageManager();
			// getPackageArchiveInfo returns null for a file the package manager cannot parse. In
			// that case the file name and "未知" stay as the title and version.
			PackageInfo info = pm.getPackageArchiveInfo(path, 0);
			if (info != null) {
				ApplicationInfo appInfo = info.applicationInfo;
				// Pointing sourceDir and publicSourceDir at the archive lets loadLabel read the
				// label resources of an APK that is not installed.
				appInfo.sourceDir = path;
				appInfo.publicSourceDir = path;
				name = appInfo.loadLabel(pm).toString();
				if (info.versionName != null) {
					version = info.versionName;
				}
			}
		} catch (Exception e) {
			// Any failure while reading the archive falls back to the file name and unknown
			// version; the dialog is still shown.
			e.printStackTrace();
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(name);
		builder.setMessage(new StringBuffer().append("版本: ").append(version).append("\n路径: ").append(path).toString());
		builder.setPositiveButton("安装", new InstallClickListener());
		builder.setNeutralButton("查看", new OpenZipClickListener());
		builder.setNegativeButton("取消", null);
		builder.show();
	}

	/**
	 * Handles both create buttons; isFolder chooses between mkdirs and createNewFile.
	 */
	class CreateClickListener implements DialogInterface.OnClickListener {
		private final EditText nameInput;
		private final boolean isFolder;

		CreateClickListener(EditText nameInput, boolean isFolder) {
			this.nameInput = nameInput;
			this.isFolder = isFolder;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			String name = nameInput.getText().toString();
			if (!isNameRight(name)) {
				return;
			}
			File file = new File(path, name);
			// An existing name is rejected before creation, so neither call is ever asked to
			// replace an existing item.
			if (file.exists()) {
				CMessage.ToaInUiThreadShort("文件已存在!");
				return;
			}
			try {
				// mkdirs also creates any missing parents. Both calls signal "nothing was created"
				// by returning false, which is reported as a failure toast.
				boolean ok = isFolder ? file.mkdirs() : file.createNewFile();
				if (!ok) {
					CMessage.ToaInUiThreadShort("创建失败!");
				}
			} catch (IOException e) {
				CMessage.DiaInUiThreadNoButton("创建失败!", e.getMessage());
			}
			// Refresh runs even after a failure, so the browser always shows the folder's real
			// contents.
			refresh();
		}
	}

	class RenameClickListener implements DialogInterface.OnClickListener {
		private final EditText nameInput;
		private final File file;

		RenameClickListener(EditText nameInput, File file) {
			this.nameInput = nameInput;
			this.file = file;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			String name = nameInput.getText().toString();
			// An invalid or unchanged name returns without renaming or refreshing.
			if (!isNameRight(name) || name.equals(file.getName())) {
				return;
			}
			// The new name is resolved in the same parent folder, so a rename never moves the file
			// to another folder.
			File newFile = new File(file.getParentFile(), name);
			if (newFile.exists()) {
				CMessage.ToaInUiThreadShort("文件已存在!");
				return;
			}
			// renameTo reports failure only through its return value, not an exception.
			if (!file.renameTo(newFile)) {
				CMessage.ToaInUiThreadShort("重命名失败!");
			}
			refresh();
		}
	}

	class InstallClickListener implements DialogInterface.OnClickListener {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			try {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.fromFile(new File(path)), "application/vnd.android.package-archive");
				// Starts the installer in its own task, separate from this activity's task.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				activity.startActivity(intent);
			} catch (Exception e) {
				CMessage.DiaInUiThreadNoButton("安装失败!", e.getMessage());
			}
		}
	}

	class OpenZipClickListener implements DialogInterface.OnClickListener {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Hands the APK's path to ZipFolder so its contents can be browsed as an archive.
			ZipFolder folder = new ZipFolder(activity, path);
			folder.showZipFolder();
		}
	}

	private class DeleteFilesTask extends AsyncTask<String, Integer, Integer> {
		private List<CFile> files;

		DeleteFilesTask(List<CFile> files) {
			this.files = files;
		}

		@Override
		protected Integer doInBackground(String... params) {
			// count only includes items that no longer exist after the attempt, so items that fail
			// to delete are left out of the total.
			int count = 0;
			for (CFile item : files) {
				File file = new File(item.getPath());
				// Directories go through FileUtils.deleteDir because File.delete only removes
				// empty directories.
				if (file.isDirectory()) {
					FileUtils.deleteDir(file);
				} else {
					file.delete();
				}
				if (!file.exists()) {
					count++;
				}
			}
			return count;
		}

		@Override
		protected void onPostExecute(Integer count) {
			// Reports the count of items gone, then reloads parentPath.
			CMessage.ToaInUiThreadShort(new StringBuffer().append("已删除").append(count).append("个文件").toString());
			refresh();
		}
	}
}
