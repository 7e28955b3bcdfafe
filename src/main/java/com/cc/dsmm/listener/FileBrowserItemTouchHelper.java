/*
 * Swipe callback for the file list. A left or right swipe on any row reports that row's holder and
 * adapter position to the ItemTouchHelperListener given in the constructor. Dragging is disabled,
 * because no drag directions are set and onMove always returns false.
 */
package com.cc.dsmm.listener;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

/**
 * 文件列表的滑动监听: 左右滑动一行即选中该行，不支持拖动
 */
public class FileBrowserItemTouchHelper extends ItemTouchHelper.Callback {

	private ItemTouchHelperListener listener;

	public FileBrowserItemTouchHelper(ItemTouchHelperListener listener) {
		this.listener = listener;
	}

	@Override
	public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
		// The first argument, 0, is the drag flags, so only horizontal swipes are enabled.
		return makeMovementFlags(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT);
	}

	@Override
	public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
		return false;
	}

	@Override
	public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
		listener.onItemChecked(viewHolder, viewHolder.getAdapterPosition());
	}
}
