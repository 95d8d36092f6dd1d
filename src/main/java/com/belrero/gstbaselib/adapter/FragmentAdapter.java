/*
 * Feeds a pager from a fragment list supplied by the caller. Page i is list element i, and the
 * page count is the list size. Both are read live from the shared list.
 */
package com.belrero.gstbaselib.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

/***
 * Fragment页面容器：每页是列表中对应位置的Fragment
 */
public class FragmentAdapter extends FragmentPagerAdapter {

	private List<Fragment> mList;

	public FragmentAdapter(FragmentManager fm, List<Fragment> list) {
		super(fm);
		mList = list;
	}

	@Override
	public Fragment getItem(int position) {
		return mList.get(position);
	}

	@Override
	public int getCount() {
		return mList.size();
	}
}
