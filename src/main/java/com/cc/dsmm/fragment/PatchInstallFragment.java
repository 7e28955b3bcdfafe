/*
 * Lists the patch files stored under patch_file, sorted by name, and installs or deletes the
 * checked ones. LoadPatchTask reuses CMod objects by path from dataPath so check marks survive a
 * reload, and its onPostExecute swaps the results into data and rebuilds dataPath. Install opens
 * the game_check dialog, keeps the chosen game and backup option in isRog and isBack, and asks
 * VerificationApk either to verify fully or only to check the data path. The dontStarveObbBe
 * callback then collects and unchecks the selected patches and starts InstallPatch. Delete removes
 * the files and their paths from the stored set, then reloads.
 */
package com.cc.dsmm.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cc.dsmm.R;
import com.cc.dsmm.adapter.ModAdapter;
import com.cc.dsmm.base.BaseFragment;
import com.cc.dsmm.base.MoveButton;
import com.cc.dsmm.data.CMessage;
import com.cc.dsmm.data.DsSetting;
import com.cc.dsmm.data.WritePatchInfo;
import com.cc.dsmm.entity.CMod;
import com.cc.dsmm.listener.OnModItemClickListener;
import com.cc.dsmm.listener.VerificationObbExitListener;
import com.cc.dsmm.module.InstallPatch;
import com.cc.dsmm.module.VerificationApk;
import com.cc.dsmm.module.VerificationMod;
import com.cc.dsmm.utils.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 补丁[安装]: 列出搜索到的补丁(patch_file), 勾选后在 game_check 对话框选巨人国或海难(勾选框 = 是否备份), 交给 InstallPatch 安装。
 * 不分组(没有标签行), 按名称排序; 点按切换勾选; "删除" 删除补丁文件并移出列表;
 * 安装前的数据包检查与模组列表相同(VerificationApk, 看 va_obb_data)。
 */
public class PatchInstallFragment extends BaseFragment implements OnModItemClickListener, VerificationObbExitListener {

	/**
	 * Lazily created single instance, so data and dataPath outlive any one view.
	 */
	private static PatchInstallFragment fragment;
	private List<CMod> data;
	// 路径 -> 补丁, 重新加载时保留勾选状态
	private Map<String, CMod> dataPath;
	private ModAdapter adapter;
	private CheckBox check_all;
	private TextView check_size;
	private TextView c_null;
	private MoveButton delete;
	private MoveButton install;
	private View rootView;
	private RecyclerView rcvSticky;
	private SwipeRefreshLayout swipeLayout;
	private boolean isReData;
	private LoadPatchTask loadTask;

	// game_check 对话框的选择
	private boolean isRog = true;
	/**
	 * isRog and isBack keep the dialog's answer until dontStarveObbBe reads them, because that
	 * callback arrives later.
	 */
	private boolean isBack = false;

	public void setIsReData(boolean isReData) {
		this.isReData = isReData;
	}

	public boolean isReData() {
		return isReData;
	}

	public static PatchInstallFragment getInstance() {
		if (fragment == null) {
			fragment = new PatchInstallFragment();
		}
		return fragment;
	}

	public PatchInstallFragment() {
		setName("补丁[安装]");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.install_mod_fragment, container, false);
		// data and dataPath are created only once on the singleton; initView gives the adapter
		// this same data list.
		if (data == null)
			data = new ArrayList<CMod>();
		if (dataPath == null)
			dataPath = new HashMap<String, CMod>();
		initView();
		updateData();
		// Listeners are attached after the load has started, and they read data at click time.
		setViewListener();
		return rootView;
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		if (hidden) {
			swipeLayout.setRefreshing(false);
			// Hiding cancels a running load; a later reload comes from the isReData flag or a pull
			// to refresh.
			destroyTask();
		} else if (isReData()) {
			setIsReData(false);
			updateData();
		}
	}

	@Override
	public void onRefresh() {
		// updateData only starts the task, so the spinner stops before loading finishes.
		updateData();
		swipeLayout.setRefreshing(false);
	}

	@Override
	public void initView() {
		check_all = (CheckBox) rootView.findViewById(R.id.rog_install_mods_CheckBox);
		check_size = (TextView) rootView.findViewById(R.id.rog_install_mods_state);
		c_null = (TextView) rootView.findViewById(R.id.rog_install_mods_null);
		delete = (MoveButton) rootView.findViewById(R.id.rog_install_mods_delete);
		install = (MoveButton) rootView.findViewById(R.id.rog_install_mods_install);
		delete.setVisibility(View.GONE);
		install.setVisibility(View.GONE);
		swipeLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.rog_install_mods_SwipeRefreshLayout);
		swipeLayout.setOnRefreshListener(this);
		swipeLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
				android.R.color.holo_green_light, android.R.color.holo_orange_light,
				android.R.color.holo_red_light);
		swipeLayout.setDistanceToTriggerSync(300);
		swipeLayout.setSize(SwipeRefreshLayout.LARGE);
		adapter = new ModAdapter(DsSetting.activity);
		adapter.setData(data);
		adapter.setOnModItemClickListener(this);
		rcvSticky = (RecyclerView) rootView.findViewById(R.id.rog_install_mods_rcv_sticky);
		rcvSticky.setLayoutManager(new LinearLayoutManager(DsSetting.activity));
		rcvSticky.setHasFixedSize(true);
		rcvSticky.setAdapter(adapter);
	}

	private void setViewListener() {
		check_all.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				for (CMod cMod : data) {
					cMod.setCheck(new Boolean(check_all.isChecked()));
				}
				adapter.notifyDataSetChanged();
				updateCheck();
			}
		});
		install.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// getCheckPatchs(false) keeps the check marks and shows a notice when nothing is
				// checked, so the dialog opens only when there is a selection.
				if (getCheckPatchs(false).size() > 0) {
					showGameCheck();
				}
			}
		});
		delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				deletePatchs(getCheckPatchs(false));
			}
		});
	}

	/**
	 * 选择游戏和是否备份
	 */
	private void showGameCheck() {
		// create() gives a dialog object that the click handlers below can dismiss once a game is
		// chosen.
		final AlertDialog builder = new AlertDialog.Builder(DsSetting.activity).create();
		LinearLayout view = (LinearLayout) DsSetting.activity.getLayoutInflater().inflate(R.layout.game_check, null);
		TextView rog = (TextView) view.findViewById(R.id.game_check_rog);
		TextView sw = (TextView) view.findViewById(R.id.game_check_sw);
		final CheckBox check_box = (CheckBox) view.findViewById(R.id.game_check_check);
		rog.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				builder.dismiss();
				// The backup box is read when the game is chosen; for example, box checked and the
				// first game chosen gives verification(true, true).
				verification(true, check_box.isChecked());
			}
		});
		sw.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				builder.dismiss();
				verification(false, check_box.isChecked());
			}
		});
		builder.setView(view);
		builder.show();
	}

	private void verification(boolean isRog, boolean isBack) {
		// These are stored because the answer arrives later through dontStarveObbBe, which builds
		// InstallPatch from them.
		this.isRog = isRog;
		this.isBack = isBack;
		VerificationApk va = new VerificationApk(DsSetting.activity, isRog);
		va.setVerificationObbExitListener(this);
		// With va_obb_data set, the full verification runs; otherwise only the chosen game's data
		// path is checked, and either way this fragment is the listener.
		if (DsSetting.va_obb_data) {
			va.verification();
		} else {
			va.isObbExit(isRog ? DsSetting.ROG_OBB_DATA_PATH : DsSetting.SW_OBB_DATA_PATH);
		}
	}

	@Override
	public void dontStarveObbBe(boolean isExit) {
		long size = 0;
		// Passing true unchecks each selected patch while collecting it; with nothing selected, a
		// notice is shown and nothing is installed.
		List<CMod> patchs = getCheckPatchs(true);
		if (patchs.size() < 1)
			return;
		for (CMod cMod : patchs) {
			// Sizes come from the stored entries; for example, 1,024 and 2,048 give 3,072 for
			// setModsSize.
			size += cMod.getSize();
		}
		// Select-all is cleared to match the rows that were just unchecked.
		check_all.setChecked(false);
		// 清空解压目录
		if (new File(DsSetting.CACHE).exists())
			FileUtils.deleteDir(new File(DsSetting.CACHE));
		// The cache directory is deleted if present and recreated, so the install starts from an
		// empty CACHE.
		new File(DsSetting.CACHE).mkdirs();
		// isBack from the dialog decides whether InstallPatch is asked to back up.
		InstallPatch installPatch = new InstallPatch(isRog ? DsSetting.ROG_OBB_DATA_PATH : DsSetting.SW_OBB_DATA_PATH, isBack);
		installPatch.setIsRog(isRog);
		installPatch.setList(patchs);
		installPatch.setModsSize(size);
		installPatch.installMods();
	}

	/**
	 * 删除补丁文件, 并移出补丁列表
	 */
	private void deletePatchs(final List<CMod> patchs) {
		if (patchs.size() < 1)
			return;
		StringBuffer names = new StringBuffer();
		for (CMod cMod : patchs) {
			names.append(cMod.getName()).append("\n");
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(DsSetting.activity);
		builder.setTitle("删除补丁");
		builder.setMessage(new StringBuffer().append("将会删除以下补丁文件\n").append(names).toString());
		builder.setPositiveButton("继续", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Set<String> paths = new HashSet<String>();
				// The stored set is rebuilt from the map's values, the patch paths; a null map
				// starts from an empty set.
				Map<String, String> map = WritePatchInfo.readPatchs(DsSetting.patch_file, DsSetting.activity);
				if (map != null)
					paths.addAll(map.values());
				for (CMod cMod : patchs) {
					// Each path is dropped from both the stored set and dataPath, so the reload
					// cannot bring back a cached entry for a deleted file.
					new File(cMod.getPath()).delete();
					paths.remove(cMod.getPath());
					dataPath.remove(cMod.getPath());
				}
				// Only the remaining paths are written back.
				WritePatchInfo.writePatchs(DsSetting.activity, DsSetting.patch_file, paths);
				check_all.setChecked(false);
				updateData();
			}
		});
		builder.setNegativeButton("取消", null);
		builder.show();
	}

	/**
	 * 选中的补丁
	 * @param cancelCheck 同时取消勾选
	 */
	private List<CMod> getCheckPatchs(boolean cancelCheck) {
		List<CMod> patchs = new ArrayList<CMod>();
		for (CMod cMod : data) {
			if (cMod.getCheck()) {
				patchs.add(cMod);
				if (cancelCheck)
					cMod.setCheck(new Boolean(false));
			}
		}
		// Any call with nothing checked shows this notice, including the install button's
		// pre-check.
		if (patchs.size() < 1) {
			CMessage.DiaInUiThreadNoButton(null, "未选中补丁!");
		}
		return patchs;
	}

	private int getCheckSize() {
		int checkSize = 0;
		for (CMod cMod : data) {
			if (cMod.getCheck())
				checkSize++;
		}
		return checkSize;
	}

	public void updateCheck() {
		int scSize = getCheckSize();
		if (scSize > 0) {
			check_size.setText("已选择:" + scSize + "/" + data.size());
			if (delete.getVisibility() == View.GONE && install.getVisibility() == View.GONE) {
				delete.setVisibility(View.VISIBLE);
				install.setVisibility(View.VISIBLE);
				AlphaAnimation aa = new AlphaAnimation(0.1f, 1.0f);
				aa.setDuration(800);
				install.startAnimation(aa);
				delete.startAnimation(aa);
			}
		} else {
			check_size.setText("共" + data.size() + "个补丁");
			if (delete.getVisibility() == View.VISIBLE && install.getVisibility() == View.VISIBLE) {
				delete.setVisibility(View.GONE);
				install.setVisibility(View.GONE);
				AlphaAnimation aa = new AlphaAnimation(1.0f, 0.1f);
				aa.setDuration(800);
				install.startAnimation(aa);
				delete.startAnimation(aa);
			}
		}
		c_null.setVisibility(data.size() < 1 ? View.VISIBLE : View.GONE);
	}

	public synchronized void updateData() {
		// An earlier running load is cancelled so it cannot overwrite data after this one, and a
		// new task is built because one AsyncTask runs only once.
		destroyTask();
		loadTask = new LoadPatchTask();
		loadTask.execute();
	}

	private void destroyTask() {
		// Only a task in the RUNNING state is cancelled; a pending or finished one is left alone.
		if (loadTask != null && loadTask.getStatus() == AsyncTask.Status.RUNNING) {
			loadTask.cancel(true);
		}
	}

	@Override
	public void onItemClick(CMod cMod, CheckBox checkBox) {
		// The row's checkbox is updated directly instead of notifying the adapter.
		cMod.setCheck(new Boolean(!cMod.getCheck()));
		checkBox.setChecked(cMod.getCheck());
		updateCheck();
	}

	@Override
	public void onLongItemClick(CMod cMod) {
	}

	@Override
	public void onCheckBoxClick(CMod cMod) {
		cMod.setCheck(new Boolean(!cMod.getCheck()));
		updateCheck();
	}

	/**
	 * 读取补丁列表, 在后台判断每个补丁的结构
	 */
	class LoadPatchTask extends AsyncTask<Object, Object, List<CMod>> {
		/**
		 * This copy of dataPath is made when the task is built on the UI thread, so the background
		 * loop reads a snapshot rather than the live map.
		 */
		private Map<String, CMod> oldPath = new HashMap<String, CMod>(dataPath);

		@Override
		protected List<CMod> doInBackground(Object... params) {
			List<CMod> list = new ArrayList<CMod>();
			Map<String, String> map = WritePatchInfo.readPatchs(DsSetting.patch_file, DsSetting.activity);
			if (map == null)
				return list;
			for (Map.Entry<String, String> entry : map.entrySet()) {
				// A cancelled run returns null, and data stays as it was.
				if (isCancelled())
					return null;
				// Entries are matched by path, the map value: a path loaded before keeps its old
				// CMod and check mark, and a new path gets an unchecked CMod named by the map key,
				// built with VerificationMod.ZipIsOtherFile's result.
				CMod cMod = oldPath.get(entry.getValue());
				if (cMod == null) {
					cMod = new CMod(entry.getKey(), entry.getValue(), "补丁", false,
							VerificationMod.ZipIsOtherFile(entry.getValue()), new Boolean(false));
				}
				list.add(cMod);
			}
			Collections.sort(list, new Comparator<CMod>() {
				@Override
				public int compare(CMod a, CMod b) {
					// Names are ordered ignoring case; for example, "b", "A", "c" become "A", "b",
					// "c".
					return a.getName().compareToIgnoreCase(b.getName());
				}
			});
			return list;
		}

		@Override
		protected void onPostExecute(List<CMod> result) {
			if (result == null)
				return;
			data.clear();
			data.addAll(result);
			// dataPath is rebuilt only from the results, so paths no longer stored drop out.
			dataPath.clear();
			for (CMod cMod : result) {
				dataPath.put(cMod.getPath(), cMod);
			}
			adapter.notifyDataSetChanged();
			updateCheck();
		}
	}
}
