// Stand-in for com.github.chrisbanes:PhotoView 2.1.3, class com.github.chrisbanes.photoview.PhotoView
// (not served). Written from the app's calls: an ImageView (setImageBitmap, setAlpha, animate) with
// setRotationTo(float).
package com.github.chrisbanes.photoview;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that shows its image fitted to the view and centered, turned by the angle given to
 * setRotationTo (degrees, clockwise, around the view's center). A new image starts unturned.
 */
public class PhotoView extends ImageView {

	private float rotationDegrees = 0f;

	public PhotoView(Context context) {
		this(context, null);
	}

	public PhotoView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public PhotoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Fixed matrix scale type with no pinch-zoom or pan here; the library's PhotoView handles
		// those gestures.
		super.setScaleType(ScaleType.MATRIX);
	}

	/**
	 * Turns the image to that angle (not by it).
	 */
	public void setRotationTo(float degrees) {
		rotationDegrees = degrees % 360;
		applyMatrix();
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		rotationDegrees = 0f;
		applyMatrix();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		applyMatrix();
	}

	private void applyMatrix() {
		Drawable d = getDrawable();
		int viewW = getWidth() - getPaddingLeft() - getPaddingRight();
		int viewH = getHeight() - getPaddingTop() - getPaddingBottom();
		if (d == null || viewW <= 0 || viewH <= 0 || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) {
			return;
		}
		Matrix m = new Matrix();
		RectF src = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		// Fit the turned image: measure the bounds of the rotated drawable first.
		Matrix turn = new Matrix();
		turn.setRotate(rotationDegrees, src.centerX(), src.centerY());
		RectF turned = new RectF();
		turn.mapRect(turned, src);
		float scale = Math.min(viewW / turned.width(), viewH / turned.height());
		m.setRotate(rotationDegrees, src.centerX(), src.centerY());
		m.postTranslate(-turned.left, -turned.top);
		m.postScale(scale, scale);
		m.postTranslate(getPaddingLeft() + (viewW - turned.width() * scale) / 2f,
				getPaddingTop() + (viewH - turned.height() * scale) / 2f);
		setImageMatrix(m);
	}
}
