/*
 * Shared setup for the mods tests. startWithPacks builds a ROG pack and an SW pack under sd and
 * writes their paths as the first two settings lines, ahead of any lines the caller passes. It
 * then starts the app, so it must run before any menu action. The static helpers write and read
 * files and find views inside fragments, list rows and dialogs.
 */
package com.cc.dsmm.mods;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.cc.dsmm.AppTestBase;
import com.cc.dsmm.R;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;

/** Mods area: two data packs (ROG, SW) with other entries and one installed mod, and list row helpers. */
public abstract class ModsTestBase extends AppTestBase {
	protected File rog, sw;

	/** Makes both packs, writes the settings (pack paths plus the given lines) and starts the app. */
	protected void startWithPacks(String... settings) throws Exception {
		// The fields are set here and not in a constructor, so subclasses can read rog and sw only
		// after startWithPacks has run.
		rog = pack(new File(sd, "rog/main.obb"));
		sw = pack(new File(sd, "sw/main.obb"));
		// For example, startWithPacks("search_path=x") gives three lines: ROG path, SW path, then
		// search_path=x.
		String[] lines = new String[settings.length + 2];
		lines[0] = "ROG_OBB_DATA_PATH=" + rog;
		lines[1] = "SW_OBB_DATA_PATH=" + sw;
		System.arraycopy(settings, 0, lines, 2, settings.length);
		writeSettings(lines);
		startApp();
	}

	/**
	 * Each pack holds a script entry and one installed mod, old, with its modinfo and an
	 * Add("old") line in mods/modsettings.lua, so every pack starts with exactly one installed
	 * mod.
	 */
	protected static File pack(File f) throws Exception {
		return zip(f, "scripts/main.lua", "print(1)", "mods/old/modinfo.lua", "name = \"old\"",
				"mods/modsettings.lua", "Add(\"old\")\n");
	}

	protected static void write(File f, String text) throws Exception {
		// Parent folders are created first, so nested paths such as c/modinfo.lua can be written
		// directly.
		f.getParentFile().mkdirs();
		FileWriter w = new FileWriter(f);
		w.write(text);
		w.close();
	}

	protected static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), "UTF-8");
	}

	protected static View find(Fragment f, int id) {
		return f.getView().findViewById(id);
	}

	/** The laid-out row whose title is the given name, or null. */
	protected static View row(RecyclerView rv, String title) {
		// RecyclerView makes no child views until it is measured and laid out. A 1080 by 4000
		// frame is used, so only rows that fit in 4000 px can be found.
		rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		rv.layout(0, 0, 1080, 4000);
		for (int i = 0; i < rv.getChildCount(); i++) {
			// Rows without a title view are skipped instead of failing the lookup.
			TextView t = (TextView) rv.getChildAt(i).findViewById(R.id.install_mods_item_title);
			if (t != null && t.getText().toString().equals(title))
				return rv.getChildAt(i);
		}
		return null;
	}

	protected static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	protected static String message(AlertDialog d) {
		// The shadow returns the message the dialog was built with, which is null for dialogs that
		// only use a custom view.
		CharSequence m = shadowOf(d).getMessage();
		return m == null ? null : m.toString();
	}
}
