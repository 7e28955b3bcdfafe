/*
 * Only the two XML-inflation constructors exist, so it can be declared in layouts but not built
 * from a Context alone.
 */
package com.cc.dsmm.base;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * 页面底部的浮动按钮，只用到 Button 自身的功能
 */
public class MoveButton extends Button {

	public MoveButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MoveButton(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}
}
