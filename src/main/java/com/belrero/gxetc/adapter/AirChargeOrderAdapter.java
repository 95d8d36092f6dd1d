/*
 * Binds charge order records to rows that show order number, time, status, amount due, channel and
 * amount. Recycled rows reuse a ViewHolder kept in the view tag. Each field is rewritten on every
 * bind, so data from an earlier position does not leak into a reused row.
 */
package com.belrero.gxetc.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belrero.gxetc.R;
import com.belrero.gxetc.model.AirChargeOrderMDL;

import java.util.List;

public class AirChargeOrderAdapter extends BaseAdapter{

	private Context mContext;
	List<AirChargeOrderMDL> mylist;

	public AirChargeOrderAdapter(Context context,List<AirChargeOrderMDL> list){
		this.mContext = context;
		this.mylist = list;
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
		return position;
	}

	@SuppressLint("SetTextI18n")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if(convertView == null){
			holder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.view_item_air_charge, null);
			holder.tv_order_number =convertView.findViewById(R.id.tv_order_number);
			holder.tv_time =convertView.findViewById(R.id.tv_time);
			holder.tv_state =convertView.findViewById(R.id.tv_state);
			holder.tv_tips =convertView.findViewById(R.id.tv_tips);
			holder.tv_channel =convertView.findViewById(R.id.tv_channel);
			holder.tv_amount =convertView.findViewById(R.id.tv_amount);
			convertView.setTag(holder);
		}else{
			holder=(ViewHolder)convertView.getTag();
		}

		AirChargeOrderMDL mdl = mylist.get(position);
		
		if(!TextUtils.isEmpty(mdl.getEtcTradeNo())) {
			holder.tv_order_number.setText("单号："+mdl.getEtcTradeNo());
		}else {
			holder.tv_order_number.setText("");
		}
		
		if(!TextUtils.isEmpty(mdl.getDepositTime())) {
			holder.tv_time.setText(mdl.getDepositTime());
		}else {
			holder.tv_time.setText("");
		}

		// One amount feeds two fields: the "amount due" tip here and the bare figure with a yuan
		// suffix below. For example, an amount of "50" gives "应付金额：50" and "50元".
		if(!TextUtils.isEmpty(mdl.getAmount())) {
			holder.tv_tips.setText("应付金额："+mdl.getAmount());
		}else {
			holder.tv_tips.setText("");
		}

		// The "--" placeholder is written first, so any stat other than "0", "1" or "2" still
		// replaces what a recycled row showed. That includes null, because equals is called on the
		// literal. "0" maps to success, "1" to failure and "2" to pending.
		holder.tv_state.setText("状态：--");
		String stat = mdl.getStat();
		if ("0".equals(stat)) {
			holder.tv_state.setText("状态：成功");
		}else if ("1".equals(stat)){
			holder.tv_state.setText("状态：失败");
		}else if ("2".equals(stat)){
			holder.tv_state.setText("状态：待处理");
		}


		if(!TextUtils.isEmpty(mdl.getAmount())) {
			holder.tv_amount.setText(mdl.getAmount()+"元");
		}else {
			holder.tv_amount.setText("");
		}

		// The channel is set directly, with no empty check as the other fields have.
		holder.tv_channel.setText(mdl.getChannel());
		
		return convertView;
	}
	
	class ViewHolder {
		TextView tv_order_number;
		TextView tv_time;
		TextView tv_state;
		TextView tv_tips;
		TextView tv_amount;
		TextView tv_channel;


	}

}
