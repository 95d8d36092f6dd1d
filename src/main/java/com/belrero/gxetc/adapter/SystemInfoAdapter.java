/*
 * Binds each system message in a shared list to a row of three texts. Recycled rows are reused
 * through a ViewHolder kept in the row's tag.
 */
package com.belrero.gxetc.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belrero.gxetc.R;
import com.belrero.gxetc.model.InfoMDL;

import java.util.List;

/**
 * 系统消息列表. InfoFragment puts each system message's time in InfoMDL.cardNo, its title in
 * carNo and its content in charge.
 */
public class SystemInfoAdapter extends BaseAdapter {

	Context mContext;
	/**
	 * The list is held by reference, so changes in the caller's list appear after
	 * notifyDataSetChanged.
	 */
	List<InfoMDL> mylist;

	public SystemInfoAdapter(Context mContext, List<InfoMDL> mylist) {
		this.mContext = mContext;
		this.mylist = mylist;
	}

	@Override
	public int getCount() {
		return mylist.size();
	}

	@Override
	public Object getItem(int position) {
		return mylist.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids are not stable across list changes.
		return position;
	}

	class ViewHolder {
		TextView tvTime, tvTitle, tvContent;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Only a fresh row is inflated and looked up. Recycled rows reuse the holder from their
		// tag.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_system_info, parent, false);
			holder.tvTime = (TextView) convertView.findViewById(R.id.tv_system_info_time);
			holder.tvTitle = (TextView) convertView.findViewById(R.id.tv_system_info_title);
			holder.tvContent = (TextView) convertView.findViewById(R.id.tv_system_info_content);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Every text is set on each call, so a recycled row shows no stale values.
		InfoMDL mdl = mylist.get(position);
		holder.tvTime.setText(mdl.getCardNo());
		holder.tvTitle.setText(mdl.getCarNo());
		holder.tvContent.setText(mdl.getCharge());
		return convertView;
	}
}
