package co.calvitro.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import co.calvitro.im.database.ChatsDb;
import co.calvitro.im.objects.ChatMessage;
import co.calvitro.im.objects.ChatMessage.MessageStatus;
import co.calvitro.im.objects.ChatUser;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import org.jivesoftware.smack.packet.Message;
import org.junit.Before;
import org.junit.Test;

/**
 * The rules the drawer, messages and notifications rest on: ChatsDb paging, status transitions
 * and pending messages; ChatMessage and ChatUser to and from database rows and bundles.
 */
public class ChatsDbTest extends AppTest {
	private static final String BOB = "bob@chat.example";
	private static final String ROOM = "lounge@conference.chat.example";
	private ChatsDb db;

	@Before
	public void openDb() {
		db = ChatsDb.getInstance(Host.app());
	}

	private ChatMessage add(String from, String to, Message.Type type, boolean in, int status, long time) {
		Message m = new Message(to, type);
		m.setFrom(from);
		m.setBody("m" + time);
		ChatMessage msg = new ChatMessage(m);
		msg.message_type = in ? ChatMessage.MessageTypes.INCOMING : ChatMessage.MessageTypes.OUTGOING;
		msg.message_status = status;
		msg.date = new Date(time);
		msg.databaseId = db.addMessage(msg);
		return msg;
	}

	private static String bodies(ArrayList<ChatMessage> msgs) {
		StringBuilder s = new StringBuilder();
		for (ChatMessage m : msgs)
			s.append(m.message.getBody()).append(' ');
		return s.toString().trim();
	}

	@Test
	public void pagesOldestFirstSentNeverDowngradesDeliveredPendingHoldsUnacknowledged() {
		for (int i = 1; i <= 50; i++) {
			add(null, BOB, Message.Type.chat, false, MessageStatus.DELIVERED, 1000 + i);
			if (i % 20 == 0)
				add(null, "carol@chat.example", Message.Type.chat, false, MessageStatus.DELIVERED, 1000 + i);
		}
		ArrayList<ChatMessage> newest = db.getMessages(BOB, 0);
		assertEquals(20, newest.size());
		assertEquals("m1031", newest.get(0).message.getBody());
		assertEquals("m1050", newest.get(19).message.getBody());
		assertEquals("m1011", db.getMessages(BOB, 20).get(0).message.getBody());
		assertEquals("m1001 m1002 m1003 m1004 m1005 m1006 m1007 m1008 m1009 m1010", bodies(db.getMessages(BOB, 40)));
		assertTrue(db.getMessages(BOB, 50).isEmpty());
		db.deleteMessage(newest.get(19));
		assertEquals("m1049", db.getMessages(BOB, 0).get(19).message.getBody());

		// Outgoing sending, an incoming message with the same id, uploads with and without a URL.
		ChatMessage sending = add(null, "dan@chat.example", Message.Type.chat, false, MessageStatus.SENDING, 1);
		ChatMessage incoming = add("dan@chat.example/x", null, Message.Type.chat, true, MessageStatus.UNREAD, 2);
		incoming.message.setStanzaId(sending.message.getStanzaId());
		db.deleteMessage(incoming);
		db.addMessage(incoming);
		ChatMessage uploaded = ChatMessage.createFileMessage(new File("/sdcard/a.jpg"), null, "dan@chat.example", Message.Type.chat);
		uploaded.setMessageStatusFileUploading();
		uploaded.setHttpUrl("http://files.example/xmpp/upload/k1");
		db.addMessage(uploaded);
		ChatMessage uploading = ChatMessage.createFileMessage(new File("/sdcard/b.jpg"), null, "dan@chat.example", Message.Type.chat);
		uploading.setMessageStatusFileUploading();
		db.addMessage(uploading);
		assertEquals(Arrays.asList(sending.message.getStanzaId(), uploaded.message.getStanzaId()),
				new ArrayList<String>(db.getPendingMessagesMap().keySet()));

		assertEquals(1, db.setMessageSentByPacketId(sending.message.getStanzaId()));
		assertFalse(db.getPendingMessagesMap().containsKey(sending.message.getStanzaId()));
		assertEquals(1, db.setMessageDeliveredByPacketId(sending.message.getStanzaId()));
		assertEquals(0, db.setMessageSentByPacketId(sending.message.getStanzaId()));
		assertEquals(0, db.setMessageSentByPacketId("unknown"));
		ArrayList<ChatMessage> dan = db.getMessages("dan@chat.example", 0);
		assertEquals(MessageStatus.DELIVERED, dan.get(0).message_status);
		assertEquals(MessageStatus.UNREAD, dan.get(1).message_status);
	}

	@Test
	public void messagesAndUsersRoundTripThroughRowsAndBundles() {
		add("me@chat.example/phone", BOB + "/pc", Message.Type.chat, false, MessageStatus.SENT, 1);
		add(BOB + "/pc", "me@chat.example", Message.Type.chat, true, MessageStatus.UNREAD, 2);
		ArrayList<ChatMessage> chat = db.getMessages(BOB, 0);
		assertEquals(BOB, chat.get(0).message.getTo());
		assertTrue(chat.get(0).isOutgoing() && chat.get(0).isMessageTypeChat());
		assertEquals(MessageStatus.SENT, chat.get(0).message_status);
		assertEquals(BOB, chat.get(1).message.getFrom());
		assertEquals(2, chat.get(1).date.getTime());
		assertEquals("bob", chat.get(1).getUsername());

		ChatMessage in = add(ROOM + "/ann", "me@chat.example", Message.Type.groupchat, true, MessageStatus.UNREAD, 3);
		add("me@chat.example", ROOM, Message.Type.groupchat, false, MessageStatus.DELIVERED, 4);
		ArrayList<ChatMessage> room = db.getMessages(ROOM, 0);
		assertEquals(ROOM + "/ann", room.get(0).message.getFrom());
		assertEquals("ann", room.get(0).getUsername());
		assertEquals(in.message.getStanzaId(), room.get(0).message.getStanzaId());
		assertEquals(in.databaseId, room.get(0).databaseId);
		assertTrue(room.get(1).isMessageTypeGroupChat());
		assertEquals("me", room.get(1).getUsername());

		ChatMessage file = ChatMessage.createFileMessage(new File("/sdcard/cat.png"), null, "dan@chat.example", Message.Type.chat);
		file.message.setStanzaId(null);
		file.setHttpUrl("http://files.example/xmpp/upload/k9");
		db.addMessage(file);
		ChatMessage back = db.getMessages("dan@chat.example", 0).get(0);
		assertNotNull(back.message.getStanzaId());
		assertEquals("cat.png", back.getFileName());
		assertEquals("/sdcard/cat.png", back.getFile().getPath());
		assertEquals("http://files.example/xmpp/upload/k9", back.getFileDownloadUrl());
		assertNotNull(back.message.getExtension("file", "swap:xmpp:file"));
		assertEquals("http://files.example/xmpp/upload/thumbnail.php?storage_key=k9", back.getThumbnailUri());
		assertEquals(1, db.getAllMediaMessages("dan@chat.example").size());

		// A contact stored, then updated by jid, carries its newest message; a room is a room.
		ChatUser bob = new ChatUser(BOB);
		bob.real_name = "Bob";
		db.addUser(bob);
		bob.setUserGroup(ChatUser.UserGroups.MUTED);
		bob.openChat();
		db.addUser(bob);
		db.addUser(new ChatUser(ROOM));
		ArrayList<ChatUser> users = db.getChatUsers();
		assertEquals(2, users.size());
		ChatUser stored = users.get(0);
		assertEquals("bob", stored.username);
		assertEquals("Bob", stored.getDisplayName());
		assertTrue(stored.isUserMuted() && stored.isOpen() && !stored.isMUC());
		assertEquals("m2", stored.lastMessage);
		assertEquals(2, stored.lastMessageTime);
		assertTrue(users.get(1).isMUC());
		assertEquals("lounge", users.get(1).username);
		assertEquals(1, db.getEntries().size());
		assertNull(db.getEntry(ROOM));

		// Through a bundle, as AddContact hands a pick back (parcelled across activities).
		Parcel p = Parcel.obtain();
		p.writeBundle(stored.toBundle());
		p.setDataPosition(0);
		ChatUser picked = new ChatUser(p.readBundle());
		assertEquals(BOB, picked.bare_jid);
		assertEquals("Bob", picked.real_name);
		assertTrue(picked.isUserMuted() && picked.isOpen() && picked.equals(stored));
	}
}
