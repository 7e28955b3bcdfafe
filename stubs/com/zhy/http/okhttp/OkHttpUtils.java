// A small replacement written for this project: the okhttputils library is not served, so this holds
// only the members the app calls (OkHttpUtils.get().url(String).build().execute(Callback)), handing the
// request on to OkHttp 3 and the callback on to the Android main thread.
package com.zhy.http.okhttp;

import android.os.Handler;
import android.os.Looper;

import com.zhy.http.okhttp.builder.GetBuilder;

import okhttp3.OkHttpClient;

public class OkHttpUtils {

	private static OkHttpClient client;

	public static GetBuilder get() {
		return new GetBuilder();
	}

	/**
	 * This is static here, whereas the library reaches its client through
	 * OkHttpUtils.getInstance().getOkHttpClient().
	 */
	public static synchronized OkHttpClient getOkHttpClient() {
		if (client == null) {
			client = new OkHttpClient();
		}
		return client;
	}

	/**
	 * Runs the callback code on the Android main thread.
	 */
	public static void runOnMain(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}
}
