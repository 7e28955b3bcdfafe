/*
 * Callbacks for a short tap and a long tap on an Apache Ant ZipEntry.
 */
package com.cc.dsmm.listener;

import org.apache.tools.zip.ZipEntry;

public interface OnZipFolderItemClickListener {
	void onItemClick(ZipEntry zipEntry);

	void onLongItemClick(ZipEntry zipEntry);
}
