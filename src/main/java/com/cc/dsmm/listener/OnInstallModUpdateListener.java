/*
 * Receives a list of CMod results through onInstallModUpdate.
 */
package com.cc.dsmm.listener;

import com.cc.dsmm.entity.CMod;

import java.util.List;

public interface OnInstallModUpdateListener {
	void onInstallModUpdate(List<CMod> result);
}
