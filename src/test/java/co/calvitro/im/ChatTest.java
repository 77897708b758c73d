package co.calvitro.im;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import co.calvitro.im.database.ChatsDb;
import co.calvitro.im.objects.ChatMessage;
import co.calvitro.im.objects.ChatUser;

import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.receipts.DeliveryReceiptManager;
import org.jivesoftware.smackx.receipts.DeliveryReceiptManager.AutoReceiptMode;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The contacts drawer (online dot, last message, time, mute icon; a tap opens the chat), sending
 * (sent on the stream-management ack, delivered on the receipt), receiving (a burst keeps its
 * order), history paging from the database, drafts per chat and the message options (resend
 * failed, delete, copy).
 */
public class ChatTest extends AppTest {
	private ChatActivity screen;
	private ListView drawer;
	private XMPPTCPConnection bob;
	private String me, bobJid;
	private final LinkedBlockingQueue<Message> bobGot = new LinkedBlockingQueue<Message>();

	@Test
	public void drawerOpensChatThatSendsReceivesPagesAndKeepsDrafts() throws Exception {
		final RecyclerView list = openChatWithBob(25);
		View row = Host.row(drawer, 0);
		assertEquals(bobJid.split("@")[0], Host.text(row, R.id.textView1));
		assertEquals("hi", Host.text(row, R.id.textView3));
		assertTrue(Host.text(row, R.id.textView2).matches("\\d\\d:\\d\\d"));

		// The page shows the newest 20 stored messages; scrolling up loads the older ones.
		assertEquals("old 7", messages(list).get(0).message.getBody());
		Host.waitFor("older history while scrolling up", () -> {
			list.scrollBy(0, -100);
			return list.getAdapter().getItemCount() == 26;
		});
		assertEquals("old 1", messages(list).get(0).message.getBody());
		assertEquals("hi", messages(list).get(25).message.getBody());

		// Send: stored sent on the server's ack; bob gets it, and his receipt marks it delivered.
		EditText edit = (EditText) Host.page(screen, bobJid).findViewById(R.id.editText1);
		edit.setText("hello");
		Host.page(screen, bobJid).findViewById(R.id.button1).performClick();
		assertEquals("", edit.getText().toString());
		Host.waitFor("the row", () -> list.getAdapter().getItemCount() == 27);
		Message got = bobReceives("hello");
		assertTrue(DeliveryReceiptManager.hasDeliveryReceiptRequest(got));
		Host.waitFor("sent on the ack", () -> stored("hello").message_status == ChatMessage.MessageStatus.SENT);
		bob.sendStanza(DeliveryReceiptManager.receiptMessageFor(got));
		Host.waitFor("delivered", () -> statusIcon(list, 26) == R.drawable.ic_msg_delivered);
		assertEquals(ChatMessage.MessageStatus.DELIVERED, stored("hello").message_status);

		// bob answers: the answer shows on the page and in his drawer row.
		bob.sendStanza(Host.chatMessage(me, "bye"));
		Host.waitFor("answer", () -> list.getAdapter().getItemCount() == 28);
		assertEquals("bye", messages(list).get(27).message.getBody());
		assertEquals("bye", Host.text(Host.row(drawer, 0), R.id.textView3));

		// A burst is stored and shown in the order bob sent it.
		for (int i = 1; i <= 12; i++)
			bob.sendStanza(Host.chatMessage(me, "burst " + i));
		Host.waitFor("the burst", () -> list.getAdapter().getItemCount() == 40);
		for (int i = 1; i <= 12; i++) {
			assertEquals("burst " + i, messages(list).get(27 + i).message.getBody());
			assertTrue(messages(list).get(27 + i).databaseId > messages(list).get(26 + i).databaseId);
		}

		// Drafts: bob's and carol's are each kept while the pages are rebuilt.
		edit.setText("draft for bob");
		final String carolJid = Host.register(Host.newName("carol"), "pw") + "@chat.example";
		screen.findViewById(R.id.find_a_friend).performClick();
		Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
		shadowOf(screen).receiveResult(pick, ChatActivity.RESULT_OK, new Intent().putExtras(new ChatUser(carolJid).toBundle()));
		Host.waitFor("carol's page", () -> Host.page(screen, carolJid) != null);
		assertEquals("draft for bob", draft(bobJid));
		assertEquals("", draft(carolJid));
		((EditText) Host.page(screen, carolJid).findViewById(R.id.editText1)).setText("draft for carol");
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.close_chat));
		assertNull(Host.page(screen, carolJid));
		drawer.performItemClick(Host.row(drawer, 1), 1, 1);
		Host.waitFor("carol's page again", () -> Host.page(screen, carolJid) != null);
		assertEquals("draft for carol", draft(carolJid));
		assertEquals("draft for bob", draft(bobJid));

		// Muting carol shows the mute icon in her row.
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.mute_contact));
		Host.confirm();
		assertNotNull(((TextView) Host.row(drawer, 1).findViewById(R.id.textView2)).getCompoundDrawables()[0]);
	}

	@Test
	public void messageOptionsResendFailedDeleteAndCopy() throws Exception {
		final RecyclerView list = openChatWithBob(2);
		assertEquals(3, list.getAdapter().getItemCount());

		// The failed "old 2" offers Resend: it goes to bob and is stored once, sent.
		Host.row(list, 1).findViewById(R.id.textView1).performClick();
		assertArrayEquals(new CharSequence[] { "Resend Message", "Delete Message", "Copy Message" }, options());
		Host.chooseItem(0);
		bobReceives("old 2");
		Host.waitFor("resent", () -> list.getAdapter().getItemCount() == 3 && stored("old 2") != null && stored("old 2").message_status == ChatMessage.MessageStatus.SENT);
		assertEquals("old 2", messages(list).get(2).message.getBody());
		assertEquals(3, ChatsDb.getInstance(Host.app()).getMessages(bobJid, 0).size());

		// bob's "hi" offers Delete and Copy: copy puts its text on the clipboard.
		Host.row(list, 1).findViewById(R.id.textView1).performClick();
		assertArrayEquals(new CharSequence[] { "Delete Message", "Copy Message" }, options());
		Host.chooseItem(1);
		ClipboardManager clip = (ClipboardManager) screen.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("hi", clip.getPrimaryClip().getItemAt(0).getText().toString());

		// Delete removes "old 1" from the page and from the database.
		Host.row(list, 0).findViewById(R.id.textView1).performClick();
		Host.chooseItem(0);
		assertEquals("hi", messages(list).get(0).message.getBody());
		Host.waitFor("deleted", () -> stored("old 1") == null);
	}

	/**
	 * bob, with {@code count} earlier messages stored on this device (the last one failed), writes
	 * "hi"; once he shows online in the drawer the user taps him. Returns his page's list, loaded.
	 */
	private RecyclerView openChatWithBob(int count) throws Exception {
		String name = Host.register(Host.newName("bob"), "pw");
		bobJid = name + "@chat.example";
		for (int i = 1; i <= count; i++) {
			ChatMessage m = ChatMessage.createChatMessage(null, bobJid, "old " + i);
			m.date = new Date(System.currentTimeMillis() - (100 - i) * 60000L);
			m.message_status = i == count ? ChatMessage.MessageStatus.FAILED : ChatMessage.MessageStatus.DELIVERED;
			ChatsDb.getInstance(Host.app()).addMessage(m);
		}
		me = Host.loggedIn();
		bob = Host.peer(name, "pw");
		DeliveryReceiptManager.getInstanceFor(bob).setAutoReceiptMode(AutoReceiptMode.disabled);
		bob.addAsyncStanzaListener(p -> {
			if (((Message) p).getBody() != null)
				bobGot.add((Message) p);
		}, MessageTypeFilter.CHAT);
		screen = Robolectric.buildActivity(ChatActivity.class).setup().get();
		drawer = (ListView) screen.findViewById(R.id.left_drawer);
		bob.sendStanza(Host.chatMessage(me, "hi"));
		// Once this device has asked when bob was last active, his device announces itself again,
		// so a late answer to that question can't hide that he is online.
		Map<String, Long> seen = Host.field(Host.field(screen, "chatService"), "lastActivity");
		Host.waitFor("bob in the drawer", () -> drawer.getAdapter().getCount() == 1 && seen.containsKey(bobJid));
		bob.sendStanza(new Presence(Presence.Type.available));
		Host.waitFor("bob online in the drawer", () -> Host.row(drawer, 0).findViewById(R.id.view1).getVisibility() == View.VISIBLE);
		drawer.performItemClick(Host.row(drawer, 0), 0, 0);
		final RecyclerView list = (RecyclerView) Host.page(screen, bobJid).findViewById(R.id.recyclerView1);
		Host.waitFor("history", () -> list.getAdapter().getItemCount() == Math.min(count + 1, 20));
		return list;
	}

	private Message bobReceives(String body) throws Exception {
		Host.waitFor("bob receives " + body, () -> !bobGot.isEmpty());
		Message got = bobGot.poll();
		assertEquals(body, got.getBody());
		return got;
	}

	private static int statusIcon(RecyclerView list, int position) {
		ImageView icon = (ImageView) Host.row(list, position).findViewById(R.id.imageView1);
		return icon.getVisibility() == View.VISIBLE ? shadowOf(icon.getDrawable()).getCreatedFromResId() : 0;
	}

	private static CharSequence[] options() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems();
	}

	private String draft(String jid) {
		return Host.text(Host.page(screen, jid), R.id.editText1);
	}

	private static ArrayList<ChatMessage> messages(RecyclerView list) {
		return ((ChatActivity.ChatAdapter) list.getAdapter()).getMessages();
	}

	private ChatMessage stored(String body) {
		for (ChatMessage m : ChatsDb.getInstance(Host.app()).getMessages(bobJid, 0))
			if (body.equals(m.message.getBody()))
				return m;
		return null;
	}
}
