package co.calvitro.im;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import co.calvitro.im.database.ChatsDb;
import co.calvitro.im.database.PrefManager;
import co.calvitro.im.notification.NotificationHelper;
import co.calvitro.im.services.ChatClientService;

import com.dalsanex.http.HttpUtils;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemProperties;

/**
 * What the device and Android do for the app in the tests: the name server, services created when
 * the app binds them, a fresh app state for each test, and users made through the backend.
 */
public final class Host {
	private static final AtomicInteger counter = new AtomicInteger();
	private static ServiceController<ChatClientService> service;

	/** A fresh install: the app's singletons forget the previous test's application. */
	public static void setUp() throws Exception {
		ShadowSystemProperties.override("net.dns1", "127.0.0.1");
		NotificationHelper.getInstance(app()).clearNotifications();
		for (Class<?> c : new Class<?>[] { ChatsDb.class, PrefManager.class, NotificationHelper.class }) {
			for (Field f : c.getDeclaredFields()) {
				if (java.lang.reflect.Modifier.isStatic(f.getModifiers()) && f.getType() == c) {
					f.setAccessible(true);
					f.set(null, null);
				}
			}
		}
	}

	/** Stops the service a test started, as Android does when the app goes away. */
	public static void tearDown() {
		if (service != null) {
			service.destroy();
			service = null;
		}
		idle(300);
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Creates the chat service as Android does for startService and hands its binder to bindService. */
	public static ChatClientService startService() {
		service = Robolectric.buildService(ChatClientService.class).create();
		Shadows.shadowOf(app()).setComponentNameAndServiceForBindService(
				new ComponentName(app(), ChatClientService.class), service.get().onBind(null));
		return service.get();
	}

	/** A username not used before. */
	public static String newName(String prefix) {
		return prefix + System.currentTimeMillis() % 100000000 + counter.incrementAndGet();
	}

	/** Registers a user through the backend, as another device would; returns the username. */
	public static String register(String name, String password) throws Exception {
		HashMap<String, String> values = new HashMap<String, String>();
		values.put("username", name);
		values.put("password", password);
		values.put("gender", "0");
		values.put("avatar", "");
		values.put("location", "");
		JSONObject o = new JSONObject(HttpUtils.postData("http://chat-service.example/xmpp/register_user.php", values));
		assertTrue(o.toString(), o.getInt("code") == 200);
		return name;
	}

	/** Logs the app in as a new user and starts its service, as Splash does for a saved login. */
	public static String loggedIn() throws Exception {
		String name = register(newName("me"), "secret");
		PrefManager.getInstance(app()).saveLogin(name, "secret");
		PrefManager.getInstance(app()).updateRequired(false);
		final ChatClientService s = startService();
		waitFor("connected", new Callable<Boolean>() {
			public Boolean call() {
				return s.isConnected();
			}
		});
		return name;
	}

	/** Another user's device, driven with Smack directly. */
	public static XMPPTCPConnection peer(String name, String password) throws Exception {
		XMPPTCPConnection c = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
				.setServiceName("chat.example").setHost("chat.example").setPort(5222)
				.setSecurityMode(XMPPTCPConnectionConfiguration.SecurityMode.disabled)
				.setUsernameAndPassword(name, password).build());
		c.connect().login();
		return c;
	}

	/** Starts the activity the app last asked for, as Android does. */
	public static <T extends Activity> T next(Class<T> expected) {
		Intent intent = Shadows.shadowOf(app()).getNextStartedActivity();
		assertTrue("no activity started", intent != null);
		assertTrue(intent.getComponent().getClassName(), intent.getComponent().getClassName().equals(expected.getName()));
		return Robolectric.buildActivity(expected, intent).setup().get();
	}

	/** Runs the main looper while background work goes on, for up to 20 seconds, until done. */
	public static void waitFor(String what, Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!done.call()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			idle(50);
		}
	}

	/** Runs the main looper for a while. */
	public static void idle(long ms) {
		long end = System.currentTimeMillis() + ms;
		do {
			ShadowLooper.idleMainLooper();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				return;
			}
		} while (System.currentTimeMillis() < end);
	}
}
