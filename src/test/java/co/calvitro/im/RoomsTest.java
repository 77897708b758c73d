package co.calvitro.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;

import co.calvitro.im.services.ChatClientService;
import co.calvitro.im.xep.ActionMessage;

import com.dalsanex.http.HttpUtils;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.filter.StanzaExtensionFilter;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Job 7: create a room from AddContact, send and receive group messages with a peer in the room,
 * invite (action message), list members (issue 4 item 1), private chat with a member (issue 4
 * item 6: no room named after the member), kick, leave.
 */
@RunWith(RobolectricTestRunner.class)
public class RoomsTest {
	private XMPPTCPConnection peer;

	@Before
	public void setUp() throws Exception {
		Host.setUp();
	}

	@After
	public void tearDown() {
		if (peer != null)
			peer.disconnect();
		Host.tearDown();
	}

	@Test
	public void createTalkInviteListPrivateChatKickLeave() throws Exception {
		Host.loggedIn();
		String peerName = Host.register(Host.newName("pal"), "pw");
		peer = Host.peer(peerName, "pw");
		ChatActivity chat = chatScreen();

		// Create a public room through AddContact's room page; a name of three characters is refused.
		chat.findViewById(R.id.find_a_friend).performClick();
		AddContact add = Host.next(AddContact.class);
		ListView rooms = (ListView) pageWith(add, R.id.errorBtn).findViewById(R.id.listView1);
		Host.waitFor("default rooms", () -> rooms.getCount() > 0);
		String title = "Room " + peerName;
		for (String name : new String[] { "abc", title }) {
			pageWith(add, R.id.errorBtn).findViewById(R.id.button1).performClick();
			AlertDialog create = ShadowAlertDialog.getLatestAlertDialog();
			((EditText) create.findViewById(R.id.editText1)).setText(name);
			create.findViewById(R.id.checkBox1).performClick();
			create.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			Host.idle(0);
		}
		assertEquals("Invalid room name", ShadowToast.getTextOfLatestToast());
		Host.waitFor("room created", add::isFinishing);
		shadowOf(chat).receiveResult(add.getIntent(), Activity.RESULT_OK, shadowOf(add).getResultIntent());
		String room = shadowOf(add).getResultIntent().getStringExtra("bare_jid");
		String roomName = room.substring(0, room.indexOf('@'));
		assertTrue(HttpUtils.getStaticPage("http://chat.example/xmpp/muc_get_room_details.php?jid=" + room).contains(title));
		Host.waitFor("room page", () -> page(chat, room) != null);
		assertEquals(title, chat.getTitle().toString());
		ChatClientService service = chat.chatService;
		Host.waitFor("joined", () -> joinedRooms(service).contains(roomName));

		// The peer joins; messages go both ways.
		MultiUserChat peerRoom = MultiUserChatManager.getInstanceFor(peer).getMultiUserChat(room);
		LinkedBlockingQueue<Message> got = new LinkedBlockingQueue<Message>();
		peerRoom.addMessageListener(got::add);
		peerRoom.join(peerName);
		View page = page(chat, room);
		((EditText) page.findViewById(R.id.editText1)).setText("hello room");
		page.findViewById(R.id.button1).performClick();
		Host.waitFor("peer gets the message", () -> got.stream().anyMatch(m -> "hello room".equals(m.getBody())));
		peerRoom.sendMessage("hi from peer");
		ChatActivity.ChatAdapter messages = (ChatActivity.ChatAdapter) ((RecyclerView) page.findViewById(R.id.recyclerView1)).getAdapter();
		Host.waitFor("app gets the message", () -> index(messages, "hi from peer") >= 0);

		// Invite: a short name is refused; the invitee gets an action message naming the room.
		LinkedBlockingQueue<ActionMessage> invites = new LinkedBlockingQueue<ActionMessage>();
		peer.addAsyncStanzaListener(s -> invites.add((ActionMessage) s.getExtension("action", "swap:xmpp:action")),
				new StanzaExtensionFilter("action", "swap:xmpp:action"));
		for (String name : new String[] { "ab", peerName }) {
			chat.onOptionsItemSelected(new RoboMenuItem(R.id.invite_user));
			AlertDialog invite = ShadowAlertDialog.getLatestAlertDialog();
			((AutoCompleteTextView) ((ViewGroup) shadowOf(invite).getView()).getChildAt(0)).setText(name);
			invite.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			Host.idle(0);
			assertEquals(name.equals(peerName) ? "Invite sent" : "Invalid username", ShadowToast.getTextOfLatestToast());
		}
		AlertDialog invite = ShadowAlertDialog.getLatestAlertDialog();
		Host.waitFor("invitation", () -> !invites.isEmpty());
		assertEquals(1, invites.peek().getType());
		assertEquals(roomName, invites.peek().getText1());

		// Members: a dialog titled with the room's title lists the peer.
		chat.onOptionsItemSelected(new RoboMenuItem(R.id.chat_members));
		Host.waitFor("members", () -> ShadowAlertDialog.getLatestAlertDialog() != invite);
		ShadowAlertDialog members = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(title, members.getTitle().toString());
		assertTrue(Arrays.toString(members.getItems()).contains(peerName));

		// Private chat from the peer's message: a one-to-one page, and no room named after the peer.
		row(messages, index(messages, "hi from peer")).findViewById(R.id.textView1).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		String peerJid = peerName + "@chat.example";
		Host.waitFor("private page", () -> page(chat, peerJid) != null);
		assertEquals(peerName, chat.getTitle().toString());
		assertEquals(Set.of(roomName), joinedRooms(service));

		// Kick from the avatar's menu: the peer is out of the room.
		row(messages, index(messages, "hi from peer")).findViewById(R.id.user_avatar).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Host.waitFor("peer kicked", () -> !peerRoom.isJoined());

		// Leave: closing the room's page leaves the room.
		((ViewPager) chat.findViewById(R.id.viewpager)).setCurrentItem(0);
		chat.onOptionsItemSelected(new RoboMenuItem(R.id.close_chat));
		Host.waitFor("left", () -> joinedRooms(service).isEmpty());
		Host.waitFor("room empty", () -> MultiUserChatManager.getInstanceFor(peer).getRoomInfo(room).getOccupantsCount() == 0);
	}

	private static ChatActivity chatScreen() throws Exception {
		ChatActivity a = Robolectric.buildActivity(ChatActivity.class).setup().get();
		Host.waitFor("chats loaded", () -> a.chatService != null && field(a.chatService, "xmppListener") == a);
		return a;
	}

	/** The pager child of the screen that holds a view with this id. */
	private static View pageWith(Activity a, int id) {
		ViewGroup pager = (ViewGroup) a.findViewById(R.id.viewpager);
		for (int i = 0; i < pager.getChildCount(); i++)
			if (pager.getChildAt(i).findViewById(id) != null)
				return pager.getChildAt(i);
		return null;
	}

	/** The chat page for this JID (its text field is tagged with it). */
	private static View page(ChatActivity a, String jid) {
		ViewGroup pager = (ViewGroup) a.findViewById(R.id.viewpager);
		for (int i = 0; i < pager.getChildCount(); i++)
			if (jid.equals(pager.getChildAt(i).findViewById(R.id.editText1).getTag()))
				return pager.getChildAt(i);
		return null;
	}

	private static int index(ChatActivity.ChatAdapter adapter, String body) {
		for (int i = 0; i < adapter.getMessages().size(); i++)
			if (body.equals(adapter.getMessages().get(i).message.getBody()))
				return i;
		return -1;
	}

	/** The row the list shows for message i. */
	private static View row(ChatActivity.ChatAdapter adapter, int i) {
		RecyclerView.ViewHolder h = adapter.createViewHolder(new RecyclerView(Host.app()), adapter.getItemViewType(i));
		adapter.bindViewHolder(h, i);
		return h.itemView;
	}

	/** The rooms the service joined, once its XMPP thread has done what was asked before. */
	@SuppressWarnings("unchecked")
	private static Set<String> joinedRooms(ChatClientService s) throws Exception {
		((ExecutorService) field(s, "xmppThread")).submit(() -> { }).get();
		return ((Map<String, ?>) field(s, "joinedRooms")).keySet();
	}

	@SuppressWarnings("unchecked")
	private static <T> T field(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return (T) f.get(o);
	}
}
