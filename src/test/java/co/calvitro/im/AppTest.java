package co.calvitro.im;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The tests' base: each test runs in Robolectric on a fresh app state, and its peers and service end with it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	@Before
	public void setUp() throws Exception {
		Host.setUp();
	}

	@After
	public void tearDown() {
		Host.tearDown();
	}
}
