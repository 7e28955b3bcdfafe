/*
 * Callbacks to show a list of found files and to update for one file.
 */
package com.cc.dsmm.listener;

import java.io.File;
import java.util.List;

public interface OnSearchFilesDataListener {
	void showDataView(List<File> datas);

	void updateView(File file);
}
