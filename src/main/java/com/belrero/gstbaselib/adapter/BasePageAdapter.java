/*
 * Serves a fixed list of ready-made views as ViewPager pages, where each page's key object is the
 * view itself. instantiateItem adds the list view to the pager and returns it, isViewFromObject
 * matches by identity, and destroyItem removes it again. Pager state is not saved or restored.
 */
package com.belrero.gstbaselib.adapter;

import android.content.Context;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/***
 * 页面容器
 * @类名：BasePageAdapter
 */
public class BasePageAdapter extends PagerAdapter{
	
	private List<? extends View> mList;
	
	private Context mContext;
	
	public BasePageAdapter(Context context, List<? extends View> list){
		mContext = context;
		mList = list;
	}

	@Override
	public int getCount() {
		return mList.size();
	}
	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Page keys are the list's own views, so a reference comparison is enough.
		return view == object;
	}
	
	@Override
	public void destroyItem(View container, int position, Object object) {
		// With one page or fewer the view is never removed from the pager.
		if(mList.size() > 1) ((ViewPager) container).removeView((View) mList.get(position));
	}
	
	@Override
	public Object instantiateItem(View container, int position) {
		((ViewPager) container).addView((View) mList.get(position));
		// The returned key is the same object that isViewFromObject later compares against the
		// page view.
		return mList.get(position);
    }

	@Override
	public void finishUpdate(View container) {}
	
	@Override
	public void finishUpdate(ViewGroup container) {}
	
	@Override
	public void restoreState(Parcelable state, ClassLoader loader) {
		
	}

	@Override
	public Parcelable saveState() {
		return null;
	}

	@Override
	public void startUpdate(View container) {
		
	}

}
