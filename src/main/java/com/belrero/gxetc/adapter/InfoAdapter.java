/*
 * Renders InfoMDL notices into rows of one shared layout, filling them differently according to
 * the type fixed at construction. Rows are recycled through a ViewHolder kept as the view tag, so
 * each inflated row looks up its fields once. setDataAndRefresh grows the held list and asks the
 * list to redraw, and getView then reads the entry at each position.
 */
package com.belrero.gxetc.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrero.gxetc.R;
import com.belrero.gxetc.model.InfoMDL;
import com.belrero.lib.check.CheckUtil;
import com.belrero.lib.string.StringUtils;

import java.util.List;

public class InfoAdapter extends BaseAdapter {
	
	Context mContext;
	List<InfoMDL> mylist;
	/**
	 * Selects the switch branch in getView (1 to 4); any other value leaves rows as freshly
	 * inflated.
	 */
	int type;
	
	public InfoAdapter(Context mContext,List<InfoMDL> mylist,int type){
		this.mContext = mContext;
		this.mylist = mylist;
		this.type = type;
	}
	
	/**
	 * Appends to the list given to the constructor rather than replacing it, so that list must be
	 * non-null and mutable.
	 */
	public void setDataAndRefresh(List<InfoMDL> mylist){
		this.mylist.addAll(mylist);
		notifyDataSetChanged();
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

	/**
	 * Holds every field and row container that getView may fill for any type, since one layout
	 * serves all four types.
	 */
	class ViewHolder {
		TextView msgDate, titleDate, tvTitle, tvSubtitle, tvMoney, tvMessage, tvMessageContent, tvType, tvTypeContent,
				tvEntrance, tvEntranceContent, tvExit, tvExitContent, tvBalance, tvBalanceContent, tvRemark,
				tvRemarkContent, tvBottom;
		LinearLayout ll_type,ll_entrance,ll_exit,ll_balance,ll_remark,ll_subtitle;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_info, null);
			holder.ll_type = convertView.findViewById(R.id.ll_type);
			holder.ll_entrance = convertView.findViewById(R.id.ll_entrance);
			holder.ll_exit = convertView.findViewById(R.id.ll_exit);
			holder.ll_balance = convertView.findViewById(R.id.ll_balance);
			holder.ll_remark = convertView.findViewById(R.id.ll_remark);
			holder.ll_subtitle = convertView.findViewById(R.id.ll_subtitle);
			holder.msgDate = convertView.findViewById(R.id.msgDate);
			holder.titleDate = convertView.findViewById(R.id.titleDate);
			holder.tvTitle = convertView.findViewById(R.id.title);
			holder.tvSubtitle = convertView.findViewById(R.id.subtitle);
			holder.tvMoney = convertView.findViewById(R.id.money);
			holder.tvMessage = convertView.findViewById(R.id.message);
			holder.tvMessageContent = convertView.findViewById(R.id.message_content);
			holder.tvType = convertView.findViewById(R.id.type);
			holder.tvTypeContent = convertView.findViewById(R.id.type_content);
			holder.tvEntrance = convertView.findViewById(R.id.entrance);
			holder.tvEntranceContent = convertView.findViewById(R.id.entrance_content);
			holder.tvExit = convertView.findViewById(R.id.exit);
			holder.tvExitContent = convertView.findViewById(R.id.exit_content);
			holder.tvBalance = convertView.findViewById(R.id.balance);
			holder.tvBalanceContent = convertView.findViewById(R.id.balance_content);
			holder.tvRemark = convertView.findViewById(R.id.remark);
			holder.tvRemarkContent = convertView.findViewById(R.id.remark_content);
			holder.tvBottom = convertView.findViewById(R.id.bottom);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Skips filling when the list is null or empty.
		if(mylist!=null&&mylist.size()>0){
			switch (type) {
			case 1:
				// Type 1 puts the plate number into both the date and the title fields.
				String plat = mylist.get(position).getCarNo();
				holder.msgDate.setText(plat);
				holder.tvTitle.setText(plat);
				holder.tvMessage.setText("++++++++++");
				break;
			case 2:
				// Only warnType "1" fills a row here. Within it, operateType "1" picks the success
				// text, and any other value picks the failure text. Both texts quote the last four
				// characters of the bank card number.
				if(mylist.get(position).getWarnType().equals("1")){
					if(mylist.get(position).getOperateType().equals("1")){
						holder.tvTitle.setText("充值成功提醒");
						holder.tvMessageContent.setText("已从您绑定尾号为"+CheckUtil.getLast4Char(mylist.get(position).getBankCardNo())+"信用卡中划扣金额补足预存费用");
					}else{
						holder.tvTitle.setText("充值失败提醒");
						holder.tvMessageContent.setText("已从您绑定尾号为"+CheckUtil.getLast4Char(mylist.get(position).getBankCardNo())+"信用卡中划扣金额补足预存费用，因额度不足，无法扣款。");
					}
					holder.ll_subtitle.setVisibility(View.VISIBLE);
					holder.msgDate.setVisibility(View.VISIBLE);
					String time = CheckUtil.changeTime3(mylist.get(position).getCreateDate());
					holder.msgDate.setText(time);
					// The title date is shown and filled only when changeTime3 gave a non-empty
					// string, and that string is passed through changeTime2 first.
					if(!TextUtils.isEmpty(time)){
						holder.titleDate.setVisibility(View.VISIBLE);
						holder.titleDate.setText(CheckUtil.changeTime2(time));
					}
					holder.tvSubtitle.setText("补充金额");
					// Amounts are stored in fen and shown in yuan with the "元" suffix appended.
					holder.tvMoney.setText(CheckUtil.changeFentoYuan(mylist.get(position).getAmount())+"元");
					holder.ll_balance.setVisibility(View.VISIBLE);
					holder.tvBalanceContent.setText(CheckUtil.changeFentoYuan(mylist.get(position).getCustFund())+"元");
					holder.ll_remark.setVisibility(View.GONE);
					// The remark text is set even though its row was just hidden.
					holder.tvRemarkContent.setText("如交易信息有误，建议您先拨打银行客户服务热线："+mylist.get(position).getBankTel());
				}
				break;
			case 3:
				// warnType "3" shows the restriction notice with a remark row; "2" shows the
				// lifted notice and hides the remark row. Other values leave the row
				// unfilled.
				if(mylist.get(position).getWarnType().equals("3")){
					holder.msgDate.setVisibility(View.VISIBLE);
					String datetime = CheckUtil.changeTime3(mylist.get(position).getCreateDate());
					holder.msgDate.setText(datetime);
					holder.tvTitle.setText("状态限制提醒");
					if(!TextUtils.isEmpty(datetime)){
						holder.titleDate.setVisibility(View.VISIBLE);
						holder.titleDate.setText(CheckUtil.changeTime2(datetime));
					}
					holder.tvMessageContent.setText("您"+mylist.get(position).getCarNo()+"的八桂行卡账户余额已为"+CheckUtil.changeFentoYuan(mylist.get(position).getCustFund())+"元,处于限制消费状态，请及时为八桂行账户进行充值。");
					holder.ll_remark.setVisibility(View.VISIBLE);
					holder.tvRemarkContent.setText("充值成功24小时后方可正常使用。");
				}else if(mylist.get(position).getWarnType().equals("2")){
					holder.msgDate.setVisibility(View.VISIBLE);
					String datetime = CheckUtil.changeTime3(mylist.get(position).getCreateDate());
					holder.msgDate.setText(datetime);
					holder.tvTitle.setText("状态限制取消提醒");
					if(!TextUtils.isEmpty(datetime)){
						holder.titleDate.setVisibility(View.VISIBLE);
						holder.titleDate.setText(CheckUtil.changeTime2(datetime));
					}
					holder.tvMessageContent.setText("您"+mylist.get(position).getCarNo()+"的八桂行卡账户余额已为"+CheckUtil.changeFentoYuan(mylist.get(position).getCustFund())+"元,已取消限制消费状态，于24小时后可正常使用。");
					holder.ll_remark.setVisibility(View.GONE);
				}
				break;
			// Type 4 is a spending notice: the card type decides which balance is shown and
			// whether the remark row appears, and the remaining fields are filled the same way for
			// every card type.
			case 4:
				// Card type "22" shows the card balance from getCardAmount. Card type "23" and any
				// other value show the account balance from getCustFund.
				if(mylist.get(position).getCardType().equals("22")){
					holder.ll_remark.setVisibility(View.GONE);
					holder.tvBalance.setText("卡片余额");
					holder.tvBalanceContent.setText(CheckUtil.changeFentoYuan(mylist.get(position).getCardAmount())+"元");
				}else if(mylist.get(position).getCardType().equals("23")){
					holder.tvBalance.setText("账户余额");
					holder.tvBalanceContent.setText(CheckUtil.changeFentoYuan(mylist.get(position).getCustFund())+"元");
					// The yuan string is parsed back to a double, so a balance of "0.00" gives 0.0
					// and shows the remark row; a positive balance hides it.
					if(StringUtils.Convert2Double(CheckUtil.changeFentoYuan(mylist.get(position).getCustFund()))<=0.0){
						holder.ll_remark.setVisibility(View.VISIBLE);
					}else{
						holder.ll_remark.setVisibility(View.GONE);
					}
				}else{
					holder.ll_remark.setVisibility(View.GONE);
					holder.tvBalance.setText("账户余额");
					holder.tvBalanceContent.setText(CheckUtil.changeFentoYuan(mylist.get(position).getCustFund())+"元");
				}
				holder.tvTitle.setText("消费提醒");
				holder.ll_subtitle.setVisibility(View.VISIBLE);
				holder.tvSubtitle.setText("交易金额");
				holder.tvMoney.setText(CheckUtil.changeFentoYuan(mylist.get(position).getCharge())+"元");
				holder.tvMessageContent.setText("您"+mylist.get(position).getCarNo()+"的八桂行卡最新交易信息");
				holder.ll_type.setVisibility(View.VISIBLE);
				holder.ll_entrance.setVisibility(View.VISIBLE);
				// Entrance and exit lines are built as "time,station" followed by "入" or "出".
				holder.tvEntranceContent.setText(mylist.get(position).geteOptime()+","+mylist.get(position).getEts()+"入");
				holder.ll_exit.setVisibility(View.VISIBLE);
				holder.tvExitContent.setText(mylist.get(position).getxOptime()+","+mylist.get(position).getXts()+"出");
				holder.ll_balance.setVisibility(View.VISIBLE);
				break;
			default:
				break;
			}
			
		}

		return convertView;
	}
}
