/*
 * Draws an on/off switch from three bitmaps and toggles on click. performClick flips mSwitchOn,
 * redraws and notifies the listener, while setSwitchOnOrOff changes the state without notifying
 * anyone. The switch's natural size is the size of the on-state background bitmap.
 */
package com.evdevan.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.evdevan.activity.R;

/**
 * 开关按钮：开时底色switch_bottom、滑块在右，关时底色switch_frame、滑块在左；点击切换。
 */
public class SwitchButton extends View {

	private boolean mSwitchOn = false;
	private OnChangeListener mListener;
	private Bitmap mBgOn, mBgOff, mBtn;

	public SwitchButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The bitmaps are decoded once per view in the constructor and reused by every draw.
		mBgOn = BitmapFactory.decodeResource(getResources(), R.drawable.switch_bottom);
		mBgOff = BitmapFactory.decodeResource(getResources(), R.drawable.switch_frame);
		mBtn = BitmapFactory.decodeResource(getResources(), R.drawable.switch_btn_pressed);
		setClickable(true);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// resolveSize lets an exact layout size override the bitmap size.
		setMeasuredDimension(resolveSize(mBgOn.getWidth(), widthMeasureSpec),
				resolveSize(mBgOn.getHeight(), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int w = getWidth(), h = getHeight();
		// The background stretches to fill the view; the knob is drawn as a square as tall as the
		// view.
		canvas.drawBitmap(mSwitchOn ? mBgOn : mBgOff, null, new Rect(0, 0, w, h), null);
		// Example: in a 120x50 view the knob starts at x 70 when on and at 0 when off.
		int left = mSwitchOn ? w - h : 0;
		canvas.drawBitmap(mBtn, null, new Rect(left, 0, left + h, h), null);
	}

	@Override
	public boolean performClick() {
		// The state flips before the listener runs, so onChange receives the new state.
		mSwitchOn = !mSwitchOn;
		invalidate();
		if (mListener != null) {
			mListener.onChange(this, mSwitchOn);
		}
		// super.performClick still runs any OnClickListener and returns whether one ran.
		return super.performClick();
	}

	/** 只设置状态并重绘，不通知监听 */
	public void setSwitchOnOrOff(boolean on) {
		mSwitchOn = on;
		invalidate();
	}

	public void setOnChangeListener(OnChangeListener listener) {
		mListener = listener;
	}

	public interface OnChangeListener {
		void onChange(SwitchButton sb, boolean state);
	}
}
