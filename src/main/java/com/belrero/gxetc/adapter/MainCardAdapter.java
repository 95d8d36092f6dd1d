/*
 * Pages through a fixed list of views. Each page is the list's view at that position: it is added
 * to the container when created and removed when destroyed. isViewFromObject compares by identity
 * because the view itself serves as the page key.
 */
package com.belrero.gxetc.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public class MainCardAdapter extends PagerAdapter {
	private List<View> mViewCache;
	private Context mContext;

	public MainCardAdapter(Context context, List<View> mViewCache) {
		this.mViewCache = mViewCache;
		this.mContext = context;
	}
	
	//有多少个切换页面
	@Override
	public int getCount() {
		return mViewCache.size();
	}
	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}
	
	//初始化一个view
	@Override  
	public Object instantiateItem(ViewGroup container, int position) {
		// The same instance is added and returned, so the key handed back to the pager is the page
		// view itself.
		container.addView(mViewCache.get(position));
		return mViewCache.get(position);
	}
	
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View)object);
	}

}
