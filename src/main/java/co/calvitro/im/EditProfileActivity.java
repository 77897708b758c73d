/*
 * Empty profile-editing screen that performs only the base activity setup.
 */
package co.calvitro.im;

import android.os.Bundle;

import co.calvitro.im.extras.BaseActivity;

public class EditProfileActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle icicle){
		super.onCreate(icicle);
		
	}
	
}
