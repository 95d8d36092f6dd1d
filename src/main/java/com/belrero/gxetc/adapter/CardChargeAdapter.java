/*
 * Lists cards in a ListView, showing each CardMDL's card number and vehicle licence. getView
 * inflates a row only when no recycled one is passed in and keeps its two TextViews in a
 * ViewHolder tag. On every bind it writes either the value or an empty string, so stale text from
 * a reused row is cleared.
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
import com.belrero.gxetc.model.CardMDL;

import java.util.List;

public class CardChargeAdapter extends BaseAdapter {

    /**
     * Backing list kept by reference, so changes made to it by the owner show once this adapter is
     * told to redraw.
     */
    List<CardMDL> mylist;
    Context mContext;
    String mCardNumber;

    public CardChargeAdapter(Context context,List<CardMDL> mylist) {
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
        // The row id is just the position, so ids do not stay with an item when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(mContext).inflate(R.layout.view_item_card_charge, null);
            holder.tvCardno = convertView.findViewById(R.id.tvCardno);
            holder.tvPlate = convertView.findViewById(R.id.tvPlate);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        CardMDL mdl = mylist.get(position);
        if(!TextUtils.isEmpty(mdl.getCardNo())){
            holder.tvCardno.setText(mdl.getCardNo());
        }else{
            holder.tvCardno.setText("");
        }
        if(!TextUtils.isEmpty(mdl.getCarLicense())){
            holder.tvPlate.setText(mdl.getCarLicense());
        }else{
            holder.tvPlate.setText("");
        }
        return convertView;
    }

    class ViewHolder {
        TextView tvCardno,tvPlate;
    }
}
