/*
 * Binds a list of NFCMDL records into ListView rows, each showing brand, model, OS version and two
 * capability flags. getView inflates view_item_nfc only when no recycled view is offered and
 * caches its five TextViews in a ViewHolder stored as the view's tag. On every call it rewrites
 * all five fields from the record at that position.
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
import com.belrero.gxetc.model.NFCMDL;

import java.util.List;

public class NFCAcceptAdapter extends BaseAdapter{

	
	Context mContext;
	List<NFCMDL> mylist;
	
	public NFCAcceptAdapter(Context context,List<NFCMDL> list){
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

	/**
	 * Row ids are just positions, so an id follows the slot in the list, not the record that fills
	 * it.
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder vh=null;
		if(convertView==null){
			vh=new ViewHolder();
			convertView=LayoutInflater.from(mContext).inflate(R.layout.view_item_nfc, null);
			vh.tv_brand=(TextView)convertView.findViewById(R.id.tv_brand);
			vh.tv_model=(TextView)convertView.findViewById(R.id.tv_model);
			vh.tv_androidVersion=(TextView)convertView.findViewById(R.id.tv_androidVersion);
			vh.tv_readCard=(TextView)convertView.findViewById(R.id.tv_readCard);
			vh.tv_recharge=(TextView)convertView.findViewById(R.id.tv_recharge);
			convertView.setTag(vh);
		}else{
			vh=(ViewHolder)convertView.getTag();
		}
		NFCMDL mdl= mylist.get(position);
		// Every field is set on both branches, so a recycled row never keeps text left over from
		// the record it showed before.
		if(!TextUtils.isEmpty(mdl.getBrand())){
			vh.tv_brand.setText(mdl.getBrand());
		}else{
			vh.tv_brand.setText("");
		}
		if(!TextUtils.isEmpty(mdl.getModel())){
			vh.tv_model.setText(mdl.getModel());
		}else{
			vh.tv_model.setText("");
		}
		if(!TextUtils.isEmpty(mdl.getOsVersion())){
			vh.tv_androidVersion.setText(mdl.getOsVersion());
		}else{
			vh.tv_androidVersion.setText("");
		}
		// The flag string must be exactly "true" for the cell to show 是; "True", "false", an empty
		// string or null all leave the cell blank.
		if(!TextUtils.isEmpty(mdl.getCanReadCard())&&mdl.getCanReadCard().equals("true")){
			vh.tv_readCard.setText("是");
		}else{
			vh.tv_readCard.setText("");
		}
		if(!TextUtils.isEmpty(mdl.getCanRecharge())&&mdl.getCanRecharge().equals("true")){
			vh.tv_recharge.setText("是");
		}else{
			vh.tv_recharge.setText("");
		}
		return convertView;
	}
	
	class ViewHolder {
		TextView tv_brand;
		TextView tv_model;
		TextView tv_androidVersion;
		TextView tv_readCard;
		TextView tv_recharge;
	}

}
