/*
 * Tests patch install into the ROG and SW pack zips, with and without a backup of the entries it
 * replaces. It also tests restoring a backup from the restore list, calls HandlePatch.AdvancedBack
 * directly, and checks appending with CZip and Zip. start must run before any menu action: it
 * writes both packs, the settings and a patch.txt listing one patch, then starts the app. Backups
 * go under appDir/backup and are recorded in the patch list file, which the restore list reads.
 */
package com.cc.dsmm.patch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.widget.CheckBox;

import com.cc.dsmm.AppTestBase;
import com.cc.dsmm.MainActivity;
import com.cc.dsmm.R;
import com.cc.dsmm.data.DsSetting;
import com.cc.dsmm.data.WritePatchInfo;
import com.cc.dsmm.entity.CMod;
import com.cc.dsmm.fragment.PatchDeleteFragment;
import com.cc.dsmm.fragment.PatchInstallFragment;
import com.cc.dsmm.module.HandlePatch;
import com.cc.dsmm.utils.CZip;
import com.cc.dsmm.utils.Zip;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Patch install (with and without backup) and restore; AdvancedBack's rules; CZip/Zip append. */
public class PatchTest extends AppTestBase {

	/**
	 * Both fields are set by start, and each test checks the untouched pack to show that only the
	 * chosen pack changed.
	 */
	private File rog, sw;

	private void start(File patch) throws Exception {
		// Both packs begin with the same entries, so old in the other pack proves it was not
		// touched.
		rog = zip(new File(sd, "obb/rog/main.obb"), "scripts/main.lua", "old", "mods/a/modinfo.lua", "x");
		sw = zip(new File(sd, "obb/sw/main.obb"), "scripts/main.lua", "old", "mods/a/modinfo.lua", "x");
		writeSettings("ROG_OBB_DATA_PATH=" + rog, "SW_OBB_DATA_PATH=" + sw);
		// patch.txt holds one name=path line, so the install list has exactly one row.
		FileWriter w = new FileWriter(new File(appDir, "patch.txt"));
		w.write(patch.getName() + "=" + patch + "\n");
		w.close();
		startApp();
	}

	private void click(Fragment f, int id) {
		f.getView().findViewById(id).performClick();
		// idle runs the work the click posted, so dialogs exist before the test looks for them.
		idle();
	}

	private void clickRow(Fragment f, int list) {
		RecyclerView rv = (RecyclerView) f.getView().findViewById(list);
		// Each list here holds one item, so child 0 is always that patch or backup.
		rv.getChildAt(0).findViewById(R.id.install_mod_fragment_root_view).performClick();
		idle();
	}

	private void finishInstall() {
		// Install runs in the background. The test waits for the all-installed message, then
		// dismisses it with the negative button.
		waitFor(() -> "补丁已全部安装完成!".equals(String.valueOf(shadowOf(latestDialog()).getMessage())));
		clickDialogButton(latestDialog(), DialogInterface.BUTTON_NEGATIVE);
	}

	private static String text(File zip, String name) {
		try {
			// Gives null for a missing entry, or when the file cannot be read as a zip.
			return readZip(zip).get(name);
		} catch (Exception e) {
			return null;
		}
	}

	@Test
	public void installWithBackupThenRestore() throws Exception {
		start(zip(new File(sd, "patches/p.zip"), "scripts/main.lua", "new", "images/x.tex", "tex"));
		menu(MainActivity.MENU_PATCH_INSTALL);
		PatchInstallFragment install = PatchInstallFragment.getInstance();
		clickRow(install, R.id.rog_install_mods_rcv_sticky);
		click(install, R.id.rog_install_mods_install);
		AlertDialog check = latestDialog();
		((CheckBox) check.findViewById(R.id.game_check_check)).setChecked(true);
		check.findViewById(R.id.game_check_rog).performClick();
		finishInstall();

		Map<String, String> pack = readZip(rog);
		assertEquals("new", pack.get("scripts/main.lua"));
		assertEquals("tex", pack.get("images/x.tex"));
		assertEquals("x", pack.get("mods/a/modinfo.lua"));
		// No .bak file is left beside the pack and the cache folder is removed, so the temporary
		// files are gone.
		assertFalse(new File(rog.getParent(), ".bak").exists());
		assertFalse(new File(DsSetting.CACHE).exists());
		List<CMod> backups = new ArrayList<CMod>(WritePatchInfo.readPatchsList(DsSetting.patch_list_file_path).values());
		assertEquals(1, backups.size());
		// r marks a backup taken from the ROG pack; an SW backup is marked s.
		assertEquals("r", backups.get(0).getRog_or_sw());
		File backup = new File(backups.get(0).getPath());
		assertEquals(new File(appDir, "backup"), backup.getParentFile());
		// Only the entry the patch replaced is backed up, with its old content. images/x.tex was
		// new, so it is left out.
		assertEquals("{scripts/main.lua=old}", readZip(backup).toString());

		menu(MainActivity.MENU_PATCH_RESTORE);
		PatchDeleteFragment restore = PatchDeleteFragment.getInstance();
		RecyclerView rv = (RecyclerView) restore.getView().findViewById(R.id.delete_mods_recy);
		assertEquals(1, rv.getAdapter().getItemCount());
		// a restore into a pack that is no zip fails and keeps the backup, listed
		byte[] good = Files.readAllBytes(rog.toPath());
		// The good bytes are saved first and written back before the second restore.
		Files.write(rog.toPath(), "no zip".getBytes());
		clickRow(restore, R.id.delete_mods_recy);
		click(restore, R.id.delete_mods_delete);
		clickDialogButton(latestDialog(), DialogInterface.BUTTON_POSITIVE);
		// the failure message stays last: no 'all installed' message follows it, and the progress is gone
		waitFor(() -> "压缩包打开失败!!".equals(String.valueOf(shadowOf(latestDialog()).getMessage())));
		settle();
		assertEquals("压缩包打开失败!!", String.valueOf(shadowOf(latestDialog()).getMessage()));
		for (Dialog d : ShadowDialog.getShownDialogs())
			assertTrue(d == latestDialog() || !d.isShowing());
		assertTrue(backup.exists());
		assertEquals(1, WritePatchInfo.readPatchsList(DsSetting.patch_list_file_path).size());
		assertEquals(1, rv.getAdapter().getItemCount());
		// With a valid pack again, the same backup row now restores.
		Files.write(rog.toPath(), good);
		clickRow(restore, R.id.delete_mods_recy);
		click(restore, R.id.delete_mods_delete);
		clickDialogButton(latestDialog(), DialogInterface.BUTTON_POSITIVE);
		// The record is removed once the restore succeeds; only then is the install-complete
		// message awaited.
		waitFor(() -> WritePatchInfo.readPatchsList(DsSetting.patch_list_file_path).isEmpty());
		finishInstall();
		pack = readZip(rog);
		assertEquals("old", pack.get("scripts/main.lua"));
		assertEquals("x", pack.get("mods/a/modinfo.lua"));
		assertFalse(backup.exists());
		// The list refreshes to empty after the backup file is deleted.
		assertEquals(0, rv.getAdapter().getItemCount());
		assertEquals("old", text(sw, "scripts/main.lua"));
	}

	@Test
	public void swInstallWithoutBackupStripsWrapper() throws Exception {
		start(zip(new File(sd, "patches/w.zip"), "w/", "", "w/scripts/main.lua", "new", "w/images/y.tex", "y"));
		menu(MainActivity.MENU_PATCH_INSTALL);
		PatchInstallFragment install = PatchInstallFragment.getInstance();
		// With no row selected, install stops with a message and opens no game choice.
		click(install, R.id.rog_install_mods_install);
		assertEquals("未选中补丁!", String.valueOf(shadowOf(latestDialog()).getMessage()));

		clickRow(install, R.id.rog_install_mods_rcv_sticky);
		click(install, R.id.rog_install_mods_install);
		latestDialog().findViewById(R.id.game_check_sw).performClick();
		finishInstall();
		Map<String, String> pack = readZip(sw);
		// The wrapper folder w/ is stripped, so the patch files land at the pack root and no w/
		// entry is added.
		assertEquals("[images/y.tex, mods/a/modinfo.lua, scripts/main.lua]", new TreeSet<String>(pack.keySet()).toString());
		assertEquals("new", pack.get("scripts/main.lua"));
		assertEquals("old", text(rog, "scripts/main.lua"));
		// No checkbox was ticked, so no backup record is made.
		assertTrue(WritePatchInfo.readPatchsList(DsSetting.patch_list_file_path).isEmpty());
	}

	@Test
	public void backupHoldsOnlyReplacedEntriesAndKeepsEarlierRecords() throws Exception {
		start(zip(new File(sd, "patches/p.zip"), "scripts/main.lua", "new", "images/x.tex", "tex"));
		CMod earlier = new CMod("e.zip", new File(appDir, "backup/e.zip").getPath(), "补丁备份", false, 1, false);
		WritePatchInfo.writePatchsList(DsSetting.patch_list_file_path, Arrays.asList(earlier));
		// The callback does nothing, so AdvancedBack runs without any UI.
		HandlePatch hp = new HandlePatch(n -> { });
		CMod patch = new CMod("p.zip", new File(sd, "patches/p.zip").getPath(), "补丁", false, 1, false);
		hp.AdvancedBack(sw.getPath(), Arrays.asList(patch), false);
		Map<String, CMod> list = WritePatchInfo.readPatchsList(DsSetting.patch_list_file_path);
		// The earlier record is kept and the new backup is added, giving two.
		assertEquals(2, list.size());
		list.remove("e.zip");
		CMod backup = list.values().iterator().next();
		assertEquals("s", backup.getRog_or_sw());
		assertEquals("{scripts/main.lua=old}", readZip(new File(backup.getPath())).toString());

		// a patch that replaces nothing makes no backup
		CMod fresh = new CMod("n.zip", zip(new File(sd, "patches/n.zip"), "images/n.tex", "n").getPath(), "补丁", false, 1, false);
		hp.AdvancedBack(sw.getPath(), Arrays.asList(fresh), false);
		// Still two records: the patch with nothing to replace added none.
		assertEquals(2, WritePatchInfo.readPatchsList(DsSetting.patch_list_file_path).size());
	}

	private void append(boolean ant, File archive, boolean exit, String[] file) throws Exception {
		// Each array is a local path followed by the folder name it gets in the archive. CZip is
		// closed after appending, while Zip is used without a close.
		if (ant) {
			CZip z = new CZip(archive.getPath());
			z.addFiles(file);
			z.setIsExit(exit);
			z.appendFiles();
			z.close();
			// With exit set, appendFiles leaves the archive unchanged and progress stays 0;
			// otherwise it reaches 100.
			assertEquals(exit ? 0 : 100, z.multProg());
		} else {
			Zip z = new Zip(archive.getPath());
			z.addFiles(file);
			z.setIsExit(exit);
			z.appendFiles();
			assertEquals(exit ? 0 : 100, z.multProg());
		}
	}

	@Test
	public void appendKeepsAndReplacesEntries() throws Exception {
		File dir = new File(sd, "local/dir");
		dir.mkdirs();
		new FileWriter(new File(dir, "b.txt")).append("new").close();
		new File(dir, "c").mkdirs();
		new FileWriter(new File(dir, "c/d.txt")).append("3").close();
		for (boolean ant : new boolean[] { true, false }) {
			// Each class gets its own archive with a.txt, a dir/ entry and dir/b.txt=2, so the two
			// runs do not interfere.
			File archive = zip(new File(sd, "z/" + ant + "/a.zip"), "a.txt", "1", "dir/", "", "dir/b.txt", "2");
			append(ant, archive, true, new String[] { dir.getPath(), "dir" });
			// The exit flag stops the append, so the archive matches what was written.
			assertEquals("{a.txt=1, dir/=, dir/b.txt=2}", readZip(archive).toString());
			append(ant, archive, false, new String[] { dir.getPath(), "dir" });
			Map<String, String> m = readZip(archive);
			// dir/b.txt is replaced and dir/c/d.txt added, while a.txt is kept. No dir/c/ folder
			// entry is created.
			assertEquals(ant + " " + m, "[a.txt, dir/, dir/b.txt, dir/c/d.txt]", new TreeSet<String>(m.keySet()).toString());
			assertEquals("new", m.get("dir/b.txt"));
			assertEquals("3", m.get("dir/c/d.txt"));
			assertEquals("1", m.get("a.txt"));
			// Only a.zip remains in its folder, so the append leaves no temporary file beside it.
			assertEquals("[a.zip]", Arrays.toString(archive.getParentFile().list()));
			try {
				// A target that is not a zip makes both classes throw IOException.
				append(ant, new File(dir, "b.txt"), false, new String[] { dir.getPath(), "" });
				fail("not a zip");
			} catch (IOException e) {
			}
		}
	}
}
