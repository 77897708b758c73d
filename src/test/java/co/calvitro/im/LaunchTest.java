package co.calvitro.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;

/** A fresh install started from the launcher opens the register screen. */
public class LaunchTest extends AppTest {

	@Test
	public void freshInstallOpensRegisterScreen() throws Exception {
		Activity screen = StartApp.launch();
		assertTrue(screen instanceof LoginOrRegisterActivity);
		assertEquals("Create a new account", screen.getTitle().toString());
	}
}
