/*
 * Runs the settings screen built from R.xml.settings. onPreferenceClick handles clicks on the
 * icon, credits and contact entries, while logout and the random-stranger option have their own
 * listeners. Logout clears the stored login, stops ChatClientService and restarts at
 * LoginOrRegisterActivity in a fresh task. Toggling the random-stranger checkbox sends the choice
 * to the server through RandomStrangerTask, and the box changes only when the server confirms.
 * Leaving the screen refreshes the notification settings.
 */
package co.calvitro.im;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.Toast;

import co.calvitro.im.database.PrefManager;
import co.calvitro.im.extras.Utils;
import co.calvitro.im.helpers.HttpHelper;
import co.calvitro.im.notification.NotificationHelper;
import co.calvitro.im.services.ChatClientService;

public class SettingsActivity extends PreferenceActivity implements
		Preference.OnPreferenceClickListener {

	/**
	 * Shows the inverse of Utils.launcher_icon_enabled, so it is checked when that reports the
	 * icon disabled.
	 */
	CheckBoxPreference enableIcon;

	@Override
	@SuppressWarnings("deprecation")
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		addPreferencesFromResource(R.xml.settings);
		enableIcon = (CheckBoxPreference) findPreference("enableIcon");
		enableIcon.setOnPreferenceClickListener(this);
		setAppIconCheckBox();
		prefs = PrefManager.getInstance(this);
		findPreference("logout").setOnPreferenceClickListener(
				new Preference.OnPreferenceClickListener() {

					public boolean onPreferenceClick(Preference preference) {
						AlertDialog dialog = new AlertDialog.Builder(
								SettingsActivity.this)
								.setTitle("Logout ?")
								.setMessage(
										"Are you sure you want to log out of the app ?")
								.setPositiveButton("Logout",
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
												// Storing null credentials replaces the saved login
												// that SplashActivity checks when choosing where to
												// start.
												PrefManager
														.getInstance(
																SettingsActivity.this)
														.saveLogin(null, null);
												stopService(new Intent(SettingsActivity.this, ChatClientService.class));
												dialog.dismiss();
												Intent i = new Intent(
														SettingsActivity.this,
														LoginOrRegisterActivity.class);
												// Clearing the task removes this screen and earlier
												// ones, so Back cannot return into the logged-out
												// app.
												i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
												startActivity(i);
												finish();
											}
										})
								.setNegativeButton(android.R.string.cancel,
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
												dialog.dismiss();
											}
										}).create();
						dialog.show();
						return false;
					}
				});
		findPreference("credits").setOnPreferenceClickListener(this);
		findPreference("contactUs").setOnPreferenceClickListener(this);
		findPreference("giveFeedback").setOnPreferenceClickListener(this);
		randomStranger = (CheckBoxPreference) findPreference("randomStranger");
		randomStranger
				.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

					public boolean onPreferenceChange(Preference preference,
							Object newValue) {
						// Checked means unsubscribed, so ticking the box sends sub=1.
						boolean unsub = (Boolean) newValue;
						new RandomStrangerTask(SettingsActivity.this, unsub,
								prefs.getLogin().first).execute();
						// Returning false stops the framework from changing the box;
						// RandomStrangerTask sets it only after the server confirms.
						return false;
					}
				});
	}

	private CheckBoxPreference randomStranger;
	PrefManager prefs;

	private class RandomStrangerTask extends AsyncTask<Void, Void, Boolean> {

		int unsub;
		String username;
		ProgressDialog pDialog;

		public RandomStrangerTask(Context context, boolean unsubscribe,
				String username) {
			// The request sends 1 to unsubscribe and 0 to subscribe.
			this.unsub = unsubscribe ? 1 : 0;
			this.username = username;
			pDialog = new ProgressDialog(context);
			pDialog.setMessage(unsubscribe ? "Unsubscribing" : "Subscribing");
		}

		@Override
		public void onPreExecute() {
			pDialog.show();
		}

		protected Boolean doInBackground(Void... params) {
			try {
				// The username is placed in the query string as is; e.g. user "amy" unsubscribing
				// ends the URL with "?u=amy&sub=1".
				String url = "http://chat-service.example/xmpp/unsub_random_stranger_programme.php"
						.concat("?u=" + username + "&sub=" + unsub);
				String page = HttpHelper.getPage(url);
				// Only a body reading "true", in any letter case, counts as success; any other
				// text or a thrown exception yields false.
				return Boolean.parseBoolean(page);
			} catch (Exception e) {
				return false;
			}
		}

		public void onPostExecute(Boolean success) {
			pDialog.dismiss();
			if (success) {
				showToast(unsub == 1 ? "Unsubscribed" : "Subscribed");
				// An unsub value of 1 leaves the box checked and 0 leaves it unchecked, matching
				// what the server accepted.
				randomStranger.setChecked(unsub == 1);
			} else
				showToast("Error occurred");
		}
	}

	private void showToast(String text) {
		Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
	}

	private void setAppIconCheckBox() {
		enableIcon.setChecked(!Utils.launcher_icon_enabled(this));
	}

	/**
	 * Request code 1 is the one used to open RemoveOrKeepLaunchIconActivity, so the checkbox is
	 * re-read when that screen returns.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 1:
			setAppIconCheckBox();
			break;
		}
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		switch (preference.getKey()) {
		case "enableIcon":
			Intent settings = new Intent(this,
					RemoveOrKeepLaunchIconActivity.class);
			// Tells the launched screen it was opened from settings.
			settings.putExtra("intentFromSettings", true);
			startActivityForResult(settings, 1);
			break;
		case "credits":
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse("http://chat-service.example/xmpp/credits.php"));
			startActivity(i);
			break;
		case "contactUs":
			startActivity(Intent.createChooser(mail_intent(), "Contact Us"));
			break;
		case "giveFeedback":
			startActivity(Intent.createChooser(mail_intent(), "Give feedback"));
			break;
		}
		return false;

	}

	/**
	 * Builds a plain-text send intent addressed to the support mailbox with the app version in the
	 * subject; both contact entries reuse it under different chooser titles.
	 */
	private Intent mail_intent() {
		Intent i = new Intent(android.content.Intent.ACTION_SEND);
		i.setType("text/plain");
		String[] email = { "support@chat-service.example" };
		i.putExtra(android.content.Intent.EXTRA_EMAIL, email);
		StringBuilder builder = new StringBuilder();
		builder.append("Swap v").append(getString(R.string.appVersion));
		i.putExtra(android.content.Intent.EXTRA_SUBJECT, builder.toString());
		i.putExtra(android.content.Intent.EXTRA_TEXT, "");
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return i;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Applies any changed notification preferences once the user leaves the screen.
		NotificationHelper.getInstance(this).updateNotificationSpecs();
	}

}
