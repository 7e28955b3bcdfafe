/*
 * Shows the 巨人国 mod list in a RecyclerView, with a select-all box, a status line and install and
 * delete buttons. onCreateView runs initData, initView, updateData and setViewListener in that
 * order. updateData starts a LoadModsTask that fills the shared data, tag and dataPath objects and
 * reports back through onModUpdate. Check state lives on each CMod, and updateCheck recounts it
 * after every change to set the status text and button visibility. Install goes through
 * getCheckMods, then VerificationApk, then dontStarveObbBe and InstallMod. Delete goes through
 * DeleteModsTask and onDeleteMods, and a long press re-marks a mod and rewrites the list files.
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
import android.widget.TextView;

import com.cc.dsmm.R;
import com.cc.dsmm.adapter.ModAdapter;
import com.cc.dsmm.base.BaseFragment;
import com.cc.dsmm.base.MoveButton;
import com.cc.dsmm.data.CMessage;
import com.cc.dsmm.data.DsSetting;
import com.cc.dsmm.data.WriteModInfo;
import com.cc.dsmm.entity.CMod;
import com.cc.dsmm.listener.OnDeleteModListener;
import com.cc.dsmm.listener.OnModItemClickListener;
import com.cc.dsmm.listener.OnModUpdateListener;
import com.cc.dsmm.listener.VerificationObbExitListener;
import com.cc.dsmm.module.InstallMod;
import com.cc.dsmm.module.ModInfo;
import com.cc.dsmm.module.VerificationApk;
import com.cc.dsmm.task.DeleteModsTask;
import com.cc.dsmm.task.LoadModsTask;
import com.cc.dsmm.utils.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 巨人国[安装] 列表: SwModListFragment 的巨人国版, 结构相同, 换成巨人国的数据包、名称与标记方向。
 */
public class RogModListFragment extends BaseFragment implements OnModUpdateListener, OnModItemClickListener, OnDeleteModListener, VerificationObbExitListener {
    /**
     * Created lazily by getInstance and kept in a static field, so every caller of getInstance
     * gets this same object.
     */
    private static RogModListFragment fragment;
    /**
     * Rows shown by the adapter, including tag header rows (getIsTag) and dismissed mods, which
     * many counts below skip; the adapter and LoadModsTask receive this same object.
     */
    private List<CMod> data;
    private Map<String, CMod> dataPath;
    /**
     * Tag header rows; getAllFileSize subtracts its size from the visible row count.
     */
    private List<CMod> tag;
    private ModAdapter adapter;
    private CheckBox check_all;
    private TextView check_size;
    private TextView c_null;
    private MoveButton delete;
    private MoveButton install;
    private View rootView;
    private RecyclerView rcvSticky;
    private SwipeRefreshLayout swipeLayout;
    /**
     * Total of getSize over the mods picked by the last getCheckMods call made with setSize true;
     * any getCheckMods call resets it to 0.
     */
    private long installModsSize;
    /**
     * Set from outside this class; onHiddenChanged reads and clears it when the fragment is shown
     * again.
     */
    private boolean isReData;
    /**
     * Most recent load task; updateData cancels a running one before replacing it.
     */
    private LoadModsTask loadMods;

    public void setIsReData(boolean isReData) {
        this.isReData = isReData;
    }

    public boolean isReData() {
        return isReData;
    }

    public void setInstallModsSize(long installModsSize) {
        this.installModsSize = installModsSize;
    }

    public long getInstallModsSize() {
        return installModsSize;
    }

    public void setDataPath(Map<String, CMod> dataPath) {
        this.dataPath = dataPath;
    }

    /**
     * A single shared instance lets other fragments reach it, for example to call setIsReData.
     */
    public static RogModListFragment getInstance() {
        if (fragment == null) {
            fragment = new RogModListFragment();
        }
        return fragment;
    }

    public RogModListFragment() {
        // The display name is passed to BaseFragment through setName.
        setName("巨人国[安装]");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.install_mod_fragment, container, false);
        // initData must come before initView, because initView gives the data list to the adapter
        // by reference. initView must come before updateData, because the task's onModUpdate
        // callback uses the adapter and the views.
        initData();
        initView();
        updateData();
        setViewListener();
        return rootView;
    }


    @Override
    public void onHiddenChanged(boolean hidden) {
        // On hide, refreshing stops and any running load is cancelled. On show, data reloads only
        // when another screen has set the isReData flag, which is cleared first.
        if (hidden) {
            swipeLayout.setRefreshing(false);
            swipeLayout.destroyDrawingCache();
            swipeLayout.clearAnimation();
            // destroyTask cancels the load only while its status is RUNNING.
            destroyTask();
        } else if (!hidden && isReData()) {
            setIsReData(false);
            updateData();
        }
    }

    @Override
    public void onRefresh() {
        // The spinner is stopped straight away. Loading runs in LoadModsTask and reports back
        // through onModUpdate.
        updateData();
        swipeLayout.setRefreshing(false);
    }

    public void initData() {
        // Lists are created only when absent. Existing ones survive view recreation and stay
        // shared with the adapter and LoadModsTask.
        if (data == null) {
            data = new ArrayList<>();
        }
        if (tag == null) {
            tag = new ArrayList<>();
        }
        if (dataPath == null) {
            dataPath = new HashMap<>();
        }
    }

    private void setViewListener() {
        check_all.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With the box checked, each visible non-tag mod is checked. With it unchecked,
                // all those checks are cleared. Tag rows and dismissed mods are never touched.
                if (check_all.isChecked()) {
                    for (CMod cMod : data) {
                        if (!cMod.getIsTag() && !cMod.isDismiss()) {
                            cMod.setCheck(new Boolean(true));
                        }
                    }
                } else {
                    for (CMod cMod : data) {
                        if (!cMod.getIsTag() && !cMod.isDismiss()) {
                            cMod.setCheck(new Boolean(false));
                        }
                    }
                }

                // Every row is rebound because any number of check boxes may have changed;
                // updateCheck then recounts and shows or hides the buttons.
                adapter.notifyDataSetChanged();
                updateCheck();
            }
        });
        install.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing is verified or installed unless at least one mod is checked. The install
                // itself runs in dontStarveObbBe, once the verifier calls back.
                List<CMod> mods = getCheckMods(false, false);
                // getCheckMods shows its own dialog when data has rows but none are checked, so
                // nothing more is needed here for that case.
                if (mods != null && mods.size() > 0) {
                    VerificationApk va = new VerificationApk(DsSetting.activity, true);
                    va.setVerificationObbExitListener(RogModListFragment.this);
                    // DsSetting.va_obb_data chooses between verification() and an existence check
                    // of ROG_OBB_DATA_PATH; this fragment was set as the listener just above.
                    if (DsSetting.va_obb_data) {
                        va.verification();
                    } else {
                        va.isObbExit(DsSetting.ROG_OBB_DATA_PATH);
                    }
                }
            }
        });
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DeleteModsTask dmt = new DeleteModsTask();
                dmt.setOnDeleteModListener(RogModListFragment.this);
                // getCheckMods stamps each row's current index with setPosition just before the
                // list is handed to the task, and the checks stay set until onDeleteMods.
                dmt.deleteMods(getCheckMods(false, false));
            }
        });
    }

    @Override
    public void dontStarveObbBe(boolean isExit) {
        // Called with setSize and cancelCheckTag both true. This recomputes installModsSize and
        // clears the checks before the folders are wiped, so InstallMod receives the summed size
        // of exactly these mods.
        List<CMod> modsL = getCheckMods(true, true);
        // The checks were just cleared inside getCheckMods, so all rows are redrawn and
        // updateCheck hides the buttons as the count drops to 0.
        adapter.notifyDataSetChanged();
        updateCheck();
        if (modsL != null && modsL.size() > 0) {
            // MODS and CACHE are emptied and recreated on every install, so leftovers from an
            // earlier install never mix with this one.
            if (!new File(DsSetting.MODS).exists()) {
                new File(DsSetting.MODS).mkdirs();
            } else {
                FileUtils.deleteDir(new File(DsSetting.MODS));
                new File(DsSetting.MODS).mkdirs();
            }

            if (!new File(DsSetting.CACHE).exists()) {
                new File(DsSetting.CACHE).mkdirs();
            } else {
                FileUtils.deleteDir(new File(DsSetting.CACHE));
                new File(DsSetting.CACHE).mkdirs();
            }
            // InstallMod is given the 巨人国 data path, the display name, the checked mods and the
            // size total computed above.
            InstallMod installMod = new InstallMod(DsSetting.ROG_OBB_DATA_PATH, "巨人国");
            installMod.setList(modsL);
            installMod.setModsSize(installModsSize);
            installMod.installMods();
        }
    }

    public void setCheckButtonIsCheck(boolean b) {
        // Only the box changes: setChecked does not fire the OnClickListener set in
        // setViewListener, so no mod checks are altered.
        check_all.setChecked(b);
    }

    /**
     * The buttons fade in or out only when both change together between GONE and VISIBLE, so
     * repeated calls do not restart the 800 ms animation.
     */
    public void updateCheck() {
        try {
            int scSize = getCheckSize();
            if (scSize > 0) {
                // For example, 3 checked mods among 10 files shows "已选择:3/10". The numerator
                // counts checked non-tag rows; the denominator counts visible non-tag rows.
                check_size.setText("已选择:" + scSize + "/" + getAllFileSize());
                if (delete.getVisibility() == View.GONE && install.getVisibility() == View.GONE) {
                    delete.setVisibility(View.VISIBLE);
                    install.setVisibility(View.VISIBLE);
                    AlphaAnimation aa = new AlphaAnimation(0.1f, 1.0f);
                    aa.setDuration(800);
                    install.startAnimation(aa);
                    delete.startAnimation(aa);
                }
            } else if (scSize == 0) {
                int filNum = getAllFileSize();
                check_size.setText("共" + filNum + "个文件/模组:" + filNum);
                if (delete.getVisibility() == View.VISIBLE && install.getVisibility() == View.VISIBLE) {
                    delete.setVisibility(View.GONE);
                    install.setVisibility(View.GONE);
                    AlphaAnimation aa = new AlphaAnimation(1.0f, 0.1f);
                    aa.setDuration(800);
                    install.startAnimation(aa);
                    delete.startAnimation(aa);
                }
            }
        } catch (Exception e) {
            // Any failure while updating the views is shown in a dialog instead of propagating out
            // of the click handlers that call this.
            CMessage.DiaInUiThreadNoButton("错误", e.getMessage());
        }
    }

    private int getCheckSize() {
        int checkSize = 0;
        for (CMod cm : data) {
            if (!cm.getIsTag()) {
                // Dismissed rows are not skipped here, but marking a mod "s" clears its check, so
                // such rows normally add nothing.
                if (cm.getCheck()) {
                    checkSize++;
                }
            }
        }
        return checkSize;
    }

    private int getAllFileSize() {
        int filNum = 0;
        for (CMod cm : data) {
            if (!cm.isDismiss()) {
                filNum++;
            }
        }
        // Tag header rows are counted among visible rows and then removed by subtracting
        // tag.size(). For example, 12 visible rows with 2 tags gives 10 files.
        return filNum - tag.size();
    }

    private void showNoContentView() {
        try {
            // The empty-list text is shown only when data has no rows at all, tag rows included.
            if (data == null || data.size() < 1) {
                c_null.setVisibility(View.VISIBLE);
            } else {
                c_null.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            CMessage.DiaInUiThreadNoButton(null, e.getMessage());
        }
    }

    @Override
    public void initView() {
        check_all = (CheckBox) rootView.findViewById(R.id.rog_install_mods_CheckBox);
        check_size = (TextView) rootView.findViewById(R.id.rog_install_mods_state);
        c_null = (TextView) rootView.findViewById(R.id.rog_install_mods_null);
        delete = (MoveButton) rootView.findViewById(R.id.rog_install_mods_delete);
        install = (MoveButton) rootView.findViewById(R.id.rog_install_mods_install);
        // Both buttons start GONE together, which the paired visibility test in updateCheck relies
        // on.
        delete.setVisibility(View.GONE);
        install.setVisibility(View.GONE);
        swipeLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.rog_install_mods_SwipeRefreshLayout);
        swipeLayout.setOnRefreshListener(this);
        swipeLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light, android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
        // The pull must travel 300 px, a raw pixel value that is not scaled by density, before
        // onRefresh fires.
        swipeLayout.setDistanceToTriggerSync(300);
        swipeLayout.setSize(SwipeRefreshLayout.LARGE);
        // The adapter is bound to this same data list and sends taps back to this fragment as its
        // OnModItemClickListener.
        adapter = new ModAdapter(DsSetting.activity);
        adapter.setData(data);
        adapter.setOnModItemClickListener(this);
        rcvSticky = (RecyclerView) rootView.findViewById(R.id.rog_install_mods_rcv_sticky);
        rcvSticky.setLayoutManager(new LinearLayoutManager(DsSetting.activity));
        rcvSticky.setHasFixedSize(true);
        rcvSticky.setAdapter(adapter);
    }

    /**
     * Collects checked, visible, non-tag mods and stamps each row with its current index via
     * setPosition. installModsSize is reset to 0 on every call, so only a call with setSize true
     * leaves a usable total. When data is empty no message is shown and an empty list is returned.
     * When data is non-empty but nothing is checked, a dialog is shown.
     */
    private List<CMod> getCheckMods(boolean setSize, boolean cancelCheckTag) {
        installModsSize = 0;
        List<CMod> mods = new ArrayList<>();
        if (data != null && data.size() > 0) {
            for (int i = 0; i < data.size(); i++) {
                CMod cm = data.get(i);
                // Every row gets its index, including tag rows and unchecked mods, so positions
                // always match the current layout of data.
                cm.setPosition(i);
                if (!cm.getIsTag()) {
                    if (!cm.isDismiss() && cm.getCheck()) {
                        mods.add(cm);
                        if (setSize) {
                            // For example, two checked mods of size 100 and 250 leave
                            // installModsSize at 350.
                            installModsSize += cm.getSize();
                        }
                        if (cancelCheckTag)
                            cm.setCheck(new Boolean(false));
                    }
                }
            }
            if (mods.size() < 1) {
                CMessage.DiaInUiThreadNoButton(null, "未选中模组!");
            }
        }
        return mods;
    }

    /**
     * 1:注意线程同步
     */
    public synchronized void updateData() {
        // Any running load is cancelled first, because every LoadModsTask fills the same data, tag
        // and dataPath objects.
        destroyTask();
        // The task gets the fragment's own three objects, and its result arrives later in
        // onModUpdate on this fragment.
        loadMods = new LoadModsTask(dataPath, data, tag);
        loadMods.setModUpdataListener(RogModListFragment.this);
        loadMods.setRog(true);
        loadMods.execute();
    }

    public boolean isRunningTask() {
        // This is true only while the task is RUNNING; a PENDING or FINISHED task gives false.
        return (loadMods != null && loadMods.getStatus() == AsyncTask.Status.RUNNING);
    }

    private void destroyTask() {
        if (loadMods != null && loadMods.getStatus() == AsyncTask.Status.RUNNING) {
            // Passing true lets the task's worker thread be interrupted as well as marking it
            // cancelled.
            loadMods.cancel(true);
        }
    }

    @Override
    public void onLongItemClick(final CMod mod) {
        AlertDialog.Builder builder = new AlertDialog.Builder(DsSetting.activity);
        builder.setTitle("标记模组");
        // Each of the three buttons sets the mark to "r", "s" or "t". A button does nothing when
        // the mod already has that mark, so no list file is rewritten needlessly.
        builder.setMessage("给模组加上标记后 此模组只会在对应的界面显示\n例:模组标记为巨人国后 只会在巨人国界面显示!");
        builder.setPositiveButton("巨人国", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (mod != null && !mod.getRog_or_sw().equals("r")) {
                    // The "r" mark keeps the mod visible in this list.
                    mod.setRog_or_sw("r");
                    mod.setDismiss(false);
                    updateModType();
                }
            }
        });
        builder.setNegativeButton("海难", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Marking a mod "s" dismisses it from this list, so its check is cleared and it
                // can no longer be picked for install or delete.
                if (mod != null && !mod.getRog_or_sw().equals("s")) {
                    mod.setRog_or_sw("s");
                    mod.setDismiss(true);
                    mod.setCheck(new Boolean(false));
                    updateModType();
                }
            }
        });
        builder.setNeutralButton("通用", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (mod != null && !mod.getRog_or_sw().equals("t")) {
                    // The "t" mark also keeps the mod visible here.
                    mod.setRog_or_sw("t");
                    mod.setDismiss(false);
                    updateModType();
                }
            }
        });
        builder.show();
    }


    /**
     * Persists the new marks to both list files, then flags SwModListFragment so it reloads the
     * next time it is shown.
     */
    private void updateModType() {
        // Both files are rewritten from the whole data list, not just the changed mod.
        WriteModInfo.writeModsList(DsSetting.mods_list_file_path, data);
        WriteModInfo.writeModsName(DsSetting.mods_name_list_path, data);
        adapter.notifyDataSetChanged();
        SwModListFragment.getInstance().setIsReData(true);
        updateCheck();
    }

    @Override
    public void onItemClick(CMod cMod, CheckBox checkBox) {
        // While any mod is selected, a tap toggles selection. With no selection, a tap opens the
        // mod's details.
        if (getCheckSize() > 0) {
            if (cMod.getCheck()) {
                cMod.setCheck(new Boolean(false));
            } else {
                cMod.setCheck(new Boolean(true));
            }
            // Only this row's CheckBox is updated, instead of rebinding the whole adapter.
            checkBox.setChecked(cMod.getCheck());
            updateCheck();
        } else {
            // With nothing selected, the details are opened through ModInfo.showModApi.
            new ModInfo().showModApi(cMod);
        }
    }

    @Override
    public void onCheckBoxClick(CMod mod) {
        // A checkbox tap toggles the mod even when nothing else is selected, unlike onItemClick.
        if (mod.getCheck()) {
            mod.setCheck(new Boolean(false));
        } else {
            mod.setCheck(new Boolean(true));
        }
        updateCheck();
    }

    @Override
    public void onModUpdate(Map<String, CMod> dataPath, List<CMod> data, List<CMod> tag) {
        // dataPath is replaced by the map passed in. The data and tag fields are not reassigned,
        // while the adapter takes the lists passed in.
        setDataPath(dataPath);
        adapter.setData(data);
        adapter.setTag(tag);
        adapter.notifyDataSetChanged();
        updateCheck();
        showNoContentView();
    }

    @Override
    public void onDeleteMods(List<Integer> position) {
        try {
            // The select-all box is unchecked because the deleted mods were the checked ones.
            check_all.setChecked(false);
            // A single deletion is patched in place. Rows after p shift up one index, so their
            // range is rebound. For example, removing p=3 from 10 rows leaves 9, and rows 3..8 (6
            // items) are refreshed. Nothing is rebound when p was the last row. Multiple deletions
            // reload the whole list instead.
            if (position.size() == 1) {
                int p = position.get(0);
                // p is an unboxed int, so remove(int) deletes by index instead of searching for an
                // Integer element.
                data.remove(p);
                adapter.setData(data);
                adapter.notifyItemRemoved(p);
                if (p != data.size()) {
                    adapter.notifyItemRangeChanged(p, data.size() - p);
                }
                updateCheck();
                showNoContentView();
            } else {
                // For several deletions a full reload replaces the index-by-index patching.
                updateData();
            }
        } catch (Exception e) {
            // A deletion error is reported in a dialog titled with the delete-failure text.
            CMessage.DiaInUiThreadNoButton("删除模组出错!", e.getMessage());
        }
    }
}
