/*
 * Shows a list of two-string rows in a RecyclerView, putting each row's first string in the name
 * view and its second in the title view. Long-pressing either view copies that string, trimmed, to
 * the clipboard and shows a short toast through CMessage. The rows come from setDataList. paste
 * reads clipboard text back, trimmed.
 */
package com.cc.dsmm.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.ClipboardManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cc.dsmm.R;
import com.cc.dsmm.data.CMessage;

import java.util.ArrayList;
import java.util.List;

public class ModInfoAdapter extends RecyclerView.Adapter<ModInfoAdapter.TagViewHolder> {
    private Context mContext;
    /**
     * Each element is one row: index 0 is the name and index 1 the title text, so an array with
     * fewer than two entries throws when it is bound.
     */
    private List<String[]> data;


    public ModInfoAdapter(Context context) {
        this.mContext = context;
        data = new ArrayList<>();
    }

    /**
     * The list is held by reference and not copied, so later changes the caller makes to it show
     * up on the next bind.
     */
    public void setDataList(List<String[]> dataList) {
        data = dataList;
    }

    @Override
    public TagViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.show_mod_item, parent, false);
        return new TagViewHolder(view);
    }

    @Override
    public void onBindViewHolder(TagViewHolder holder, int position) {
        final String[] strings = data.get(position);
        holder.name.setText(strings[0]);
        holder.title.setText(strings[1]);
        // New listeners are built on each bind so a recycled holder copies the row it now shows,
        // not the row it showed earlier.
        holder.name.setOnLongClickListener(new CopyNameListener(strings));
        holder.title.setOnLongClickListener(new CopyTitleListener(strings));

    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    public class TagViewHolder extends RecyclerView.ViewHolder {
        TextView name,title;

        public TagViewHolder(View view) {
            super(view);
            name= view.findViewById(R.id.show_mod_item_name);
            title= view.findViewById(R.id.show_mod_item_text);
        }
    }

    /**
     * Trims before storing, so " abc " goes to the clipboard as "abc"; it uses the older
     * android.text.ClipboardManager text API.
     */
    public void copy(String content) {//复制文字

        ClipboardManager cm = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
        cm.setText(content.trim());

    }

    public String paste() //粘贴剪贴板上文字
    {
        ClipboardManager cm = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
        // An empty clipboard, or one holding no text, gives an empty string.
        CharSequence text = cm.getText();
        return text == null ? "" : text.toString().trim();
    }

    class CopyTitleListener implements View.OnLongClickListener {
        private final String[] strings;

        CopyTitleListener(String[] strings) {
            this.strings = strings;
        }

        @Override
        public boolean onLongClick(View v) {
            // Returning true consumes the long press, so no ordinary click follows it.
            copy(strings[1]);
            CMessage.ToaInUiThreadShort("已复制至剪贴板");
            return true;
        }
    }
    class CopyNameListener implements View.OnLongClickListener {
        private final String[] strings;

        CopyNameListener(String[] strings) {
            this.strings = strings;
        }

        @Override
        public boolean onLongClick(View v) {
            copy(strings[0]);
            CMessage.ToaInUiThreadShort("已复制至剪贴板");
            return true;
        }
    }
}
