/*
 * Shows the user's cards, one row each with the card number as returned by SecurityUtil.getCardNo,
 * the plate, the card type and a lost-report control. Rows are recycled through a ViewHolder
 * stored as the tag. The two tappable fields open AccountDetailActivity or CardLostActivity with
 * the row's CardMDL in the extras.
 */
package com.belrero.gxetc.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belrero.gxetc.R;
import com.belrero.gxetc.model.CardMDL;
import com.belrero.gxetc.ui.AccountDetailActivity;
import com.belrero.gxetc.ui.CardLostActivity;
import com.belrero.gxetc.utils.SecurityUtil;

import java.util.List;

public class MyCardAdapter extends BaseAdapter {
	
	Context mContext;
	List<CardMDL> mylist;
	
	public MyCardAdapter(Context mContext,List<CardMDL> mylist){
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
		return position;
	}
	class ViewHolder {
		TextView tvCardno,tvPlate,tvType,tvCharge,tvLost;
	}
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.view_item_my_card, null);
			holder.tvCardno = convertView.findViewById(R.id.tvCardno);
			holder.tvPlate = convertView.findViewById(R.id.tvPlate);
			holder.tvType = convertView.findViewById(R.id.tvType);
			holder.tvCharge = convertView.findViewById(R.id.tvCharge);
			holder.tvLost = convertView.findViewById(R.id.tvLost);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		CardMDL mdl = mylist.get(position);
		
		// Each text falls back to "" when its value is empty, so a recycled row never keeps the
		// previous card's text.
		if(!TextUtils.isEmpty(mdl.getCardNo())){
			String cardNo = SecurityUtil.getCardNo(mdl.getCardNo());
			holder.tvCardno.setText(cardNo);
		}else
			holder.tvCardno.setText("");
		if(!TextUtils.isEmpty(mdl.getCarLicense())){
			holder.tvPlate.setText(mdl.getCarLicense());
		}else
			holder.tvPlate.setText("");
		if(!TextUtils.isEmpty(mdl.getCardTypeStr()))
			holder.tvType.setText(mdl.getCardTypeStr());
		else
			holder.tvType.setText("");
		
		// Only the exact status "未挂失" (not reported lost) shows the "挂失" label with
		// ic_mycard_lost. Any other status, empty included, shows "挂失中" with ic_mycard_lost1.
		if(!TextUtils.isEmpty(mdl.getCardStopTypeStr())&&mdl.getCardStopTypeStr().equals("未挂失")){
			holder.tvLost.setText("挂失");
			Drawable drawable_lost = mContext.getResources().getDrawable(R.drawable.ic_mycard_lost);
			// setCompoundDrawables draws with the drawable's own bounds, so they are set to its
			// minimum size; without this the icon would not appear.
			drawable_lost.setBounds(0, 0, drawable_lost.getMinimumWidth(), drawable_lost.getMinimumHeight());
			holder.tvLost.setCompoundDrawables(null, drawable_lost,null,null);
		}else{
			holder.tvLost.setText("挂失中");
			Drawable drawable_lost = mContext.getResources().getDrawable(R.drawable.ic_mycard_lost1);
			drawable_lost.setBounds(0, 0, drawable_lost.getMinimumWidth(), drawable_lost.getMinimumHeight());
			holder.tvLost.setCompoundDrawables(null, drawable_lost,null,null);
		}
		// Listeners are replaced on every bind and capture the final position, so a recycled row
		// opens the card now at that position.
		holder.tvCharge.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext,AccountDetailActivity.class);
				Bundle bundle =new Bundle();
				// The key "carNo" carries the card number and "name" carries the plate, alongside
				// the whole model under "mdl".
				bundle.putString("carNo", mylist.get(position).getCardNo());
				bundle.putString("name", mylist.get(position).getCarLicense());
				bundle.putSerializable("mdl", mylist.get(position));
				intent.putExtras(bundle);
				mContext.startActivity(intent);
			}
		});
		holder.tvLost.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext,CardLostActivity.class);
				Bundle bundle =new Bundle();
				// The lost-report screen receives only the model under "mdl".
				bundle.putSerializable("mdl", mylist.get(position));
				intent.putExtras(bundle);
				mContext.startActivity(intent);
			}
		});

		return convertView;
	}

}
