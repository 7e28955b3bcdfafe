/*
 * Callbacks for a tap on a mod row and a tap on its checkbox.
 */
package com.cc.dsmm.listener;

import com.cc.dsmm.entity.CMod;

public interface OnDeleteModItemClickListener {
	void onItemClick(CMod mod);

	void onCheckBoxClick(CMod mod);
}
