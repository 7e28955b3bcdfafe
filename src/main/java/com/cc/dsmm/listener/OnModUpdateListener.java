/*
 * Delivers the loaded path map, row list and tag rows to the list owner.
 */
package com.cc.dsmm.listener;

import com.cc.dsmm.entity.CMod;

import java.util.List;
import java.util.Map;

public interface OnModUpdateListener {
	void onModUpdate(Map<String, CMod> dataPath, List<CMod> data, List<CMod> tag);
}
