/*
 * Fills ListView rows from NetworkMDL records with a point name, address and distance, reading the
 * model's public fields directly. Rows are inflated from view_item_network_near only when no
 * recycled view is offered. The holder kept in the view tag supplies the three TextViews, and each
 * bind overwrites all of them.
 */
package com.belrero.gxetc.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belrero.gxetc.R;
import com.belrero.gxetc.model.NetworkMDL;

import java.util.List;

public class NetworkNearAdapter extends BaseAdapter{

	
	Context mContext;
	List<NetworkMDL> mylist;
	
	public NetworkNearAdapter(Context context,List<NetworkMDL> list){
		this.mContext=context;
		this.mylist=list;
	}
	
	@Override
	public int getCount() {
		return mylist.size();
	}

	@Override
	public Object getItem(int arg0) {
		return mylist.get(arg0);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder vh=null;
		if(convertView==null){
			vh=new ViewHolder();
			convertView=LayoutInflater.from(mContext).inflate(R.layout.view_item_network_near, null);
			vh.tv_name=(TextView)convertView.findViewById(R.id.tv_name);
			vh.tv_address=(TextView)convertView.findViewById(R.id.tv_address);
			vh.tv_dis=(TextView)convertView.findViewById(R.id.tv_dis);
			
			convertView.setTag(vh);
		}else{
			vh=(ViewHolder)convertView.getTag();
		}
		NetworkMDL mdl= mylist.get(position);
		if(!TextUtils.isEmpty(mdl.businessPointName)){
			String value = "";
			// With a non-empty businessType the name gets a suffix chosen by code: "1" appends
			// "-自营网点", "2" appends "-合作网点", and "0", "3" or any other code append nothing, e.g.
			// name "A" with type "2" shows "A-合作网点".
			if (!TextUtils.isEmpty(mdl.businessType)) {
				if (mdl.businessType.equals("1")) {
					value = "-自营网点";
				} else if (mdl.businessType.equals("2")) {
					value = "-合作网点";
				} else if (mdl.businessType.equals("0")) {
					value = "";
				} else if (mdl.businessType.equals("3")) {
					value = "";
				}
				value = mdl.businessPointName + value;
				vh.tv_name.setText(value);
			} else {
				// An empty or null businessType shows the bare name with no suffix.
				vh.tv_name.setText(mdl.businessPointName);
			}
		}else{
			vh.tv_name.setText("");
		}
		if(!TextUtils.isEmpty(mdl.businessPointAddress)){
			vh.tv_address.setText(mdl.businessPointAddress);
		}else{
			vh.tv_address.setText("");
		}
		// distance is shown exactly as given, with no unit or formatting added here.
		if(!TextUtils.isEmpty(mdl.distance)){
			vh.tv_dis.setText(mdl.distance);
		}else{
			vh.tv_dis.setText("");
		}
		return convertView;
	}
	
	class ViewHolder {
		TextView tv_name;
		TextView tv_address;
		TextView tv_dis;
	}

}
