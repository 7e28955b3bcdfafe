/*
 * Checks that the settings dialog's five switch rows set the DsSetting flags and write them to
 * setting.txt, and that a fresh start reads them back from that file. It also checks two
 * WriteSetting helpers directly. The helpers startApp, menu, row, settle, resetApp and the folders
 * sd and appDir come from AppTestBase.
 */
package com.cc.dsmm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.support.v7.widget.RecyclerView;

import com.cc.dsmm.data.DsSetting;
import com.cc.dsmm.data.WriteSetting;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;

import org.junit.Test;

/** The settings dialog stores its five switches, and a new start reads them back. */
public class SettingsTest extends AppTestBase {

	@Test
	public void rowsToggleAreStoredAndReadBackAtStart() throws Exception {
		startApp();
		menu(MainActivity.MENU_SETTINGS);
		RecyclerView recy = (RecyclerView) latestDialog().findViewById(R.id.zip_browser_recy);
		// The adapter has six items, but only positions 1 to 5 are clicked, one for each flag
		// asserted below.
		assertEquals(6, recy.getAdapter().getItemCount());
		for (int i = 1; i <= 5; i++) {
			row(recy, i).performClick();
			// The test settles after every click, so each toggle has taken effect before the next
			// row is clicked.
			settle();
		}
		assertTrue(DsSetting.show_hide_file && DsSetting.load_mods && DsSetting.auto_start_game
				&& DsSetting.auto_search && DsSetting.va_obb_data);
		// the row's own box flips it back
		row(recy, 1).findViewById(R.id.settings_item_checkBox).performClick();
		assertFalse(DsSetting.show_hide_file);
		// Each expected line ends in "\n", so a match needs the whole value and not just a prefix
		// of it.
		String stored = new String(Files.readAllBytes(new File(appDir, "setting.txt").toPath()), "UTF-8");
		assertTrue(stored.contains("show_hide_file=false\n") && stored.contains("auto_search=true\n"));

		// The two flags are cleared in memory before the restart. The true values seen after
		// startApp can then only have come from setting.txt.
		DsSetting.load_mods = DsSetting.auto_search = false;
		resetApp();
		startApp();
		assertTrue(DsSetting.load_mods && DsSetting.auto_search && DsSetting.va_obb_data);
		assertFalse(DsSetting.show_hide_file);
		// auto_search starts a scan when the app opens
		waitFor(() -> "搜索完成 本次共找到0个模组/补丁".equals(latestToast()));
	}

	@Test
	public void modifySettingReplacesOrAppendsItsLine() throws Exception {
		sd.mkdirs();
		File f = new File(sd, "s.txt");
		Files.write(f.toPath(), "a=1\nb=2\n".getBytes("UTF-8"));
		// ModifySetting replaces the line of an existing key where it stands and appends a new key
		// at the end. Here "a=1\nb=2\n" becomes "a=1\nb=3\n" and then "a=1\nb=3\nc=4\n".
		WriteSetting.ModifySetting(f.getPath(), "b", "3", null);
		WriteSetting.ModifySetting(f.getPath(), "c", "4", null);
		assertEquals("a=1\nb=3\nc=4\n", new String(Files.readAllBytes(f.toPath()), "UTF-8"));
	}

	@Test
	public void noObbDataAppNeedsInstalledApkOfTheGivenSize() throws Exception {
		startApp();
		File apk = new File(sd, "game.apk");
		RandomAccessFile raf = new RandomAccessFile(apk, "rw");
		// The APK file is exactly 2 * 1024 * 1024 = 2097152 bytes. Of the size arguments 2 and 3
		// passed below, only 2 gives true.
		raf.setLength(2 * 1024 * 1024);
		raf.close();
		PackageInfo info = new PackageInfo();
		info.packageName = WriteSetting.ROG_PACKAGE;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = info.packageName;
		info.applicationInfo.sourceDir = apk.getPath();
		// The package is registered with the shadow package manager so that isNoObbDataApp can
		// find it and reach its sourceDir.
		shadowOf(activity.getPackageManager()).installPackage(info);
		assertTrue(WriteSetting.isNoObbDataApp(WriteSetting.ROG_PACKAGE, 2));
		assertFalse(WriteSetting.isNoObbDataApp(WriteSetting.ROG_PACKAGE, 3));
		// SW_PACKAGE is never installed in this test, so the result is false even with a size of
		// 0.
		assertFalse(WriteSetting.isNoObbDataApp(WriteSetting.SW_PACKAGE, 0));
	}
}
