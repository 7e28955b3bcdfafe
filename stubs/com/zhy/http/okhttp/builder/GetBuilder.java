// A small replacement written for this project (see OkHttpUtils): the GET builder with only url and build.
package com.zhy.http.okhttp.builder;

import com.zhy.http.okhttp.request.RequestCall;

public class GetBuilder {

	private String url;

	public GetBuilder url(String url) {
		this.url = url;
		return this;
	}

	/**
	 * Unlike the library's builder, this one has no params, headers or id.
	 */
	public RequestCall build() {
		return new RequestCall(url);
	}
}
