package co.calvitro.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The register form's checks put the error on the right field and send nothing (the button stays enabled). */
public class RegisterFormTest extends AppTest {

	@Test
	public void badInputIsRefusedOnItsField() throws Exception {
		LoginOrRegisterActivity screen = Robolectric.buildActivity(LoginOrRegisterActivity.class).setup().get();
		EditText name = (EditText) screen.findViewById(R.id.editText1), password = (EditText) screen.findViewById(R.id.editText2);
		String[][] cases = { { "", "Username cannot be empty" }, { "ab", "Please choose a username more than 3 letters" },
				{ "my name", "Invalid username \nUsername cannot contain spaces or special characters" } };
		password.setText("pw");
		for (String[] c : cases) {
			name.setText(c[0]);
			screen.findViewById(R.id.button1).performClick();
			assertEquals(c[0], c[1], String.valueOf(name.getError()));
			assertTrue(c[0], screen.findViewById(R.id.button1).isEnabled());
		}

		// A good name (capitals are lowered) with no password: the error goes to the password.
		name.setText("Good.Name");
		name.setError(null);
		password.setText("");
		screen.findViewById(R.id.button1).performClick();
		assertNull(name.getError());
		assertEquals("Password cannot be empty", String.valueOf(password.getError()));
		assertTrue(screen.findViewById(R.id.button1).isEnabled());
	}
}
