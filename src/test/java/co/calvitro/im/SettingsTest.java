/*
 * Drives SettingsActivity's preference rows through click, which finds a preference's row in the
 * list adapter and performs an item click as a tap would. The tests cover logout from the chat
 * screen, the account and about rows along with the backend's stored opt-out, and the title, icon
 * and vibrate preferences as seen in what NotificationHelper posts. Outgoing intents are taken
 * from the application shadow's queues of started and stopped components, so each check takes the
 * next one in order.
 */
package co.calvitro.im;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.widget.ListView;

import co.calvitro.im.database.PrefManager;
import co.calvitro.im.notification.NotificationHelper;
import co.calvitro.im.objects.ChatMessage;
import co.calvitro.im.services.ChatClientService;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Settings: logout, launcher icon, credits, contact mails, random-stranger opt-out and
 * notification preferences.
 */
public class SettingsTest extends AppTest {

	/** Taps the row of a preference, as the user does. */
	private static void click(SettingsActivity settings, String key) {
		ListView list = settings.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItem(i) == settings.findPreference(key)) {
				list.performItemClick(null, i, i);
				return;
			}
		fail(key);
	}

	@Test
	public void logoutEndsServiceAndChatScreen() throws Exception {
		Host.loggedIn();
		ChatActivity chat = Robolectric.buildActivity(ChatActivity.class).setup().get();
		chat.onOptionsItemSelected(new RoboMenuItem(R.id.settings));
		SettingsActivity settings = Host.next(SettingsActivity.class);
		click(settings, "logout");
		// The logout row asks for confirmation first; confirming clears the login, stops the
		// service and starts the login screen.
		Host.confirm();

		assertNull(PrefManager.getInstance(Host.app()).getLogin().first);
		assertEquals(ChatClientService.class.getName(), shadowOf(Host.app()).getNextStoppedService().getComponent().getClassName());
		Intent login = shadowOf(Host.app()).getNextStartedActivity();
		assertEquals(LoginOrRegisterActivity.class.getName(), login.getComponent().getClassName());
		// Both flags must be set, so the login screen starts in a fresh task and the task holding
		// the chat screen is cleared.
		int clear = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
		assertEquals(clear, login.getFlags() & clear);
		assertTrue(settings.isFinishing());
	}

	@Test
	public void accountAndAboutEntries() throws Exception {
		String me = Host.savedLogin();
		final SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();

		// Random stranger opt-out reaches the backend.
		click(settings, "randomStranger");
		// The box is polled because it turns checked only once the opt-out has gone through, along
		// with the Unsubscribed toast.
		Host.waitFor("the opt-out", () -> ((CheckBoxPreference) settings.findPreference("randomStranger")).isChecked());
		assertEquals("Unsubscribed", ShadowToast.getTextOfLatestToast());
		assertTrue(PrefManager.getInstance(Host.app()).is_unsubscribed_from_random_stranger_programme());
		File user = Host.backendFile("users/" + me + ".properties");
		// The backend keeps each user in a properties file named after that user, and the opt-out
		// is stored there as the line optout=true.
		assertTrue(Files.readAllLines(user.toPath()).contains("optout=true"));

		// The launcher icon: the choice screen opens for a result, and the box shows what was chosen.
		click(settings, "enableIcon");
		// The row starts the choice screen for a result. The test runs that screen on the same
		// intent, taps keep, then hands the result back itself.
		ShadowActivity.IntentForResult asked = shadowOf(settings).getNextStartedActivityForResult();
		Robolectric.buildActivity(RemoveOrKeepLaunchIconActivity.class, asked.intent).setup().get()
				.findViewById(R.id.keep_icon).performClick();
		shadowOf(settings).receiveResult(asked.intent, Activity.RESULT_OK, null);
		// With keep chosen, the box is unchecked while the launcher component stays enabled.
		assertFalse(((CheckBoxPreference) settings.findPreference("enableIcon")).isChecked());
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, Host.app().getPackageManager()
				.getComponentEnabledSetting(new ComponentName(Host.app(), "co.calvitro.im.Launcher")));

		click(settings, "credits");
		Intent credits = shadowOf(Host.app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, credits.getAction());
		assertEquals("http://chat-service.example/xmpp/credits.php", credits.getDataString());

		for (String key : new String[] { "contactUs", "giveFeedback" }) {
			click(settings, key);
			// Each mail row starts an intent that wraps the mail intent as its EXTRA_INTENT.
			Intent mail = shadowOf(Host.app()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
			assertEquals(Intent.ACTION_SEND, mail.getAction());
			assertArrayEquals(new String[] { "support@chat-service.example" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
			assertEquals("Swap v1.0", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		}
	}

	@Test
	public void notificationPreferencesShapeTheNotification() throws Exception {
		NotificationHelper helper = NotificationHelper.getInstance(Host.app());
		ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
		SettingsActivity settings = controller.get();
		// Clicking opens the text dialog; the field is set and then confirmed, which stores the
		// preference.
		click(settings, "notificationTitle");
		((EditTextPreference) settings.findPreference("notificationTitle")).getEditText().setText("Swap: %d");
		Host.confirm();
		click(settings, "notificationIcon");
		AlertDialog icons = ShadowAlertDialog.getLatestAlertDialog();
		// Position 2 of the icon list is the one the check below expects,
		// ic_action_multi_user_chat.
		icons.getListView().performItemClick(null, 2, 2);
		icons.dismiss(); // the list posts this to its window, which Robolectric does not run
		Host.idle(0);
		click(settings, "notificationVibrate");
		controller.pause();

		helper.notify(ChatMessage.createChatMessage("friend@chat.example", "me@chat.example", "hi"), false);
		// Moves the main looper on by one second so that the helper's delayed post runs.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		Notification n = shadowOf((NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(11);
		// The title is the stored pattern with %d replaced by the helper's unread count.
		assertEquals("Swap: " + helper.getUnreadMsgs().size(), n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals(R.drawable.ic_action_multi_user_chat, n.getSmallIcon().getResId());
		// Tapping the vibrate row turned vibration off, while sound stays on.
		assertEquals(0, n.defaults & Notification.DEFAULT_VIBRATE);
		assertTrue((n.defaults & Notification.DEFAULT_SOUND) != 0);
	}
}
