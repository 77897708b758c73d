/*
 * Checks unread-message notifications in two ways: end to end, and through NotificationHelper
 * alone. The end-to-end test has a registered peer send stanzas to the logged-in user, then reads
 * what was posted through the Robolectric NotificationManager shadow. The helper test calls
 * NotificationHelper directly and moves the main looper's clock with advance to watch its delayed,
 * folding post. Both read the preferences stored before each test, where %d becomes the unread
 * count, so two messages give "IM: 2" and "2 unread".
 */
package co.calvitro.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.ListView;

import co.calvitro.im.notification.NotificationHelper;
import co.calvitro.im.objects.ChatMessage;

import java.time.Duration;
import java.util.List;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Unread messages folded into one notification with the settings' title, text and icon,
 * cleared on return to the chat screen, unread counts in the drawer, silent mode from the contacts
 * menu; and NotificationHelper's folding rules.
 */
public class NotificationTest extends AppTest {

	@Before
	public void notificationSettings() {
		// The user's notification settings, as the settings screen stores them.
		PreferenceManager.getDefaultSharedPreferences(Host.app()).edit().putString("notificationTitle", "IM: %d")
				.putString("notificationText", "%d unread").putString("notificationIcon", "ic_action_multi_user_chat").commit();
	}

	@Test
	public void unreadFoldedClearedOnReturnCountedInDrawerAndSilenced() throws Exception {
		String me = Host.loggedIn();
		String name = Host.register(Host.newName("bob"), "pw");
		XMPPTCPConnection bob = Host.peer(name, "pw");
		bob.sendStanza(Host.chatMessage(me, "one"));
		bob.sendStanza(Host.chatMessage(me, "two"));
		// The two messages fold into one notification: the wait ends only once exactly one
		// notification shows the count 2.
		Notification n = waitForNotification("2 unread");
		assertEquals(1, notifications().size());
		assertEquals("IM: 2", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals(R.drawable.ic_action_multi_user_chat, n.getSmallIcon().getResId());
		assertEquals("co.calvitro.im.launch", shadowOf(n.contentIntent).getSavedIntent().getAction());
		// Masks to these two flags so that other default bits don't matter; silent mode later
		// expects both of them cleared.
		assertEquals(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE, n.defaults & (Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE));

		// Back on the chat screen: the notification is gone and bob's row counts 2 unread.
		ActivityController<ChatActivity> controller = Robolectric.buildActivity(ChatActivity.class).setup();
		final ChatActivity screen = controller.get();
		assertTrue(notifications().isEmpty());
		final ListView drawer = (ListView) screen.findViewById(R.id.left_drawer);
		// The drawer fills after setup, so its row count is polled rather than read at once.
		Host.waitFor("bob's row", () -> drawer.getAdapter().getCount() == 1);
		assertEquals("2", Host.text(Host.row(drawer, 0), R.id.textView2));

		// Silent mode from the contacts menu (the drawer is open): the next notification makes no sound.
		Host.idle(1);
		MenuItem silent = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.super_silent_mode);
		assertEquals("Enable Silent Mode", silent.getTitle().toString());
		screen.onOptionsItemSelected(silent);
		// Invalidating the menu and then idling lets the toolbar rebuild it, so the item fetched
		// again shows the toggled title.
		screen.invalidateOptionsMenu();
		Host.idle(1);
		silent = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.super_silent_mode);
		assertEquals("Disable Silent Mode", silent.getTitle().toString());
		// Pauses the chat screen first, because the steps above show the notification is cleared
		// while that screen is in front.
		controller.pause();
		bob.sendStanza(Host.chatMessage(me, "three"));
		n = waitForNotification("1 unread");
		assertEquals(0, n.defaults & (Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE));
	}

	@Test
	public void burstFoldsMutedCountsAndClearCancels() {
		NotificationHelper helper = NotificationHelper.getInstance(Host.app());
		// A message passed with true posts nothing. Yet after two more messages the text reads 3
		// unread, so the muted message still counts as unread.
		helper.notify(new ChatMessage(new Message()), true);
		advance(2000);
		assertTrue("a muted message posts nothing", notifications().isEmpty());
		helper.notify(new ChatMessage(new Message()), false);
		advance(600);
		helper.notify(new ChatMessage(new Message()), false);
		advance(600);
		// At 600 ms after each of two messages nothing is shown, so each call pushes the post
		// back. With 500 ms more, 1100 ms after the last message, it appears.
		assertTrue("each message restarts the wait", notifications().isEmpty());
		advance(500);
		assertEquals(1, notifications().size());
		assertEquals("3 unread", text(notifications().get(0)));

		helper.clearNotifications();
		assertTrue(notifications().isEmpty());
		helper.notify(new ChatMessage(new Message()), false);
		// Clearing right after a notify also drops the post that notify scheduled, not only what
		// is on screen.
		helper.clearNotifications();
		advance(2000);
		assertTrue("clearing cancels the pending post", notifications().isEmpty());
		helper.notify(new ChatMessage(new Message()), false);
		advance(1100);
		assertEquals("1 unread", text(notifications().get(0)));

		// Releasing drops the pending post, and a new helper leaves the
		// shown notification's tap working.
		PendingIntent tap = notifications().get(0).contentIntent;
		// This notify schedules a post that releaseMemory must drop: two seconds later the text
		// still reads 1 unread, not 2.
		helper.notify(new ChatMessage(new Message()), false);
		helper.releaseMemory();
		advance(2000);
		NotificationHelper.getInstance(Host.app());
		assertEquals("1 unread", text(notifications().get(0)));
		assertFalse(shadowOf(tap).isCanceled());
	}

	/**
	 * Runs queued main-looper tasks as the clock moves ms forward, which is how the helper's
	 * delayed posts fire without real waiting.
	 */
	private static void advance(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private static List<Notification> notifications() {
		return shadowOf((NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	private static String text(Notification n) {
		return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}

	/** Lets time pass until the one notification shows this text. */
	private static Notification waitForNotification(final String text) throws Exception {
		// Each check moves the clock 200 ms, so time passes only while the test waits.
		Host.waitFor("notification " + text, () -> {
			advance(200);
			return notifications().size() == 1 && text.equals(text(notifications().get(0)));
		});
		return notifications().get(0);
	}
}
