package co.calvitro.im.extras;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;
import android.util.TypedValue;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.jxmpp.util.XmppStringUtils;

/**
 * Small static helpers shared by the screens and the service: logging, JID building, avatar urls,
 * the launcher icon state and a few conversions.
 */
public class Utils {

	public static final String DOMAIN = "chat.example";
	public static final String MUC_DOMAIN = "conference.chat.example";
	/**
	 * The activity-alias in the manifest that carries the launcher filter; disabling it hides the
	 * launcher icon.
	 */
	public static final String LAUNCHER_ALIAS = "co.calvitro.im.Launcher";
	private static final String HIDEITPRO_PACKAGE = "com.dalsanex.hideitpro";
	private static final String AVATAR_URL = "http://chat-service.example/xmpp/avatar.php?u=";

	public static void log(String tag, String msg) {
		Log.d(tag, String.valueOf(msg));
	}

	/**
	 * True for room JIDs (bare or with a nickname), which live on the conference domain.
	 */
	public static boolean isFromMuc(String jid) {
		return jid != null && MUC_DOMAIN.equals(XmppStringUtils.parseDomain(jid));
	}

	/**
	 * A room name becomes a room JID; a full JID (as the invitation listener passes) is returned
	 * as it is.
	 */
	public static String fromRoomNameToJid(String name) {
		if (name.contains("@"))
			return name;
		return name + "@" + MUC_DOMAIN;
	}

	public static String fromUsernameToJid(String username) {
		return username + "@" + DOMAIN;
	}

	public static String getUserAvatarUrl(String username) {
		try {
			return AVATAR_URL + URLEncoder.encode(username, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return AVATAR_URL + username;
		}
	}

	/**
	 * The icon shows unless the launcher alias was disabled; DEFAULT means the manifest's value,
	 * which is enabled.
	 */
	public static boolean launcher_icon_enabled(Context ctx) {
		int state = ctx.getPackageManager().getComponentEnabledSetting(
				new ComponentName(ctx, LAUNCHER_ALIAS));
		return state == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT
				|| state == PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
	}

	public static boolean hideitpro_installed(PackageManager pm) {
		try {
			pm.getPackageInfo(HIDEITPRO_PACKAGE, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public static int calculateDpToPixel(Context ctx, float dp) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
				ctx.getResources().getDisplayMetrics());
	}

	/**
	 * Short time for the drawer: "14:05" for today, "Mar 3" for an earlier day.
	 */
	public static String customTimeShortner(long time) {
		Calendar then = Calendar.getInstance();
		then.setTimeInMillis(time);
		Calendar now = Calendar.getInstance();
		boolean today = then.get(Calendar.YEAR) == now.get(Calendar.YEAR)
				&& then.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR);
		String pattern = today ? "HH:mm" : "MMM d";
		return new SimpleDateFormat(pattern, Locale.getDefault()).format(then.getTime());
	}

	public static class UsernameValidator {

		/**
		 * The characters registration accepts (letters, digits, '.', '-', '_' and '+'), 3 or more
		 * of them; registration lowercases names, and JIDs ignore case, so capitals pass.
		 */
		private static final String USERNAME_PATTERN = "^[A-Za-z0-9\\.\\-_\\+]{3,}$";

		public static boolean isValidUsername(String username) {
			return username != null && username.matches(USERNAME_PATTERN);
		}
	}
}
