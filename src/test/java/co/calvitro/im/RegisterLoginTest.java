/*
 * Registers a fresh user on the login-or-register screen and follows the restart into the chat
 * screen until the service connects. It then uses the same screen in login mode to check that a
 * wrong password is refused and the right one is saved. submit fills both fields and taps the
 * button. waitForAnswer then polls until the button is enabled again or the screen is finishing,
 * which covers both a refusal and a success.
 */
package co.calvitro.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import co.calvitro.im.database.PrefManager;
import co.calvitro.im.services.ChatClientService;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Register and log in on the same screen; the new user gets connected. */
public class RegisterLoginTest extends AppTest {

	private LoginOrRegisterActivity submit(LoginOrRegisterActivity screen, String name, String password) {
		((EditText) screen.findViewById(R.id.editText1)).setText(name);
		((EditText) screen.findViewById(R.id.editText2)).setText(password);
		screen.findViewById(R.id.button1).performClick();
		return screen;
	}

	/**
	 * Either outcome ends the wait: a refusal leaves the screen open with its button enabled, and
	 * a success finishes the screen.
	 */
	private void waitForAnswer(final LoginOrRegisterActivity screen) throws Exception {
		Host.waitFor("the server's answer", new Callable<Boolean>() {
			public Boolean call() {
				return screen.findViewById(R.id.button1).isEnabled() || screen.isFinishing();
			}
		});
	}

	@Test
	public void registerReachesChatConnectedThenLoginChecksPassword() throws Exception {
		String name = Host.newName("reg");
		LoginOrRegisterActivity screen = submit(Robolectric.buildActivity(LoginOrRegisterActivity.class).setup().get(), name, "pw1");
		waitForAnswer(screen);
		assertTrue(screen.isFinishing());
		assertEquals(name, PrefManager.getInstance(Host.app()).getLogin().first);

		// Restarts through the splash screen, which starts the service and opens the chat screen.
		Host.next(SplashActivity.class);
		final ChatClientService service = Host.startService();
		Host.next(ChatActivity.class);
		Host.waitConnected(service);

		// Log in with the new user: a wrong password is refused with the server's message.
		PrefManager.getInstance(Host.app()).saveLogin(null, null);
		LoginOrRegisterActivity login = Robolectric.buildActivity(LoginOrRegisterActivity.class).setup().get();
		// textView4 toggles between register and login; in login mode the gender radio group is
		// hidden.
		login.findViewById(R.id.textView4).performClick();
		assertEquals("Login", login.getTitle().toString());
		assertEquals(View.INVISIBLE, login.findViewById(R.id.radioGroup1).getVisibility());
		submit(login, name, "wrong");
		waitForAnswer(login);
		assertTrue(((EditText) login.findViewById(R.id.editText1)).getError() != null);
		// The refused login saves nothing, so the stored login is still the null that saveLogin
		// left above.
		assertNull(PrefManager.getInstance(Host.app()).getLogin().first);

		submit(login, name, "pw1");
		waitForAnswer(login);
		assertEquals(name, PrefManager.getInstance(Host.app()).getLogin().first);

		// Back to register mode the gender choice shows again.
		LoginOrRegisterActivity again = Robolectric.buildActivity(LoginOrRegisterActivity.class).setup().get();
		again.findViewById(R.id.textView4).performClick();
		// Two taps toggle to login and back again, so the gender group must be visible once more.
		again.findViewById(R.id.textView4).performClick();
		assertEquals(View.VISIBLE, again.findViewById(R.id.radioGroup1).getVisibility());
	}
}
