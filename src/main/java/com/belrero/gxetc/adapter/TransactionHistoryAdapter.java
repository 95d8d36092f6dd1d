/*
 * Fills a transaction row from one of two record types chosen by type, sharing a single row layout
 * and ViewHolder. Each row sets its title, time and amount, then shows or hides the month header.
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
import com.belrero.gxetc.model.AccountChargeHistoryMDL;
import com.belrero.gxetc.model.CardChargeHistoryMDL;
import com.belrero.gxetc.utils.SecurityUtil;

import java.util.List;

/**
 * 交易记录列表。type 1: 账户充值记录（AccountChargeHistoryMDL），type 2: 卡片充值记录
 * （CardChargeHistoryMDL）。The list is the caller's own and is changed in place, then
 * notifyDataSetChanged. A row whose monthText is set shows the month header above it.
 */
public class TransactionHistoryAdapter extends BaseAdapter {

	Context mContext;
	List<?> mylist;
	/**
	 * 1 selects account records, and any other value is read as card records. Each element must be
	 * of the matching class, or the cast fails.
	 */
	int type;

	public TransactionHistoryAdapter(Context context, List<?> list, int type) {
		this.mContext = context;
		this.mylist = list;
		this.type = type;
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

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder vh;
		if (convertView == null) {
			vh = new ViewHolder();
			// Recycled rows keep their ViewHolder in the tag, so views are looked up only once per
			// row.
			convertView = LayoutInflater.from(mContext).inflate(R.layout.view_item_transaction_history, null);
			vh.tv_month = (TextView) convertView.findViewById(R.id.tv_month);
			vh.tv_title = (TextView) convertView.findViewById(R.id.tv_title);
			vh.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
			vh.tv_amount = (TextView) convertView.findViewById(R.id.tv_amount);
			convertView.setTag(vh);
		} else {
			vh = (ViewHolder) convertView.getTag();
		}

		String monthText;
		if (type == 1) {
			AccountChargeHistoryMDL mdl = (AccountChargeHistoryMDL) mylist.get(position);
			monthText = mdl.getMonthText();
			// An empty type message falls back to a generic account top-up title.
			vh.tv_title.setText(TextUtils.isEmpty(mdl.getTypeMessage()) ? "账户充值" : mdl.getTypeMessage());
			vh.tv_time.setText(mdl.getOperateTimeStr());
			// The stored amount is shown with 元 appended and no formatting.
			vh.tv_amount.setText(mdl.getAccountAmount() + "元");
		} else {
			CardChargeHistoryMDL mdl = (CardChargeHistoryMDL) mylist.get(position);
			monthText = mdl.getMonthText();
			// Without a card number a generic title is shown. Otherwise the number passes through
			// SecurityUtil.getCardNo before display.
			vh.tv_title.setText(TextUtils.isEmpty(mdl.getCardNo()) ? "卡片充值" : "卡号：" + SecurityUtil.getCardNo(mdl.getCardNo()));
			vh.tv_time.setText(mdl.getOperateTimeStr());
			vh.tv_amount.setText(mdl.getSuppleAmount() + "元");
		}

		// Both branches set visibility because rows are recycled. A null monthText hides the
		// header, while an empty one still shows it.
		if (monthText != null) {
			vh.tv_month.setText(monthText);
			vh.tv_month.setVisibility(View.VISIBLE);
		} else {
			vh.tv_month.setVisibility(View.GONE);
		}
		return convertView;
	}

	class ViewHolder {
		TextView tv_month;
		TextView tv_title;
		TextView tv_time;
		TextView tv_amount;
	}

}
