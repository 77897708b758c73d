/*
 * Shows the activity_test layout on top of whatever BaseActivity sets up.
 */
package co.calvitro.im;

import android.os.Bundle;

import co.calvitro.im.extras.BaseActivity;

public class TestActivity extends BaseActivity {
	
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.activity_test);
	}
}
