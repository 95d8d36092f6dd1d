package com.belrero.gxetc.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Transformation;
import android.widget.Gallery;

/**
 * Gallery whose items shrink as they move away from the centre: the centred item is full size,
 * an item one item-width or more away is drawn at 80%.
 */
public class AnimatedSizingGallery extends Gallery {
	private static final float MIN_SCALE = 0.8f;

	public AnimatedSizingGallery(Context context) {
		super(context);
		setStaticTransformationsEnabled(true);
	}

	public AnimatedSizingGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
		setStaticTransformationsEnabled(true);
	}

	public AnimatedSizingGallery(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setStaticTransformationsEnabled(true);
	}

	@Override
	protected boolean getChildStaticTransformation(View child, Transformation t) {
		int width = child.getWidth();
		if (width == 0)
			return false;
		float galleryCenter = getWidth() / 2f;
		float childCenter = child.getLeft() + width / 2f;
		float offset = Math.min(1f, Math.abs(childCenter - galleryCenter) / width);
		float scale = 1f - (1f - MIN_SCALE) * offset;
		t.clear();
		t.setTransformationType(Transformation.TYPE_MATRIX);
		Matrix matrix = t.getMatrix();
		matrix.setScale(scale, scale, width / 2f, child.getHeight() / 2f);
		return true;
	}
}
