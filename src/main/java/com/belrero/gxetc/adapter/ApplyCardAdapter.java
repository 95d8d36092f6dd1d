/*
 * Shows a list of card applications in a ListView, one row per ApplyCardMDL, with the plate
 * number, apply date and status text. getView reuses a passed-in row through the ViewHolder stored
 * in its tag, so the row's views are looked up only once, when the row is first inflated. Each
 * text field is rewritten on every bind, either with the model value or with an empty string, so a
 * recycled row never keeps text from the item it showed before.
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
import com.belrero.gxetc.model.ApplyCardMDL;

import java.util.List;

public class ApplyCardAdapter extends BaseAdapter {

    /**
     * Backing list held by reference; getCount, getItem and getView all read it directly, so a
     * null list fails on the first call.
     */
    List<ApplyCardMDL> mylist;
    Context mContext;

    public ApplyCardAdapter(Context context,List<ApplyCardMDL> mylist) {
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
            holder.tv_tips = convertView.findViewById(R.id.tv_tips);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        ApplyCardMDL mdl = mylist.get(position);
        // The plate number gets the fixed label "车牌号：" (plate number) in front; an empty or null
        // value leaves the field blank rather than showing the label alone.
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
        if(!TextUtils.isEmpty(mdl.getStatusStr())){
            holder.tv_state.setText(mdl.getStatusStr());
        }else{
            holder.tv_state.setText("");
        }
        return convertView;
    }

    class ViewHolder {
        TextView tv_order_number,tv_time,tv_state,tv_tips;
    }
}
