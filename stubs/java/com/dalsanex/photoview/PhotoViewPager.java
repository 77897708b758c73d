/*
 * A small replacement for the maker's photo view library (com.dalsanex.photoview), written from
 * this app's calls: a pager that asks a listener, at the start of each touch, whether the page's
 * photo wants horizontal drags, so a zoomed photo can pan instead of the pager flipping pages.
 */
package com.dalsanex.photoview;

import android.content.Context;
import android.support.v4.view.MyViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class PhotoViewPager extends MyViewPager {

	/**
	 * Which horizontal drags the photo takes for itself: LEFT for drags towards the left, RIGHT
	 * for drags towards the right, BOTH for either, NONE leaves them all to the pager.
	 */
	public enum InterceptType {
		NONE, LEFT, RIGHT, BOTH
	}

	public interface OnInterceptTouchListener {
		/**
		 * Called when a touch starts at (origX, origY); the answer holds for that whole gesture.
		 */
		InterceptType onTouchIntercept(float origX, float origY);
	}

	private OnInterceptTouchListener mListener;
	private InterceptType mInterceptType = InterceptType.NONE;
	private float mDownX;

	public PhotoViewPager(Context context) {
		super(context);
	}

	public PhotoViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnInterceptTouchListener(OnInterceptTouchListener listener) {
		mListener = listener;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = ev.getX();
			mInterceptType = mListener != null ? mListener.onTouchIntercept(ev.getX(), ev.getY())
					: InterceptType.NONE;
			break;
		case MotionEvent.ACTION_MOVE:
			// A second finger means a pinch, which belongs to the photo.
			if (mListener != null && ev.getPointerCount() > 1)
				return false;
			float dx = ev.getX() - mDownX;
			if (mInterceptType == InterceptType.BOTH
					|| (mInterceptType == InterceptType.LEFT && dx < 0)
					|| (mInterceptType == InterceptType.RIGHT && dx > 0))
				return false;
			break;
		}
		return super.onInterceptTouchEvent(ev);
	}
}
