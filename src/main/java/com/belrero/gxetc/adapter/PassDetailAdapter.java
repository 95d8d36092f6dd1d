/*
 * Renders PassDetailMDL trip records as rows with entry station and time, exit station and time,
 * settlement date and fee, reusing row views through a ViewHolder kept in the tag.
 */
package com.belrero.gxetc.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belrero.gxetc.R;
import com.belrero.gxetc.model.PassDetailMDL;

import java.util.List;

public class PassDetailAdapter extends BaseAdapter{

	
	Context mContext;
	List<PassDetailMDL> mylist;
	
	public PassDetailAdapter(Context context,List<PassDetailMDL> list){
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
			convertView=LayoutInflater.from(mContext).inflate(R.layout.view_item_pass_detail, null);
			vh.tvEnter=(TextView)convertView.findViewById(R.id.tvEnter);
			vh.tvExit=(TextView)convertView.findViewById(R.id.tvExit);
			vh.tvClearDate=(TextView)convertView.findViewById(R.id.tvClearDate);
			vh.tvMoney=(TextView)convertView.findViewById(R.id.tvMoney);
			convertView.setTag(vh);
		}else{
			vh=(ViewHolder)convertView.getTag();
		}
		PassDetailMDL mdl= mylist.get(position);
		// Fields are concatenated without emptiness checks, so a null value appears as the text
		// null; each line keeps its label prefix, and three spaces separate station from time.
		vh.tvEnter.setText("入站："+mdl.enStation+"   "+mdl.entimeStr);
		vh.tvExit.setText("出站："+mdl.exstation+"   "+mdl.extimeStr);
		vh.tvClearDate.setText("结算时间："+mdl.clearDate);
		// The fee only gets the 元 suffix appended, e.g. a fee of 12.5 shows as "12.5元".
		vh.tvMoney.setText(mdl.fee+"元");
		return convertView;
	}
	
	class ViewHolder {
		TextView tvEnter;
		TextView tvExit;
		TextView tvClearDate;
		TextView tvMoney;
	}

}
