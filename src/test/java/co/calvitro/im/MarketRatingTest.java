/*
 * Counts chat-screen launches by building and setting up ChatActivity again and again, and checks
 * the rating prompt that this count drives. The first four launches show no dialog. The fifth
 * shows the rating message, and confirming it starts a view intent for this package's store page.
 * A later launch shows no new dialog.
 */
package co.calvitro.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The fifth launch of the chat screen asks for a rating, which opens the store page. */
public class MarketRatingTest extends AppTest {

	@Test
	public void fifthLaunchAsksOnceForARating() throws Exception {
		Host.loggedIn();
		for (int launch = 1; launch <= 4; launch++)
			Robolectric.buildActivity(ChatActivity.class).setup();
		assertTrue(ShadowDialog.getShownDialogs().isEmpty());

		Robolectric.buildActivity(ChatActivity.class).setup();
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(Host.app().getString(com.dalsanex.rate.R.string.marketRatingMessage), shadowOf(prompt).getMessage().toString());
		Host.confirm();
		Intent store = shadowOf(Host.app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertTrue(store.getDataString(), store.getDataString().endsWith("details?id=co.calvitro.im"));

		// A sixth launch must not prompt again: the list of shown dialogs still holds only the
		// fifth launch's prompt.
		Robolectric.buildActivity(ChatActivity.class).setup();
		assertEquals(1, ShadowDialog.getShownDialogs().size());
	}
}
