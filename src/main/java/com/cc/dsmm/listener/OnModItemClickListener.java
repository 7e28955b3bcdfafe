/*
 * Callbacks for mod row taps, long taps and checkbox taps; a row tap also passes the CheckBox.
 */
package com.cc.dsmm.listener;

import android.widget.CheckBox;

import com.cc.dsmm.entity.CMod;

public interface OnModItemClickListener {
	void onItemClick(CMod cMod, CheckBox checkBox);

	void onLongItemClick(CMod cMod);

	void onCheckBoxClick(CMod cMod);
}
