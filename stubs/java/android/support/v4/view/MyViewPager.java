/*
 * A small replacement for the ViewPager copy the maker's photo view library
 * (com.dalsanex.photoview) ships in this package, written from this app's calls. The app only uses
 * what ViewPager already offers (adapter, current item, page change listener), so this is a plain
 * ViewPager.
 */
package android.support.v4.view;

import android.content.Context;
import android.util.AttributeSet;

public class MyViewPager extends ViewPager {

	public MyViewPager(Context context) {
		super(context);
	}

	public MyViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
