/*
 * Sets up each Robolectric test. resetApp clears the static state of app classes and mounts
 * external storage. A test then writes settings, calls startApp and drives the UI through the
 * menu, dialog and row helpers. settle and waitFor let AsyncTask work and other threads finish
 * while the test thread keeps the main looper turning between checks. zip and readZip build and
 * read archives with java.util.zip.
 */
package com.cc.dsmm;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Starts MainActivity under Robolectric on the host's storage, with helpers for zips, dialogs and waiting. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected MainActivity activity;
	protected File sd;
	protected File appDir;

	/** The app keeps its screens in static singletons; each test starts a new activity, so they start anew. */
	@Before
	public void resetApp() throws Exception {
		// Each listed class must exist, or Class.forName fails the setup. Only non-final object
		// fields other than String are set to null, so primitive and String statics keep their
		// values across tests.
		for (String name : new String[] { "fragment.RogModListFragment", "fragment.SwModListFragment",
				"fragment.RogDeleteModFragment", "fragment.SwDeleteModFragment", "fragment.PatchInstallFragment",
				"fragment.PatchDeleteFragment", "fragment.FileBrowserFragment", "fragment.EditFileFragment",
				"views.ObbMessageView", "views.PayView", "module.Notice" }) {
			Class<?> c = Class.forName("com.cc.dsmm." + name);
			for (Field f : c.getDeclaredFields()) {
				if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())
						&& !f.getType().isPrimitive() && f.getType() != String.class) {
					f.setAccessible(true);
					f.set(null, null);
				}
			}
		}
		// the host device: external storage mounted, which also gives the app its obb folder
		sd = Environment.getExternalStorageDirectory();
		// This does not create appDir; writeSettings makes it when needed.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowEnvironment.addExternalDir(sd.getPath());
		appDir = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
	}

	/** Writes key=value lines into the settings file that MainActivity reads at start. */
	protected void writeSettings(String... lines) throws Exception {
		appDir.mkdirs();
		// Overwrites the file and writes each line ending in "\n".
		FileWriter w = new FileWriter(new File(appDir, "setting.txt"));
		for (String l : lines)
			w.write(l + "\n");
		w.close();
	}

	protected MainActivity startApp() {
		// setup takes the activity through create, start and resume; settle then lets its start-up
		// work finish.
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		settle();
		return activity;
	}

	protected void menu(int id) {
		shadowOf(activity).clickMenuItem(id);
		settle();
	}

	protected void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds, letting background tasks and threads go on. */
	protected void waitFor(BooleanSupplier condition) {
		// Checks every 20 ms for up to 20 s. The condition is tested after each idle, so work
		// already posted to the looper is run before the check.
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			idle();
			if (condition.getAsBoolean())
				return;
			sleep(20);
		}
		fail("condition not met in 20 s");
	}

	/** Runs the main looper until no AsyncTask runs or waits and the looper has nothing left. */
	protected void settle() {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		int quiet = 0;
		long end = System.currentTimeMillis() + 30000;
		// Needs three quiet checks in a row, so a short gap between one task ending and the work
		// it posts is not taken as done. After 30 s it returns without failing.
		while (quiet < 3 && System.currentTimeMillis() < end) {
			idle();
			// The cast to ThreadPoolExecutor gives access to the active count and the queue.
			boolean busy = pool.getActiveCount() > 0 || !pool.getQueue().isEmpty();
			quiet = busy ? 0 : quiet + 1;
			sleep(busy ? 20 : 5);
		}
		idle();
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// Wrapping the checked exception means waitFor and settle need no throws clause.
			throw new RuntimeException(e);
		}
	}

	/** The row view at a position; the list is laid out tall enough first, as a dialog's list may not be. */
	protected View row(RecyclerView recy, int position) {
		settle();
		// An exact height of 20000 pixels makes RecyclerView bind many rows. A position that is
		// still not laid out gives a null holder and a NullPointerException.
		recy.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
		recy.layout(0, 0, 1080, 20000);
		return recy.findViewHolderForAdapterPosition(position).itemView;
	}

	protected AlertDialog latestDialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	protected String latestToast() {
		return ShadowToast.getTextOfLatestToast();
	}

	protected void clickDialogButton(AlertDialog dialog, int which) {
		// getButton gives null for a button the dialog never set.
		dialog.getButton(which).performClick();
		settle();
	}

	/** Writes a zip: names and contents alternate; a name ending in "/" is a folder entry. */
	public static File zip(File out, String... nameThenContent) throws Exception {
		out.getParentFile().mkdirs();
		ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(out));
		// An odd number of arguments runs past the end at i + 1. Folder entries get an empty
		// content and so no bytes.
		for (int i = 0; i < nameThenContent.length; i += 2) {
			zos.putNextEntry(new ZipEntry(nameThenContent[i]));
			zos.write(nameThenContent[i + 1].getBytes("UTF-8"));
			zos.closeEntry();
		}
		zos.close();
		return out;
	}

	/** Entry name to text, in the zip's order. */
	public static Map<String, String> readZip(File file) throws Exception {
		Map<String, String> map = new LinkedHashMap<String, String>();
		ZipFile zf = new ZipFile(file);
		Enumeration<? extends ZipEntry> entries = zf.entries();
		while (entries.hasMoreElements()) {
			ZipEntry e = entries.nextElement();
			InputStream in = zf.getInputStream(e);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// Folder entries read as "". InputStream.transferTo needs Java 9 or later.
			in.transferTo(out);
			in.close();
			map.put(e.getName(), out.toString("UTF-8"));
		}
		zf.close();
		return map;
	}
}
