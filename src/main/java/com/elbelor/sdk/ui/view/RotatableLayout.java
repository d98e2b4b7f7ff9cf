/*
 * Draws its children rotated by customRotation degrees about the layout's centre and maps touch
 * points back through the inverse of that drawing matrix, so touches reach the child drawn under
 * the finger. dispatchDraw records the matrix and its inverse, and dispatchTouchEvent relies on
 * them, so touches are remapped correctly only after a rotated draw.
 */
package com.elbelor.sdk.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class RotatableLayout extends FrameLayout {

	private Matrix mForward = new Matrix();
	private Matrix mReverse = new Matrix();
	private float customRotation;
	private float[] mTemp = new float[2];
	
	public RotatableLayout(Context context) {
		super(context);
	}
	
	public RotatableLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {

		if(customRotation != 0.0f) {
			canvas.save();
			canvas.rotate(customRotation, this.getWidth() / 2, this.getHeight() / 2);
			mForward = canvas.getMatrix();
			mForward.invert(mReverse);
		}
		
		super.dispatchDraw(canvas);
		if(customRotation != 0.0f) {
			canvas.restore();
		}
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {

		if(customRotation != 0.0f) {
			float temp[] = mTemp;
			temp[0] = event.getX();
			temp[1] = event.getY();
			mReverse.mapPoints(temp);
			event.setLocation(temp[0], temp[1]);
		}
		
		return super.dispatchTouchEvent(event);
	}

	/**
	 * Does not invalidate the view; the new angle shows on the next draw.
	 */
	public void setCustomRotation(float customRotation) {
		this.customRotation = customRotation;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
	}

}
