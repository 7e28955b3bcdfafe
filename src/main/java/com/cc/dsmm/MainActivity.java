/*
 * Hosts every page in one container and swaps them through switchConent, which hides the current
 * fragment, shows or first adds the requested one, remembers the previous one for backOldFragment
 * and copies the page's BaseFragment name into the title. onCreate first publishes the activity
 * and application context into DsSetting, because settings loading and the CMessage helpers read
 * those statics. It then builds the paths, reads settings, shows the install list and may start a
 * mod search. Menu items either switch pages or open dialogs that leave the current page in place,
 * and back goes to the browser or editor's own goBack or closes the activity.
 */
package com.cc.dsmm;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cc.dsmm.adapter.SettingsAdapter;
import com.cc.dsmm.base.BaseFragment;
import com.cc.dsmm.data.DsSetting;
import com.cc.dsmm.entity.CSetting;
import com.cc.dsmm.fragment.EditFileFragment;
import com.cc.dsmm.fragment.FileBrowserFragment;
import com.cc.dsmm.fragment.PatchDeleteFragment;
import com.cc.dsmm.fragment.PatchInstallFragment;
import com.cc.dsmm.fragment.RogDeleteModFragment;
import com.cc.dsmm.fragment.RogModListFragment;
import com.cc.dsmm.fragment.SwDeleteModFragment;
import com.cc.dsmm.fragment.SwModListFragment;
import com.cc.dsmm.module.Notice;
import com.cc.dsmm.task.FindModsTask;
import com.cc.dsmm.utils.SDCardUtils;
import com.cc.dsmm.views.ObbMessageView;
import com.cc.dsmm.views.PayView;

import java.util.ArrayList;
import java.util.List;

/**
 * 主界面: 标题栏显示当前页面名称，其下一行显示当前路径，菜单打开各个功能
 */
public class MainActivity extends Activity {

	/**
	 * Menu item ids, passed to Menu.add and matched in onOptionsItemSelected; they only need to be
	 * distinct from each other.
	 */
	public static final int MENU_ROG_INSTALL = 1;
	public static final int MENU_SW_INSTALL = 2;
	public static final int MENU_ROG_UNINSTALL = 3;
	public static final int MENU_SW_UNINSTALL = 4;
	public static final int MENU_PATCH_INSTALL = 5;
	public static final int MENU_PATCH_RESTORE = 6;
	public static final int MENU_FILES = 7;
	public static final int MENU_SCAN = 8;
	public static final int MENU_OBB = 9;
	public static final int MENU_SETTINGS = 10;
	public static final int MENU_NOTICE = 11;
	public static final int MENU_PAY = 12;

	/**
	 * Path line under the title; pages reach it through getToolbarSubTitle to show where they are.
	 */
	private TextView toolbarSubTitle;
	//当前显示的页面和上一个页面
	private Fragment use_frame;
	/**
	 * Holds one step of history only: after A, B, C it is B, and going back to B makes it C, so
	 * repeated backOldFragment calls toggle between the last two pages.
	 */
	private Fragment old_frame;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		toolbarSubTitle = (TextView) findViewById(R.id.main_subtitle);
		// Must run before readSetting and any CMessage call, since both read DsSetting.activity;
		// readSetting also hands it to WriteSetting when an obb path is missing from the file.
		DsSetting.activity = this;
		DsSetting.context = getApplicationContext();
		// Starts the subtitle at the first storage path SDCardUtils returns, with a trailing
		// slash.
		toolbarSubTitle.setText(SDCardUtils.getExtSDCardPaths().get(0) + "/");
		// Paths have to be set before readSetting, which opens DsSetting.setting_file_path.
		DsSetting.initPath(getExternalFilesDir(null));
		//扫描和浏览存储卡需要读写权限
		requestPermissions(new String[] { Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE }, 1);
		DsSetting.readSetting();
		// Start page; use_frame is still null here, so nothing is hidden and the fragment is
		// added.
		switchConent(RogModListFragment.getInstance());
		if (DsSetting.auto_search) {
			// Searches from the saved search_path, which readSetting defaults to the same storage
			// root shown in the subtitle.
			new FindModsTask().runThread(DsSetting.search_path);
		}
	}

	public TextView getToolbarSubTitle() {
		return toolbarSubTitle;
	}

	public void exit() {
		finish();
	}

	/**
	 * 隐藏当前页面，显示(首次时添加)指定页面，并记住上一个页面
	 */
	public void switchConent(Fragment fragment) {
		// Asking for the page already shown changes nothing, so the title and old_frame stay as
		// they are.
		if (fragment == use_frame) {
			return;
		}
		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		if (use_frame != null) {
			transaction.hide(use_frame);
		}
		// Pages are added once and after that only hidden or shown, so each keeps its views and
		// state between visits.
		if (fragment.isAdded()) {
			transaction.show(fragment);
		} else {
			transaction.add(R.id.main_content, fragment);
		}
		transaction.commit();
		// The fields track the new page at once, even though the committed transaction is carried
		// out later by the fragment manager.
		old_frame = use_frame;
		use_frame = fragment;
		// Every fragment passed in must extend BaseFragment, or this cast throws
		// ClassCastException.
		setTitle(((BaseFragment) fragment).getName());
	}

	public Fragment getUse_frame() {
		return use_frame;
	}

	public void backOldFragment() {
		// Does nothing until a second page has been shown.
		if (old_frame != null) {
			switchConent(old_frame);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Group and order are 0 for every item, so the menu lists them in the order they are added
		// here.
		menu.add(0, MENU_ROG_INSTALL, 0, "巨人国[安装]");
		menu.add(0, MENU_SW_INSTALL, 0, "海难[安装]");
		menu.add(0, MENU_ROG_UNINSTALL, 0, "巨人国[卸载]");
		menu.add(0, MENU_SW_UNINSTALL, 0, "海难[卸载]");
		menu.add(0, MENU_PATCH_INSTALL, 0, "补丁[安装]");
		menu.add(0, MENU_PATCH_RESTORE, 0, "补丁[还原]");
		menu.add(0, MENU_FILES, 0, "文件浏览器");
		menu.add(0, MENU_SCAN, 0, "搜索模组/补丁");
		menu.add(0, MENU_OBB, 0, "数据包路径");
		menu.add(0, MENU_SETTINGS, 0, "设置");
		menu.add(0, MENU_NOTICE, 0, "公告");
		menu.add(0, MENU_PAY, 0, "捐赠");
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case MENU_ROG_INSTALL:
				switchConent(RogModListFragment.getInstance());
				break;
			case MENU_SW_INSTALL:
				switchConent(SwModListFragment.getInstance());
				break;
			case MENU_ROG_UNINSTALL:
				switchConent(RogDeleteModFragment.getInstance());
				break;
			case MENU_SW_UNINSTALL:
				switchConent(SwDeleteModFragment.getInstance());
				break;
			case MENU_PATCH_INSTALL:
				switchConent(PatchInstallFragment.getInstance());
				break;
			case MENU_PATCH_RESTORE:
				switchConent(PatchDeleteFragment.getInstance());
				break;
			case MENU_FILES:
				switchConent(FileBrowserFragment.getInstance());
				break;
			case MENU_SCAN:
				// Opens the search dialog from a new FindModsTask; the current page stays shown.
				new FindModsTask().showSearchView();
				break;
			case MENU_OBB:
				ObbMessageView.getInstance().loadObbData();
				break;
			case MENU_SETTINGS:
				showSettings();
				break;
			case MENU_NOTICE:
				Notice.getInstance().showNotice();
				break;
			case MENU_PAY:
				PayView.getInstance().start();
				break;
			default:
				return super.onOptionsItemSelected(item);
		}
		return true;
	}

	/**
	 * 设置对话框: 顶部图片和五个设置项
	 */
	private void showSettings() {
		// Reuses the zip_browser layout for its title and RecyclerView, so the dialog looks like
		// the archive browser.
		RelativeLayout view = (RelativeLayout) getLayoutInflater().inflate(R.layout.zip_browser, null);
		TextView title = (TextView) view.findViewById(R.id.zip_browser_title);
		title.setText("设置");
		title.setTextColor(Color.parseColor("#2874f0"));
		List<CSetting> settings = new ArrayList<CSetting>();
		// The first row is marked as a tag and carries no text, path or value, matching the top
		// image named in the method comment.
		CSetting head = new CSetting(null, null, null, false);
		head.setIsTag(true);
		settings.add(head);
		// Each row gets the settings file path and the flag's current value, read when the dialog
		// opens.
		settings.add(new CSetting("显示隐藏文件", "文件浏览器中显示以.开头的文件", DsSetting.setting_file_path, DsSetting.show_hide_file));
		settings.add(new CSetting("载入自带模组", "模组列表中显示数据包里已有的模组", DsSetting.setting_file_path, DsSetting.load_mods));
		settings.add(new CSetting("自动启动游戏", "安装完成后直接启动游戏", DsSetting.setting_file_path, DsSetting.auto_start_game));
		settings.add(new CSetting("自动搜索模组", "打开软件时自动搜索模组/补丁", DsSetting.setting_file_path, DsSetting.auto_search));
		settings.add(new CSetting("验证数据包", "安装前检查游戏是否已安装及数据包是否完好", DsSetting.setting_file_path, DsSetting.va_obb_data));
		SettingsAdapter adapter = new SettingsAdapter(this);
		adapter.setData(settings);
		RecyclerView recy = (RecyclerView) view.findViewById(R.id.zip_browser_recy);
		recy.setLayoutManager(new LinearLayoutManager(this));
		recy.setAdapter(adapter);
		// The close button has no listener, so it only dismisses the dialog.
		new AlertDialog.Builder(this).setView(view).setNeutralButton("关闭", null).show();
	}

	@Override
	public void onBackPressed() {
		// Compared by reference with what getInstance returns, so the browser and editor get their
		// own back handling only when that same instance is the current page.
		if (use_frame == FileBrowserFragment.getInstance()) {
			FileBrowserFragment.getInstance().goBack();
		} else if (use_frame == EditFileFragment.getInstance()) {
			EditFileFragment.getInstance().goBack();
		} else {
			// Any other page closes the activity on back, even when old_frame is set.
			exit();
		}
	}
}
