/*
 * Shows a list of dates as month labels in a ListView, each row formatted as the year, a dot, the
 * month counted from 1 and the tips suffix given to the constructor. getView inflates a fresh row
 * on every call instead of reusing convertView.
 */
package com.belrero.gxetc.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belrero.gxetc.R;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class ChooseMonthAdapter extends BaseAdapter {
    Context mContext;
    List<Date> mylist;
    OnChooseLinster chooseLinster;
    String tips;

    public ChooseMonthAdapter(Context context, List<Date> mylist,String tips) {
        this.mContext = context;
        this.mylist = mylist;
        this.tips=tips;
    }

    public void setLinster(OnChooseLinster linster) {
        chooseLinster = linster;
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
        View view = LayoutInflater.from(mContext).inflate(R.layout.view_item_choose_month, null);
        TextView tvMonth = view.findViewById(R.id.tvMonth);
        Calendar cal = Calendar.getInstance();
        cal.setTime(mylist.get(position));
        int year = cal.get(Calendar.YEAR);
        // Date.getMonth counts from 0, so adding 1 gives calendar months: a March date in year Y
        // yields "Y.3" followed by tips. The year comes from the Calendar, the month from the Date
        // itself.
        int month = mylist.get(position).getMonth()+1;
        if(month==12){
            tvMonth.setText(year+"."+month+tips);
        }else{
            tvMonth.setText(year+"."+month+tips);
        }
        return view;
    }

    interface OnChooseLinster {
        void chooseMonth(Date month);
    }
}
