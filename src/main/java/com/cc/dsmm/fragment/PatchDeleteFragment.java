/*
 * Lists backup entries read from the patch list file, newest first, and restores or deletes the
 * checked ones. Restore first checks that every chosen backup has the same game code, then
 * confirms in a dialog, keeps the list in restoreList and asks VerificationApk to check that
 * game's data path. The dontStarveObbBe callback then takes the list and runs RestoreTask, an
 * InstallPatch told not to back up. The backups are removed from the list file and deleted only
 * when that task reports TRUE. Delete skips installing and goes straight to removeBackups; both
 * routes end by rereading the list with updateData.
 */
package com.cc.dsmm.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.CheckBox;
import android.widget.TextView;

import com.cc.dsmm.R;
import com.cc.dsmm.adapter.DeleteModAdapter;
import com.cc.dsmm.base.BaseFragment;
import com.cc.dsmm.base.MoveButton;
import com.cc.dsmm.data.CMessage;
import com.cc.dsmm.data.DsSetting;
import com.cc.dsmm.data.WritePatchInfo;
import com.cc.dsmm.entity.CMod;
import com.cc.dsmm.listener.OnDeleteModItemClickListener;
import com.cc.dsmm.listener.VerificationObbExitListener;
import com.cc.dsmm.module.InstallPatch;
import com.cc.dsmm.module.VerificationApk;
import com.cc.dsmm.utils.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * 补丁[还原]: 列出补丁备份(patch_list_file_path), 还原 = 把备份当作补丁不再备份地装回它所属游戏(r/s)的数据包,
 * 还原成功后备份移出列表并删除文件。
 * 新的备份排在前面; 一次只还原同一游戏的备份, 按列表顺序解压, 较旧的备份最后写入;
 * 左下按钮 "删除" 只删除备份不还原。
 */
public class PatchDeleteFragment extends BaseFragment implements OnDeleteModItemClickListener, VerificationObbExitListener {

	private static PatchDeleteFragment instance;
	/**
	 * Set when a reload is asked for before the view exists, or from outside; the next show in
	 * onHiddenChanged consumes it.
	 */
	private boolean isReData = false;
	private View rootView;
	private DeleteModAdapter adapter;
	private List<CMod> data;
	private CheckBox checkAll;
	private TextView checkSizeView;
	private MoveButton restoreButton;
	private MoveButton deleteButton;
	private TextView emptyView;
	private RecyclerView recyclerView;
	private SwipeRefreshLayout swipeLayout;
	// 正在还原的备份
	private List<CMod> restoreList;

	public void setIsReData(boolean rd) {
		this.isReData = rd;
	}

	public boolean isReData() {
		return isReData;
	}

	public static PatchDeleteFragment getInstance() {
		if (instance == null) {
			instance = new PatchDeleteFragment();
		}
		return instance;
	}

	public PatchDeleteFragment() {
		setName("补丁[还原]");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.delete_mod_fragment, container, false);
		initView();
		updateData();
		return rootView;
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		if (hidden) {
			swipeLayout.setRefreshing(false);
		} else if (isReData()) {
			setIsReData(false);
			updateData();
		}
	}

	@Override
	public void onRefresh() {
		updateData();
		swipeLayout.setRefreshing(false);
	}

	@Override
	public void initView() {
		// A new list is created each time the view is built and given to the adapter, so
		// updateData refills this same list in place.
		data = new ArrayList<CMod>();
		checkAll = (CheckBox) rootView.findViewById(R.id.delete_mods_checkBox);
		checkSizeView = (TextView) rootView.findViewById(R.id.delete_mods_state);
		emptyView = (TextView) rootView.findViewById(R.id.delete_mods_null);
		// restoreButton uses the layout's delete id and deleteButton its getmod id; the texts set
		// below are what the user sees.
		restoreButton = (MoveButton) rootView.findViewById(R.id.delete_mods_delete);
		deleteButton = (MoveButton) rootView.findViewById(R.id.delete_mods_getmod);
		restoreButton.setText("还原");
		deleteButton.setText("删除");
		restoreButton.setVisibility(View.GONE);
		deleteButton.setVisibility(View.GONE);
		swipeLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.delete_mods_SwipeRefreshLayout);
		swipeLayout.setOnRefreshListener(this);
		swipeLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
				android.R.color.holo_green_light, android.R.color.holo_orange_light,
				android.R.color.holo_red_light);
		swipeLayout.setDistanceToTriggerSync(300);
		swipeLayout.setSize(SwipeRefreshLayout.LARGE);
		adapter = new DeleteModAdapter(DsSetting.activity);
		adapter.setOnDeleteModItemClickListener(this);
		adapter.setData(data);
		recyclerView = (RecyclerView) rootView.findViewById(R.id.delete_mods_recy);
		recyclerView.setLayoutManager(new LinearLayoutManager(DsSetting.activity));
		recyclerView.setHasFixedSize(true);
		recyclerView.setAdapter(adapter);

		checkAll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				for (CMod mod : data) {
					// Every row takes the select-all box's new state, then the list, the count and
					// the buttons are refreshed.
					mod.setCheck(new Boolean(checkAll.isChecked()));
				}
				adapter.notifyDataSetChanged();
				updateCheck();
			}
		});
		restoreButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				restore(getAllCheckMods());
			}
		});
		deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				delete(getAllCheckMods());
			}
		});
	}

	/**
	 * 重新读取备份列表(界面还没建立时, 等显示时再读)
	 */
	public synchronized void updateData() {
		// Before the view exists, data and the views are null, so the request is only recorded for
		// the next show.
		if (rootView == null) {
			setIsReData(true);
			return;
		}
		data.clear();
		// The list is rebuilt from the map's values, so check marks do not survive a reload and
		// the order comes only from the sort below.
		data.addAll(WritePatchInfo.readPatchsList(DsSetting.patch_list_file_path).values());
		Collections.sort(data, new Comparator<CMod>() {
			@Override
			public int compare(CMod a, CMod b) {
				// b is compared with a, so a larger file_time comes first; for example, times 100,
				// 300 and 200 sort to 300, 200, 100.
				return Long.valueOf(b.getFile_time()).compareTo(Long.valueOf(a.getFile_time()));
			}
		});
		// Clearing select-all matches the freshly read, unchecked entries.
		checkAll.setChecked(false);
		adapter.notifyDataSetChanged();
		updateCheck();
	}

	private void restore(final List<CMod> list) {
		if (list.size() < 1)
			return;
		// The first selected backup fixes the game code, and any other code stops with a notice
		// before a dialog appears; for example, codes r, r, s stop at the third.
		final String game = list.get(0).getRog_or_sw();
		StringBuffer names = new StringBuffer();
		for (CMod mod : list) {
			if (!mod.getRog_or_sw().equals(game)) {
				CMessage.DiaInUiThreadNoButton(null, "请只选择同一个游戏的备份!");
				return;
			}
			names.append(mod.getName()).append("\n");
		}
		// Any code other than "r" selects the other game's data path and name.
		final boolean isRog = game.equals("r");
		AlertDialog.Builder builder = new AlertDialog.Builder(DsSetting.activity);
		builder.setTitle("还原补丁");
		builder.setMessage(new StringBuffer().append("将会把以下备份还原到").append(isRog ? "巨人国" : "海难")
				.append("数据包\n").append(names).toString());
		builder.setPositiveButton("继续", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				restoreList = list;
				VerificationApk va = new VerificationApk(DsSetting.activity, isRog);
				va.setVerificationObbExitListener(PatchDeleteFragment.this);
				va.isObbExit(isRog ? DsSetting.ROG_OBB_DATA_PATH : DsSetting.SW_OBB_DATA_PATH);
			}
		});
		builder.setNegativeButton("取消", null);
		builder.show();
	}

	@Override
	public void dontStarveObbBe(boolean isExit) {
		// restoreList is taken and nulled first, so one confirmation is used only once; the isExit
		// argument is not read.
		List<CMod> list = restoreList;
		restoreList = null;
		if (list == null)
			return;
		boolean isRog = list.get(0).getRog_or_sw().equals("r");
		long size = 0;
		for (CMod mod : list) {
			// The total comes from the backup files on disk; for example, files of 2,000 and 3,000
			// bytes give 5,000 for setModsSize.
			size += new File(mod.getPath()).length();
		}
		if (new File(DsSetting.CACHE).exists())
			FileUtils.deleteDir(new File(DsSetting.CACHE));
		// The cache directory is deleted if present and then recreated, so the install starts from
		// an empty CACHE.
		new File(DsSetting.CACHE).mkdirs();
		// The list goes both to the constructor, where RestoreTask keeps it for cleanup, and to
		// setList for the install itself.
		RestoreTask task = new RestoreTask(isRog ? DsSetting.ROG_OBB_DATA_PATH : DsSetting.SW_OBB_DATA_PATH, list);
		task.setIsRog(isRog);
		task.setList(list);
		task.setModsSize(size);
		task.installMods();
	}

	/**
	 * 不备份地安装备份; 写入数据包成功后才去掉已还原的备份
	 */
	class RestoreTask extends InstallPatch {
		private List<CMod> list;

		RestoreTask(String pack, List<CMod> list) {
			super(pack, false);
			this.list = list;
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			// The result is compared with Boolean.TRUE, so null or any other value keeps the
			// backups; the list is reread in every case.
			if (Boolean.TRUE.equals(result))
				removeBackups(list);
			updateData();
		}
	}

	/**
	 * 移出备份列表并删除备份文件
	 */
	private void removeBackups(List<CMod> list) {
		// The map is read from the file again and entries are removed by name, so entries not
		// being removed stay; each backup file is deleted whether or not its name was a key.
		Map<String, CMod> map = WritePatchInfo.readPatchsList(DsSetting.patch_list_file_path);
		for (CMod mod : list) {
			map.remove(mod.getName());
			new File(mod.getPath()).delete();
		}
		// The remaining entries are written back as the whole new list.
		WritePatchInfo.writePatchsList(DsSetting.patch_list_file_path, new ArrayList<CMod>(map.values()));
	}

	private void delete(final List<CMod> list) {
		if (list.size() < 1)
			return;
		StringBuffer names = new StringBuffer();
		for (CMod mod : list) {
			names.append(mod.getName()).append("\n");
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(DsSetting.activity);
		builder.setTitle("删除备份");
		builder.setMessage(new StringBuffer().append("将会删除以下备份(不还原)\n").append(names).toString());
		builder.setPositiveButton("继续", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Backups are removed without any install step, then the list is reread.
				removeBackups(list);
				updateData();
			}
		});
		builder.setNegativeButton("取消", null);
		builder.show();
	}

	private List<CMod> getAllCheckMods() {
		List<CMod> selList = new ArrayList<CMod>();
		for (CMod mod : data) {
			if (mod.getCheck()) {
				selList.add(mod);
			}
		}
		// The notice appears only when there are rows but none are checked; an empty list returns
		// silently.
		if (data.size() > 0 && selList.size() < 1) {
			CMessage.DiaInUiThreadNoButton(null, "还未选择文件!");
		}
		return selList;
	}

	@Override
	public void onItemClick(CMod mod) {
		// A row click toggles the mark and redraws the list; onCheckBoxClick below toggles without
		// notifying the adapter.
		mod.setCheck(new Boolean(!mod.getCheck()));
		adapter.notifyDataSetChanged();
		updateCheck();
	}

	@Override
	public void onCheckBoxClick(CMod mod) {
		mod.setCheck(new Boolean(!mod.getCheck()));
		updateCheck();
	}

	public void updateCheck() {
		int checkSize = 0;
		for (CMod mod : data) {
			if (mod.getCheck())
				checkSize++;
		}
		// The buttons fade in only when both were hidden and the count rises above zero; for
		// example, 1 of 4 checked shows "已选择:1/4".
		if (checkSize > 0) {
			checkSizeView.setText("已选择:" + checkSize + "/" + data.size());
			if (restoreButton.getVisibility() == View.GONE && deleteButton.getVisibility() == View.GONE) {
				restoreButton.setVisibility(View.VISIBLE);
				deleteButton.setVisibility(View.VISIBLE);
				AlphaAnimation aa = new AlphaAnimation(0.1f, 1.0f);
				aa.setDuration(800);
				restoreButton.startAnimation(aa);
				deleteButton.startAnimation(aa);
			}
		} else {
			checkSizeView.setText("共有" + data.size() + "个备份");
			// The buttons hide only when both are visible, so repeated zero counts do not replay
			// the fade.
			if (restoreButton.getVisibility() == View.VISIBLE && deleteButton.getVisibility() == View.VISIBLE) {
				restoreButton.setVisibility(View.GONE);
				deleteButton.setVisibility(View.GONE);
				AlphaAnimation aa = new AlphaAnimation(1.0f, 0.1f);
				aa.setDuration(800);
				restoreButton.startAnimation(aa);
				deleteButton.startAnimation(aa);
			}
		}
		// The empty notice follows the list size on every update.
		emptyView.setVisibility(data.size() < 1 ? View.VISIBLE : View.GONE);
	}
}
