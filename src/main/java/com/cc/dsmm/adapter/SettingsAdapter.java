/*
 * Renders CSetting entries as either a header row with an image (isTag true) or a toggle row with
 * a title, a description and a checkbox. Tapping the row or the checkbox flips the entry's check
 * flag, writes "true" or "false" under a setting key to the entry's path through WriteSetting, and
 * copies the value into the matching static DsSetting field. The key is chosen by matching the
 * entry's title against five fixed labels. Row taps call notifyDataSetChanged so the checkbox
 * redraws, while checkbox taps rely on the CheckBox having already changed itself.
 */
package com.cc.dsmm.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cc.dsmm.R;
import com.cc.dsmm.data.DsSetting;
import com.cc.dsmm.data.WriteSetting;
import com.cc.dsmm.entity.CSetting;

import java.util.ArrayList;
import java.util.List;

public class SettingsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Activity context;
    private List<CSetting> data;
    /**
     * View-type codes: ITEM for toggle rows, HEAD for header rows.
     */
    private static final int ITEM = 0;
    private static final int HEAD = 1;

    public SettingsAdapter(Activity context) {
        this.context = context;
        data = new ArrayList<>();
    }

    public void setData(List<CSetting> data) {
        this.data = data;
    }

    public List<CSetting> getData() {
        return data;
    }

    @Override
    public int getItemViewType(int position) {
        // With no data the default type from RecyclerView.Adapter is returned, which is 0, the
        // same value as ITEM.
        if (data == null || data.size() <= 0) return super.getItemViewType(position);
        CSetting dataBean = data.get(position);
        if (!dataBean.isTag()) return ITEM;
        else if (dataBean.isTag()) return HEAD;
        return super.getItemViewType(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (data.size() < 1) return null;
        else if (viewType == ITEM) {
            View view = LayoutInflater.from(context).inflate(R.layout.settings_item, parent, false);
            return new ItemViewHolder(view);
        } else if (viewType == HEAD) {
            View view = LayoutInflater.from(context).inflate(R.layout.settings_image, parent, false);
            return new HeadViewHolder(view);
        }
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Header rows are left as inflated; nothing is bound to them.
        if (holder instanceof ItemViewHolder) {
            ItemViewHolder item = (ItemViewHolder) holder;
            CSetting dataBean = data.get(position);
            item.title.setText(dataBean.getTitle());
            item.text.setText(dataBean.getDcs());
            // A new listener is built on each bind so a recycled row acts on the entry it now
            // shows.
            item.root.setOnClickListener(new RootClickListener(dataBean));
            OnListener(item, dataBean);
        }
    }

    @Override
    public int getItemCount() {
        return data.size();
    }


    public class ItemViewHolder extends RecyclerView.ViewHolder {
        TextView title, text;
        CheckBox check;
        RelativeLayout root;

        public ItemViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.settings_item_title);
            text = view.findViewById(R.id.settings_item_text);
            check = view.findViewById(R.id.settings_item_checkBox);
            root= view.findViewById(R.id.settings_item_RelativeLayout);
        }
    }

    public class HeadViewHolder extends RecyclerView.ViewHolder {
        ImageView image;

        public HeadViewHolder(View view) {
            super(view);
            image = view.findViewById(R.id.settings_image_src);
        }
    }

    /**
     * Sets the checkbox from the stored flag first, so a recycled checkbox shows this entry's
     * state, then attaches a listener with the key that matches the title.
     */
    private void OnListener(ItemViewHolder item, CSetting dataBean) {
        if (dataBean == null) return;
        item.check.setChecked(dataBean.getCheck());
        if (dataBean.getTitle().equals("显示隐藏文件")) {
            initCheck(item.check, dataBean, "show_hide_file");
        } else if (dataBean.getTitle().equals("载入自带模组")) {
            initCheck(item.check, dataBean, "load_mods");
        } else if (dataBean.getTitle().equals("自动启动游戏")) {
            initCheck(item.check, dataBean, "auto_start_game");
        } else if (dataBean.getTitle().equals("自动搜索模组")) {
            initCheck(item.check, dataBean, "auto_search");
        } else if (dataBean.getTitle().equals("验证数据包")) {
            initCheck(item.check, dataBean, "va_obb_data");
        }
    }


    /**
     * Flips the entry's flag, persists it and returns the new value; for example, an entry whose
     * check is true has "false" written and the call returns false. It writes with
     * DsSetting.activity as the context.
     */
    public boolean initCheck(CSetting dataBean, String name) {
        if (dataBean.getCheck()) {
            //设置未选中
            dataBean.setCheck(false);
            //写入设置
            WriteSetting.ModifySetting(dataBean.getPath(), name, "false", DsSetting.activity);
            return false;
        } else {
            //设置选中
            dataBean.setCheck(true);
            //写入设置
            WriteSetting.ModifySetting(dataBean.getPath(), name, "true", DsSetting.activity);
        }
        return true;
    }


    class RootClickListener implements View.OnClickListener {
        private final CSetting dataBean;

        RootClickListener(CSetting dataBean) {
            this.dataBean = dataBean;
        }

        @Override
        public void onClick(View v) {
            // Uses the same title-to-key mapping as OnListener, and stores the returned new value
            // in the matching DsSetting field.
            if (dataBean.getTitle().equals("显示隐藏文件")) {
                DsSetting.show_hide_file = initCheck(dataBean, "show_hide_file");
            } else if (dataBean.getTitle().equals("载入自带模组")) {
                DsSetting.load_mods = initCheck(dataBean, "load_mods");
            } else if (dataBean.getTitle().equals("自动启动游戏")) {
                DsSetting.auto_start_game = initCheck(dataBean, "auto_start_game");
            } else if (dataBean.getTitle().equals("自动搜索模组")) {
                DsSetting.auto_search = initCheck(dataBean, "auto_search");
            } else if (dataBean.getTitle().equals("验证数据包")) {
                DsSetting.va_obb_data = initCheck(dataBean, "va_obb_data");
            }
            // Redraws every row so the checkbox reflects the flipped flag; without it the box
            // keeps its old look until the row is bound again.
            notifyDataSetChanged();
        }

    }

    /**
     * This overload only attaches a listener, while the two-argument initCheck flips and writes
     * the setting at once.
     */
    public  void initCheck(CheckBox check, CSetting dataBean, String name) {
        check.setOnClickListener(new CheckClickListener(dataBean, name));
    }

    class CheckClickListener implements View.OnClickListener {

        private final CSetting dataBean;
        private final String name;

        CheckClickListener(CSetting dataBean, String name) {
            this.dataBean = dataBean;
            this.name = name;
        }

        @Override
        public void onClick(View v) {
            // The new state comes from the entry's flag, not from the CheckBox. Because the
            // CheckBox toggles itself on a click, the two change together as long as they matched
            // before the click.
            if (dataBean.getCheck()) {
                //设置未选中
                dataBean.setCheck(false);
                //写入设置
                WriteSetting.ModifySetting(dataBean.getPath(), name, "false", context);
                //修改状态
                changeSetting(name, false);
            } else {
                //设置选中
                dataBean.setCheck(true);
                //写入设置
                WriteSetting.ModifySetting(dataBean.getPath(), name, "true", context);
                //修改状态
                changeSetting(name, true);
            }
        }

    }

    /**
     * Maps a setting key to its static DsSetting field; a key that matches none of the five
     * changes nothing.
     */
    private void changeSetting(String name, boolean value) {
        if (name.equals("show_hide_file")) {
            DsSetting.show_hide_file = value;
        } else if (name.equals("load_mods")) {
            DsSetting.load_mods = value;
        } else if (name.equals("auto_start_game")) {
            DsSetting.auto_start_game = value;
        } else if (name.equals("auto_search")) {
            DsSetting.auto_search = value;
        } else if (name.equals("va_obb_data")) {
            DsSetting.va_obb_data = value;
        }
    }
}
