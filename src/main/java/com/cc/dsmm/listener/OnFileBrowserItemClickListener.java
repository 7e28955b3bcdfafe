/*
 * Callbacks for a short tap and a long tap on a CFile row.
 */
package com.cc.dsmm.listener;

import com.cc.dsmm.entity.CFile;

public interface OnFileBrowserItemClickListener {
	void onItemClick(CFile item);

	void onLongItemClick(CFile item);
}
