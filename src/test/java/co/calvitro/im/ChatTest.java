package co.calvitro.im;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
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
import java.util.concurrent.LinkedBlockingQueue;

import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.receipts.DeliveryReceiptManager;
import org.jivesoftware.smackx.receipts.DeliveryReceiptManager.AutoReceiptMode;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Job 5 (contacts drawer: online dot, last message, time, mute icon; a tap opens the chat), job 6
 * (send: sent on the stream-management ack, delivered on the receipt; receive; history paging from
 * the database; drafts per chat) and job 11 (message options: resend failed, delete, copy).
 */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {
	private ChatActivity screen;
	private ListView drawer;
	private XMPPTCPConnection bob;
	private String me, bobJid;
	private final LinkedBlockingQueue<Message> bobGot = new LinkedBlockingQueue<Message>();

	@Before
	public void setUp() throws Exception {
		Host.setUp();
	}

	@After
	public void tearDown() {
		if (bob != null)
			bob.disconnect();
		Host.tearDown();
	}

	@Test
	public void drawerOpensChatThatSendsReceivesPagesAndKeepsDrafts() throws Exception {
		final RecyclerView list = openChatWithBob(25);
		View row = row(drawer, 0);
		assertEquals(bobJid.split("@")[0], text(row, R.id.textView1));
		assertEquals("hi", text(row, R.id.textView3));
		assertTrue(text(row, R.id.textView2).matches("\\d\\d:\\d\\d"));

		// The page shows the newest 20 stored messages; scrolling up loads the older ones.
		assertEquals("old 7", messages(list).get(0).message.getBody());
		Host.waitFor("older history while scrolling up", () -> {
			list.scrollBy(0, -100);
			return list.getAdapter().getItemCount() == 26;
		});
		assertEquals("old 1", messages(list).get(0).message.getBody());
		assertEquals("hi", messages(list).get(25).message.getBody());

		// Send: stored sent on the server's ack; bob gets it, and his receipt marks it delivered.
		EditText edit = (EditText) page(bobJid).findViewById(R.id.editText1);
		edit.setText("hello");
		page(bobJid).findViewById(R.id.button1).performClick();
		assertEquals("", edit.getText().toString());
		Host.waitFor("the row", () -> list.getAdapter().getItemCount() == 27);
		Message got = bobReceives("hello");
		assertTrue(DeliveryReceiptManager.hasDeliveryReceiptRequest(got));
		Host.waitFor("sent on the ack", () -> stored("hello").message_status == ChatMessage.MessageStatus.SENT);
		bob.sendStanza(DeliveryReceiptManager.receiptMessageFor(got));
		Host.waitFor("delivered", () -> statusIcon(list, 26) == R.drawable.ic_msg_delivered);
		assertEquals(ChatMessage.MessageStatus.DELIVERED, stored("hello").message_status);

		// bob answers: the answer shows on the page and in his drawer row.
		bob.sendStanza(chat("bye"));
		Host.waitFor("answer", () -> list.getAdapter().getItemCount() == 28);
		assertEquals("bye", messages(list).get(27).message.getBody());
		assertEquals("bye", text(row(drawer, 0), R.id.textView3));

		// Drafts: bob's and carol's are each kept while the pages are rebuilt.
		edit.setText("draft for bob");
		final String carolJid = Host.register(Host.newName("carol"), "pw") + "@chat.example";
		screen.findViewById(R.id.find_a_friend).performClick();
		Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
		shadowOf(screen).receiveResult(pick, ChatActivity.RESULT_OK, new Intent().putExtras(new ChatUser(carolJid).toBundle()));
		Host.waitFor("carol's page", () -> page(carolJid) != null);
		assertEquals("draft for bob", draft(bobJid));
		assertEquals("", draft(carolJid));
		((EditText) page(carolJid).findViewById(R.id.editText1)).setText("draft for carol");
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.close_chat));
		assertNull(page(carolJid));
		drawer.performItemClick(row(drawer, 1), 1, 1);
		Host.waitFor("carol's page again", () -> page(carolJid) != null);
		assertEquals("draft for carol", draft(carolJid));
		assertEquals("draft for bob", draft(bobJid));

		// Muting carol shows the mute icon in her row.
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.mute_contact));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.idle(1);
		assertNotNull(((TextView) row(drawer, 1).findViewById(R.id.textView2)).getCompoundDrawables()[0]);
	}

	@Test
	public void messageOptionsResendFailedDeleteAndCopy() throws Exception {
		final RecyclerView list = openChatWithBob(2);
		assertEquals(3, list.getAdapter().getItemCount());

		// The failed "old 2" offers Resend: it goes to bob and is stored once, sent.
		row(list, 1).findViewById(R.id.textView1).performClick();
		assertArrayEquals(new CharSequence[] { "Resend Message", "Delete Message", "Copy Message" }, options());
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		bobReceives("old 2");
		Host.waitFor("resent", () -> list.getAdapter().getItemCount() == 3 && stored("old 2") != null && stored("old 2").message_status == ChatMessage.MessageStatus.SENT);
		assertEquals("old 2", messages(list).get(2).message.getBody());
		assertEquals(3, ChatsDb.getInstance(Host.app()).getMessages(bobJid, 0).size());

		// bob's "hi" offers Delete and Copy: copy puts its text on the clipboard.
		row(list, 1).findViewById(R.id.textView1).performClick();
		assertArrayEquals(new CharSequence[] { "Delete Message", "Copy Message" }, options());
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		ClipboardManager clip = (ClipboardManager) screen.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("hi", clip.getPrimaryClip().getItemAt(0).getText().toString());

		// Delete removes "old 1" from the page and from the database.
		row(list, 0).findViewById(R.id.textView1).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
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
		bob.sendStanza(chat("hi"));
		Host.waitFor("bob online in the drawer", () -> drawer.getAdapter().getCount() == 1
				&& row(drawer, 0).findViewById(R.id.view1).getVisibility() == View.VISIBLE);
		drawer.performItemClick(row(drawer, 0), 0, 0);
		final RecyclerView list = (RecyclerView) page(bobJid).findViewById(R.id.recyclerView1);
		Host.waitFor("history", () -> list.getAdapter().getItemCount() == Math.min(count + 1, 20));
		return list;
	}

	private Message chat(String body) {
		Message m = new Message(me + "@chat.example", Message.Type.chat);
		m.setBody(body);
		return m;
	}

	private Message bobReceives(String body) throws Exception {
		Host.waitFor("bob receives " + body, () -> !bobGot.isEmpty());
		Message got = bobGot.poll();
		assertEquals(body, got.getBody());
		return got;
	}

	private static View row(ListView drawer, int i) {
		return drawer.getAdapter().getView(i, null, drawer);
	}

	/** The row at this position of a chat page, as the list draws it. */
	private static View row(RecyclerView list, int position) {
		RecyclerView.ViewHolder h = list.getAdapter().createViewHolder(list, list.getAdapter().getItemViewType(position));
		((RecyclerView.Adapter) list.getAdapter()).bindViewHolder(h, position);
		return h.itemView;
	}

	private static int statusIcon(RecyclerView list, int position) {
		ImageView icon = (ImageView) row(list, position).findViewById(R.id.imageView1);
		return icon.getVisibility() == View.VISIBLE ? shadowOf(icon.getDrawable()).getCreatedFromResId() : 0;
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static CharSequence[] options() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems();
	}

	/** The chat page showing this jid, or null. */
	private View page(String jid) {
		ViewPager pager = (ViewPager) screen.findViewById(R.id.viewpager);
		for (int i = 0; i < pager.getChildCount(); i++)
			if (jid.equals(pager.getChildAt(i).findViewById(R.id.editText1).getTag()))
				return pager.getChildAt(i);
		return null;
	}

	private String draft(String jid) {
		return text(page(jid), R.id.editText1);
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
