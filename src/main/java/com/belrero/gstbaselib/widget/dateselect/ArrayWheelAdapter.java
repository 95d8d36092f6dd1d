/*
 * Holds a wheel's items together with its text style: size in sp, colour and gravity. WheelView
 * reads these when measuring and drawing rows.
 */
package com.belrero.gstbaselib.widget.dateselect;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;

/**
 * 滚轮的数组数据源，同时保存文字大小(sp)、颜色和水平对齐方式
 */
public class ArrayWheelAdapter<T> {
    private Context context;
    private T[] items;
    private int textSize = 18;
    private int textColor = Color.BLACK;
    private int gravity = Gravity.CENTER_HORIZONTAL;

    public ArrayWheelAdapter(Context context, T[] items) {
        this.context = context;
        this.items = items;
    }

    public int getItemsCount() {
        return items.length;
    }

    public CharSequence getItemText(int index) {
        // A null item shows as an empty row instead of failing on toString.
        return items[index] == null ? "" : items[index].toString();
    }

    public void setTextSize(int textSize) {
        this.textSize = textSize;
    }

    /**
     * 文字大小，单位像素
     */
    public float getTextSizePx() {
        // Converts sp to pixels with scaledDensity, so 18 sp at 2.0 gives 36 px. WheelView doubles
        // this for the row height.
        return textSize * context.getResources().getDisplayMetrics().scaledDensity;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public int getTextColor() {
        return textColor;
    }

    public void setGravity(int gravity) {
        this.gravity = gravity;
    }

    public int getGravity() {
        return gravity;
    }
}
