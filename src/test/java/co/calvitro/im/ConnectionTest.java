package co.calvitro.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.TextView;

import co.calvitro.im.database.ChatsDb;
import co.calvitro.im.extras.Utils;
import co.calvitro.im.objects.ChatMessage;
import co.calvitro.im.objects.ChatUser;
import co.calvitro.im.services.ChatClientService;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jivesoftware.smackx.xdata.Form;
import org.jivesoftware.smackx.xdata.packet.DataForm;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/**
 * The service logs in, joins the open rooms and resends the messages left pending; the status
 * line (shown only while not connected) and ConnectivityReceiver (registered by the service)
 * reconnect it.
 */
public class ConnectionTest extends AppTest {

	@Test
	public void connectsRejoinsResendsAndReconnects() throws Exception {
		String peerName = Host.register(Host.newName("peer"), "pw");
		XMPPTCPConnection peer = Host.peer(peerName, "pw");
		final List<String> got = new CopyOnWriteArrayList<String>();
		peer.addAsyncStanzaListener(p -> got.add(((Message) p).getBody()), MessageTypeFilter.CHAT);
		String roomJid = Utils.fromRoomNameToJid(Host.newName("room"));
		MultiUserChat room = MultiUserChatManager.getInstanceFor(peer).getMultiUserChat(roomJid);
		room.create(peerName);
		room.sendConfigurationForm(new Form(DataForm.Type.submit));

		// Left from the last session: an open room and a message still being sent.
		String me = Host.savedLogin();
		final ChatsDb db = ChatsDb.getInstance(Host.app());
		ChatUser open = new ChatUser(roomJid);
		open.openChat();
		db.addUser(open);
		ChatMessage pending = ChatMessage.createChatMessage(null, Utils.fromUsernameToJid(peerName), "left pending");
		pending.setMessageStatusSending();
		db.addMessage(pending);

		final ChatClientService service = Host.startService();
		Host.waitFor("the pending message", () -> got.contains("left pending"));
		Host.waitFor("the room joined", () -> room.getOccupants().contains(roomJid + "/" + me));
		Host.waitFor("the message marked sent", () -> db.getMessages(Utils.fromUsernameToJid(peerName), 0).get(0).message_status
				== ChatMessage.MessageStatus.SENT);

		// The connection is lost (the same login from elsewhere); tapping the status line reconnects.
		final ChatActivity chat = Robolectric.buildActivity(ChatActivity.class).setup().get();
		Host.waitFor("the chat screen bound", () -> chat.chatService != null);
		XMPPTCPConnection other = Host.peer(me, "secret");
		Host.waitFor("the connection lost", () -> !service.isConnected());
		TextView status = (TextView) chat.findViewById(R.id.connection_status);
		Host.waitFor("the status line says so", () -> status.isShown()
				&& chat.getString(R.string.not_connected).equals(status.getText().toString()));
		status.performClick();
		Host.waitFor("reconnected", () -> service.isConnected() && !other.isConnected());
		Host.waitFor("the status line hidden", () -> !status.isShown());

		// A network change or the screen turning on reaches the service, which connects anew.
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
				NetworkInfo.State.CONNECTED);
		ReflectionHelpers.setField(wifi, "mTypeName", "WIFI"); // as a device names its network
		shadowOf((ConnectivityManager) Host.app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);
		shadowOf(Host.app()).clearStartedServices(); // Robolectric records the chat screen's bind as a start
		for (String action : new String[] { ConnectivityManager.CONNECTIVITY_ACTION, Intent.ACTION_SCREEN_ON }) {
			Host.app().sendBroadcast(new Intent(action));
			Host.idle(0);
			Intent start = shadowOf(Host.app()).getNextStartedService();
			assertEquals(ChatClientService.class.getName(), start.getComponent().getClassName());
			XMPPTCPConnection before = Host.field(service, "connection");
			service.onStartCommand(start, 0, 1);
			Host.waitFor("a new connection after " + action, () -> !before.isConnected() && service.isConnected()
					&& Host.field(service, "connection") != before);
		}

		// Once the service ends the receiver is gone and so is the connection.
		Host.tearDown();
		Host.app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		Host.idle(0);
		assertNull(shadowOf(Host.app()).getNextStartedService());
		Host.waitFor("disconnected", () -> !service.isConnected());
	}

	@Test
	public void withoutALoginTheServiceStopsAndSetsNothingUp() {
		// With no saved login it neither connects nor registers its receiver, and ends cleanly.
		ServiceController<ChatClientService> c = Robolectric.buildService(ChatClientService.class).create();
		assertTrue(shadowOf(c.get()).isStoppedBySelf());
		assertTrue(shadowOf(Host.app()).getRegisteredReceivers().isEmpty());
		c.destroy();
	}
}
