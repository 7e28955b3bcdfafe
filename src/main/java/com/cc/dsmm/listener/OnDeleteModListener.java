/*
 * Receives the list positions of deleted mods after a delete task finishes.
 */
package com.cc.dsmm.listener;

import java.util.List;

public interface OnDeleteModListener {
	void onDeleteMods(List<Integer> position);
}
