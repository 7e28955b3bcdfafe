/*
 * Shows a folder listing in a RecyclerView and lets the user move through the tree, select
 * entries, and open, edit, rename, delete, create or search files. Navigation ends in updateData,
 * which rebuilds the shared data list from the folder at a path, with an optional 返回上一级 back entry
 * first. Unless only the list is wanted, updateData then hands the list to the adapter, sets the
 * toolbar subtitle and resets the bottom button through changeButton. rootPath holds the folder on
 * screen, and parents are derived from it either by File.getParent or by cutting the string at
 * slashes. Check mode decides whether a tap toggles selection or opens the entry, and the create
 * button's tag tells its listener whether to select all, clear all or create.
 */
package com.cc.dsmm.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cc.dsmm.R;
import com.cc.dsmm.adapter.FileBrowserAdapter;
import com.cc.dsmm.adapter.SearchListAdapter;
import com.cc.dsmm.base.BaseFragment;
import com.cc.dsmm.base.MoveButton;
import com.cc.dsmm.data.CMessage;
import com.cc.dsmm.data.DsSetting;
import com.cc.dsmm.entity.CFile;
import com.cc.dsmm.listener.FileBrowserItemTouchHelper;
import com.cc.dsmm.listener.OnFileBrowserItemClickListener;
import com.cc.dsmm.listener.OnSearchFilesDataListener;
import com.cc.dsmm.module.FileOperation;
import com.cc.dsmm.task.FindFilesTask;
import com.cc.dsmm.utils.FileCompatator;
import com.cc.dsmm.utils.FileUtils;
import com.cc.dsmm.utils.SDCardUtils;
import com.cc.dsmm.views.ZipFolder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileBrowserFragment extends BaseFragment implements OnFileBrowserItemClickListener, OnSearchFilesDataListener {

    /**
     * Static instance handed out by getInstance, so the same fragment, with its path and selection
     * state, is reused on each call.
     */
    private static FileBrowserFragment fragment;
    /**
     * Starts true and is set false the first time an unreadable folder is opened, so the
     * no-permission toast appears once; nothing here sets it back to true.
     */
    private boolean isRead = true;
    /**
     * isShowHideFile is a copy of DsSetting.show_hide_file taken by each updateData;
     * onHiddenChanged compares the two to detect a change made while this page was hidden.
     */
    private boolean isShowHideFile, isOpenCheck, canReadSystemPath, onlyShowFolder;
    /**
     * Every path the code here passes to setRootPath ends with a slash. searchText keeps the last
     * submitted query so the search dialog opens prefilled.
     */
    private String rootPath, searchText = "";
    /**
     * Static so that onHiddenChanged can cancel a load that is still running.
     */
    private static LoadFileListTask loadFile;
    private View rootView;
    private RecyclerView recy;
    private FileBrowserAdapter adapter;
    private SwipeRefreshLayout swipeLayout;
    /**
     * Shared with the adapter through setData and rebuilt in place with clear, so the adapter
     * keeps pointing at the same list.
     */
    private List<CFile> data;
    private MoveButton create, method;
    /**
     * Adapter position and pixel top of the first visible row, recorded on each scroll-state
     * change and used by scrollToPosition when going back to a parent.
     */
    private int lastOffset, lastPosition;

    public void setIsShowHideFile(boolean b) {
        isShowHideFile = b;
    }

    public boolean isShowHideFile() {
        return isShowHideFile;
    }

    public List<CFile> getData() {
        return data;
    }

    public void setIsOpenCheck(boolean b) {
        isOpenCheck = b;
    }

    public boolean isOpenCheck() {
        return isOpenCheck;
    }

    public void setRootPath(String s) {
        rootPath = s;
    }

    public String getRootPath() {
        return rootPath;
    }

    public void setCanReadSystemPath(boolean b) {
        canReadSystemPath = b;
    }

    public boolean isCanReadSystemPath() {
        return canReadSystemPath;
    }

    public void setOnlyShowFolder(boolean b) {
        onlyShowFolder = b;
    }

    public boolean isOnlyShowFolder() {
        return onlyShowFolder;
    }


    public static FileBrowserFragment getInstance() {
        if (fragment == null) {
            fragment = new FileBrowserFragment();
        }
        return fragment;
    }

    public FileBrowserFragment() {
        setName("文件浏览器");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.file_browser_fragment, container, false);
        initView();
        return rootView;
    }

    @Override
    public void onHiddenChanged(boolean b) {
        // b is true when the fragment is being hidden. On show, the subtitle is set again because
        // the toolbar belongs to the activity.
        if (!b) {
            // Reload when the hidden-file setting changed while this page was hidden
            if (DsSetting.show_hide_file != isShowHideFile) {
                updateData(getRootPath());
            }
            DsSetting.activity.getToolbarSubTitle().setText(subStringInView(rootPath));
        } else {
            // cancel(true) may interrupt the worker thread, and a cancelled AsyncTask runs
            // onCancelled instead of onPostExecute, so the adapter is not refreshed from a
            // half-built list.
            if (loadFile != null && loadFile.getStatus() == AsyncTask.Status.RUNNING) {
                loadFile.cancel(true);
            }
            if (adapter != null) {
                adapter.clearCache();
            }
        }
        super.onHiddenChanged(b);
    }

    @Override
    public void initView() {
        try {
            // Starts at the first external storage path plus a slash; if that list is empty,
            // get(0) throws and the catch below shows the failure dialog.
            setRootPath(new StringBuffer().append(SDCardUtils.getExtSDCardPaths().get(0)).append("/").toString());
            data = new ArrayList<CFile>();
            create = (MoveButton) rootView.findViewById(R.id.file_browser_fragment_create);
            method = (MoveButton) rootView.findViewById(R.id.file_browser_fragment_method);
            method.setText("搜索");
            recy = (RecyclerView) rootView.findViewById(R.id.file_browser_fragment_recy);
            recy.setLayoutManager(new LinearLayoutManager(DsSetting.activity));
            recy.setHasFixedSize(true);
            recy.addOnScrollListener(new ScrollListener());
            adapter = new FileBrowserAdapter(DsSetting.activity);
            adapter.setOnFileBrowserItemClickListener(this);
            recy.setAdapter(adapter);
            FileBrowserItemTouchHelper callback = new FileBrowserItemTouchHelper(adapter);
            ItemTouchHelper helper = new ItemTouchHelper(callback);
            helper.attachToRecyclerView(recy);
            swipeLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.file_browser_fragment_SwipeRefreshLayout);
            // Pulling down calls onRefresh below.
            swipeLayout.setOnRefreshListener(this);
            swipeLayout.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light, android.R.color.holo_orange_light, android.R.color.holo_red_light);
            // The pull must travel 350 pixels before a refresh starts.
            swipeLayout.setDistanceToTriggerSync(350);
            swipeLayout.setSize(SwipeRefreshLayout.LARGE);
            // The first listing is built on a background thread by LoadFileListTask.
            runTask(getRootPath());
            onButtonClick();
        } catch (Exception e) {
            CMessage.DiaInUiThreadNoButton("初始化页面失败!", e.getMessage());
        }
    }

    public void goBack() {
        // Back does nothing while check mode is on.
        if (!isOpenCheck()) {
            // At the filesystem root, back leaves the app.
            if (rootPath.equals("/")) {
                DsSetting.activity.exit();
                return;
            }
            // When rootPath holds two slashes, as a top-level folder like /sdcard/ does, the
            // parent is the root.
            if (FileUtils.getCharNumInString(rootPath, "/") == 2) {
                updateData("/");
            } else {
                // getParent drops the trailing slash, e.g. /storage/emulated/0/Download/ gives
                // /storage/emulated/0, so one is appended below.
                String p = new File(rootPath).getParent();
                File file = new File(p);
                if (file.exists() && file.canRead()) {
                    updateData(new StringBuffer().append(file.getPath()).append("/").toString());
                    // Returns to the row that was on top before this folder was entered.
                    scrollToPosition();
                } else {
                    if (isCanReadSystemPath()) {
                        // Cuts the last segment from the string without reading the disk, e.g.
                        // /a/b/c/ becomes /a/b/ through tem = /a/b/c.
                        String tem = rootPath.substring(0, rootPath.lastIndexOf("/"));
                        updateData(tem.substring(0, tem.lastIndexOf("/") + 1));
                    } else {
                        // An unreadable parent without system-path access ends the app instead.
                        DsSetting.activity.exit();
                    }
                }
            }
        }
    }

    /**
     * True only when the parent of s exists and can be read. For "/", getParent returns null and
     * new File(null) throws NullPointerException, so callers test for "/" first.
     */
    public boolean isParentCanRead(String s) {
        String p = new File(s).getParent();
        File file = new File(p);
        if (file.exists() && file.canRead()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * t counts checked entries and f counts all non-tag entries. With 3 files: 3 checked gives
     * "uncheck" (全不选), 1 checked gives "check" (全选), both with check mode on, and 0 checked gives
     * "create" (新建).
     */
    public void changeButton() {
        int t = 0, f = 0;
        for (CFile item : data) {
            if (!item.isTag()) {
                if (item.isCheck()) {
                    t += 1;
                    f += 1;
                } else {
                    f += 1;
                }
            }
        }
        // create stays null until initView has run.
        if (create != null) {
            // When every entry is checked, check mode stays on, so a tap unchecks an entry.
            if (t > 0 && t == f) {
                create.setTag("uncheck");
                create.setText("全不选");
                setIsOpenCheck(true);
            } else if (t > 0) {
                create.setTag("check");
                create.setText("全选");
                setIsOpenCheck(true);
            } else {
                create.setTag("create");
                create.setText("新建");
                setIsOpenCheck(false);
            }
        }
    }

    /**
     * Returns a new list of the checked non-back entries in display order, empty when none is
     * checked.
     */
    public List<CFile> getAllCheckFile() {
        List<CFile> item = new ArrayList<CFile>();
        for (CFile file : data) {
            if (!file.isTag()) {
                if (file.isCheck()) {
                    item.add(file);
                }
            }
        }
        return item;
    }

    /**
     * After the last check is cleared, changeButton finds t == 0 and switches the button back to
     * 新建 with check mode off.
     */
    private void setAllNoCheck() {
        for (CFile file : data) {
            if (!file.isTag()) {
                if (file.isCheck()) {
                    file.setIsCheck(false);
                }
                adapter.notifyDataSetChanged();
                changeButton();
            }
        }
    }

    /**
     * Once all entries are checked, changeButton finds t == f and switches the button to 全不选.
     */
    private void setAllCheck() {
        for (CFile file : data) {
            if (!file.isTag()) {
                if (!file.isCheck()) {
                    file.setIsCheck(true);
                }
                adapter.notifyDataSetChanged();
                changeButton();
            }
        }
    }

    @Override
    public void onRefresh() {
        updateData(getRootPath());
        // updateData runs synchronously here, so the spinner can be stopped right away.
        swipeLayout.setRefreshing(false);
    }

    public void updateData(String p) {
        updateData(p, false, null);
    }

    // isView: when true, only the data list is rebuilt and the views are left untouched
    private void updateData(String p, boolean isView, String item) {
        try {
            int offset = 0;
            // Takes a fresh copy of the hidden-file setting so the filter below and
            // onHiddenChanged agree.
            setIsShowHideFile(DsSetting.show_hide_file);
            setRootPath(p);
            if (!isView) {
                DsSetting.activity.getToolbarSubTitle().setText(subStringInView(p));
            }
            File file = new File(p);
            // An unreadable folder yields a list holding at most the back entry.
            if (!file.canRead()) {
                if (isRead) {
                    isRead = false;
                    CMessage.ToaInUiThreadShort("此路径没有访问权限");
                }
                data.clear();
                // The "/" test must come first; short-circuit evaluation keeps isParentCanRead
                // from being called on the root.
                if (!p.equals("/") && (isParentCanRead(p) || canReadSystemPath)) {
                    CFile cfile = new CFile("返回上一级", "");
                    cfile.setIsTag(true);
                    data.add(cfile);
                }
            } else {
                // The listing is sorted by FileCompatator before it is filtered.
                File[] list = FileCompatator.sort(file.listFiles());
                data.clear();
                if (!p.equals("/") && (isParentCanRead(p) || canReadSystemPath)) {
                    CFile cfile = new CFile("返回上一级", "");
                    cfile.setIsTag(true);
                    data.add(cfile);
                }
                int c = 0;
                for (int i = 0; i < list.length; i++) {
                    File f = list[i];
                    // Hidden entries are kept only when the setting asks for them.
                    if (isShowHideFile == true || !f.isHidden()) {
                        // In folder-only mode plain files are skipped, and no entry is matched
                        // against item.
                        if (isOnlyShowFolder()) {
                            if (f.isDirectory()) {
                                CFile cf = new CFile(f.getName(), f.getPath());
                                data.add(cf);
                            }
                        } else {
                            CFile cf = new CFile(f.getName(), f.getPath());
                            data.add(cf);
                            // The entry whose name equals item is flagged for display and its
                            // position remembered; a null item matches nothing.
                            if (cf.getName().equals(item)) {
                                cf.setIsShow(true);
                                offset = c;
                            }
                        }
                        // c counts each entry that passes the hidden filter, including files
                        // skipped in folder-only mode, and does not count the back entry.
                        c++;
                    }
                }
            }
            if (!isView) {
                adapter.setData(data);
                adapter.notifyDataSetChanged();
                changeButton();
                // Scrolls only when a target name was given, as updateView does.
                if (item != null) {
                    scrollTo(offset);
                }
            }
        } catch (Exception e) {
            // Any exception while listing is reported in a dialog rather than thrown.
            CMessage.DiaInUiThreadNoButton("数据更新失败", e.getMessage());
        }
    }

    /**
     * Keeps the last 26 characters behind "...", e.g. a 30-character path becomes 29 characters;
     * shorter strings come back unchanged, and a null input is caught and returned as null.
     */
    public String subStringInView(String s) {
        try {
            if (s.length() > 26) {
                s = new StringBuffer().append("...").append(s.substring(s.length() - 26)).toString();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return s;
    }

    /**
     * Keeps the first 35 characters followed by "...", e.g. a 40-character string becomes 38
     * characters.
     */
    public String subString(String s) {
        try {
            if (s.length() > 35) {
                s = new StringBuffer().append(s.substring(0, 35)).append("...").toString();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return s;
    }

    private void runTask(String path) {
        // Each call replaces the static reference with a new task.
        loadFile = new LoadFileListTask(path);
        loadFile.execute();
    }

    private void getPositionAndOffset() {
        // Child 0 is the first attached row; its top is negative when it is partly scrolled off.
        // Nothing is recorded when the list is empty.
        LinearLayoutManager layoutManager = (LinearLayoutManager) recy.getLayoutManager();
        View v = layoutManager.getChildAt(0);
        if (v != null) {
            lastOffset = v.getTop();
            lastPosition = layoutManager.getPosition(v);
        }
    }

    private void scrollToPosition() {
        if (recy.getLayoutManager() != null && lastPosition >= 0) {
            ((LinearLayoutManager) recy.getLayoutManager()).scrollToPositionWithOffset(lastPosition, lastOffset);
        }
    }

    private void scrollToTopPosition() {
        // Jumps to the first row with no offset.
        if (recy.getLayoutManager() != null && lastPosition >= 0) {
            ((LinearLayoutManager) recy.getLayoutManager()).scrollToPositionWithOffset(0, 0);
        }
    }

    private void scrollTo(int position) {
        // position is the offset that updateData computed for the searched file.
        if (recy.getLayoutManager() != null && lastPosition >= 0) {
            ((LinearLayoutManager) recy.getLayoutManager()).scrollToPositionWithOffset(position, 0);
        }
    }

    private void onButtonClick() {
        create.setOnClickListener(new CreateClickListener());
        method.setOnClickListener(new SearchClickListener());
    }

    private void showSearchView() {
        // The search action sits on the negative button and cancel on the neutral one; the text
        // box starts with the last query.
        AlertDialog.Builder builder = new AlertDialog.Builder(DsSetting.activity);
        LinearLayout layout = (LinearLayout) DsSetting.activity.getLayoutInflater().inflate(R.layout.search_files, null);
        EditText edit = (EditText) layout.findViewById(R.id.search_files_edit);
        edit.setText(searchText);
        CheckBox childBox = (CheckBox) layout.findViewById(R.id.search_files_check);
        CheckBox caseBox = (CheckBox) layout.findViewById(R.id.search_files_big);
        builder.setView(layout);
        builder.setNegativeButton("搜索", new SearchConfirmClickListener(childBox, caseBox, edit));
        builder.setNeutralButton("取消", null);
        builder.show();
    }

    @Override
    public void onItemClick(CFile item) {
        // The back entry navigates like goBack, except that at the root, or with an unreadable
        // parent and no system-path access, it does nothing instead of exiting.
        if (item.isTag()) {
            if (!rootPath.equals("/")) {
                if (FileUtils.getCharNumInString(rootPath, "/") == 2) {
                    updateData("/");
                } else {
                    String p = new File(rootPath).getParent();
                    File file = new File(p);
                    if (file.exists() && file.canRead()) {
                        updateData(new StringBuffer().append(file.getPath()).append("/").toString());
                        scrollToPosition();
                    } else {
                        if (isCanReadSystemPath()) {
                            String tem = rootPath.substring(0, rootPath.lastIndexOf("/"));
                            updateData(tem.substring(0, tem.lastIndexOf("/") + 1));
                        }
                    }
                }
            }
        } else {
            // In check mode a tap flips the check, and changeButton recounts the selection.
            if (isOpenCheck()) {
                if (item.isCheck()) {
                    item.setIsCheck(false);
                } else {
                    item.setIsCheck(true);
                }
                adapter.notifyDataSetChanged();
                changeButton();
            } else {
                if (new File(item.getPath()).isFile()) {
                    getFileType(item);
                } else {
                    // Scrolls to the top before loading, so a newly entered folder starts at its
                    // first row.
                    scrollToTopPosition();
                    updateData(new StringBuffer().append(item.getPath()).append("/").toString());
                }
            }
        }
    }

    @Override
    public void onLongItemClick(CFile item) {
        List<CFile> list = getAllCheckFile();
        // With more than one entry checked, a long press deletes all checked entries; the pressed
        // entry only supplies the path given to FileOperation.
        if (list.size() > 1) {
            FileOperation operation = new FileOperation(DsSetting.activity, item.getPath());
            operation.setParentPath(rootPath);
            operation.deleteFiles(list);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(DsSetting.activity);
            builder.setTitle(item.getName());
            builder.setMessage("请选择需要的操作");
            // Text editing is offered only for regular files.
            if (new File(item.getPath()).isFile()) {
                builder.setPositiveButton("文本编辑", new EditClickListener(item));
            }
            builder.setNegativeButton("重命名", new RenameClickListener(item));
            builder.setNeutralButton("删除", new DeleteClickListener(item));
            builder.show();
        }
    }

    /**
     * Dispatches on the lowercased name, so Notes.TXT opens in the editor. Names matching none of
     * the extensions do nothing.
     */
    public void getFileType(CFile item) {
        String p = item.getName().toLowerCase();
        if (p.endsWith(".apk")) {
            FileOperation operation = new FileOperation(DsSetting.activity, item.getPath());
            operation.setParentPath(rootPath);
            operation.showApkOperationView();
        } else if (p.endsWith(".txt") || p.endsWith(".lua") || p.endsWith(".java") || p.endsWith(".log") || p.endsWith(".xml")) {
            // The shared editor instance is reused and pointed at this file before the switch.
            EditFileFragment fragment = EditFileFragment.getInstance();
            fragment.setFile(new File(item.getPath()));
            fragment.setFileName(item.getName());
            DsSetting.activity.switchConent(fragment);
        } else if (p.endsWith(".zip")) {
            ZipFolder folder = new ZipFolder(DsSetting.activity, item.getPath());
            folder.showZipFolder();
        }
    }

    @Override
    public void showDataView(List<File> datas) {
        RelativeLayout layout = (RelativeLayout) DsSetting.activity.getLayoutInflater().inflate(R.layout.zip_browser, null);
        TextView title = (TextView) layout.findViewById(R.id.zip_browser_title);
        title.setText(new StringBuffer().append("搜索结果(").append(datas.size()).append(")").toString());
        RecyclerView recy = (RecyclerView) layout.findViewById(R.id.zip_browser_recy);
        recy.setLayoutManager(new LinearLayoutManager(DsSetting.activity));
        recy.setHasFixedSize(true);
        SearchListAdapter adapter = new SearchListAdapter(DsSetting.activity);
        adapter.setOnSearchFilesDataListener(this);
        adapter.setData(datas);
        adapter.setRootPath(rootPath);
        recy.setAdapter(adapter);
        AlertDialog.Builder builder = new AlertDialog.Builder(DsSetting.activity);
        AlertDialog dialog = builder.create();
        dialog.setCancelable(false);
        dialog.setView(layout);
        dialog.setButton("关闭", new CloseClickListener());
        dialog.setButton3("清空", new ClearClickListener());
        adapter.setBuilder(dialog);
        dialog.show();
    }


    @Override
    public void updateView(File file) {
        updateData(new StringBuffer().append(file.getParent()).append("/").toString(), false, file.getName());
    }

    /**
     * Records the first visible row on every scroll-state change, so the last saved spot matches
     * where scrolling stopped.
     */
    class ScrollListener extends RecyclerView.OnScrollListener {

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            if (recyclerView.getLayoutManager() != null) {
                getPositionAndOffset();
            }
        }
    }

    /**
     * Used only for the first load from initView.
     */
    private class LoadFileListTask extends AsyncTask<String, Integer, String> {

        private String path;

        public LoadFileListTask(String p) {
            this.path = p;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the background work, so the subtitle shows the path
            // while it loads.
            setRootPath(path);
            DsSetting.activity.getToolbarSubTitle().setText(subStringInView(getRootPath()));
        }

        @Override
        protected String doInBackground(String... paths) {
            try {
                // With isView true only the data list is rebuilt off the UI thread; updateData
                // already catches its own exceptions.
                updateData(path, true, null);
            } catch (Exception e) {

            }
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            try {
                // Back on the UI thread, the list built in the background is handed to the
                // adapter.
                adapter.setData(data);
                adapter.notifyDataSetChanged();
                changeButton();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
        }
    }

    class CreateClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // The tag is set by changeButton and picks select-all, clear-all or create.
            if (create.getTag().toString().equals("check")) {
                setAllCheck();
            } else if (create.getTag().toString().equals("uncheck")) {
                setAllNoCheck();
            } else if (create.getTag().toString().equals("create")) {
                // Creates the new file or folder inside the folder on screen.
                FileOperation operation = new FileOperation(DsSetting.activity, rootPath);
                operation.setParentPath(rootPath);
                operation.showCreateNewFileDialog();
            }
        }
    }

    class SearchClickListener implements View.OnClickListener {

        @Override
        public void onClick(View arg0) {
            showSearchView();
        }

    }

    class RenameClickListener implements DialogInterface.OnClickListener {
        CFile item;

        RenameClickListener(CFile item) {
            this.item = item;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Renames the long-pressed entry, with the current folder given as its parent.
            FileOperation operation = new FileOperation(DsSetting.activity, item.getPath());
            operation.setParentPath(rootPath);
            operation.showRenameFileDialog();
        }

    }

    class EmptyClickListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialogInterface, int i) {

        }

    }

    class CloseClickListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialogInterface, int i) {

        }
    }

    class ClearClickListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialogInterface, int i) {

        }
    }

    class DeleteClickListener implements DialogInterface.OnClickListener {
        CFile item;

        DeleteClickListener(CFile item) {
            this.item = item;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Only the long-pressed entry is deleted, even when another single entry is checked.
            List<CFile> list = new ArrayList<CFile>();
            list.add(item);
            FileOperation operation = new FileOperation(DsSetting.activity, item.getPath());
            operation.setParentPath(rootPath);
            operation.deleteFiles(list);
        }

    }

    class SearchConfirmClickListener implements DialogInterface.OnClickListener {
        CheckBox childBox;
        CheckBox caseBox;
        EditText edit;

        SearchConfirmClickListener(CheckBox childBox, CheckBox caseBox, EditText edit) {
            this.childBox = childBox;
            this.caseBox = caseBox;
            this.edit = edit;
        }

        @Override
        public void onClick(DialogInterface arg0, int arg1) {
            // The task is configured before the text is checked, but it runs only when the query
            // is not empty.
            FindFilesTask task = new FindFilesTask(DsSetting.activity, rootPath);
            task.setOnSearchFilesDataListener(FileBrowserFragment.this);
            // childBox asks for subfolders to be searched and caseBox for case to be distinguished.
            task.setIsSearchChildFloder(childBox.isChecked());
            task.setIsDistinguish(caseBox.isChecked());
            if (edit.getText() == null || edit.getText().toString().equals("")) {
                CMessage.ToaInUiThreadShort("搜索内容为空!");
            } else {
                // The query is remembered so the next search dialog opens with it.
                searchText = edit.getText().toString();
                task.setSearchText(edit.getText().toString());
                task.execute();
            }
        }
    }

    class EditClickListener implements DialogInterface.OnClickListener {
        CFile item;

        EditClickListener(CFile item) {
            this.item = item;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Opens the long-pressed file in the shared editor instance.
            EditFileFragment fragment = EditFileFragment.getInstance();
            fragment.setFile(new File(item.getPath()));
            fragment.setFileName(item.getName());
            DsSetting.activity.switchConent(fragment);
        }

    }

}
