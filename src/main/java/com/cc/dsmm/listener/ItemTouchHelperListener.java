/*
 * Callback for a swiped row, passing its holder and adapter position.
 */
package com.cc.dsmm.listener;

import android.support.v7.widget.RecyclerView;

public interface ItemTouchHelperListener {
	void onItemChecked(RecyclerView.ViewHolder holder, int position);
}
