/*
 * Shows card rows, each with a card number, a plate and one amount shared by all rows, in a
 * ListView. A row's TextViews are cached in a ViewHolder stored as the view's tag, so getView
 * inflates a layout only when no convertView is passed in.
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
import com.belrero.gxetc.model.CardMDL;

import java.util.List;

public class AirCardAdapter extends BaseAdapter{

	Context mContext;
	List<CardMDL> mylist;
	
	/**
	 * This is the amount text for every row, not for each card. With the default "100", each row
	 * reads "￥100.00". It is public, so code holding the adapter can change it before rows are
	 * rebound.
	 */
	public String money="100";
	
	public  AirCardAdapter(Context context,List<CardMDL> list){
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
			convertView = LayoutInflater.from(mContext).inflate(R.layout.view_item_air_card, null);
			holder.tvCardno =convertView.findViewById(R.id.tvCardno);
			holder.tvPlate =convertView.findViewById(R.id.tvPlate);
			holder.tvMoney =convertView.findViewById(R.id.tvMoney);
			convertView.setTag(holder);
		}else{
			holder=(ViewHolder)convertView.getTag();
		}

		CardMDL mdl = mylist.get(position);
		
		// A missing field is reset to empty text, so a recycled row never keeps the previous
		// card's values.
		if(!TextUtils.isEmpty(mdl.getCardNo())) {
			holder.tvCardno.setText(mdl.getCardNo());
		}else {
			holder.tvCardno.setText("");
		}
		
		if(!TextUtils.isEmpty(mdl.getCarLicense())) {
			holder.tvPlate.setText(mdl.getCarLicense());
		}else {
			holder.tvPlate.setText("");
		}
		holder.tvMoney.setText("￥"+money+".00");
		
		return convertView;
	}
	
	class ViewHolder {
		TextView tvCardno;
		TextView tvPlate;
		TextView tvMoney;
	}

}
