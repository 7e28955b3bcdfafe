/*
 * Tests the dialog that sets the ROG and SW pack paths. Covered: picking an installed app, whose
 * APK's classes.dex gives the version used to name and rename the obb file; typed paths; and
 * deleting a pack. The notice is fetched through a local NoticeServer that serves a page file and
 * a notice file at the address set in the dsmm.notice.url property. The pay dialog is checked too.
 * The server field is shared with the @After hook. resetNotice clears the notice state that Notice
 * keeps between fetches.
 */
package com.cc.dsmm.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.cc.dsmm.AppTestBase;
import com.cc.dsmm.MainActivity;
import com.cc.dsmm.R;
import com.cc.dsmm.data.DsSetting;
import com.cc.dsmm.module.CrackDontStarve;
import com.cc.dsmm.stub.NoticeServer;
import com.zhy.http.okhttp.OkHttpUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowContentResolver;

/** The pack path picked from an installed app, the notice through the stand-in, and the pay view. */
public class NetTest extends AppTestBase {

	/**
	 * Set only by the notice tests; stays null elsewhere.
	 */
	private NoticeServer server;

	@After
	public void stopServer() {
		// noticeFailures stops the server itself and sets the field to null, so it is not stopped
		// twice.
		if (server != null)
			server.stop();
	}

	@Test
	public void packPathPickedFromInstalledApp() throws Exception {
		startApp();
		// getObbDir is the app's own folder under the shared obb root. Its parent is that root,
		// where each package has its own subfolder.
		File obbRoot = activity.getObbDir().getParentFile();
		// The dex text has main.x. (no digits) before main.123. and a later main.456., so the
		// version taken must be 123, as the expected pack name below shows.
		install("com.x.rog", "饥荒", zip(new File(sd, "rog.apk"), "classes.dex", "\0\0main.x.\0Lmain.123.obb;main.456."), 0);
		install("com.x.other", "其他", zip(new File(sd, "other.apk"), "classes.dex", "no version here"), 0);
		// Flagged as a system app, so the picker must leave it out (checked in pickApp).
		install("com.x.sys", "系统", zip(new File(sd, "sys.apk"), "classes.dex", "main.1."), ApplicationInfo.FLAG_SYSTEM);
		// An existing pack with version 99 must be renamed to the version-123 name, with its
		// content kept.
		File old = new File(obbRoot, "com.x.rog/main.99.com.x.rog.obb");
		zip(old, "a.txt", "old pack");

		menu(MainActivity.MENU_OBB);
		TextView rog = (TextView) latestDialog().findViewById(R.id.obb_view_rog_path);
		TextView sw = (TextView) latestDialog().findViewById(R.id.obb_view_sw_path);
		// The picker title joins the game name and the app label with a colon.
		pickApp(rog, "饥荒", "饥荒巨人国: 饥荒");
		String pack = new File(obbRoot, "com.x.rog/main.123.com.x.rog.obb").getPath();
		assertEquals("数据包路径设置成功!", latestToast());
		assertEquals(pack, rog.getText().toString());
		assertEquals(pack, DsSetting.ROG_OBB_DATA_PATH);
		assertEquals("old pack", readZip(new File(pack)).get("a.txt"));
		assertFalse(old.exists());
		// The new path is also written to setting.txt in appDir.
		assertTrue(new String(Files.readAllBytes(new File(appDir, "setting.txt").toPath()), "UTF-8").contains(pack));

		// The other APK's dex has no main.<digits>. run, so no version is found. Only a failure
		// toast appears and the SW path stays as it was.
		String swBefore = DsSetting.SW_OBB_DATA_PATH;
		pickApp(sw, "其他", "饥荒海难: 其他");
		assertEquals("获取饥荒数据包名失败!", latestToast());
		assertEquals(swBefore, DsSetting.SW_OBB_DATA_PATH);
	}

	@Test
	public void typedPathAndDeletePack() throws Exception {
		startApp();
		File pack = zip(new File(sd, "rog.obb"), "a.txt", "a");
		// Both paths are saved so each assertion can tell a change from no change.
		String rogBefore = DsSetting.ROG_OBB_DATA_PATH, swBefore = DsSetting.SW_OBB_DATA_PATH;
		menu(MainActivity.MENU_OBB);
		((TextView) latestDialog().findViewById(R.id.obb_view_rog_path)).setText(pack.getPath());
		((TextView) latestDialog().findViewById(R.id.obb_view_sw_path)).setText(sd.getPath());
		// OK takes the file typed for ROG, but not the folder typed for SW, so the SW path stays
		// unchanged.
		clickDialogButton(latestDialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(pack.getPath(), DsSetting.ROG_OBB_DATA_PATH);
		assertEquals(swBefore, DsSetting.SW_OBB_DATA_PATH);
		assertTrue(new String(Files.readAllBytes(new File(appDir, "setting.txt").toPath()), "UTF-8").contains(pack.getPath()));

		// Only a game whose APK holds its data (here 160 MiB, sparse) lets its pack be deleted.
		File apk = new File(sd, "big.apk");
		new java.io.RandomAccessFile(apk, "rw").setLength(160L << 20);
		// Only this one package is installed. Choosing SW below gives a refusal message, while
		// choosing ROG deletes the pack.
		install("com.kleientertainment.doNotStarvePocket", "饥荒", apk, 0);
		menu(MainActivity.MENU_OBB);
		// The neutral button opens the game-choice dialog.
		clickDialogButton(latestDialog(), DialogInterface.BUTTON_NEUTRAL);
		AlertDialog games = latestDialog();
		games.findViewById(R.id.game_check_sw).performClick();
		// settle lets the posted work run before the result is checked.
		settle();
		assertEquals("此功能只支持直装且数据包内置版本的饥荒", String.valueOf(shadowOf(latestDialog()).getMessage()));
		games.findViewById(R.id.game_check_rog).performClick();
		settle();
		assertFalse(pack.exists());
		// The ROG path setting stays as it was even though its file is gone.
		assertEquals(rogBefore, DsSetting.ROG_OBB_DATA_PATH);
	}

	@Test
	public void dexVersionIsFirstMainDigitsDot() throws Exception {
		// main.v.1 has no digit after the dot, so it is skipped. main.7.a gives digits 7 followed
		// by a dot, so 7 is returned and main.8. is never reached.
		assertEquals(7, version("xx main.v.1 main.7.a main.8."));
		// In main.123 the digits are followed by a space, not a dot, and main.. has no digits, so
		// the result is 0.
		assertEquals(0, version("main.123 main..obb"));
		// Eleven nines run past the int maximum of 2147483647, and the result is 0.
		assertEquals(0, version("main.99999999999."));
	}

	@Test
	public void noticeThroughStandIn() throws Exception {
		File page = new File(appDir, "page.html"), notice = new File(appDir, "notice.txt");
		// Port 0 lets the server take any free port; url builds addresses on that port.
		server = new NoticeServer(0, page, notice).start();
		System.setProperty("dsmm.notice.url", server.url("/page"));
		// The page places the notice address between two \&amp;cc\&amp; markers. The app reads the
		// page first to find that address.
		write(page, "<p>\\&amp;cc\\&amp;" + server.url("/notice") + "?a=1&amp;b=2\\&amp;cc\\&amp;</p>");
		// The notice's first line is show\&<title>. The rest is HTML whose text ends up in the
		// message view.
		write(notice, "show\\&新公告\n<b>第一行</b>\n<a href=\"x\">链接</a>");
		startApp();

		menu(MainActivity.MENU_NOTICE);
		// The fetch runs on OkHttp threads, so the test polls until the notice dialog exists.
		waitFor(() -> latestDialog() != null && latestDialog().findViewById(R.id.notice_title) != null);
		assertEquals("新公告", text(latestDialog(), R.id.notice_title));
		assertEquals("第一行 链接", text(latestDialog(), R.id.notice_message).trim());

		// The address is kept: the next fetch reads the notice only, so a first line other than show shows nothing.
		write(page, "no marker");
		write(notice, "hide\\&旧公告\nbody");
		// The dialog is kept so the test can check that no new dialog replaces it.
		AlertDialog shown = latestDialog();
		menu(MainActivity.MENU_NOTICE);
		// Waiting for both the calls and the main looper to finish makes sure any answer has
		// already been handled before the check.
		waitFor(this::netDone);
		assertSame(shown, latestDialog());
	}

	@Test
	public void noticeFailures() throws Exception {
		File page = new File(appDir, "page.html");
		// The notice file does not exist, so fetches of /notice fail.
		server = new NoticeServer(0, page, new File(appDir, "missing")).start();
		System.setProperty("dsmm.notice.url", server.url("/page"));
		startApp();

		write(page, "no marker here");
		// A page without the markers gives no address, and the failure shows as a message dialog.
		assertEquals("获取公告失败", fetchNoticeMessage());

		// Each reset clears the kept notice state, so the next fetch starts from the page again.
		resetNotice();
		write(page, "\\&amp;cc\\&amp;" + server.url("/notice") + "\\&amp;cc\\&amp;");
		menu(MainActivity.MENU_NOTICE);
		// With markers present but the notice missing, the failure appears as the dialog title
		// rather than the message.
		waitFor(() -> latestDialog() != null && "获取公告失败".equals(String.valueOf(shadowOf(latestDialog()).getTitle())));

		resetNotice();
		// With the server down, the connection fails and the same failure message appears.
		server.stop();
		server = null;
		assertEquals("获取公告失败", fetchNoticeMessage());

		resetNotice();
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, the menu shows a toast at once and no dialog.
		shadowOf(cm).setActiveNetworkInfo(null);
		menu(MainActivity.MENU_NOTICE);
		assertEquals("已断开网络连接!", latestToast());
	}

	@Test
	public void payViewSwitchesAndSaves() throws Exception {
		startApp();
		menu(MainActivity.MENU_PAY);
		AlertDialog dialog = latestDialog();
		Button button = (Button) dialog.findViewById(R.id.pay_button);
		ImageView image = (ImageView) dialog.findViewById(R.id.pay_image);
		// The bitmap of the first image is kept so it can be compared after the switch.
		Object wei = ((BitmapDrawable) image.getDrawable()).getBitmap();
		assertEquals("支付宝", button.getText().toString());
		button.performClick();
		Object zhi = ((BitmapDrawable) image.getDrawable()).getBitmap();
		assertEquals("微信", button.getText().toString());
		// The switch must install a different bitmap, not just change the label.
		assertNotSame(wei, zhi);
		assertTrue(wei != null && zhi != null);

		clickDialogButton(dialog, DialogInterface.BUTTON_NEGATIVE);
		assertEquals("已保存至相册!", latestToast());
		ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
		// Saving goes through the content resolver. The shadow records each insert, and the first
		// one is the save.
		ContentValues saved = resolver.getInsertStatements().get(0).getContentValues();
		assertEquals("模组助手_支付宝图片_保存.jpg", saved.getAsString(MediaStore.Images.Media.DISPLAY_NAME));
	}

	private void install(String pkg, String label, File apk, int flags) {
		// The shadow package manager lists this PackageInfo as installed. sourceDir points at the
		// given zip, so the app reads classes.dex from it; the label is the name shown in the
		// picker.
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		info.applicationInfo.nonLocalizedLabel = label;
		info.applicationInfo.sourceDir = apk.getPath();
		info.applicationInfo.flags = flags;
		shadowOf(activity.getPackageManager()).installPackage(info);
	}

	/** Taps the path field, taps the app's row in the picker, then OK; waits for the version task. */
	private void pickApp(TextView field, String label, String title) {
		field.performClick();
		// settle lets the app list load before the picker is read.
		settle();
		AlertDialog picker = latestDialog();
		RecyclerView recy = (RecyclerView) picker.findViewById(R.id.zip_browser_recy);
		// The picker's RecyclerView creates rows only after it is measured and laid out.
		recy.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		recy.layout(0, 0, 800, 2000);
		String names = "";
		for (int i = 0; i < recy.getChildCount(); i++) {
			View row = recy.getChildAt(i);
			String name = ((TextView) row.findViewById(R.id.file_name)).getText().toString();
			// The names seen are collected as the failure message for the system-app check.
			names += name + ",";
			if (name.equals(label))
				row.performClick();
		}
		assertFalse(names, names.contains("系统"));
		// Tapping the row must have set the picker title to game name and app label.
		assertEquals(title, text(picker, R.id.zip_browser_title));
		clickDialogButton(picker, DialogInterface.BUTTON_POSITIVE);
	}

	private String fetchNoticeMessage() {
		// before may be null. The wait ends only when a different dialog becomes the latest.
		AlertDialog before = latestDialog();
		menu(MainActivity.MENU_NOTICE);
		waitFor(() -> latestDialog() != before);
		return String.valueOf(shadowOf(latestDialog()).getMessage());
	}

	/** No OkHttp call runs and the main looper holds nothing (a call's answer is posted before it ends). */
	private boolean netDone() {
		return OkHttpUtils.getOkHttpClient().dispatcher().runningCallsCount() == 0
				&& shadowOf(Looper.getMainLooper()).isIdle();
	}

	private void resetNotice() throws Exception {
		// Sets Notice's static notice field to null by reflection. Without this, a later fetch
		// reuses the kept address and skips the page.
		java.lang.reflect.Field f = com.cc.dsmm.module.Notice.class.getDeclaredField("notice");
		f.setAccessible(true);
		f.set(null, null);
	}

	private static int version(String dex) throws Exception {
		// ISO-8859-1 maps each char to one byte, so the size given equals the stream's byte count.
		CrackDontStarve crack = new CrackDontStarve(null);
		crack.setFileSize(dex.length());
		return crack.getDontStarveVersion(new ByteArrayInputStream(dex.getBytes("ISO-8859-1")));
	}

	private static String text(AlertDialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	private static void write(File f, String text) throws Exception {
		f.getParentFile().mkdirs();
		// Written as UTF-8 so the Chinese notice text has a known encoding on every platform.
		Files.write(f.toPath(), text.getBytes("UTF-8"));
	}
}
