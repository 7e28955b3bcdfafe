/*
 * Tests the ROG and SW mod install lists: checking and installing mods into a game data zip,
 * marking a mod for the other list, details and delete. It also runs LoadModsTask and HandleMod
 * directly. The rog zip comes from ModsTestBase, and per the asserts it already holds
 * scripts/main.lua and a mod named old. Installs run in the background, so the tests wait for
 * dialog text or zip contents before asserting.
 */
package com.cc.dsmm.mods;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.cc.dsmm.MainActivity;
import com.cc.dsmm.R;
import com.cc.dsmm.adapter.ModAdapter;
import com.cc.dsmm.adapter.ModInfoAdapter;
import com.cc.dsmm.data.DsSetting;
import com.cc.dsmm.data.WriteModInfo;
import com.cc.dsmm.entity.CMod;
import com.cc.dsmm.fragment.RogModListFragment;
import com.cc.dsmm.fragment.SwModListFragment;
import com.cc.dsmm.module.HandleMod;
import com.cc.dsmm.task.LoadModsTask;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The ROG and SW install lists, marks, delete, details; LoadModsTask and HandleMod rules. */
public class InstallListTest extends ModsTestBase {
	/**
	 * One package name serves both as the game installed in the shadow package manager and as its
	 * obb folder.
	 */
	private static final String SW_GAME = "com.kleientertainment.doNotStarveShipwrecked";
	private File a, b, c;

	/** a.zip (modinfo.lua at the root), b.zip (in a wrapper folder), folder mod c, all in mods_file. */
	private void startWithMods(String... settings) throws Exception {
		File dir = new File(sd, "found");
		a = zip(new File(dir, "a.zip"), "modinfo.lua", "name = \"A\"\nauthor = \"Me\"\nversion = \"1.0\"\ndescription = \"d\"\n");
		b = zip(new File(dir, "b.zip"), "bw/", "", "bw/modinfo.lua", "name = \"B\"", "bw/scripts/b.lua", "b");
		c = new File(dir, "c");
		write(new File(c, "modinfo.lua"), "name = \"C\"");
		appDir.mkdirs();
		// mods.txt has one name=path line per mod, giving the three rows of the lists.
		write(new File(appDir, "mods.txt"), "a.zip=" + a + "\nb.zip=" + b + "\nc=" + c + "\n");
		startWithPacks(settings);
	}

	private RecyclerView list(android.app.Fragment f) {
		return (RecyclerView) find(f, R.id.rog_install_mods_rcv_sticky);
	}

	private void check(RecyclerView rv, String... names) {
		for (String n : names)
			row(rv, n).findViewById(R.id.install_mods_item_check).performClick();
	}

	@Test
	public void installTwoModsIntoRogPack() throws Exception {
		startWithMods();
		RogModListFragment f = RogModListFragment.getInstance();
		RecyclerView rv = list(f);
		// The install button stays hidden until a mod is checked.
		assertEquals(View.GONE, find(f, R.id.rog_install_mods_install).getVisibility());
		check(rv, "a.zip", "b.zip");
		// Two of the three listed mods are checked.
		assertEquals("已选择:2/3", text(f.getView(), R.id.rog_install_mods_state));
		find(f, R.id.rog_install_mods_install).performClick();
		waitFor(() -> "模组已全部安装完成!".equals(message(latestDialog())));
		clickDialogButton(latestDialog(), DialogInterface.BUTTON_NEGATIVE);

		Map<String, String> z = readZip(rog);
		assertEquals("print(1)", z.get("scripts/main.lua"));
		// The existing mod old is kept.
		assertEquals("name = \"old\"", z.get("mods/old/modinfo.lua"));
		// Only the first line is compared, because a's modinfo.lua has several lines.
		assertEquals("name = \"A\"", z.get("mods/a/modinfo.lua").split("\n")[0]);
		// b's wrapper folder bw is stripped, so its contents land directly under mods/b.
		assertEquals("name = \"B\"", z.get("mods/b/modinfo.lua"));
		assertEquals("b", z.get("mods/b/scripts/b.lua"));
		String settings = z.get("mods/modsettings.lua");
		assertTrue(settings.contains("Add(\"a\")") && settings.contains("Add(\"b\")"));
		// Splitting with limit -1 keeps trailing parts, so the part count minus 1 is the number of
		// times Add("old") occurs, and it must be exactly 1.
		assertEquals(1, settings.split("Add\\(\"old\"\\)", -1).length - 1);
		// After a success, neither the MODS and CACHE folders nor a .bak beside the pack remain.
		assertFalse(new File(DsSetting.MODS).exists() || new File(DsSetting.CACHE).exists());
		assertFalse(new File(rog.getParentFile(), ".bak").exists());
		// The installed marker shows for a.zip but not for the unchecked c.
		assertEquals(View.VISIBLE, row(rv, "a.zip").findViewById(R.id.install_mods_item_state).getVisibility());
		assertEquals(View.GONE, row(rv, "c").findViewById(R.id.install_mods_item_state).getVisibility());
		assertEquals(View.GONE, find(f, R.id.rog_install_mods_install).getVisibility());
	}

	@Test
	public void swInstallChecksGameThenStartsIt() throws Exception {
		startWithMods("va_obb_data=true", "auto_start_game=true");
		File game = pack(new File(sd, SW_GAME + "/main.obb"));
		DsSetting.SW_OBB_DATA_PATH = game.getPath();
		menu(MainActivity.MENU_SW_INSTALL);
		SwModListFragment f = SwModListFragment.getInstance();
		check(list(f), "c");
		find(f, R.id.rog_install_mods_install).performClick();
		settle();
		// The first attempt stops because the game package is not installed yet.
		assertEquals("未安装饥荒海难!", message(latestDialog()));

		PackageInfo pi = new PackageInfo();
		pi.packageName = SW_GAME;
		pi.applicationInfo = new ApplicationInfo();
		pi.applicationInfo.packageName = SW_GAME;
		// The package needs both an install and a launcher ResolveInfo so that the game can later
		// be started.
		shadowOf(activity.getPackageManager()).installPackage(pi);
		ResolveInfo ri = new ResolveInfo();
		ri.activityInfo = new ActivityInfo();
		ri.activityInfo.packageName = SW_GAME;
		ri.activityInfo.name = SW_GAME + ".Main";
		ri.activityInfo.applicationInfo = pi.applicationInfo;
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(SW_GAME), ri);
		find(f, R.id.rog_install_mods_install).performClick();
		// Reading the zip while it is being written may throw. readZipQuiet turns that into an
		// empty map so the polling goes on.
		waitFor(() -> readZipQuiet(game).containsKey("mods/c/modinfo.lua"));
		settle();
		assertTrue(readZip(game).get("mods/modsettings.lua").contains("Add(\"c\")"));
		// With auto_start_game on, the game's activity is launched after the install.
		assertEquals(SW_GAME, shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());
	}

	private static Map<String, String> readZipQuiet(File f) {
		try {
			return readZip(f);
		} catch (Exception e) {
			return new HashMap<String, String>();
		}
	}

	@Test
	public void missingPackStopsInstall() throws Exception {
		startWithMods();
		// Points the ROG pack at a file that does not exist. The install must create neither that
		// file nor the MODS folder.
		DsSetting.ROG_OBB_DATA_PATH = sd + "/none/main.obb";
		RogModListFragment f = RogModListFragment.getInstance();
		check(list(f), "a.zip");
		find(f, R.id.rog_install_mods_install).performClick();
		settle();
		assertEquals("数据包不存在", shadowOf(latestDialog()).getTitle().toString());
		assertFalse(new File(DsSetting.ROG_OBB_DATA_PATH).exists());
		assertFalse(new File(DsSetting.MODS).exists());
	}

	@Test
	public void markMovesModBetweenLists() throws Exception {
		startWithMods();
		RecyclerView rv = list(RogModListFragment.getInstance());
		// A long-press followed by negative marks a.zip for SW. Its line in the list file then
		// ends in "\&s", and its name is added to the name list.
		row(rv, "a.zip").findViewById(R.id.install_mod_fragment_root_view).performLongClick();
		clickDialogButton(latestDialog(), DialogInterface.BUTTON_NEGATIVE);
		assertTrue(read(new File(DsSetting.mods_list_file_path)).matches("(?s).*a\\.zip\\\\&.*\\\\&s\n.*"));
		assertTrue(read(new File(DsSetting.mods_name_list_path)).contains("a.zip\n"));
		RogModListFragment.getInstance().updateData();
		settle();
		// After the reload the row still exists as a child but is GONE, and the state counts 2
		// mods.
		assertEquals(View.GONE, row(rv, "a.zip").getVisibility());
		assertEquals("共2个文件/模组:2", text(RogModListFragment.getInstance().getView(), R.id.rog_install_mods_state));

		menu(MainActivity.MENU_SW_INSTALL);
		View swRow = row(list(SwModListFragment.getInstance()), "a.zip");
		assertEquals(View.VISIBLE, swRow.getVisibility());
		// In the SW list the row is visible and carries the SW tag.
		assertEquals("海难", text(swRow, R.id.install_mods_item_color));
	}

	@Test
	public void detailsAndDelete() throws Exception {
		startWithMods();
		RogModListFragment f = RogModListFragment.getInstance();
		RecyclerView rv = list(f);
		row(rv, "a.zip").findViewById(R.id.install_mod_fragment_root_view).performClick();
		waitFor(() -> latestDialog().findViewById(R.id.show_mod_text) != null);
		AlertDialog info = latestDialog();
		assertEquals("a.zip", text(info.getWindow().getDecorView(), R.id.show_mod_name));
		// 作者, 名称, 版本, three compatibility rows, 简介, 路径
		assertEquals(8, ((RecyclerView) info.findViewById(R.id.show_mod_text)).getAdapter().getItemCount());
		clickDialogButton(info, DialogInterface.BUTTON_NEGATIVE);
		// Negative opens the mod in the zip browser.
		assertTrue(latestDialog().findViewById(R.id.zip_browser_recy) != null);
		row(rv, "c").findViewById(R.id.install_mod_fragment_root_view).performClick();
		idle();
		// Folder mods have no details, only a message.
		assertEquals("暂不支持文件夹!", message(latestDialog()));

		check(rv, "a.zip", "c");
		find(f, R.id.rog_install_mods_delete).performClick();
		clickDialogButton(latestDialog(), DialogInterface.BUTTON_POSITIVE);
		// Delete removes the checked mods from disk and from mods_file. row then returns null for
		// a.zip.
		assertFalse(a.exists() || c.exists());
		assertTrue(b.exists());
		assertEquals(Arrays.asList("b.zip"), new ArrayList<String>(WriteModInfo.readMods(DsSetting.mods_file, activity).keySet()));
		assertNull(row(rv, "a.zip"));
		assertTrue(row(rv, "b.zip") != null);
	}

	@Test
	public void loadModsTaskGroupsMarksAndState() throws Exception {
		startWithMods("load_mods=true");
		// The list file marks b.zip with "r". Per the rows asserted below, b.zip is dismissed
		// ("-") only in the SW pass.
		write(new File(DsSetting.mods_list_file_path), "b.zip\\&x\\&模组\\&false\\&2\\&0\\&r\n");
		Map<String, CMod> paths = new HashMap<String, CMod>();
		List<CMod> data = new ArrayList<CMod>(), tag = new ArrayList<CMod>();
		for (boolean rog : new boolean[] { false, true }) {
			// The same paths, data and tag collections are reused across both passes. data.get(1),
			// checked in the first pass, is still the object held in paths and is still checked
			// after the second.
			LoadModsTask t = new LoadModsTask(paths, data, tag);
			t.setRog(rog);
			t.execute();
			settle();
			List<String> rows = new ArrayList<String>();
			for (CMod m : data)
				rows.add(m.getIsTag() ? "[" + m.getType() + "]" : m.getName() + (m.getState() ? "+" : "") + (m.isDismiss() ? "-" : ""));
			String zips = rog ? "[压缩包模组], a.zip, b.zip" : "[压缩包模组], a.zip, b.zip-";
			assertEquals("[" + zips + ", [文件夹模组], c, [数据包内模组], old+]", rows.toString());
			// tag holds exactly 3 group headers in each pass, so the second run does not add to
			// the first.
			assertEquals(3, tag.size());
			data.get(1).setCheck(true);
		}
		assertSame(paths.get(a.getPath()), data.get(1));
		assertTrue(data.get(1).getCheck());
		assertEquals(2, data.get(2).getStructure());
	}

	@Test
	public void handleModStripsWrapperAndCopiesFolders() throws Exception {
		startWithMods();
		final List<Integer> progress = new ArrayList<Integer>();
		List<CMod> mods = Arrays.asList(new CMod("a.zip", a.getPath(), "", false, 0, false),
				new CMod("b.zip", b.getPath(), "", false, 0, false), new CMod("c", c.getPath(), "", false, 0, false));
		// Advanced extracts every mod into DsSetting.MODS and reports progress that ends at 100.
		new HandleMod(n -> progress.add(n)).Advanced(rog.getPath(), mods);
		assertTrue(new File(DsSetting.MODS, "a/modinfo.lua").isFile());
		assertEquals("b", read(new File(DsSetting.MODS, "b/scripts/b.lua")));
		assertFalse(new File(DsSetting.MODS, "b/bw").exists());
		assertEquals("name = \"C\"", read(new File(DsSetting.MODS, "c/modinfo.lua")));
		assertEquals(Integer.valueOf(100), progress.get(progress.size() - 1));
	}

	@Test
	public void failedInstallShowsNoSuccess() throws Exception {
		startWithMods();
		// Overwriting the pack with bytes that are not a zip makes the install fail with a
		// message.
		write(rog, "no zip");
		RogModListFragment f = RogModListFragment.getInstance();
		check(list(f), "a.zip");
		find(f, R.id.rog_install_mods_install).performClick();
		settle();
		assertEquals("压缩包打开失败!!", message(latestDialog()));
	}

	@Test
	public void listsComeBackAfterRecreate() throws Exception {
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		shadowOf(c.get()).clickMenuItem(MainActivity.MENU_SW_INSTALL);
		settle();
		// After recreation the fragment manager must still hold the SW list that was shown before.
		c.recreate();
		settle();
		assertTrue(c.get().getFragmentManager().getFragments().stream().anyMatch(x -> x instanceof SwModListFragment));
	}

	@Test
	public void previewCacheKeepsThirty() throws Exception {
		StringBuilder mods = new StringBuilder();
		for (int i = 0; i < 40; i++)
			mods.append(i + ".zip=" + zip(new File(sd, "many/" + i + ".zip"), "modinfo.lua", "", "i.png", "x") + "\n");
		write(new File(appDir, "mods.txt"), mods.toString());
		startWithPacks();
		RecyclerView rv = list(RogModListFragment.getInstance());
		row(rv, 1);
		// Rows are bound once, then again after notifyDataSetChanged, and ModAdapter's private map
		// must hold exactly 30 entries.
		rv.getAdapter().notifyDataSetChanged();
		row(rv, 1);
		Field map = ModAdapter.class.getDeclaredField("map");
		map.setAccessible(true);
		assertEquals(30, ((Map<?, ?>) map.get(rv.getAdapter())).size());
	}

	@Test
	public void pasteWithEmptyClipboard() {
		// With nothing on the clipboard, paste returns an empty string rather than null.
		assertEquals("", new ModInfoAdapter(RuntimeEnvironment.getApplication()).paste());
	}
}
