/*
 * Binds cards to single-choice rows, each with a checkbox, and notifies the owning
 * CardChargeActivityV2 whenever the choice moves. The choose flag on each CardMDL holds the
 * selection. Checking a box clears that flag on all cards before setting it on the checked one.
 */
package com.belrero.gxetc.adapter;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.belrero.gxetc.R;
import com.belrero.gxetc.model.CardMDL;
import com.belrero.gxetc.ui.CardChargeActivityV2;

import java.util.List;

public class AirChooseAdapter_2 extends BaseAdapter {

	CardChargeActivityV2 mContext;
	List<CardMDL> mdls;

	public AirChooseAdapter_2(CardChargeActivityV2 context, List<CardMDL> list) {
		this.mContext = context;
		this.mdls = list;
	}

	@Override
	public int getCount() {
		return mdls.size();
	}

	@Override
	public Object getItem(int position) {
		return mdls.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// A fresh row is inflated every time instead of reusing convertView. Its checkbox has no
		// earlier listener when setChecked runs below, so binding never triggers the selection
		// logic.
		View view = LayoutInflater.from(mContext).inflate(R.layout.view_item_air_choose,  null);
		
		TextView tvCardno = (TextView) view.findViewById(R.id.tvCardno);
		TextView tvPlate = (TextView) view.findViewById(R.id.tvPlate);
		TextView tvType = (TextView) view.findViewById(R.id.tvType);
		CheckBox box = (CheckBox) view.findViewById(R.id.cb_chouse);
		
		CardMDL mdl = mdls.get(position);
		
		if(!TextUtils.isEmpty(mdl.getCardNo())) {
			tvCardno.setText(mdl.getCardNo());
		}else {
			tvCardno.setText("");
		}
		
		if(!TextUtils.isEmpty(mdl.getCarLicense())) {
			tvPlate.setText(mdl.getCarLicense());
		}else {
			tvPlate.setText("");
		}
			
		if(!TextUtils.isEmpty(mdl.getCardTypeStr())) {
			tvType.setText(mdl.getCardTypeStr());
		}else {
			tvType.setText("");
		}
		
		if(mdl.isChoose()){
			box.setChecked(true);
		}else{
			box.setChecked(false);
		}
		
		box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Changes on a card that is already chosen are dropped, so the chosen card cannot
				// be cleared by its own checkbox.
				if(mdls.get(position).isChoose()){
					return;
				}
				
				for(int i=0;i<mdls.size();i++){
					mdls.get(i).setChoose(false);
				}
				// After all flags are cleared, the tapped card takes isChecked. For example,
				// checking row 2 while row 0 is chosen leaves only row 2 chosen.
				mdls.get(position).setChoose(isChecked);				
				
				// The activity hears of the change before the redraw that moves the check mark.
				mContext.dataChange();
								
				notifyDataSetChanged();
			}
		});
		
		return view;
	}

}
