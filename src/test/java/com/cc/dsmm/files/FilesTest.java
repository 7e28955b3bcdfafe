/*
 * Exercises the file browser fragment and its check, create, rename and delete dialogs,
 * FindFilesTask, the text editor and the zip browser with entry rename and edit. Most tests build
 * one tree under sd with tree(), open MENU_FILES and step into "t" through browser(), then find
 * rows by the text of their visible name. RecyclerView rows exist only after layout, so every
 * lookup measures and lays out the list at a fixed size first. settle runs after each click so
 * that dialogs and background tasks have finished before an assertion.
 */
package com.cc.dsmm.files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.cc.dsmm.AppTestBase;
import com.cc.dsmm.MainActivity;
import com.cc.dsmm.R;
import com.cc.dsmm.adapter.FileBrowserAdapter;
import com.cc.dsmm.data.DsSetting;
import com.cc.dsmm.fragment.EditFileFragment;
import com.cc.dsmm.fragment.FileBrowserFragment;
import com.cc.dsmm.listener.OnSearchFilesDataListener;
import com.cc.dsmm.task.FindFilesTask;
import com.cc.dsmm.task.ZipEntryRaName;
import com.evdera.textwarrior.common.CodeEditor;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.tools.zip.ZipEntry;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import static org.robolectric.Shadows.shadowOf;

/** The file browser, the text editor and the zip browser, reached from MainActivity's menu. */
public class FilesTest extends AppTestBase {

	/**
	 * The root of the tree built by tree(). It is null until tree() runs.
	 */
	private File t;

	/**
	 * Creates the folders Beta and alpha/deep, the files b.txt, the hidden .hid and
	 * alpha/deep/notes.lua, a c.zip with x/y/z.lua and readme.txt, and an app.apk holding one
	 * empty classes.dex.
	 */
	private void tree() throws Exception {
		t = new File(sd, "t");
		new File(t, "Beta").mkdirs();
		new File(t, "alpha/deep").mkdirs();
		write(new File(t, "b.txt"), "b");
		write(new File(t, ".hid"), "h");
		write(new File(t, "alpha/deep/notes.lua"), "n");
		zip(new File(t, "c.zip"), "x/y/z.lua", "old", "readme.txt", "r");
		zip(new File(t, "app.apk"), "classes.dex", "");
	}

	/**
	 * Does not create parent folders, so callers must make them first.
	 */
	private static void write(File f, String s) throws Exception {
		FileOutputStream out = new FileOutputStream(f);
		out.write(s.getBytes("UTF-8"));
		out.close();
	}

	/**
	 * Builds the tree, starts the app, opens the file browser at sd and enters "t" by clicking its
	 * row.
	 */
	private FileBrowserFragment browser() throws Exception {
		tree();
		startApp();
		menu(MainActivity.MENU_FILES);
		click(recy(activity.findViewById(R.id.file_browser_fragment_recy)), "t");
		return FileBrowserFragment.getInstance();
	}

	/**
	 * Lays the list out at exactly 1000 by 5000 pixels. The rows then become attached children
	 * that can be found by name, and the tall height keeps a whole test folder on one screen.
	 */
	private RecyclerView recy(View v) {
		RecyclerView r = (RecyclerView) v;
		r.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
		r.layout(0, 0, 1000, 5000);
		return r;
	}

	/** The list of the last shown dialog that holds one (zip browser, search results). */
	private RecyclerView dialogRecy() {
		// Walks from the newest dialog back and checks isShowing, since this list can still hold
		// dialogs that were dismissed.
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--) {
			View v = shown.get(i).findViewById(R.id.zip_browser_recy);
			if (shown.get(i).isShowing() && v != null)
				return recy(v);
		}
		throw new AssertionError("no list dialog");
	}

	/**
	 * Reads only the attached children. A row outside the laid-out area is missing from the
	 * result.
	 */
	private List<String> names(RecyclerView r) {
		recy(r);
		List<String> list = new ArrayList<String>();
		for (int i = 0; i < r.getChildCount(); i++)
			list.add(((TextView) r.getChildAt(i).findViewById(R.id.file_name)).getText().toString());
		return list;
	}

	/**
	 * Child index and name index agree because names walks getChildAt in the same order. A name
	 * that is not found fails the test, listing what is shown.
	 */
	private View row(RecyclerView r, String name) {
		int i = names(r).indexOf(name);
		if (i < 0)
			fail(name + " not in " + names(r));
		return r.getChildAt(i);
	}

	private void click(RecyclerView r, String name) {
		row(r, name).performClick();
		settle();
	}

	private void longClick(RecyclerView r, String name) {
		row(r, name).performLongClick();
		settle();
	}

	/** Types into the rename dialog's field and presses a button. */
	private void typeAndPress(String text, int which) {
		AlertDialog d = latestDialog();
		((EditText) d.findViewById(R.id.rename_edit)).setText(text);
		clickDialogButton(d, which);
	}

	private RecyclerView list() {
		return recy(activity.findViewById(R.id.file_browser_fragment_recy));
	}

	@Test
	public void browseEnterAndLeave() throws Exception {
		FileBrowserFragment f = browser();
		// The back row comes first, then the folders with case ignored (alpha before Beta), then
		// the files. .hid is left out while show_hide_file is off.
		assertEquals(Arrays.asList("返回上一级", "alpha", "Beta", "app.apk", "b.txt", "c.zip"), names(list()));
		assertTrue(activity.getToolbarSubTitle().getText().toString().endsWith("/t/"));
		// an apk shows its operations; "查看" opens it in the zip browser
		click(list(), "app.apk");
		assertTrue(((TextView) latestDialog().findViewById(android.R.id.message)).getText().toString().startsWith("版本: "));
		// The neutral button of the apk dialog opens the package in the zip browser.
		clickDialogButton(latestDialog(), DialogInterface.BUTTON_NEUTRAL);
		assertEquals(Arrays.asList("classes.dex"), names(dialogRecy()));
		click(list(), "alpha");
		assertEquals(Arrays.asList("返回上一级", "deep"), names(list()));
		click(list(), "返回上一级");
		activity.onBackPressed();
		settle();
		assertEquals(sd.getPath() + "/", f.getRootPath());
		// hidden files only with the setting on
		DsSetting.show_hide_file = true;
		click(list(), "t");
		assertTrue(names(list()).contains(".hid"));
	}

	@Test
	public void goBackAtRootAndOneBelow() throws Exception {
		startApp();
		menu(MainActivity.MENU_FILES);
		FileBrowserFragment f = FileBrowserFragment.getInstance();
		// From /tmp/, the first goBack reaches "/". A second goBack at the root finishes the
		// activity.
		f.updateData("/tmp/");
		f.goBack();
		assertEquals("/", f.getRootPath());
		assertFalse(activity.isFinishing());
		f.goBack();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void checkCreateRenameDelete() throws Exception {
		FileBrowserFragment f = browser();
		View create = activity.findViewById(R.id.file_browser_fragment_create);
		// a swipe checks a row
		((FileBrowserAdapter) list().getAdapter()).onItemChecked(null, 1);
		assertEquals("全选", ((TextView) create).getText());
		create.performClick();
		assertEquals("全不选", ((TextView) create).getText());
		assertEquals(5, f.getAllCheckFile().size());
		// A second press clears every check, and the button returns to create.
		create.performClick();
		assertEquals("新建", ((TextView) create).getText());
		create.performClick();
		// Positive creates a file and neutral creates a folder. A name that already exists, such
		// as b.txt, only raises a toast.
		typeAndPress("new.txt", DialogInterface.BUTTON_POSITIVE);
		create.performClick();
		typeAndPress("dir", DialogInterface.BUTTON_NEUTRAL);
		create.performClick();
		typeAndPress("b.txt", DialogInterface.BUTTON_POSITIVE);
		assertEquals("文件已存在!", latestToast());
		assertTrue(new File(t, "new.txt").isFile() && new File(t, "dir").isDirectory());
		assertTrue(names(list()).containsAll(Arrays.asList("dir", "new.txt")));

		longClick(list(), "new.txt");
		// In the long-press dialog, negative opens rename. A name containing "/" is rejected with
		// a toast.
		clickDialogButton(latestDialog(), DialogInterface.BUTTON_NEGATIVE);
		typeAndPress("a/b", DialogInterface.BUTTON_POSITIVE);
		assertEquals("名称包含非法字符", latestToast());
		longClick(list(), "new.txt");
		clickDialogButton(latestDialog(), DialogInterface.BUTTON_NEGATIVE);
		typeAndPress("renamed.txt", DialogInterface.BUTTON_POSITIVE);
		assertTrue(new File(t, "renamed.txt").isFile() && !new File(t, "new.txt").exists());

		longClick(list(), "alpha");
		// Neutral asks for confirmation of the delete, and positive deletes the folder along with
		// its contents.
		clickDialogButton(latestDialog(), DialogInterface.BUTTON_NEUTRAL);
		clickDialogButton(latestDialog(), DialogInterface.BUTTON_POSITIVE);
		assertFalse(new File(t, "alpha").exists());
		assertFalse(names(list()).contains("alpha"));
	}

	@Test
	public void searchAndJumpToResult() throws Exception {
		browser();
		activity.findViewById(R.id.file_browser_fragment_method).performClick();
		AlertDialog d = latestDialog();
		// Searching with empty text is refused with a toast.
		clickDialogButton(d, DialogInterface.BUTTON_NEGATIVE);
		assertEquals("搜索内容为空!", latestToast());
		activity.findViewById(R.id.file_browser_fragment_method).performClick();
		d = latestDialog();
		((EditText) d.findViewById(R.id.search_files_edit)).setText("NOTES");
		((CheckBox) d.findViewById(R.id.search_files_check)).setChecked(true);
		clickDialogButton(d, DialogInterface.BUTTON_NEGATIVE);
		assertEquals(Arrays.asList("notes.lua"), names(dialogRecy()));
		// Clicking a result moves the browser to the result's folder and marks its row. That row
		// is data index 1, after the back row.
		click(dialogRecy(), "notes.lua");
		FileBrowserFragment f = FileBrowserFragment.getInstance();
		assertEquals(new File(t, "alpha/deep").getPath() + "/", f.getRootPath());
		assertTrue(f.getData().get(1).isShow());
	}

	/**
	 * Runs FindFilesTask to completion through settle and returns the names in the order
	 * showDataView delivers them. updateView is ignored.
	 */
	private List<String> find(File root, String text, boolean sub, boolean distinguish) {
		final List<String> out = new ArrayList<String>();
		FindFilesTask task = new FindFilesTask(activity, root.getPath());
		task.setOnSearchFilesDataListener(new OnSearchFilesDataListener() {
			public void showDataView(List<File> datas) {
				for (File f : datas)
					out.add(f.getName());
			}

			public void updateView(File file) {
			}
		});
		task.setIsSearchChildFloder(sub);
		task.setIsDistinguish(distinguish);
		task.setSearchText(text);
		task.execute();
		settle();
		return out;
	}

	@Test
	public void findFilesCaseAndSubfolderSwitches() throws Exception {
		startApp();
		File root = new File(sd, "f");
		new File(root, "sub").mkdirs();
		write(new File(root, "Notes.lua"), "");
		write(new File(root, "sub/notes.txt"), "");
		write(new File(root, "sub/NOTES.md"), "");
		assertEquals(Arrays.asList("Notes.lua"), find(root, "NOTES", false, false));
		// With subfolders on, the hits in sub come before the hit in the root, and this order is
		// asserted exactly.
		assertEquals(Arrays.asList("NOTES.md", "notes.txt", "Notes.lua"), find(root, "NOTES", true, false));
		// Case distinction leaves only the name that matches "NOTES" exactly.
		assertEquals(Arrays.asList("NOTES.md"), find(root, "NOTES", true, true));
	}

	@Test
	public void editFileInItsEncoding() throws Exception {
		// The text is written as GBK. The editor must show it unchanged, and saving must write it
		// back as GBK.
		String text = "中文内容，测试一下编码是否正确。这是一段比较长的中文文本，用来识别文件的编码。";
		tree();
		Files.write(new File(t, "a.txt").toPath(), text.getBytes("GBK"));
		startApp();
		menu(MainActivity.MENU_FILES);
		click(list(), "t");
		click(list(), "a.txt");
		assertEquals(EditFileFragment.getInstance(), activity.getUse_frame());
		CodeEditor editor = (CodeEditor) activity.findViewById(R.id.editor_text);
		assertEquals(text, editor.getText().toString());
		editor.setText(text + "改");
		activity.findViewById(R.id.editor_save).performClick();
		settle();
		assertEquals(text + "改", new String(Files.readAllBytes(new File(t, "a.txt").toPath()), "GBK"));
		activity.findViewById(R.id.editor_back).performClick();
		settle();
		assertEquals(FileBrowserFragment.getInstance(), activity.getUse_frame());
	}

	@Test
	public void zipBrowseRenameAndEditEntry() throws Exception {
		browser();
		File zip = new File(t, "c.zip");
		click(list(), "c.zip");
		// The zip root shows folder x and readme.txt with no back row. A back row appears only
		// inside a folder.
		assertEquals(Arrays.asList("x", "readme.txt"), names(dialogRecy()));
		click(dialogRecy(), "x");
		click(dialogRecy(), "y");
		assertEquals(Arrays.asList("返回上一级", "z.lua"), names(dialogRecy()));
		longClick(dialogRecy(), "z.lua");
		typeAndPress("a/b", DialogInterface.BUTTON_POSITIVE);
		assertEquals("名称包含非法字符", latestToast());
		longClick(dialogRecy(), "z.lua");
		typeAndPress("w.lua", DialogInterface.BUTTON_POSITIVE);
		// The rename rewrites the entry under its new name with the same content.
		assertEquals("old", readZip(zip).get("x/y/w.lua"));
		// reopened at the same folder
		click(dialogRecy(), "w.lua");
		// the back key in the editor shows the zip browser again where it was
		activity.onBackPressed();
		settle();
		assertEquals(FileBrowserFragment.getInstance(), activity.getUse_frame());
		click(dialogRecy(), "w.lua");
		CodeEditor editor = (CodeEditor) activity.findViewById(R.id.editor_text);
		assertEquals("old", editor.getText().toString());
		editor.setText("new");
		activity.findViewById(R.id.editor_save).performClick();
		settle();
		// Saving an entry inside a zip asks for confirmation, and positive writes it back. The
		// other entries keep their contents.
		clickDialogButton(latestDialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals("new", readZip(zip).get("x/y/w.lua"));
		assertEquals("r", readZip(zip).get("readme.txt"));
		click(dialogRecy(), "返回上一级");
		click(dialogRecy(), "返回上一级");
		longClick(dialogRecy(), "x");
		typeAndPress("q", DialogInterface.BUTTON_POSITIVE);
		// Renaming folder x to q moves every entry under it, so x/y/w.lua becomes q/y/w.lua.
		assertEquals(new HashSet<String>(Arrays.asList("q/y/w.lua", "readme.txt")), readZip(zip).keySet());
	}

	/**
	 * Counts the openFolder callbacks from every rename call in a test.
	 */
	private int opened;

	/**
	 * Treats an entry as a folder when its name ends in "/". The task runs to completion through
	 * settle.
	 */
	private void rename(File zip, String entry, String newName) {
		ZipEntryRaName task = new ZipEntryRaName(zip.getPath(), new ZipEntry(entry));
		task.setIsFolder(entry.endsWith("/"));
		task.setOldName(entry);
		task.setNewName(newName);
		task.setOpen(new ZipEntryRaName.OnZipEntryRenameListener() {
			public void openFolder() {
				opened++;
			}
		});
		task.execute();
		settle();
	}

	@Test
	public void zipEntryRenameFolderAndNameTaken() throws Exception {
		startApp();
		// zip takes name and content pairs. "x/" is an explicit folder entry.
		File zip = zip(new File(sd, "r.zip"), "x/", "", "x/a.txt", "a", "x/y/b.txt", "b", "xx.txt", "c", "q/k", "k");
		rename(zip, "x/", "p/");
		// Only "x/" and the entries below it move, and the order is kept. xx.txt also starts with
		// "x" but stays, because the prefix includes the slash.
		assertEquals(Arrays.asList("p/", "p/a.txt", "p/y/b.txt", "xx.txt", "q/k"), new ArrayList<String>(readZip(zip).keySet()));
		assertEquals("b", readZip(zip).get("p/y/b.txt"));
		// Both targets already exist: q/ as the folder of q/k, and q/k itself. The zip is left
		// exactly as it was.
		rename(zip, "p/", "q/");
		rename(zip, "xx.txt", "q/k");
		assertEquals(Arrays.asList("p/", "p/a.txt", "p/y/b.txt", "xx.txt", "q/k"), new ArrayList<String>(readZip(zip).keySet()));
		// Three rename calls give 3 callbacks, so openFolder fires even when a rename changes
		// nothing. No r.zip.tmp file is left behind.
		assertEquals(3, opened);
		assertFalse(new File(sd, "r.zip.tmp").exists());
	}

	@Test
	public void deleteTakesTheLongPressedEntry() throws Exception {
		browser();
		((FileBrowserAdapter) list().getAdapter()).onItemChecked(null, 4);
		longClick(list(), "c.zip");
		clickDialogButton(latestDialog(), DialogInterface.BUTTON_NEUTRAL);
		clickDialogButton(latestDialog(), DialogInterface.BUTTON_POSITIVE);
		assertFalse(new File(t, "c.zip").exists());
		assertTrue(new File(t, "b.txt").exists());
	}

	@Test
	public void tapUnchecksWhenAllChecked() throws Exception {
		FileBrowserFragment f = browser();
		((FileBrowserAdapter) list().getAdapter()).onItemChecked(null, 1);
		View create = activity.findViewById(R.id.file_browser_fragment_create);
		create.performClick();
		click(list(), "b.txt");
		assertEquals(f, activity.getUse_frame());
		assertEquals(4, f.getAllCheckFile().size());
		assertEquals("全选", ((TextView) create).getText());
	}

	@Test
	public void imageCacheStaysBounded() throws Exception {
		tree();
		for (int i = 0; i < 80; i++)
			write(new File(t, "p" + i + ".png"), "");
		startApp();
		menu(MainActivity.MENU_FILES);
		click(list(), "t");
		RecyclerView r = list();
		// Scrolls in steps of 5 up to 85 and lays out again each time, so new rows keep getting
		// bound.
		for (int i = 0; i < 90; i += 5) {
			r.scrollToPosition(i);
			r.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
			r.layout(0, 0, 1000, 1000);
			settle();
		}
		// Reads the adapter's private image map by reflection, because there is no accessor for
		// it.
		Field image = FileBrowserAdapter.class.getDeclaredField("image");
		image.setAccessible(true);
		assertTrue(((Map<?, ?>) image.get(r.getAdapter())).size() < 50);
	}

	@Test
	public void zipListsFileAndItsLongerNamedCopy() throws Exception {
		browser();
		// Replaces c.zip with a.lua and a.lua.bak. Both must be listed, in that order.
		zip(new File(t, "c.zip"), "a.lua", "1", "a.lua.bak", "2");
		click(list(), "c.zip");
		assertEquals(Arrays.asList("a.lua", "a.lua.bak"), names(dialogRecy()));
	}

	@Test
	public void zipEntrySaveFailureOffersNoUpdate() throws Exception {
		browser();
		// A folder named readme.txt under DsSetting.CACHE is what makes the save fail. The editor
		// then stays open under an error dialog.
		new File(DsSetting.CACHE, "readme.txt").mkdirs();
		click(list(), "c.zip");
		click(dialogRecy(), "readme.txt");
		activity.findViewById(R.id.editor_save).performClick();
		settle();
		assertEquals("保存文件出错!", shadowOf(latestDialog()).getTitle());
		assertEquals(EditFileFragment.getInstance(), activity.getUse_frame());
	}
}
