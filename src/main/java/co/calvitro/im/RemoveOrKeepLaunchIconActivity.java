package co.calvitro.im;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;

import co.calvitro.im.extras.BaseActivity;
import co.calvitro.im.extras.Utils;

/**
 * Lets the user remove or keep the app's launcher icon (the launcher activity-alias). Opened from
 * Settings (extra "intentFromSettings") it returns RESULT_OK after the choice; opened from the
 * splash screen it goes on to LoginOrRegisterActivity.
 */
public class RemoveOrKeepLaunchIconActivity extends BaseActivity implements View.OnClickListener {

	private boolean fromSettings;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.activity_remove_or_keep_launch_icon);
		fromSettings = getIntent().getBooleanExtra("intentFromSettings", false);
		findViewById(R.id.remove_icon).setOnClickListener(this);
		findViewById(R.id.keep_icon).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.remove_icon:
			setLauncherIconEnabled(false);
			break;
		case R.id.keep_icon:
			setLauncherIconEnabled(true);
			break;
		}
		if (fromSettings) {
			setResult(RESULT_OK);
		} else {
			startActivity(new Intent(this, LoginOrRegisterActivity.class));
		}
		finish();
	}

	private void setLauncherIconEnabled(boolean enabled) {
		getPackageManager().setComponentEnabledSetting(
				new ComponentName(this, Utils.LAUNCHER_ALIAS),
				enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
						: PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
				PackageManager.DONT_KILL_APP);
	}
}
