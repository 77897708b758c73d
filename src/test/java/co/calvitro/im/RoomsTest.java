/*
 * Exercises group chat on the chat server, with a second Smack connection acting as the peer. The
 * first test takes one room through its life: creation in AddContact, messages both ways, an
 * invite the peer sees as an action extension, the members dialog, a private chat, a kick, and
 * leaving. It reads the app's state through the service's joined-room set and the room page's
 * adapter. The second test switches a room between members-only and open, to check that a refused
 * join is not recorded and that a later join succeeds.
 */
package co.calvitro.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;

import co.calvitro.im.extras.Utils;
import co.calvitro.im.services.ChatClientService;
import co.calvitro.im.xep.ActionMessage;

import com.dalsanex.http.HttpUtils;

import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.filter.StanzaExtensionFilter;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jivesoftware.smackx.xdata.Form;
import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Create a room from AddContact, send and receive group messages with a peer in the room, invite
 * (action message), list members, private chat with a member (no room named after the member),
 * kick, leave.
 */
public class RoomsTest extends AppTest {

	@Test
	public void createTalkInviteListPrivateChatKickLeave() throws Exception {
		Host.loggedIn();
		String peerName = Host.register(Host.newName("pal"), "pw");
		XMPPTCPConnection peer = Host.peer(peerName, "pw");
		ChatActivity chat = Host.chatScreen();

		// Create a public room through AddContact's room page; a name of three characters is refused.
		chat.findViewById(R.id.find_a_friend).performClick();
		AddContact add = Host.next(AddContact.class);
		// AddContact's room page is found as the page that holds errorBtn; its list must load the
		// default rooms before the create button is used.
		ListView rooms = (ListView) Host.pageWith(add, R.id.errorBtn).findViewById(R.id.listView1);
		Host.waitFor("default rooms", () -> rooms.getCount() > 0);
		String title = "Room " + peerName;
		// The first pass uses a three-character name, which is refused with a toast. The second
		// uses a title unique to this run, since peerName is new.
		for (String name : new String[] { "abc", title }) {
			Host.pageWith(add, R.id.errorBtn).findViewById(R.id.button1).performClick();
			AlertDialog create = ShadowAlertDialog.getLatestAlertDialog();
			((EditText) create.findViewById(R.id.editText1)).setText(name);
			create.findViewById(R.id.checkBox1).performClick();
			create.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			Host.idle(0);
		}
		assertEquals("Invalid room name", ShadowToast.getTextOfLatestToast());
		Host.waitFor("room created", add::isFinishing);
		Host.returnPick(chat, add);
		String room = shadowOf(add).getResultIntent().getStringExtra("bare_jid");
		// The room's name is the part of the bare JID before the @, so a JID of name@service gives
		// name; the joined-room set holds names in this form.
		String roomName = room.substring(0, room.indexOf('@'));
		assertTrue(HttpUtils.getStaticPage("http://chat.example/xmpp/muc_get_room_details.php?jid=" + room).contains(title));
		Host.waitFor("room page", () -> Host.page(chat, room) != null);
		assertEquals(title, chat.getTitle().toString());
		ChatClientService service = chat.chatService;
		Host.waitFor("joined", () -> Host.joinedRooms(service).contains(roomName));

		// The peer joins; messages go both ways.
		MultiUserChat peerRoom = MultiUserChatManager.getInstanceFor(peer).getMultiUserChat(room);
		LinkedBlockingQueue<Message> got = new LinkedBlockingQueue<Message>();
		// The listener is added before the join, so messages that arrive with the join are also
		// collected.
		peerRoom.addMessageListener(got::add);
		peerRoom.join(peerName);
		View page = Host.page(chat, room);
		((EditText) page.findViewById(R.id.editText1)).setText("hello room");
		page.findViewById(R.id.button1).performClick();
		Host.waitFor("peer gets the message", () -> got.stream().anyMatch(m -> "hello room".equals(m.getBody())));
		peerRoom.sendMessage("hi from peer");
		RecyclerView list = (RecyclerView) page.findViewById(R.id.recyclerView1);
		ChatActivity.ChatAdapter messages = (ChatActivity.ChatAdapter) list.getAdapter();
		Host.waitFor("app gets the message", () -> index(messages, "hi from peer") >= 0);

		// Invite: a short name is refused; the invitee gets an action message naming the room.
		LinkedBlockingQueue<ActionMessage> invites = new LinkedBlockingQueue<ActionMessage>();
		// Invitations arrive as stanzas that carry an action extension; the filter passes only
		// those, and the listener queues the extension.
		peer.addAsyncStanzaListener(s -> invites.add((ActionMessage) s.getExtension("action", "swap:xmpp:action")),
				new StanzaExtensionFilter("action", "swap:xmpp:action"));
		for (String name : new String[] { "ab", peerName }) {
			chat.onOptionsItemSelected(new RoboMenuItem(R.id.invite_user));
			AlertDialog invite = ShadowAlertDialog.getLatestAlertDialog();
			((AutoCompleteTextView) ((ViewGroup) shadowOf(invite).getView()).getChildAt(0)).setText(name);
			invite.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			Host.idle(0);
			// The invite dialog is opened again for each name: ab is refused as invalid, and only
			// the peer's name sends an invite.
			assertEquals(name.equals(peerName) ? "Invite sent" : "Invalid username", ShadowToast.getTextOfLatestToast());
		}
		AlertDialog invite = ShadowAlertDialog.getLatestAlertDialog();
		Host.waitFor("invitation", () -> !invites.isEmpty());
		assertEquals(1, invites.peek().getType());
		// The action carries the room's name, not its JID, as its first text.
		assertEquals(roomName, invites.peek().getText1());

		// Members: a dialog titled with the room's title lists the peer.
		chat.onOptionsItemSelected(new RoboMenuItem(R.id.chat_members));
		Host.waitFor("members", () -> ShadowAlertDialog.getLatestAlertDialog() != invite);
		ShadowAlertDialog members = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(title, members.getTitle().toString());
		assertTrue(Arrays.toString(members.getItems()).contains(peerName));

		// Private chat from the peer's message: a one-to-one page, and no room named after the peer.
		Host.row(list, index(messages, "hi from peer")).findViewById(R.id.textView1).performClick();
		// Item 0 of the list opened by tapping the sender's name starts the private chat.
		Host.chooseItem(0);
		String peerJid = peerName + "@chat.example";
		Host.waitFor("private page", () -> Host.page(chat, peerJid) != null);
		assertEquals(peerName, chat.getTitle().toString());
		// Opening the private page must not join a room named after the peer: the joined set is
		// still exactly this one room.
		assertEquals(Set.of(roomName), Host.joinedRooms(service));

		// Kick from the avatar's menu: the peer is out of the room.
		Host.row(list, index(messages, "hi from peer")).findViewById(R.id.user_avatar).performClick();
		// Item 1 of the avatar's menu kicks the peer, and the peer's own room object reports when
		// it is no longer joined.
		Host.chooseItem(1);
		Host.waitFor("peer kicked", () -> !peerRoom.isJoined());

		// Leave: closing the room's page leaves the room.
		((ViewPager) chat.findViewById(R.id.viewpager)).setCurrentItem(0);
		// Page 0 is made current before close_chat, which then closes the room's page and leaves
		// the room.
		chat.onOptionsItemSelected(new RoboMenuItem(R.id.close_chat));
		Host.waitFor("left", () -> Host.joinedRooms(service).isEmpty());
		// The server's occupant count falls to 0 only once the app has left, since the peer was
		// kicked earlier.
		Host.waitFor("room empty", () -> MultiUserChatManager.getInstanceFor(peer).getRoomInfo(room).getOccupantsCount() == 0);
	}

	@Test
	public void aRoomThatRefusesTheJoinIsJoinedOnTheNextTry() throws Exception {
		// A members-only room refuses the app, which then does not count it as joined.
		Host.savedLogin();
		ChatClientService service = Host.startService();
		Host.waitConnected(service);
		String peerName = Host.register(Host.newName("host"), "pw");
		String roomName = Host.newName("closed");
		MultiUserChat room = MultiUserChatManager.getInstanceFor(Host.peer(peerName, "pw"))
				.getMultiUserChat(Utils.fromRoomNameToJid(roomName));
		// The peer creates the room and so owns it, which lets it send the configuration forms
		// below.
		room.createOrJoin(peerName);
		// First pass, members-only: the app's join is refused and the room must not appear in the
		// joined set. Second pass, open: the same join succeeds.
		for (boolean membersOnly : new boolean[] { true, false }) {
			Form form = room.getConfigurationForm().createAnswerForm();
			form.setAnswer("muc#roomconfig_membersonly", membersOnly);
			room.sendConfigurationForm(form);
			service.joinMUCRoom(roomName);
			assertEquals(!membersOnly, Host.joinedRooms(service).contains(roomName));
		}
		// Two occupants, the owner and the app, confirm that the second join really reached the
		// room.
		Host.waitFor("the app in the room", () -> room.getOccupantsCount() == 2);
	}

	/**
	 * Returns the position of the first message with this body, or -1. It is used both to wait for
	 * a message and to find that message's row.
	 */
	private static int index(ChatActivity.ChatAdapter adapter, String body) {
		for (int i = 0; i < adapter.getMessages().size(); i++)
			if (body.equals(adapter.getMessages().get(i).message.getBody()))
				return i;
		return -1;
	}
}
