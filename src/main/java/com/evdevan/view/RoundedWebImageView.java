/*
 * Clips the image to the largest circle centred in the view before ImageView draws it.
 */
package com.evdevan.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 圆形头像
 */
public class RoundedWebImageView extends ImageView {

	public RoundedWebImageView(Context context) {
		super(context);
	}

	public RoundedWebImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Path path = new Path();
		// The radius is half the shorter side, so a 100x80 view shows a circle of radius 40 and
		// the parts outside it stay undrawn.
		path.addCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, Path.Direction.CW);
		canvas.clipPath(path);
		super.onDraw(canvas);
	}
}
