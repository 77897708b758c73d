package co.calvitro.im.database;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Pair;

import co.calvitro.im.R;

import java.io.File;

/**
 * The app's stored settings, kept in the default shared preferences so that SettingsActivity
 * (res/xml/settings.xml) and this class read and write the same keys.
 */
public class PrefManager {
	private static final String KEY_USERNAME = "loginUsername";
	private static final String KEY_PASSWORD = "loginPassword";
	private static final String KEY_UPDATE_REQUIRED = "updateRequired";
	private static final String KEY_ROSTER_VERSION = "rosterVersion";
	private static final String KEY_SILENCE = "superSilence";
	private static final String KEY_RANDOM_STRANGER = "randomStranger";
	private static final String KEY_NOTIFICATION_TEXT = "notificationText";
	private static final String KEY_NOTIFICATION_TITLE = "notificationTitle";
	private static final String KEY_NOTIFICATION_ICON = "notificationIcon";
	private static final String KEY_NOTIFICATION_SOUND = "notificationSound";
	private static final String KEY_NOTIFICATION_VIBRATE = "notificationVibrate";
	private static final String SAVE_FOLDER = "Received";

	private static PrefManager instance;
	private Context context;
	private SharedPreferences prefs;

	public static synchronized PrefManager getInstance(Context context) {
		if (instance == null) {
			instance = new PrefManager(context.getApplicationContext());
		}
		return instance;
	}

	private PrefManager(Context context) {
		this.context = context;
		this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
	}

	/**
	 * Never null; first (the username) is null while logged out.
	 */
	public Pair<String, String> getLogin() {
		return new Pair<String, String>(prefs.getString(KEY_USERNAME, null),
				prefs.getString(KEY_PASSWORD, null));
	}

	/**
	 * saveLogin(null, null) logs out.
	 */
	public void saveLogin(String username, String password) {
		SharedPreferences.Editor editor = prefs.edit();
		if (username == null) {
			editor.remove(KEY_USERNAME);
			editor.remove(KEY_PASSWORD);
		} else {
			editor.putString(KEY_USERNAME, username);
			editor.putString(KEY_PASSWORD, password);
		}
		editor.commit();
	}

	/**
	 * True until the update pass has run once (SplashActivity clears it).
	 */
	public boolean updateRequired() {
		return prefs.getBoolean(KEY_UPDATE_REQUIRED, true);
	}

	public void updateRequired(boolean required) {
		prefs.edit().putBoolean(KEY_UPDATE_REQUIRED, required).commit();
	}

	/**
	 * The roster version of the entries in ChatsDb, null when none is stored.
	 */
	public String storedRosterVersion() {
		return prefs.getString(KEY_ROSTER_VERSION, null);
	}

	public void storedRosterVersion(String version) {
		prefs.edit().putString(KEY_ROSTER_VERSION, version).commit();
	}

	/**
	 * The settings checkbox "randomStranger": checked means opted out.
	 */
	public boolean is_unsubscribed_from_random_stranger_programme() {
		return prefs.getBoolean(KEY_RANDOM_STRANGER, false);
	}

	public void setSilence(boolean silent) {
		prefs.edit().putBoolean(KEY_SILENCE, silent).commit();
	}

	public boolean isSilent() {
		return prefs.getBoolean(KEY_SILENCE, false);
	}

	/**
	 * The folder received and captured files are saved in, created when missing: a subfolder of
	 * the app's external files folder, or of its internal one when there is no external storage.
	 */
	public File getSaveLocation() {
		File parent = context.getExternalFilesDir(null);
		if (parent == null) {
			parent = context.getFilesDir();
		}
		File dir = new File(parent, SAVE_FOLDER);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir;
	}

	/**
	 * A format string taking the unread count.
	 */
	public String getNotificationText() {
		return prefs.getString(KEY_NOTIFICATION_TEXT, "%d new messages");
	}

	/**
	 * A format string taking the unread count.
	 */
	public String getNotificationTitle() {
		return prefs.getString(KEY_NOTIFICATION_TITLE, context.getString(R.string.app_name));
	}

	/**
	 * The drawable named by the setting, or the app icon.
	 */
	public int getNotificationIcon() {
		String name = prefs.getString(KEY_NOTIFICATION_ICON, null);
		int id = 0;
		if (name != null) {
			id = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
		}
		return id != 0 ? id : R.drawable.icon;
	}

	/**
	 * False while silent mode is on.
	 */
	public boolean useSoundInNotifcation() {
		return !isSilent() && prefs.getBoolean(KEY_NOTIFICATION_SOUND, true);
	}

	/**
	 * False while silent mode is on.
	 */
	public boolean useVibrationInNotification() {
		return !isSilent() && prefs.getBoolean(KEY_NOTIFICATION_VIBRATE, true);
	}
}
