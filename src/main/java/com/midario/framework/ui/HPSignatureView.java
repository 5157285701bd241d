/*
 * Adds every touch to a single Path that onDraw strokes with one shared paint, so all strokes stay
 * until clearText resets the path. The empty flag turns false on the first touch-down and true
 * again only through clearText. setEmpty fires the listener only on a real change, so repeated
 * touches do not call it again.
 */
package com.midario.framework.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Signature pad: finger strokes are drawn as one path. The listener hears when the pad turns
 * from empty to signed and back.
 */
public class HPSignatureView extends View {

	public interface OnEmptyListener {
		void onEmpty(boolean isEmpty);
	}

	private final Path path = new Path();
	private final Paint paint = new Paint();
	private boolean empty = true;
	private OnEmptyListener onEmptyListener;

	public HPSignatureView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeJoin(Paint.Join.ROUND);
	}

	/**
	 * Sets the stroke colour; because one paint covers every stroke, invalidate redraws the lines
	 * already drawn in the new colour too.
	 */
	public void setTextColor(int color) {
		paint.setColor(color);
		invalidate();
	}

	// The stroke width in pixels.
	public void setTextSize(float size) {
		paint.setStrokeWidth(size);
		invalidate();
	}

	public void setOnEmptyListener(OnEmptyListener listener) {
		onEmptyListener = listener;
	}

	public boolean isEmpty() {
		return empty;
	}

	public void clearText() {
		path.reset();
		setEmpty(true);
		invalidate();
	}

	private void setEmpty(boolean isEmpty) {
		if (empty != isEmpty) {
			empty = isEmpty;
			if (onEmptyListener != null) {
				onEmptyListener.onEmpty(isEmpty);
			}
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawPath(path, paint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			path.moveTo(x, y);
			// a tap alone leaves a dot
			path.lineTo(x + 0.1f, y);
			setEmpty(false);
			break;
		case MotionEvent.ACTION_MOVE:
			// Points batched into this move event are added before the current one, so fast
			// strokes keep their curve instead of jumping straight to the latest point.
			for (int i = 0; i < event.getHistorySize(); i++) {
				path.lineTo(event.getHistoricalX(i), event.getHistoricalY(i));
			}
			path.lineTo(x, y);
			break;
		case MotionEvent.ACTION_UP:
			path.lineTo(x, y);
			break;
		default:
			// Other actions, such as a cancel, are not consumed and leave the path as it is.
			return false;
		}
		invalidate();
		return true;
	}
}
