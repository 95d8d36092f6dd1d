/*
 * Renders coupons in a ListView, with the row background and a status mark chosen from the
 * coupon's state text, plus its code, deduction target and validity range. Rows are reused through
 * a ViewHolder in the view tag. Every bind resets the row background, the mark visibilities and
 * each text to a value or an empty string, so a reused row carries little over from its previous
 * coupon.
 */
package com.belrero.gxetc.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrero.gxetc.R;
import com.belrero.gxetc.model.Coupon;

import java.util.List;

public class CouponAdapter extends BaseAdapter {
    Context mContext;
    List<Coupon> coupons;

    public CouponAdapter(Context context, List<Coupon> orders) {
        this.mContext = context;
        this.coupons = orders;
    }

    @Override
    public int getCount() {
        return coupons.size();
    }

    @Override
    public Object getItem(int position) {
        return coupons.get(position);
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
            convertView = LayoutInflater.from(mContext).inflate(R.layout.view_item_coupon_list, null);
            holder.ll_bg = convertView.findViewById(R.id.ll_bg);
            // The layout's own background is saved once per row, so an unused coupon can restore
            // it after the row was switched to coupon_used_bg for another coupon.
            holder.ll_bg_default = holder.ll_bg.getBackground();
            holder.deduction_object = convertView.findViewById(R.id.deduction_object);
            holder.coupon_no = convertView.findViewById(R.id.coupon_no);
            holder.expire_date = convertView.findViewById(R.id.expire_date);
            holder.small_img = convertView.findViewById(R.id.small_img);
            holder.big_img = convertView.findViewById(R.id.big_img);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        Coupon coupon = coupons.get(position);
        // An unused coupon keeps the default background and shows the small unused mark; every
        // other state switches to the used background.
        if ("未使用".equals(coupon.getState())) {
            holder.ll_bg.setBackground(holder.ll_bg_default);
            holder.big_img.setVisibility(View.GONE);
            holder.small_img.setVisibility(View.VISIBLE);
            holder.small_img.setBackgroundResource(R.drawable.coupon_unused_mark);
        } else {
            holder.ll_bg.setBackgroundResource(R.drawable.coupon_used_bg);
            // An expired coupon shows a small mark; used and voided coupons show a large mark
            // instead.
            if ("已过期".equals(coupon.getState())) {
                holder.big_img.setVisibility(View.GONE);
                holder.small_img.setVisibility(View.VISIBLE);
                holder.small_img.setBackgroundResource(R.drawable.coupon_used);
            } else {
                holder.small_img.setVisibility(View.GONE);
                holder.big_img.setVisibility(View.VISIBLE);
                // A state that is none of unused, expired, used or voided still shows big_img, but
                // its drawable is not set here, so it keeps whatever it last had.
                if ("已使用".equals(coupon.getState())) {
                    holder.big_img.setBackgroundResource(R.drawable.coupon_used_mark);
                } else if ("已作废".equals(coupon.getState())) {
                    holder.big_img.setBackgroundResource(R.drawable.coupon_invalid_mark);
                }
            }
        }
        if(!TextUtils.isEmpty(coupon.getCouponCode())){
            holder.coupon_no.setText(coupon.getCouponCode());
        }else{
            holder.coupon_no.setText("");
        }
        if(!TextUtils.isEmpty(coupon.getDeductionObject())){
            holder.deduction_object.setText(coupon.getDeductionObject());
        }else{
            holder.deduction_object.setText("");
        }
        // The validity range is shown only when both ends are present, for example start S and end
        // E become "S - E"; if either is empty the field is blank.
        if(!TextUtils.isEmpty(coupon.getValidTimeStart()) && !TextUtils.isEmpty(coupon.getValidTimeEnd())){
            holder.expire_date.setText(coupon.getValidTimeStart() + " - " + coupon.getValidTimeEnd());
        }else{
            holder.expire_date.setText("");
        }
        return convertView;
    }

    class ViewHolder {
        LinearLayout ll_bg;
        Drawable ll_bg_default;
        TextView deduction_object, coupon_no, expire_date;
        ImageView small_img, big_img;
    }
}
