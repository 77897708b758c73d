package co.calvitro.im;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import co.calvitro.im.database.ChatsDb;
import co.calvitro.im.database.PrefManager;
import co.calvitro.im.notification.NotificationHelper;
import co.calvitro.im.services.ChatClientService;

import com.dalsanex.http.HttpUtils;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicInteger;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemProperties;

/**
 * What the device and Android do for the app in the tests: the name server, services created when
 * the app binds them, a fresh app state for each test, users made through the backend, other users'
 * devices; and what the tests read off the app's screens.
 */
public final class Host {
	private static final AtomicInteger counter = new AtomicInteger();
	private static ServiceController<ChatClientService> service;
	private static final List<XMPPTCPConnection> peers = new ArrayList<XMPPTCPConnection>();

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

	/** Disconnects the peers a test opened and stops its service, as Android does when the app goes away. */
	public static void tearDown() {
		for (XMPPTCPConnection c : peers)
			c.disconnect();
		peers.clear();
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
		shadowOf(app()).setComponentNameAndServiceForBindService(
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

	/** Registers a new user and saves it as the app's login, starting nothing; returns the username. */
	public static String savedLogin() throws Exception {
		String name = register(newName("me"), "secret");
		PrefManager.getInstance(app()).saveLogin(name, "secret");
		return name;
	}

	/** Logs the app in as a new user and starts its service, as Splash does for a saved login. */
	public static String loggedIn() throws Exception {
		String name = savedLogin();
		PrefManager.getInstance(app()).updateRequired(false);
		waitConnected(startService());
		return name;
	}

	/** Waits until the service is connected. */
	public static void waitConnected(final ChatClientService s) throws Exception {
		waitFor("connected", new Callable<Boolean>() {
			public Boolean call() {
				return s.isConnected();
			}
		});
	}

	/** A file the backend keeps its data in (under target/servers, beside the trust store). */
	public static File backendFile(String path) {
		return new File(new File(System.getProperty("javax.net.ssl.trustStore")).getParent(), "backend/" + path);
	}

	/** Another user's device, driven with Smack directly; tearDown disconnects it. */
	public static XMPPTCPConnection peer(String name, String password) throws Exception {
		XMPPTCPConnection c = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
				.setServiceName("chat.example").setHost("chat.example").setPort(5222)
				.setSecurityMode(XMPPTCPConnectionConfiguration.SecurityMode.disabled)
				.setUsernameAndPassword(name, password).build());
		c.connect().login();
		peers.add(c);
		return c;
	}

	/** A chat message to this user, as a peer sends it. */
	public static Message chatMessage(String user, String body) {
		Message m = new Message(user + "@chat.example", Message.Type.chat);
		m.setBody(body);
		return m;
	}

	/** Starts the activity the app last asked for, as Android does, once it has asked (within 20 seconds). */
	public static <T extends Activity> T next(Class<T> expected) throws Exception {
		waitFor("an activity started", () -> shadowOf(app()).peekNextStartedActivity() != null);
		Intent intent = shadowOf(app()).getNextStartedActivity();
		assertTrue(intent.getComponent().getClassName(), intent.getComponent().getClassName().equals(expected.getName()));
		return Robolectric.buildActivity(expected, intent).setup().get();
	}

	/** Hands what a finished picker (AddContact) chose back to the screen that opened it, as RESULT_OK. */
	public static void returnPick(Activity caller, Activity picker) {
		shadowOf(caller).receiveResult(picker.getIntent(), Activity.RESULT_OK, shadowOf(picker).getResultIntent());
	}

	/** The chat screen, once it is bound to the service and listens to it. */
	public static ChatActivity chatScreen() throws Exception {
		ChatActivity a = Robolectric.buildActivity(ChatActivity.class).setup().get();
		waitFor("chats loaded", () -> a.chatService != null && field(a.chatService, "xmppListener") == a);
		return a;
	}

	/** The pager child of the screen that holds a view with this id. */
	public static View pageWith(Activity a, int id) {
		ViewGroup pager = (ViewGroup) a.findViewById(R.id.viewpager);
		for (int i = 0; i < pager.getChildCount(); i++)
			if (pager.getChildAt(i).findViewById(id) != null)
				return pager.getChildAt(i);
		return null;
	}

	/** The chat page for this JID (its text field is tagged with it), or null. */
	public static View page(ChatActivity a, String jid) {
		ViewGroup pager = (ViewGroup) a.findViewById(R.id.viewpager);
		for (int i = 0; i < pager.getChildCount(); i++)
			if (jid.equals(pager.getChildAt(i).findViewById(R.id.editText1).getTag()))
				return pager.getChildAt(i);
		return null;
	}

	/** The row at this position of a list, as its adapter draws it. */
	public static View row(ListView list, int i) {
		return list.getAdapter().getView(i, null, list);
	}

	/** The row at this position of a chat page, as the list draws it. */
	public static View row(RecyclerView list, int position) {
		RecyclerView.ViewHolder h = list.getAdapter().createViewHolder(list, list.getAdapter().getItemViewType(position));
		((RecyclerView.Adapter) list.getAdapter()).bindViewHolder(h, position);
		return h.itemView;
	}

	/** The text of the TextView with this id inside v. */
	public static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** Taps the latest dialog's positive button and runs the main looper. */
	public static void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(0);
	}

	/** Taps item i of the latest dialog's list. */
	public static void chooseItem(int i) {
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(i);
	}

	/** The rooms the service joined, once its XMPP thread has done what was asked before. */
	@SuppressWarnings("unchecked")
	public static Set<String> joinedRooms(ChatClientService s) throws Exception {
		((ExecutorService) field(s, "xmppThread")).submit(() -> { }).get();
		return ((Map<String, ?>) field(s, "joinedRooms")).keySet();
	}

	/** The value of a private field. */
	@SuppressWarnings("unchecked")
	public static <T> T field(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return (T) f.get(o);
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
