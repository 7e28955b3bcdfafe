package com.cc.dsmm.mods;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;
import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.cc.dsmm.MainActivity;
import com.cc.dsmm.R;
import com.cc.dsmm.fragment.RogDeleteModFragment;
import com.cc.dsmm.fragment.RogModListFragment;
import com.cc.dsmm.fragment.SwDeleteModFragment;
import com.cc.dsmm.module.DeleteMod;

import java.io.File;
import java.util.Arrays;
import java.util.Map;

import org.junit.Test;

/** The ROG and SW uninstall lists, and DeleteMod's rules. */
public class UninstallTest extends ModsTestBase {

	private static File installed(File f) throws Exception {
		return zip(f, "scripts/main.lua", "print(1)", "mods/a/modinfo.lua", "a", "mods/a/s/x.lua", "x",
				"mods/b/modinfo.lua", "b", "mods/modsettings.lua", "-- top\nAdd(\"a\")\nAdd(\"b\")\n");
	}

	@Test
	public void uninstallCheckedModFromRogPack() throws Exception {
		startWithPacks();
		installed(rog);
		menu(MainActivity.MENU_ROG_UNINSTALL);
		Fragment f = RogDeleteModFragment.getInstance();
		RecyclerView rv = (RecyclerView) find(f, R.id.delete_mods_recy);
		assertEquals("已安装2个模组", text(f.getView(), R.id.delete_mods_state));
		row(rv, "a").findViewById(R.id.install_mods_item_check).performClick();
		assertEquals("已选择:1/2", text(f.getView(), R.id.delete_mods_state));
		assertEquals(View.VISIBLE, find(f, R.id.delete_mods_delete).getVisibility());
		find(f, R.id.delete_mods_delete).performClick();
		clickDialogButton(latestDialog(), DialogInterface.BUTTON_POSITIVE);

		Map<String, String> z = readZip(rog);
		assertEquals(Arrays.asList("scripts/main.lua", "mods/b/modinfo.lua", "mods/modsettings.lua"),
				Arrays.asList(z.keySet().toArray()));
		assertEquals("-- top\nAdd(\"b\")\n", z.get("mods/modsettings.lua"));
		assertEquals("print(1)", z.get("scripts/main.lua"));
		assertNull(row(rv, "a"));
		assertTrue(row(rv, "b") != null);
		assertEquals("已安装1个模组", text(f.getView(), R.id.delete_mods_state));
		assertTrue(RogModListFragment.getInstance().isReData());
		assertFalse(new File(rog + ".tmp").exists());
	}

	@Test
	public void swDeleteWithNothingChecked() throws Exception {
		startWithPacks();
		installed(sw);
		menu(MainActivity.MENU_SW_UNINSTALL);
		Fragment f = SwDeleteModFragment.getInstance();
		assertEquals("已安装2个模组", text(f.getView(), R.id.delete_mods_state));
		assertEquals(View.GONE, find(f, R.id.delete_mods_delete).getVisibility());
		find(f, R.id.delete_mods_delete).performClick();
		idle();
		assertEquals("还未选择文件!", message(latestDialog()));
		assertEquals(5, readZip(sw).size());
	}

	@Test
	public void deleteModMatchesPrefixOnlyAndKeepsTheRest() throws Exception {
		startWithPacks();
		File p = zip(new File(sd, "p.obb"), "mods/a/x.lua", "x", "mods/ab/y.lua", "y", "other/mods/a/z.lua", "z",
				"mods/a.lua", "\u0000\u00ff\u4e2d", "mods/modsettings.lua",
				"-- 注释\r\nAdd(\"a\")\r\nAdd(\"ab\")\r\nForceEnableMod(\"a\")\r\nAdd(\"c\")", "mods/c/", "");
		Map<String, String> before = readZip(p);
		DeleteMod d = new DeleteMod(p.getPath(), "");
		d.setList(Arrays.asList("mods/a/", "mods/c/"));
		d.deleteMods();
		settle();
		Map<String, String> after = readZip(p);
		before.remove("mods/a/x.lua");
		before.remove("mods/c/");
		before.put("mods/modsettings.lua", "-- 注释\r\nAdd(\"ab\")\r\nForceEnableMod(\"a\")\r\n");
		assertEquals(before, after);
		assertEquals(Arrays.asList(before.keySet().toArray()), Arrays.asList(after.keySet().toArray()));
	}

	@Test
	public void swSelectAllSelectsEveryMod() throws Exception {
		startWithPacks();
		installed(sw);
		menu(MainActivity.MENU_SW_UNINSTALL);
		Fragment f = SwDeleteModFragment.getInstance();
		RecyclerView rv = (RecyclerView) find(f, R.id.delete_mods_recy);
		waitFor(() -> row(rv, "a") != null);
		row(rv, "a").findViewById(R.id.install_mods_item_check).performClick();
		find(f, R.id.delete_mods_checkBox).performClick();
		assertEquals("已选择:2/2", text(f.getView(), R.id.delete_mods_state));
	}
}
