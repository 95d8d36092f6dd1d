/*
 * Lists CardMDL cards for two host screens, chosen by the type string given at construction:
 * "PassListActivity" and "CardListActivity" each pick their own row layout and their own target
 * for the detail link. Each row shows the card number after SecurityUtil.getCardNo, the plate, and
 * a type label whose background colour follows the card type. Tapping the detail text opens a
 * detail screen, while tapping the card background can hand the card back to the calling activity
 * as a result.
 */
package com.belrero.gxetc.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lidroid.xutils.util.LogUtils;
import com.belrero.gxetc.R;
import com.belrero.gxetc.model.CardMDL;
import com.belrero.gxetc.ui.AccountDetailActivity;
import com.belrero.gxetc.ui.PassDetailActivity;
import com.belrero.gxetc.utils.SecurityUtil;

import java.util.List;

public class PassCardAdapter extends BaseAdapter{

	
	Context mContext;
	List<CardMDL> mylist;
	/**
	 * Host screen name; it is compared as an exact string both when choosing the layout and when
	 * handling the detail tap.
	 */
	String ActivityType;
	
	public PassCardAdapter(Context context,List<CardMDL> list,String type){
		this.mContext=context;
		this.mylist=list;
		this.ActivityType=type;
		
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
			// Both layouts must define tvCardno, tvPlate, tvType, tvDetail and rl_bg, because the
			// lookups below are shared by both.
			if("PassListActivity".equals(ActivityType)){
				convertView=LayoutInflater.from(mContext).inflate(R.layout.view_item_pass_card, null);
			}else if("CardListActivity".equals(ActivityType)){
				convertView=LayoutInflater.from(mContext).inflate(R.layout.view_item_pass_card_v3, null);
			}
			vh.tvCardno=(TextView)convertView.findViewById(R.id.tvCardno);
			vh.tvPlate=(TextView)convertView.findViewById(R.id.tvPlate);
			vh.tvType=(TextView)convertView.findViewById(R.id.tvType);
			vh.tvDetail=(TextView)convertView.findViewById(R.id.tvDetail);
			vh.rl_bg=(RelativeLayout)convertView.findViewById(R.id.rl_bg);
			convertView.setTag(vh);
		}else{
			vh=(ViewHolder)convertView.getTag();
		}
		CardMDL mdl= mylist.get(position);
		if(!TextUtils.isEmpty(mdl.getCardNo())){
			String cardno=SecurityUtil.getCardNo(mdl.getCardNo());
			vh.tvCardno.setText(cardno);
		}else{
			vh.tvCardno.setText("");
		}
		if(!TextUtils.isEmpty(mdl.getCarLicense())){
			vh.tvPlate.setText(mdl.getCarLicense());
		}else{
			vh.tvPlate.setText("");
		}
		if(!TextUtils.isEmpty(mdl.getCardTypeStr())){
			vh.tvType.setText("八桂行卡"+mdl.getCardTypeStr());

			// Only the exact type "储值卡" gets the blue background; every other non-empty type gets
			// the red one.
			if (mdl.getCardTypeStr().equals("储值卡")) {//蓝色
				vh.rl_bg.setBackgroundResource(R.drawable.ic_pass_detail_blue);
			} else {//红色
				vh.rl_bg.setBackgroundResource(R.drawable.ic_pass_detail_red);
			}
		}else{
			vh.tvType.setText("");
		}
		// Listeners are replaced on every bind, so the final position captured here matches the
		// record the row now shows.
		vh.tvDetail.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if("PassListActivity".equals(ActivityType)){
					Intent intent=new Intent(mContext,PassDetailActivity.class);
					intent.putExtra("mdl", mylist.get(position));
					mContext.startActivity(intent);
				}else if("CardListActivity".equals(ActivityType)){
					// The detail screen gets the card number under "carNo", the plate under "name"
					// and the whole record under "mdl", so CardMDL must be Serializable.
					if(mylist!=null&&mylist.size()>0){
						CardMDL cLDetailMDL = mylist.get(position);
						LogUtils.LogError("tester", "点击卡片信息：卡号 = "+cLDetailMDL.getCardNo()+"，车牌号 = "+cLDetailMDL.getCarLicense());
						//传递当前CardListActivity当前位置对应的卡号与车牌号
						Bundle bundle = new Bundle();
						bundle.putString("carNo", cLDetailMDL.getCardNo());//卡号
						bundle.putString("name", cLDetailMDL.getCarLicense());//车牌
						bundle.putSerializable("mdl", cLDetailMDL);
						Intent intent=new Intent(mContext,AccountDetailActivity.class);
						intent.putExtras(bundle);//传递当前点击的item对应的卡号和车牌号，同时要传递过去的对象
						mContext.startActivity(intent,bundle);
					}
				}
			}
		});
		
		/*-受理选择页面-选择卡片返回*/
		final String returnCardNo = mdl.getCardNo();
		final String returnCarNo = mdl.getCarLicense();
		final String returnCustName = mdl.getCustName();
		// Card number, plate and customer name were captured at bind time for this row and are
		// what gets returned.
		vh.rl_bg.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The adapter's Context must be the hosting Activity; the card is returned with
				// RESULT_OK and that activity finished only when its launch intent carries
				// "isFromMainActivity" equal to the string "false".
				Activity appActivity = (Activity) mContext;
				

				if ("false".equals(appActivity.getIntent().getExtras()
						.get("isFromMainActivity"))) {
					Intent intent = new Intent();

					intent.putExtra("cardNo_return", returnCardNo);
					intent.putExtra("carNo_return", returnCarNo);
					intent.putExtra("custName_return", returnCustName);

					appActivity.setResult(Activity.RESULT_OK, intent);
					appActivity.finish();
				}
			}
		});
		
		return convertView;
	}
	
	class ViewHolder {
		TextView tvCardno;
		TextView tvPlate;
		TextView tvType;
		TextView tvDetail;
		RelativeLayout rl_bg;
		
	}

}
