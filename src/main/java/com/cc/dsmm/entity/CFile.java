/*
 * Describes one row of a file list by its name and path, plus three independent UI flags.
 * Modification time and size are not stored: each call reads them from the file system through
 * FileUtils, so they reflect the file at call time.
 */
package com.cc.dsmm.entity;

import com.cc.dsmm.utils.FileUtils;

import java.io.File;

/**
 * 文件浏览器中的一行: 名称、路径，以及选中、高亮和标签(返回上一级)状态
 */
public class CFile {
	private String name;
	private String path;
	private boolean isCheck = false;
	private boolean isShow = false;
	private boolean isTag = false;

	public CFile(String name, String path) {
		this.name = name;
		this.path = path;
	}

	public String getName() {
		return this.name;
	}

	public String getPath() {
		return this.path;
	}

	//文件修改时间
	public String getTime() {
		// For a path that does not exist, File.lastModified() returns 0, and that 0 is what gets
		// formatted.
		return FileUtils.getFileTime(new File(path).lastModified());
	}

	//文件大小
	public String getSize() {
		return FileUtils.getFileSize(new File(path));
	}

	public void setIsCheck(boolean isCheck) {
		this.isCheck = isCheck;
	}

	public boolean isCheck() {
		return this.isCheck;
	}

	public void setIsShow(boolean isShow) {
		this.isShow = isShow;
	}

	public boolean isShow() {
		return this.isShow;
	}

	public void setIsTag(boolean isTag) {
		this.isTag = isTag;
	}

	public boolean isTag() {
		return this.isTag;
	}
}
