/*
 * Lists cards for single selection, with a checkbox on each row, and reports each new choice to
 * the owning CardChargeActivity. The selection lives in the choose flag of each CardMDL. Checking
 * a box clears that flag on every card, then sets it on the checked one.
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
import com.belrero.gxetc.ui.CardChargeActivity;

import java.util.List;

public class AirChooseAdapter extends BaseAdapter {

	CardChargeActivity mContext;
	List<CardMDL> mdls;

	public AirChooseAdapter(CardChargeActivity context, List<CardMDL> list) {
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
		// convertView is ignored and a new row is inflated on each call. Each checkbox therefore
		// starts with no listener, so the setChecked call below cannot fire an earlier one.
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
				// A change on a card that is already chosen is ignored, so the chosen card stays
				// chosen in the data.
				if(mdls.get(position).isChoose()){
					return;
				}
				
				for(int i=0;i<mdls.size();i++){
					mdls.get(i).setChoose(false);
				}
				mdls.get(position).setChoose(isChecked);				
				
				// The activity is told first. Then the list is redrawn, so the previously chosen
				// row shows unchecked.
				mContext.dataChange();
								
				notifyDataSetChanged();
			}
		});
		
		return view;
	}

}
