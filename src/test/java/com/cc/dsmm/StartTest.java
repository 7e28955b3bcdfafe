/*
 * Drives MainActivity from its start through every menu entry. Fragment entries must show their
 * fragment and set the toolbar title to that fragment's name, and dialog entries must open a
 * dialog with the expected view. The notice entry needs a fetch that fails, which is configured
 * through a system property before startApp. The first screen is drawn into a bitmap and saved as
 * a PNG. Native graphics mode is what lets the decor view render real pixels.
 */
package com.cc.dsmm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import com.cc.dsmm.base.BaseFragment;
import com.cc.dsmm.fragment.FileBrowserFragment;
import com.cc.dsmm.fragment.PatchDeleteFragment;
import com.cc.dsmm.fragment.PatchInstallFragment;
import com.cc.dsmm.fragment.RogDeleteModFragment;
import com.cc.dsmm.fragment.RogModListFragment;
import com.cc.dsmm.fragment.SwDeleteModFragment;
import com.cc.dsmm.fragment.SwModListFragment;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/** The start, its bar and its menu. Also writes target/start.png, the first screen. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest extends AppTestBase {

	@Test
	public void opensOnRogListAndMenuReachesEveryPart() throws Exception {
		// Points the notice request at an address the test expects to fail, so the notice dialog
		// later ends with its failure message.
		System.setProperty("dsmm.notice.url", "http://127.0.0.1:9/");
		startApp();
		// assertSame needs getInstance to return the very object the activity is showing, not just
		// an equal one.
		assertSame(RogModListFragment.getInstance(), activity.getUse_frame());
		assertEquals("巨人国[安装]", activity.getTitle().toString());
		// The subtitle shows the current folder, which starts at sd, with a trailing slash.
		assertEquals(sd.getPath() + "/", activity.getToolbarSubTitle().getText().toString());
		screenshot();

		// Each pair holds a menu id and the fragment it must show. The list ends on
		// MENU_ROG_INSTALL, so the activity is back on its first fragment before the dialog
		// entries are tried.
		Object[][] parts = { { MainActivity.MENU_SW_INSTALL, SwModListFragment.getInstance() },
				{ MainActivity.MENU_ROG_UNINSTALL, RogDeleteModFragment.getInstance() },
				{ MainActivity.MENU_SW_UNINSTALL, SwDeleteModFragment.getInstance() },
				{ MainActivity.MENU_PATCH_INSTALL, PatchInstallFragment.getInstance() },
				{ MainActivity.MENU_PATCH_RESTORE, PatchDeleteFragment.getInstance() },
				{ MainActivity.MENU_FILES, FileBrowserFragment.getInstance() },
				{ MainActivity.MENU_ROG_INSTALL, RogModListFragment.getInstance() } };
		for (Object[] part : parts) {
			menu((Integer) part[0]);
			Fragment shown = (Fragment) part[1];
			assertSame(shown, activity.getUse_frame());
			assertTrue(shown.isVisible());
			// The toolbar title must match the fragment's own getName.
			assertEquals(((BaseFragment) shown).getName(), activity.getTitle().toString());
		}

		// These entries open dialogs instead of switching fragments, so each is checked through a
		// view id in latestDialog.
		menu(MainActivity.MENU_SCAN);
		assertEquals(sd.getPath() + "/", text(latestDialog().findViewById(R.id.search_mods_path)));
		menu(MainActivity.MENU_OBB);
		assertTrue(latestDialog().findViewById(R.id.obb_view_rog_path) != null);
		menu(MainActivity.MENU_SETTINGS);
		assertEquals("设置", text(latestDialog().findViewById(R.id.zip_browser_title)));
		menu(MainActivity.MENU_PAY);
		assertTrue(latestDialog().findViewById(R.id.pay_image) != null);
		menu(MainActivity.MENU_NOTICE);
		// The notice is fetched asynchronously, so waitFor polls until the dialog message becomes
		// the failure text.
		waitFor(() -> "获取公告失败".equals(String.valueOf(shadowOf(latestDialog()).getMessage())));
		System.clearProperty("dsmm.notice.url");
		// Pressing back on the starting fragment finishes the activity.
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	private static String text(View v) {
		return ((TextView) v).getText().toString();
	}

	/**
	 * Draws the decor view at its laid-out size into an ARGB_8888 bitmap and writes it as a PNG to
	 * target/start.png. The path is resolved under the dsmm.basedir property, or under the working
	 * directory when that property is unset. PNG is lossless, so the quality value of 100 has no
	 * effect. The target folder must already exist, because FileOutputStream does not create it.
	 */
	private void screenshot() throws Exception {
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		FileOutputStream out = new FileOutputStream(new File(System.getProperty("dsmm.basedir", "."), "target/start.png"));
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}
}
