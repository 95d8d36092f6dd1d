/*
 * Feeds a Gallery from an array of image strings. Each getView call builds a fresh full-size
 * MyImageView. When flag is "localimg", the string is converted with BitMapUtil.stringtoBitmap;
 * otherwise it goes to the shared ImageLoaderHelper to display.
 */
package com.belrero.gstbaselib.imageshow;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;

import com.belrero.lib.image.ImageLoaderHelper;

public class GalleryAdapter extends BaseAdapter {

	private Context context;

	String[] imageurls;
	String flag;

	ImageLoaderHelper imageloader = ImageLoaderHelper.getInstance();

	public GalleryAdapter(Context context, String[] imgurl, String flag) {
		this.context = context;
		this.imageurls = imgurl;
		this.flag = flag;
		// init runs on every construction with the supplied context.
		imageloader.init(context);
	}

	@Override
	public int getCount() {
		return imageurls.length;
	}

	@Override
	public Object getItem(int position) {
		return imageurls[position];
	}

	@Override
	public long getItemId(int position) {
		// The array index doubles as the item id.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is ignored, so every call allocates a new view.
		MyImageView imageView = new MyImageView(context);
		imageView.setLayoutParams(new Gallery.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// Only an exact "localimg" match takes this branch; null or any other flag uses the
		// loader.
		if ("localimg".equals(flag)) { // 如果是本地图片
			imageView.setImageBitmap(BitMapUtil.stringtoBitmap(imageurls[position]));
		} else {
			imageloader.display(imageView, imageurls[position]);
		}
		return imageView;
	}

}
