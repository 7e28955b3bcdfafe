/*
 * Base for every page: holds the name MainActivity puts in the title, requires initView, and gives
 * an empty refresh handler that pages may override.
 */
package com.cc.dsmm.base;

import android.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;

/**
 * 所有页面的基类: 名称显示在标题栏上
 */
public abstract class BaseFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

	private String name;

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return this.name;
	}

	public abstract void initView();

	@Override
	public void onRefresh() {
	}
}
