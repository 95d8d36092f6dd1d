/*
 * Serves a list of views to a gallery as an endless strip: while the list has entries, the count
 * is Integer.MAX_VALUE and each position wraps back onto the list. Each view is sized from the
 * screen width when it is first handed out.
 */
package com.belrero.gxetc.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;

import com.belrero.gxetc.widget.AnimatedSizingGallery;
import com.belrero.lib.sys.SystemUtil;

import java.util.List;

public class GalleryAdapter extends BaseAdapter {

	private Context mContext;
	private List<View> MainGalleryView;
	private int GalleryHeight;
	AnimatedSizingGallery gallery;
	public GalleryAdapter(Context context,List<View> coll,int height, AnimatedSizingGallery gallery) {
		this.mContext = context;
		this.MainGalleryView = coll;
		this.GalleryHeight = height;
		this.gallery = gallery;
	}

	@Override
	public int getCount() {
		// An empty or null list reports zero rows, so getView never divides by a zero size.
		return (MainGalleryView != null && !MainGalleryView.isEmpty()) ? Integer.MAX_VALUE: 0;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}
	
	@Override
	public View getView(int position, View convertVview, ViewGroup parent) {
		View view = convertVview;
		if (view == null) {
			// Position wraps by modulo, so with three views position 7 maps to index 1.
			view = MainGalleryView.get(position % MainGalleryView.size());
			// The context must be an Activity, since it is cast here to read the screen width.
			double screenWidth = SystemUtil.getScreenWidth(((Activity)mContext));
			// height is 40% of the screen width, capped at the gallery height
			double mgaincderViewWidth = screenWidth * 0.4;
			if(mgaincderViewWidth>GalleryHeight){
				mgaincderViewWidth = GalleryHeight;
			}
			// On a 1080-pixel-wide screen the width is 648, and the height is 432 unless the
			// gallery height is smaller.
			Gallery.LayoutParams lp = new Gallery.LayoutParams((int) (screenWidth*0.6), (int) mgaincderViewWidth);
			view.setLayoutParams(lp);
		}
		return view;
	}

}
