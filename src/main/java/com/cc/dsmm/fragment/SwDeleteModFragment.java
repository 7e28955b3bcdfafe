/*
 * Shows installed mods in a checkable list and uninstalls the checked ones after a confirmation
 * dialog. updateData starts a LoadInstallModTask, which reports back through onInstallModUpdate;
 * that callback rebinds the adapter and refreshes the selection label and the empty hint. Row
 * clicks, checkbox clicks and the select-all box each flip the Boolean check flag on CMod objects
 * in the shared data list, then call updateCheck so the counter text and the paired delete and get
 * buttons follow the selection. initView must run before updateData, since it creates the data
 * list and adapter that the load result is delivered into.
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
import com.cc.dsmm.adapter.DeleteModAdapter;
import com.cc.dsmm.base.BaseFragment;
import com.cc.dsmm.base.MoveButton;
import com.cc.dsmm.data.CMessage;
import com.cc.dsmm.data.DsSetting;
import com.cc.dsmm.entity.CMod;
import com.cc.dsmm.listener.OnDeleteModItemClickListener;
import com.cc.dsmm.listener.OnInstallModUpdateListener;
import com.cc.dsmm.module.DeleteMod;
import com.cc.dsmm.task.LoadInstallModTask;

import java.util.ArrayList;
import java.util.List;

public class SwDeleteModFragment extends BaseFragment
        implements
        OnInstallModUpdateListener,
        OnDeleteModItemClickListener {

    /**
     * When true, the next time the fragment is shown it reloads the list once and clears the flag;
     * see onHiddenChanged.
     */
    private boolean isReData = false;

    public void setIsReData(boolean rd) {
        this.isReData = rd;
    }
    public boolean isReData(){
        return isReData;
    }

    /**
     * Created lazily on the first getInstance call and reused after that, so every caller gets the
     * same fragment and the same data list.
     */
    private static SwDeleteModFragment instance;

    public static SwDeleteModFragment getInstance() {
        if (instance == null) {
            instance = new SwDeleteModFragment();
        }
        return instance;
    }

    public SwDeleteModFragment() {
        setName("海难[卸载]");
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // On hide, the spinner is stopped and any running load is cancelled, so no result arrives
        // while the list is off screen.
        if (hidden) {
            swipeLayout.setRefreshing(false);
            swipeLayout.destroyDrawingCache();
            swipeLayout.clearAnimation();
            destroyTask();
        } else if (!hidden) {
            // Reloads only when the data was flagged stale; the flag is reset first so a later
            // show does not reload again.
            if (isReData()) {
                setIsReData(false);//恢复状态
                updateData();
            }
        }
    }

    private View rootView;
    private LoadInstallModTask loadTask;
    private DeleteModAdapter adapter;
    private List<CMod> data;

    private CheckBox checkAll;
    private TextView checkSizeView;
    private MoveButton deleteButton;
    private MoveButton getModButton;
    private TextView emptyView;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeLayout;

    @Override
    public View onCreateView(LayoutInflater mInflater, ViewGroup mContainer, Bundle savedInstanceState) {
        rootView = mInflater.inflate(R.layout.delete_mod_fragment, mContainer, false);
        // initView must come first: it creates data and the adapter that updateData and its
        // callback depend on.
        initView();
        updateData();
        return rootView;
    }

    /**
     * Only a task that is still RUNNING is cancelled; a pending or finished task is left as it is.
     */
    private void destroyTask() {
        if (loadTask != null) {
            if (loadTask.getStatus() == AsyncTask.Status.RUNNING) {
                loadTask.cancel(true);
            }
        }
    }

    public synchronized void updateData() {
        // Cancelling first keeps two loads from reporting into the same list; the result arrives
        // later through onInstallModUpdate.
        destroyTask();
        loadTask = new LoadInstallModTask(false);
        loadTask.setOnInstallModUpdateListener(this);
        // The task receives a reference to the fragment's own data list.
        loadTask.setData(data);
        loadTask.execute();
    }

    @Override
    public void initView() {
        // The list is created only once, so a later initView call reuses the existing list and its
        // CMod objects.
        if (data == null) {
            data = new ArrayList<CMod>();
        }
        checkAll = (CheckBox) rootView.findViewById(R.id.delete_mods_checkBox);
        checkSizeView = (TextView) rootView.findViewById(R.id.delete_mods_state);
        emptyView = (TextView) rootView.findViewById(R.id.delete_mods_null);
        deleteButton = (MoveButton) rootView.findViewById(R.id.delete_mods_delete);
        getModButton = (MoveButton) rootView.findViewById(R.id.delete_mods_getmod);

        // Both buttons start hidden; updateCheck shows them only once at least one mod is checked.
        deleteButton.setVisibility(View.GONE);
        getModButton.setVisibility(View.GONE);

        swipeLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.delete_mods_SwipeRefreshLayout);
        swipeLayout.setOnRefreshListener(this);
        swipeLayout.setColorSchemeResources(android.R.color.holo_blue_bright,//蓝
                android.R.color.holo_green_light,//绿
                android.R.color.holo_orange_light,//橙
                android.R.color.holo_red_light);//红
        // Sets the pull distance, in pixels, needed before a refresh fires.
        swipeLayout.setDistanceToTriggerSync(300);
        swipeLayout.setSize(SwipeRefreshLayout.LARGE);


        adapter = new DeleteModAdapter(DsSetting.activity);
        adapter.setOnDeleteModItemClickListener(this);
        adapter.setData(data);
        // 设置并使用这个类显示RecyclerView数据
        recyclerView = (RecyclerView) rootView.findViewById(R.id.delete_mods_recy);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(DsSetting.activity);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);
        // 增加监听器
        this.setViewListener();
    }

    @Override
    public void onInstallModUpdate(List<CMod> result) {
        try {
            adapter.setData(result);
            adapter.notifyDataSetChanged();
            updateCheck();
            showNoContentView();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onItemClick(CMod mod) {
        // getCheck() must be non-null here for the unboxing. getCheckSize treats null as unchecked.
        if (mod.getCheck()) {
            mod.setCheck(new Boolean(false));
        } else {
            mod.setCheck(new Boolean(true));
        }
        // The row click redraws the adapter so the row's checkbox shows the new state;
        // onCheckBoxClick below only recounts.
        adapter.notifyDataSetChanged();
        this.updateCheck();
    }

    @Override
    public void onCheckBoxClick(CMod mod) {
        if (mod.getCheck()) {
            mod.setCheck(new Boolean(false));
        } else {
            mod.setCheck(new Boolean(true));
        }
        this.updateCheck();
    }

    // 设置自己的监听器
    private void setViewListener() {
        // Select-all and delete get listeners here; the get-mod button is given none.
        this.checkAll.setOnClickListener(new CheckAllClickListener());
        this.deleteButton.setOnClickListener(new DeleteClickListener());

    }

    class CheckAllClickListener
            implements
            View.OnClickListener {

        @Override
        public void onClick(View v) {
            // The box already holds its new state when onClick runs, so each mod in data is set to
            // match it, checking or unchecking every row.
            if (checkAll.isChecked()) {
                for (CMod mod : data) {
                    mod.setCheck(new Boolean(true));
                }
            } else {
                for (CMod mod : data) {
                    mod.setCheck(new Boolean(false));
                }
            }
            adapter.notifyDataSetChanged();
            updateCheck();
        }
    }

    /**
     * 设置全选框状态
     */
    public void setCheckButtonIsCheck(boolean bool) {
        checkAll.setChecked(bool);
    }

    /**
     * Returns the checked mods. If the list has items but none are checked, it also shows a
     * "nothing selected" message and returns an empty list, so the delete click does nothing.
     */
    private List<CMod> getAllCheckMods() {
        List<CMod> selList = new ArrayList<CMod>();
        if (data != null && data.size() > 0) {
            for (CMod mod : data) {
                if (mod.getCheck()) {
                    selList.add(mod);
                }
            }
            if (selList.size() < 1) {
                CMessage.DiaInUiThreadNoButton(null, "还未选择文件!");
            }
        }
        return selList;
    }


    /**
     * 更新选中数量显示及按钮状态
     */
    public void updateCheck() {
        int checkSize = this.getCheckSize();
        if (checkSize > 0) {
            // For example, 2 checked out of 5 loaded shows "已选择:2/5".
            checkSizeView.setText("已选择:" + checkSize + "/" + data.size());
            // The fade-in runs only when both buttons are hidden, so further checks while they are
            // visible do not replay it.
            if (deleteButton.getVisibility() == View.GONE
                    && getModButton.getVisibility() == View.GONE) {
                deleteButton.setVisibility(View.VISIBLE);
                getModButton.setVisibility(View.VISIBLE);
                // Fades from 10% to full opacity over 800 ms; the hide branch runs the reverse.
                AlphaAnimation aa = new AlphaAnimation(0.1f, 1.0f);
                aa.setDuration(800);
                getModButton.startAnimation(aa);
                deleteButton.startAnimation(aa);
            }
        } else if (checkSize == 0) {
            // With none checked, the label falls back to the total count, e.g. "已安装5个模组".
            checkSizeView.setText("已安装" + data.size() + "个模组");
            if (deleteButton.getVisibility() == View.VISIBLE
                    && getModButton.getVisibility() == View.VISIBLE) {
                deleteButton.setVisibility(View.GONE);
                getModButton.setVisibility(View.GONE);
                AlphaAnimation aa = new AlphaAnimation(1.0f, 0.1f);
                aa.setDuration(800);
                getModButton.startAnimation(aa);
                deleteButton.startAnimation(aa);
            }
        }
    }

    private int getCheckSize() {
        int checkSize = 0;
        for (CMod mod : data) {
            if ((mod.getCheck() != null) && mod.getCheck()) {
                checkSize++;
            }
        }
        return checkSize;
    }


    /**
     * 删除mod
     */
    class DeleteClickListener
            implements
            View.OnClickListener {

        @Override
        public void onClick(View view) {
            List<CMod> delList = getAllCheckMods();
            final List<String> delMods = new ArrayList<String>();//文件路径全名

            if (delList != null && delList.size() > 0) {
                StringBuilder delShowText = new StringBuilder();
                for (CMod mod :delList) {
                    delShowText.append(mod.getName() + "\n");
                    // Each mod becomes a relative folder path; for example, path "abc" gives
                    // "mods/abc/".
                    delMods.add("mods/"+mod.getPath()+"/");
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(DsSetting.activity);
                builder.setTitle("卸载模组");
                builder.setMessage("将会卸载以下模组" + "\n" + delShowText.toString());
                // Nothing is deleted until 继续 is pressed; 取消 has no listener and only closes the
                // dialog.
                builder.setPositiveButton("继续", new ConfirmListener(delMods));
                builder.setNegativeButton("取消", null);
                builder.show();
            }

        }

        class ConfirmListener implements DialogInterface.OnClickListener{
            /**
             * The paths are fixed when the dialog is built, so selection changes made while it is
             * open do not alter this deletion.
             */
            private final List<String> delMods;

            ConfirmListener(List<String> delModPaths) {
                this.delMods = delModPaths;
            }

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Deletes relative to SW_OBB_DATA_PATH. The list is not reloaded here, so the rows
                // stay until a refresh or another updateData call.
                DeleteMod delTask = new DeleteMod(DsSetting.SW_OBB_DATA_PATH,"海难");
                delTask.setList(delMods);
                delTask.deleteMods();
            }
        }


    }

    // 无内容时显示空提示
    public void showNoContentView() {
        // The hint is shown when data is null or empty and hidden once it holds at least one mod.
        if ((this.data != null) && (this.data.size() >= 1)) {
            this.emptyView.setVisibility(View.GONE);
        } else {
            this.emptyView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onRefresh() {
        updateData();
        // The spinner is stopped right away instead of when the load finishes.
        swipeLayout.setRefreshing(false);
    }
}
