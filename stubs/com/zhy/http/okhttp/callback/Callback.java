// A small replacement written for this project (see OkHttpUtils): the callback base, reading the reply on
// the network thread and answering on the main thread.
package com.zhy.http.okhttp.callback;

import okhttp3.Call;
import okhttp3.Response;

/**
 * Unlike the library's Callback, this one has no onBefore, onAfter or inProgress hooks.
 */
public abstract class Callback<T> {

	public abstract T parseNetworkResponse(Response response, int id) throws Exception;

	public abstract void onError(Call call, Exception e, int id);

	public abstract void onResponse(T response, int id);
}
