/*
 * Lists account entries that mix title rows and content rows, each inflated from its own layout.
 * getItemViewType derives the type from getTitle, and with two view types the list only recycles a
 * row into a position of the same type. That keeps the holder cast from the tag in getView
 * matching. Title rows also show an image when the entry is marked chosen.
 */
package com.belrero.gxetc.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lidroid.xutils.util.LogUtils;
import com.belrero.gxetc.R;
import com.belrero.gxetc.model.ModifyUserAccountMDL;
import com.belrero.gxetc.ui.AccountManagementActivity;

import java.util.List;

public class ModifyUserAccountAdapter extends BaseAdapter {

	private List<ModifyUserAccountMDL> list;
	private Context context;
	private AccountManagementActivity activity;

	// 布局类型总和
	private static final int TYPE_ITEM_COUNT = 2;
	// 布局标题类型
	private static final int TYPE_TITLE = 0;
	// 布局类型内容
	private static final int TYPE_CONTENT = 1;

	public ModifyUserAccountAdapter(AccountManagementActivity activity,
			Context context, List<ModifyUserAccountMDL> list) {
		this.list = list;
		this.context = context;
		this.activity = activity;
	}
	
	@Override
	public int getViewTypeCount() {
		return TYPE_ITEM_COUNT;
	}

	@Override
	public int getItemViewType(int position) {
		// An entry whose getTitle is true becomes type 0; all other entries become type 1.
		return list.get(position).getTitle() ? TYPE_TITLE : TYPE_CONTENT;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public ModifyUserAccountMDL getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TitleViewHolder holder_title;
		ContentViewHolder holder_content;
		int type = getItemViewType(position);
		switch (type) {
		case TYPE_TITLE:
			// A holder is created on each call, but the recycled path replaces it with the one
			// stored in the tag.
			holder_title = new TitleViewHolder();
			if (convertView == null) {
				convertView = View.inflate(context, R.layout.item_title, null);
				holder_title.tv_title = (TextView) convertView
						.findViewById(R.id.tv_title);
				holder_title.tv_image = (ImageView) convertView
						.findViewById(R.id.tv_image);
				// The image's visibility is set on both the new and the recycled path, because a
				// recycled title row may still show another entry's state. INVISIBLE keeps the
				// image's space in the layout.
				if (list.get(position).getChoosen()) {
					holder_title.tv_image.setVisibility(View.VISIBLE);
					LogUtils.i("AccountManagementActivity position = " + position + " tv_image visible!");
				} else {
					holder_title.tv_image.setVisibility(View.INVISIBLE);
				}
				convertView.setTag(holder_title);
			} else {
				holder_title = (TitleViewHolder) convertView.getTag();
				if (list.get(position).getChoosen()) {
					holder_title.tv_image.setVisibility(View.VISIBLE);
					LogUtils.i("AccountManagementActivity position = " + position + " tv_image visible!");
				} else {
					holder_title.tv_image.setVisibility(View.INVISIBLE);
				}
			}
			// Title rows show getContent as their heading text.
			holder_title.tv_title.setText(list.get(position).getContent());
			break;
		case TYPE_CONTENT:
			holder_content = new ContentViewHolder();
			if (convertView == null) {
				convertView = View.inflate(context, R.layout.item_list_app,
						null);
				holder_content.tv_car = (TextView) convertView
						.findViewById(R.id.tv_car);
				convertView.setTag(holder_content);
			} else {
				holder_content = (ContentViewHolder) convertView.getTag();
			}
			// Content rows show getContent in their single text field.
			holder_content.tv_car.setText(list.get(position).getContent());
			break;

		default:
			break;
		}

		return convertView;
	}

	public class TitleViewHolder {
		// 标题
		public TextView tv_title;
		public ImageView tv_image;
	}

	public class ContentViewHolder {
		// 内容
		public TextView tv_car;
	}

}
