/*
 * Posts toasts and dialogs through DsSetting.activity.runOnUiThread, so background tasks can
 * report to the user; DsSetting.activity must be set first, and both calls return before the
 * message appears.
 */
package com.cc.dsmm.data;

import android.app.AlertDialog;
import android.widget.Toast;

/**
 * 在UI线程显示提示: 任何线程都可以调用
 */
public class CMessage {

	public static void ToaInUiThreadShort(final String msg) {
		DsSetting.activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(DsSetting.activity, msg, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * 没有按钮的对话框，title 可以为 null
	 */
	public static void DiaInUiThreadNoButton(final String title, final String msg) {
		DsSetting.activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(DsSetting.activity);
				if (title != null)
					builder.setTitle(title);
				builder.setMessage(msg);
				builder.show();
			}
		});
	}
}
