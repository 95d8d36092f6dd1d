/*
 * Lists payment choices, each with a label taken from the pay type, an optional sub text and an
 * icon. The constructor used fixes the mode. The two-argument form gives the plain mode. The
 * five-argument form gives the page mode, which controls icon visibility and treats the first row
 * specially. In page mode, when a recharge entry exists, position 0 is taken as that entry and is
 * shaded gray while recharging is not allowed.
 */
package com.belrero.gxetc.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrero.gxetc.R;
import com.belrero.gxetc.model.ChargeSelectDto;

import java.util.List;

public class AirChargeSelectAdapter extends BaseAdapter{

	Context mContext;
	List<ChargeSelectDto> list;

	boolean isNewChargePage = false;
	boolean isShowIcon = false;
	boolean isHaveRecharge = false;
	boolean isCanRecharge = false;
	
	public  AirChargeSelectAdapter(Context context, List<ChargeSelectDto> list){
		this.isNewChargePage = false;
		this.mContext = context;
		this.list = list;
	}

	public AirChargeSelectAdapter(Context context, List<ChargeSelectDto> list, boolean isShowIcon, boolean isHaveRecharge, boolean isCanRecharge){
		this.isNewChargePage = true;
		this.mContext = context;
		this.list = list;
		this.isShowIcon = isShowIcon;
		this.isHaveRecharge = isHaveRecharge;
		this.isCanRecharge = isCanRecharge;
	}

	/**
	 * This only changes the flag. Since no redraw is requested here, the first row's background
	 * reflects it only once rows are rebound.
	 */
	public void setIsCanRecharge(boolean isCanRecharge) {
		this.isCanRecharge = isCanRecharge;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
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
			convertView = LayoutInflater.from(mContext).inflate(R.layout.list_item_pop_charge_select_item, null);
			holder.tv_content =convertView.findViewById(R.id.tv_content);
			holder.tv_sub_text =convertView.findViewById(R.id.tv_sub_text);
			holder.iv_icon =convertView.findViewById(R.id.iv_icon);
			holder.layout_background =convertView.findViewById(R.id.layout_content);
			convertView.setTag(holder);
		}else{
			holder=(ViewHolder)convertView.getTag();
		}

		ChargeSelectDto dto = list.get(position);

		if (isNewChargePage) {
			if (isShowIcon) {
				holder.iv_icon.setVisibility(View.VISIBLE);
			}else {
				holder.iv_icon.setVisibility(View.GONE);
			}
			String payType = dto.getPayType();
			holder.tv_content.setText(payType);
		}else {
			// Plain mode hides the sub text here, but the showSubText check below runs afterwards
			// and can show it again.
			holder.iv_icon.setVisibility(View.GONE);
			holder.tv_sub_text.setVisibility(View.GONE);
			String payType = list.get(position).getPayType();
			holder.tv_content.setText(payType);
		}

		if (dto.getShowSubText()) {
			String subText = dto.getSubText();
			// An empty or null sub text shows "--" rather than a blank line.
			holder.tv_sub_text.setText(TextUtils.isEmpty(subText)?"--":subText);
			holder.tv_sub_text.setVisibility(View.VISIBLE);
		}else {
			holder.tv_sub_text.setVisibility(View.GONE);
		}

		// Every branch sets a background, so a recycled row that was gray turns white again.
		// Example: in page mode with isHaveRecharge true and isCanRecharge false, position 0 is
		// light gray and all other rows are white.
		if (isNewChargePage) {
			if (isHaveRecharge&&position==0){
				if (isCanRecharge){
					holder.layout_background.setBackgroundColor(mContext.getResources().getColor(R.color.white));
				}else {
					holder.layout_background.setBackgroundColor(mContext.getResources().getColor(R.color.bg_lightgray));
				}
			}else {
				holder.layout_background.setBackgroundColor(mContext.getResources().getColor(R.color.white));
			}
		}else {
			holder.layout_background.setBackgroundColor(mContext.getResources().getColor(R.color.white));
		}
		
		return convertView;
	}
	
	class ViewHolder {
		TextView tv_content;
		TextView tv_sub_text;
		ImageView iv_icon;
		LinearLayout layout_background;
	}

}
