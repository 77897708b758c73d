package co.calvitro.im.extras;

import android.app.AlertDialog;
import android.graphics.drawable.Drawable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import co.calvitro.im.R;

/**
 * Common base of the app's screens. After setContentView, toolbar holds the layout's
 * R.id.toolbar (or null); a screen that uses it sets it as its action bar itself. Title, subtitle
 * and icon go to whatever action bar the screen has.
 */
public class BaseActivity extends ActionBarActivity {

	protected Toolbar toolbar;
	private AlertDialog errorDialog;

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		findToolbar();
	}

	@Override
	public void setContentView(View view) {
		super.setContentView(view);
		findToolbar();
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		super.setContentView(view, params);
		findToolbar();
	}

	private void findToolbar() {
		toolbar = (Toolbar) findViewById(R.id.toolbar);
	}

	public void setSubtitle(CharSequence subtitle) {
		ActionBar ab = getSupportActionBar();
		if (ab != null)
			ab.setSubtitle(subtitle);
	}

	/**
	 * The AppCompat action bar hides the home icon by default, so setting one also shows it.
	 */
	public void setIcon(int resId) {
		ActionBar ab = getSupportActionBar();
		if (ab != null) {
			ab.setIcon(resId);
			ab.setDisplayShowHomeEnabled(true);
		}
	}

	/**
	 * A null drawable removes the icon.
	 */
	public void setIcon(Drawable icon) {
		ActionBar ab = getSupportActionBar();
		if (ab != null) {
			ab.setIcon(icon);
			if (icon != null)
				ab.setDisplayShowHomeEnabled(true);
		}
	}

	public void showToast(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Shows the message in a dialog; a newer error replaces one still on screen.
	 */
	public void showError(String msg) {
		if (errorDialog != null && errorDialog.isShowing())
			errorDialog.dismiss();
		errorDialog = new AlertDialog.Builder(this).setTitle("Error").setMessage(msg)
				.setPositiveButton(android.R.string.ok, null).create();
		errorDialog.show();
	}
}
