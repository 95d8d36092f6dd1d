/*
 * Lists ProductInvoiceMDL records with a product title and icon, the plate, the price and a state
 * icon, and in selection mode shows a checkbox on rows in state "2". Ticking or unticking a box
 * writes the checked flag back into the record at that position and calls back into the
 * InvoiceListActivity given at construction. The selection mode can be switched later through
 * setSelected.
 */
package com.belrero.gxetc.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrero.gxetc.R;
import com.belrero.gxetc.model.ProductInvoiceMDL;
import com.belrero.gxetc.ui.InvoiceListActivity;

import java.util.List;

public class ProductInvoiceAdapter extends BaseAdapter{

	
	Context mContext;
	InvoiceListActivity activity;
	List<ProductInvoiceMDL> mylist;
	Boolean isSelected=false;
	
	public ProductInvoiceAdapter(Context context, InvoiceListActivity activity, List<ProductInvoiceMDL> list, Boolean isSelected){
		this.mContext=context;
		this.activity=activity;
		this.mylist=list;
		this.isSelected=isSelected;
	}
	
	/**
	 * The new mode only affects rows bound after the change; rows already on screen keep their
	 * checkbox visibility until they are rebound.
	 */
	public void setSelected(Boolean isSelected){
		this.isSelected=isSelected;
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
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder vh=null;
		if(convertView==null){
			vh=new ViewHolder();
			convertView=LayoutInflater.from(mContext).inflate(R.layout.item_invoice, null);
			vh.tv_title=(TextView)convertView.findViewById(R.id.tv_title);
			vh.tv_car_no=(TextView)convertView.findViewById(R.id.tv_car_no);
			vh.tv_money=(TextView)convertView.findViewById(R.id.tv_money);
			vh.checkBox=(CheckBox)convertView.findViewById(R.id.checkBox);
			vh.iv_icon=(ImageView)convertView.findViewById(R.id.iv_icon);
			vh.iv_status=(ImageView)convertView.findViewById(R.id.iv_status);
			convertView.setTag(vh);
		}else{
			vh=(ViewHolder)convertView.getTag();
		}

		if(mylist==null||mylist.size()<=0){
			return convertView;
		}

		// The checkbox appears only when selection mode is on and the record's state is "2"; any
		// other state, or mode off, hides it.
		if(isSelected&&mylist.get(position).getState().equals("2")){
			vh.checkBox.setVisibility(View.VISIBLE);
		}else{
			vh.checkBox.setVisibility(View.GONE);
		}

		// Product type "1" is shown as 电子标签 with the ic_invoice_obu icon; any other type falls
		// back to 八桂行卡 with the card icon.
		if(mylist.get(position).getProductType().equals("1")){
			vh.tv_title.setText("电子标签");
			vh.iv_icon.setImageResource(R.drawable.ic_invoice_obu);
		}else{
			vh.tv_title.setText("八桂行卡");
			vh.iv_icon.setImageResource(R.drawable.ic_invoice_card);
		}

		vh.tv_car_no.setText(mylist.get(position).getCarNo());
		// The price is wrapped as "¥" + price + "元", e.g. 30 shows "¥30元".
		vh.tv_money.setText("¥"+ mylist.get(position).getGoodsPrice()+"元");

		switch (mylist.get(position).getState()){
			case "1":
				vh.iv_status.setImageResource(R.drawable.ic_invoice_status_success);
				break;
			
			case "2":
				vh.iv_status.setImageResource(R.drawable.ic_invoice_status_notyet);
				break;
				
			case "3":
				vh.iv_status.setImageResource(R.drawable.ic_invoice_status_processed);
				break;
		}

		// The listener is attached before setChecked below, so restoring the stored flag also
		// fires it for this position; unticking also calls activity.setCheckBox(false), and both
		// paths then call setValueTxt.
		vh.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){
					mylist.get(position).setChecked(true);
				}else{
					mylist.get(position).setChecked(false);
					activity.setCheckBox(false);
				}
				activity.setValueTxt();
			}
		});
		vh.checkBox.setChecked(mylist.get(position).getChecked());

		return convertView;
	}
	
	class ViewHolder {
		TextView tv_title;
		TextView tv_car_no;
		TextView tv_money;
		ImageView iv_icon;
		ImageView iv_status;
		CheckBox checkBox;
	}

}
