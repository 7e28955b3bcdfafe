/*
 * Tests the mod and patch scan started from the menu dialog. A fixture folder mixes mods, a patch,
 * plain and hidden archives, and the test checks what the scan stores in the mods and patch files,
 * that a repeated scan adds no duplicates, and that the list is refreshed. Other tests cover the
 * path buttons and the error for a missing folder, and call VerificationMod's checks directly with
 * small zips.
 */
package com.cc.dsmm.mods;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.cc.dsmm.MainActivity;
import com.cc.dsmm.R;
import com.cc.dsmm.data.DsSetting;
import com.cc.dsmm.data.WriteModInfo;
import com.cc.dsmm.data.WritePatchInfo;
import com.cc.dsmm.fragment.RogModListFragment;
import com.cc.dsmm.module.VerificationMod;

import java.io.File;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The mod/patch scan from the menu, and VerificationMod's decisions. */
public class ScanTest extends ModsTestBase {

	@Test
	public void scanStoresModsAndPatchesOnceAndRefreshesTheList() throws Exception {
		// Found: a.zip (modinfo at the root), sub/b.zip (mod wrapped in folder bw), folder c
		// (loose modinfo) and p.zip (a scripts entry with no modinfo, so a patch). Skipped:
		// plain.zip, and the dot-named .h.zip and .hid/d.zip. That makes 4.
		File dir = new File(sd, "dl");
		zip(new File(dir, "a.zip"), "modinfo.lua", "name = \"A\"");
		zip(new File(dir, "sub/b.zip"), "bw/modinfo.lua", "", "bw/scripts/b.lua", "");
		write(new File(dir, "c/modinfo.lua"), "");
		zip(new File(dir, "p.zip"), "scripts/main.lua", "");
		zip(new File(dir, "plain.zip"), "readme.txt", "");
		zip(new File(dir, ".h.zip"), "modinfo.lua", "");
		zip(new File(dir, ".hid/d.zip"), "modinfo.lua", "");
		startWithPacks("search_path=" + dir);

		// A second scan must report the same 4, yet leave the stored files unchanged.
		for (int scan = 0; scan < 2; scan++) {
			// Both scans show the same toast text, so without the reset the second wait would pass
			// on the first scan's toast.
			ShadowToast.reset();
			menu(MainActivity.MENU_SCAN);
			AlertDialog d = latestDialog();
			// The dialog's path field is filled in from the search_path setting.
			assertEquals(dir.getPath(), text(d.getWindow().getDecorView(), R.id.search_mods_path));
			d.findViewById(R.id.search_mods_search).performClick();
			waitFor(() -> "搜索完成 本次共找到4个模组/补丁".equals(latestToast()));
			settle();
		}
		// Mods are keyed by file or folder name, with the full path as the value; a folder mod
		// such as c is keyed by the folder name.
		Map<String, String> mods = WriteModInfo.readMods(DsSetting.mods_file, activity);
		assertEquals(3, mods.size());
		assertEquals(new File(dir, "sub/b.zip").getPath(), mods.get("b.zip"));
		assertEquals(new File(dir, "c").getPath(), mods.get("c"));
		assertTrue(mods.containsKey("a.zip"));
		// Three lines after two scans shows the second scan appended nothing.
		assertEquals(3, read(new File(DsSetting.mods_file)).split("\n").length);
		Map<String, String> patches = WritePatchInfo.readPatchs(DsSetting.patch_file, activity);
		assertEquals(1, patches.size());
		assertTrue(patches.containsKey("p.zip"));
		RecyclerView rv = (RecyclerView) find(RogModListFragment.getInstance(), R.id.rog_install_mods_rcv_sticky);
		assertTrue(row(rv, "a.zip") != null && row(rv, "b.zip") != null && row(rv, "c") != null);
	}

	@Test
	public void pathButtonsAndMissingPath() throws Exception {
		startWithPacks();
		menu(MainActivity.MENU_SCAN);
		AlertDialog d = latestDialog();
		TextView path = (TextView) d.findViewById(R.id.search_mods_path);
		// The QQ button checks for sd/tencent/QQfile_recv; while it is missing, only an error
		// dialog appears.
		d.findViewById(R.id.search_mods_searchQQ).performClick();
		idle();
		assertEquals("QQ下载目录不存在!", message(latestDialog()));
		new File(sd, "tencent/QQfile_recv").mkdirs();
		d.findViewById(R.id.search_mods_searchQQ).performClick();
		// Once the folder exists, the path gets a trailing slash and is saved at once as
		// search_path in the settings file.
		assertEquals(sd + "/tencent/QQfile_recv/", path.getText().toString());
		assertTrue(read(new File(DsSetting.setting_file_path)).contains("search_path=" + sd + "/tencent/QQfile_recv/"));
		d.findViewById(R.id.search_mods_repath).performClick();
		// Repath resets the field to the card root, also with a trailing slash.
		assertEquals(sd + "/", path.getText().toString());

		path.setText(sd + "/nope");
		d.findViewById(R.id.search_mods_search).performClick();
		idle();
		assertEquals("搜索路径不存在: " + sd + "/nope", message(latestDialog()));
		// A search on a missing path stops before anything is stored, so the mods file is never
		// created.
		assertFalse(new File(DsSetting.mods_file).exists());
	}

	@Test
	public void verificationRules() throws Exception {
		File d = new File(sd, "v");
		// ZipIsMod gives 1 for a modinfo.lua at the root, 2 for one inside a single top folder,
		// and 0 for a deeper one such as a/b/modinfo.lua.
		assertEquals(1, VerificationMod.ZipIsMod(zip(new File(d, "1.zip"), "modinfo.lua", "", "scripts/x.lua", "").getPath()));
		assertEquals(2, VerificationMod.ZipIsMod(zip(new File(d, "2.zip"), "w/", "", "w/modinfo.lua", "").getPath()));
		String deep = zip(new File(d, "3.zip"), "a/b/modinfo.lua", "", "scripts/main.lua", "").getPath();
		assertEquals(0, VerificationMod.ZipIsMod(deep));
		// ZipIsOtherFile gives 1 for a top-level scripts folder and 2 for game folders inside one
		// wrapper folder (w/images).
		assertEquals(1, VerificationMod.ZipIsOtherFile(deep));
		assertEquals(2, VerificationMod.ZipIsOtherFile(zip(new File(d, "4.zip"), "w/images/x.tex", "").getPath()));
		// docs/scripts.txt does not count, so neither check matches this archive.
		String plain = zip(new File(d, "5.zip"), "readme.txt", "", "docs/scripts.txt", "").getPath();
		assertEquals(0, VerificationMod.ZipIsMod(plain));
		assertEquals(0, VerificationMod.ZipIsOtherFile(plain));
		// A file that is not a zip gives 0 instead of throwing.
		write(new File(d, "6.zip"), "not a zip");
		assertEquals(0, VerificationMod.ZipIsMod(new File(d, "6.zip").getPath()));
		write(new File(d, "m/modinfo.lua"), "");
		assertTrue(VerificationMod.DirIsMod(new File(d, "m").getPath()));
		// DirIsMod needs modinfo.lua directly inside the folder. Folder v holds only zips and
		// subfolders, so it gives false.
		assertFalse(VerificationMod.DirIsMod(d.getPath()));
	}

	@Test
	public void wholeCardScansTencentOnce() throws Exception {
		// The zip sits under tencent, which a scan from the card root also reaches.
		zip(new File(sd, "tencent/t.zip"), "modinfo.lua", "");
		startWithPacks();
		menu(MainActivity.MENU_SCAN);
		AlertDialog d = latestDialog();
		d.findViewById(R.id.search_mods_repath).performClick();
		d.findViewById(R.id.search_mods_search).performClick();
		// The wait only looks for the prefix, so a wrong count fails the exact check below rather
		// than timing out. A count of 1 shows t.zip was counted once and the two .obb packs not at
		// all.
		waitFor(() -> latestToast() != null && latestToast().startsWith("搜索完成"));
		assertEquals("搜索完成 本次共找到1个模组/补丁", latestToast());
	}
}
