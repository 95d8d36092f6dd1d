/*
 * Fills the same row layout as ApplyCardAdapter but from CardListDto, which adds a review remark.
 * A row whose status equals the text_check_failed string resource shows the reason block with the
 * remark, and any other status hides it. The holder kept in the row's tag avoids repeated view
 * lookups. Each field is reset to a value or an empty string on every bind, so recycled rows carry
 * nothing over.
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
import com.belrero.gxetc.model.CardListDto;

import java.util.List;

public class ApplyCardAdapterV2 extends BaseAdapter {

    List<CardListDto> mylist;
    Context mContext;

    public ApplyCardAdapterV2(Context context, List<CardListDto> mylist) {
        this.mContext = context;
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

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(mContext).inflate(R.layout.view_item_apply_card, null);
            holder.tv_order_number = convertView.findViewById(R.id.tv_order_number);
            holder.tv_time = convertView.findViewById(R.id.tv_time);
            holder.tv_state = convertView.findViewById(R.id.tv_state);
            holder.tv_reason = convertView.findViewById(R.id.tv_reason);
            holder.tv_tips = convertView.findViewById(R.id.tv_tips);
            holder.layout_reason = convertView.findViewById(R.id.layout_reason);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        CardListDto mdl = mylist.get(position);
        // The status is matched against the resource text itself, not a code, so this branch is
        // taken only while getStatus returns exactly that text; a null status never matches, and
        // the reason block is hidden.
        if(mContext.getResources().getString(R.string.text_check_failed).equals(mdl.getStatus())){
            if(!TextUtils.isEmpty(mdl.getCheckRemark())){
                holder.tv_reason.setText(mdl.getCheckRemark());
            }else{
                holder.tv_reason.setText("");
            }
            holder.layout_reason.setVisibility(View.VISIBLE);
        }else{
            holder.tv_reason.setText("");
            holder.layout_reason.setVisibility(View.GONE);
        }
        if(!TextUtils.isEmpty(mdl.getCarNo())){
            holder.tv_order_number.setText("车牌号："+mdl.getCarNo());
        }else{
            holder.tv_order_number.setText("");
        }
        if(!TextUtils.isEmpty(mdl.getApplyDate())){
            holder.tv_time.setText(mdl.getApplyDate());
        }else{
            holder.tv_time.setText("");
        }
        // The state label shows the raw status, the same value tested against the failed text
        // above.
        if(!TextUtils.isEmpty(mdl.getStatus())){
            holder.tv_state.setText(mdl.getStatus());
        }else{
            holder.tv_state.setText("");
        }
        return convertView;
    }

    class ViewHolder {
        TextView tv_order_number,tv_time,tv_state,tv_tips,tv_reason;
        LinearLayout layout_reason;
    }
}
