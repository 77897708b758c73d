package co.calvitro.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import co.calvitro.im.database.ChatsDb;
import co.calvitro.im.objects.ChatUser;
import co.calvitro.im.xep.BlockIQ;
import co.calvitro.im.xep.BlockIQProvider;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.junit.Test;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;
import org.xmlpull.v1.XmlPullParser;

/**
 * Finding a friend and the default rooms (a picked contact joins no room, a name with '+' selects
 * its page, the Lobby), a random stranger, mute / unmute, block / list blocked / unblock, delete and
 * BlockIQ's XML through BlockIQProvider.
 */
public class FriendsTest extends AppTest {

	@Test
	public void searchAndDefaultRoomOpenChats() throws Exception {
		Host.loggedIn();
		String friend = Host.register(Host.newName("pl+us"), "pw");
		ChatActivity chat = Host.chatScreen();
		ViewPager pager = (ViewPager) chat.findViewById(R.id.viewpager);
		pick(chat, friend, friend);
		Host.waitFor("friend's page", () -> pager.getAdapter().getCount() == 1);
		assertEquals(friend, chat.getTitle().toString());
		// The friend made the Lobby by joining it first; the pick joins them there.
		MultiUserChat lobby = MultiUserChatManager.getInstanceFor(Host.peer(friend, "pw"))
				.getMultiUserChat("lobby@conference.chat.example");
		lobby.join(friend);
		pick(chat, null, "Lobby");
		Host.waitFor("room's page", () -> pager.getAdapter().getCount() == 2 && pager.getCurrentItem() == 1);
		assertEquals("Lobby", chat.getTitle().toString());
		Host.waitFor("in the Lobby together", () -> lobby.getOccupantsCount() == 2);

		// Picking the friend again selects the page already open.
		pick(chat, friend, friend);
		Host.waitFor("friend's page selected", () -> pager.getCurrentItem() == 0);
		assertEquals(friend, chat.getTitle().toString());
		assertEquals(Set.of("lobby"), Host.joinedRooms(chat.chatService));
	}

	@Test
	public void randomStrangerOpensChatUnlessOptedOut() throws Exception {
		String me = Host.loggedIn();
		Host.register(Host.newName("stranger"), "pw");
		ChatActivity chat = Host.chatScreen();
		chat.findViewById(R.id.connect_random).performClick();
		ViewPager pager = (ViewPager) chat.findViewById(R.id.viewpager);
		Host.waitFor("stranger's page", () -> pager.getAdapter().getCount() == 1);
		String stranger = chat.getTitle().toString();
		assertNotEquals(me, stranger);
		assertNotNull(dbUser(stranger + "@chat.example"));
		assertTrue(Host.joinedRooms(chat.chatService).isEmpty());

		PreferenceManager.getDefaultSharedPreferences(Host.app()).edit().putBoolean("randomStranger", true).commit();
		assertFalse(Host.chatScreen().findViewById(R.id.connect_random).isEnabled());
	}

	@Test
	public void muteBlockUnblockDelete() throws Exception {
		String me = Host.loggedIn();
		String pal = Host.register(Host.newName("pal"), "pw");
		String palJid = pal + "@chat.example";
		XMPPTCPConnection peer = Host.peer(pal, "pw");
		ChatActivity chat = Host.chatScreen();
		peer.sendStanza(Host.chatMessage(me, "hi"));
		ListView drawer = (ListView) chat.findViewById(R.id.left_drawer);
		Host.waitFor("contact", () -> drawer.getCount() == 1);
		open(chat, drawer);

		// Muted at once: the drawer shows the mute icon and the menu offers to unmute; then unmuted.
		chat.onOptionsItemSelected(new RoboMenuItem(R.id.mute_contact));
		Host.confirm();
		assertNotNull(counter(drawer).getCompoundDrawables()[0]);
		assertEquals("Unmute user", menu(chat).findItem(R.id.mute_contact).getTitle().toString());
		Host.waitFor("muted in the database", () -> dbUser(palJid).user_group == ChatUser.UserGroups.MUTED);

		// With the page closed and the drawer shut the menu has no page items, and a
		// message from the muted contact makes no sound.
		chat.onOptionsItemSelected(new RoboMenuItem(R.id.close_chat));
		((DrawerLayout) chat.findViewById(R.id.drawer_layout)).closeDrawer(Gravity.START, false);
		assertEquals(0, menu(chat).size());
		int tones = ShadowToneGenerator.getPlayedTones().size();
		peer.sendStanza(Host.chatMessage(me, "quiet"));
		Host.waitFor("the message", () -> "quiet".equals(Host.text(Host.row(drawer, 0), R.id.textView3)));
		Host.idle(200);
		assertEquals(tones, ShadowToneGenerator.getPlayedTones().size());
		open(chat, drawer);
		chat.onOptionsItemSelected(new RoboMenuItem(R.id.mute_contact));
		assertNull(counter(drawer).getCompoundDrawables()[0]);
		assertEquals("Mute user", menu(chat).findItem(R.id.mute_contact).getTitle().toString());
		Host.waitFor("unmuted in the database", () -> dbUser(palJid).user_group == ChatUser.UserGroups.NORMAL);

		// Blocked: gone from the contacts, listed by the server; unblocked: back.
		chat.onOptionsItemSelected(new RoboMenuItem(R.id.block_contact));
		Host.confirm();
		Host.waitFor("blocked contact gone", () -> drawer.getCount() == 0 && dbUser(palJid) == null);
		chat.onOptionsItemSelected(new RoboMenuItem(R.id.show_blocked_contacts));
		Host.waitFor("blocked list", () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& "Blocked Contacts".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
		AlertDialog blocked = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(List.of(pal), Arrays.asList(shadowOf(blocked).getItems()));
		ListView names = blocked.getListView();
		names.performItemClick(Host.row(names, 0), 0, 0);
		blocked.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.waitFor("unblocked contact back", () -> drawer.getCount() == 1);
		chat.onOptionsItemSelected(new RoboMenuItem(R.id.show_blocked_contacts));
		Host.waitFor("nobody blocked", () -> "You have not blocked anyone yet".equals(ShadowToast.getTextOfLatestToast()));

		// Deleted: gone from the drawer and the database.
		open(chat, drawer);
		chat.onOptionsItemSelected(new RoboMenuItem(R.id.delete_contact));
		Host.confirm();
		Host.waitFor("deleted", () -> drawer.getCount() == 0 && dbUser(palJid) == null);
	}

	@Test
	public void blockIqXmlThroughProvider() throws Exception {
		for (String op : new String[] { "block", "unblock", "blocklist" }) {
			BlockIQ out = new BlockIQ(op);
			out.addItem("a@chat.example");
			out.addItem("b+c@chat.example");
			assertEquals(op.equals("blocklist") ? IQ.Type.get : IQ.Type.set, out.getType());
			XmlPullParser parser = PacketParserUtils.getParserFor(out.toXML().toString());
			parser.next();
			BlockIQ in = new BlockIQProvider(op).parse(parser);
			assertEquals(out.toString(), in.toString());
			assertEquals(op.equals("blocklist"), in.isBlockList());
		}
		// The server's answer when nobody is blocked, and the request the app sends for it.
		XmlPullParser parser = PacketParserUtils.getParserFor("<iq type='result'><blocklist xmlns='urn:xmpp:blocking'/></iq>");
		parser.next();
		assertTrue(new BlockIQProvider("blocklist").parse(parser).getItems().isEmpty());
		assertTrue(new BlockIQ("blocklist").toXML().toString().contains("<blocklist xmlns='urn:xmpp:blocking'/>"));
	}

	/** AddContact from the drawer: searches for keyword (or, if null, takes the room page), picks title. */
	private static void pick(ChatActivity chat, String keyword, String title) throws Exception {
		chat.findViewById(R.id.find_a_friend).performClick();
		AddContact add = Host.next(AddContact.class);
		View page = Host.pageWith(add, keyword != null ? R.id.editText1 : R.id.errorBtn);
		if (keyword != null) {
			((EditText) page.findViewById(R.id.editText1)).setText(keyword);
			page.findViewById(R.id.button1).performClick();
		}
		ListView list = (ListView) page.findViewById(R.id.listView1);
		Host.waitFor("results", () -> list.getCount() > 0);
		for (int i = 0; !add.isFinishing(); i++)
			if (title.equals(((ChatUser) list.getAdapter().getItem(i)).real_name))
				list.performItemClick(Host.row(list, i), i, i);
		Host.returnPick(chat, add);
	}

	/** Taps the drawer's only contact and waits for its page. */
	private static void open(ChatActivity chat, ListView drawer) throws Exception {
		drawer.performItemClick(Host.row(drawer, 0), 0, 0);
		ViewPager pager = (ViewPager) chat.findViewById(R.id.viewpager);
		Host.waitFor("page", () -> pager.getAdapter().getCount() == 1);
	}

	/** The drawer row's counter, which shows the mute icon. */
	private static TextView counter(ListView drawer) {
		return (TextView) Host.row(drawer, 0).findViewById(R.id.textView2);
	}

	/** The menu as the screen builds it for the current page. */
	private static RoboMenu menu(ChatActivity chat) {
		RoboMenu m = new RoboMenu(chat);
		chat.onCreateOptionsMenu(m);
		chat.onPrepareOptionsMenu(m);
		return m;
	}

	private static ChatUser dbUser(String jid) {
		for (ChatUser u : ChatsDb.getInstance(Host.app()).getChatUsers())
			if (u.bare_jid.equals(jid))
				return u;
		return null;
	}
}
