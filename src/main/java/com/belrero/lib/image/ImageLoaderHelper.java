/*
 * Wraps one shared xUtils BitmapUtils that loads images from URLs into views with loading and
 * failure placeholders, and clears its memory and disk caches. getInstance lazily creates the
 * helper. One of the init overloads must run before display or the clear methods, because they use
 * the static context and BitmapUtils that init sets, and a later init replaces both.
 */
package com.belrero.lib.image;

import android.content.Context;
import android.view.View;

import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.bitmap.callback.BitmapLoadCallBack;
import com.belrero.gxetc.R;

public class ImageLoaderHelper {

	private static ImageLoaderHelper instance;
	private static BitmapUtils utils;// 用来加载图片
	private static Context mContext;

	public static ImageLoaderHelper getInstance() {
		if (instance == null)
			instance = new ImageLoaderHelper();
		return instance;
	}

	public void init(Context context) {
		mContext = context;
		utils = new BitmapUtils(mContext);
	}

	public void init(Context context, String cachePath) {
		mContext = context;
		utils = new BitmapUtils(mContext, cachePath);
	}

	public void display(View container, String url) {
		BitmapDisplayConfig bitmapConfig = new BitmapDisplayConfig();
		bitmapConfig.setLoadFailedDrawable(mContext.getResources().getDrawable(R.drawable.ic_base_loadnodata));
		bitmapConfig.setLoadingDrawable(mContext.getResources().getDrawable(R.drawable.ic_base_loadpic));
		utils.display(container, url, bitmapConfig);
	}

	public void display(View container, String url, int loadFailResId, int loadingResId, BitmapLoadCallBack<View> bitmapLoadCallBack) {
		BitmapDisplayConfig bitmapConfig = new BitmapDisplayConfig();
		// A zero resource id means the default placeholder, so a caller can override just one of
		// the two.
		loadFailResId = loadFailResId == 0 ? R.drawable.ic_base_loadnodata : loadFailResId;
		loadingResId = loadingResId == 0 ? R.drawable.ic_base_loadpic : loadingResId;
		bitmapConfig.setLoadFailedDrawable(mContext.getResources().getDrawable(loadFailResId));
		bitmapConfig.setLoadingDrawable(mContext.getResources().getDrawable(loadingResId));
		// A null callback selects the BitmapUtils overload without one.
		if (bitmapLoadCallBack == null)
			utils.display(container, url, bitmapConfig);
		else
			utils.display(container, url, bitmapConfig, bitmapLoadCallBack);
	}

	public void clearAll() {
		utils.clearCache();
		utils.clearDiskCache();
	}

	/**
	 * Removes this one URL from both the memory and the disk cache.
	 */
	public void clearUrl(String url) {
		utils.clearCache(url);
		utils.clearDiskCache(url);
	}
}
