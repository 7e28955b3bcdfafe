/*
 * Extends EditText only to hold one extra string, set through setFileContent.
 */
package com.evdera.textwarrior.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * 文本编辑框: 一个多行 EditText，记住最近一次读入或保存的原始内容
 */
public class CodeEditor extends EditText {

	/**
	 * Starts as an empty string, not null.
	 */
	private String fileContent = "";

	public CodeEditor(Context context) {
		super(context);
	}

	public CodeEditor(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * 设置原始数据(读入或保存后的内容)
	 */
	public void setFileContent(String content) {
		this.fileContent = content;
	}
}
