// A small replacement written for this project (see OkHttpUtils): sends the GET through OkHttp 3 and
// hands the result to the Callback on the main thread; a reply other than 2xx counts as an error.
package com.zhy.http.okhttp.request;

import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.Callback;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

public class RequestCall {

	/**
	 * The request id handed to the callback; no caller sets or reads one, so it is 0.
	 */
	private final int id = 0;

	private final String url;

	public RequestCall(String url) {
		this.url = url;
	}

	/**
	 * A bad url throws here, before anything is sent.
	 */
	public void execute(final Callback callback) {
		Request request = new Request.Builder().url(url).get().build();
		OkHttpUtils.getOkHttpClient().newCall(request).enqueue(new okhttp3.Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				sendError(callback, call, e);
			}

			@Override
			public void onResponse(Call call, Response response) {
				try {
					// The library asks the callback's validateReponse, which checks isSuccessful
					// by default; here the check is fixed.
					if (!response.isSuccessful()) {
						sendError(callback, call, new IOException("HTTP " + response.code()));
						return;
					}
					// The id is always 0 here, where the library passes the id set on the builder.
					final Object result = callback.parseNetworkResponse(response, id);
					OkHttpUtils.runOnMain(new Runnable() {
						@Override
						public void run() {
							callback.onResponse(result, id);
						}
					});
				} catch (Exception e) {
					sendError(callback, call, e);
				} finally {
					response.close();
				}
			}
		});
	}

	private void sendError(final Callback callback, final Call call, final Exception e) {
		OkHttpUtils.runOnMain(new Runnable() {
			@Override
			public void run() {
				callback.onError(call, e, id);
			}
		});
	}
}
