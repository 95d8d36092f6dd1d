/*
 * An ImageView that forces FIT_CENTER scaling in both constructors, overriding any scaleType set
 * in the XML attributes.
 */
package com.belrero.gstbaselib.imageshow;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 画廊中显示的图片，按比例完整显示在控件中
 */
public class MyImageView extends ImageView {

    public MyImageView(Context context) {
        this(context, null);
    }

    public MyImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.FIT_CENTER);
    }
}
