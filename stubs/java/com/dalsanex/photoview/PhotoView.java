/*
 * A small replacement for the maker's photo view library (com.dalsanex.photoview), written from
 * this app's calls: an ImageView showing one bitmap fitted to the view. With transforms enabled a
 * double tap or pinch zooms (up to 4x) and a drag pans the zoomed photo; the intercept methods
 * tell PhotoViewPager whether the photo can still pan, so the pager leaves those drags to it.
 */
package com.dalsanex.photoview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

public class PhotoView extends ImageView {

	private static final float MAX_SCALE = 4f;
	private static final float DOUBLE_TAP_SCALE = 2f;

	private boolean mBound;
	private boolean mTransformsEnabled;
	/** Zoom relative to the fitted size; 1 is the whole photo in view. */
	private float mScale = 1f;
	private final Matrix mMatrix = new Matrix();
	private final RectF mRect = new RectF();
	private ScaleGestureDetector mScaleDetector;
	private GestureDetector mGestureDetector;

	public PhotoView(Context context) {
		this(context, null);
	}

	public PhotoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
		mScaleDetector = new ScaleGestureDetector(context,
				new ScaleGestureDetector.SimpleOnScaleGestureListener() {

					@Override
					public boolean onScale(ScaleGestureDetector detector) {
						zoomTo(mScale * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
						return true;
					}
				});
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {

			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				if (mScale > 1f) {
					mMatrix.postTranslate(-distanceX, -distanceY);
					applyMatrix();
				}
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				zoomTo(mScale > 1f ? 1f : DOUBLE_TAP_SCALE, e.getX(), e.getY());
				return true;
			}
		});
	}

	/**
	 * Shows the bitmap fitted to the view; null leaves the view empty and unbound.
	 */
	public void bindPhoto(Bitmap bitmap) {
		setImageBitmap(bitmap);
		mBound = bitmap != null;
		resetMatrix();
	}

	public boolean isPhotoBound() {
		return mBound;
	}

	/**
	 * Turns zoom and pan on or off; turning them off shows the whole photo again.
	 */
	public void enableImageTransforms(boolean enable) {
		mTransformsEnabled = enable;
		if (!enable)
			resetMatrix();
	}

	/**
	 * True when the photo takes a drag towards the left: it is zoomed and its right edge is still
	 * beyond the view's. The touch point does not matter, the whole photo pans.
	 */
	public boolean interceptMoveLeft(float origX, float origY) {
		if (!canPan())
			return false;
		return getDisplayRect().right > getWidth() + 0.5f;
	}

	/**
	 * True when the photo takes a drag towards the right: it is zoomed and its left edge is still
	 * beyond the view's.
	 */
	public boolean interceptMoveRight(float origX, float origY) {
		if (!canPan())
			return false;
		return getDisplayRect().left < -0.5f;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!mTransformsEnabled || !mBound)
			return super.onTouchEvent(event);
		mScaleDetector.onTouchEvent(event);
		if (!mScaleDetector.isInProgress())
			mGestureDetector.onTouchEvent(event);
		return true;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		resetMatrix();
	}

	private boolean canPan() {
		return mTransformsEnabled && mBound && mScale > 1f;
	}

	/**
	 * Fits the whole drawable in the view, centred, and drops any zoom.
	 */
	private void resetMatrix() {
		mScale = 1f;
		mMatrix.reset();
		Drawable d = getDrawable();
		if (d != null && getWidth() > 0 && getHeight() > 0 && d.getIntrinsicWidth() > 0
				&& d.getIntrinsicHeight() > 0) {
			mMatrix.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
					new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
		}
		setImageMatrix(mMatrix);
	}

	private void zoomTo(float scale, float focusX, float focusY) {
		scale = Math.max(1f, Math.min(MAX_SCALE, scale));
		float factor = scale / mScale;
		mScale = scale;
		mMatrix.postScale(factor, factor, focusX, focusY);
		applyMatrix();
	}

	/**
	 * Keeps the photo covering the view where it is larger than the view, and centred where it is
	 * smaller, then shows it.
	 */
	private void applyMatrix() {
		RectF r = getDisplayRect();
		int w = getWidth();
		int h = getHeight();
		float dx = 0, dy = 0;
		if (r.width() <= w)
			dx = (w - r.width()) / 2 - r.left;
		else if (r.left > 0)
			dx = -r.left;
		else if (r.right < w)
			dx = w - r.right;
		if (r.height() <= h)
			dy = (h - r.height()) / 2 - r.top;
		else if (r.top > 0)
			dy = -r.top;
		else if (r.bottom < h)
			dy = h - r.bottom;
		mMatrix.postTranslate(dx, dy);
		setImageMatrix(mMatrix);
		invalidate();
	}

	private RectF getDisplayRect() {
		Drawable d = getDrawable();
		if (d == null)
			mRect.setEmpty();
		else
			mRect.set(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		mMatrix.mapRect(mRect);
		return mRect;
	}
}
