package co.calvitro.im.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import co.calvitro.im.objects.ChatMessage;
import co.calvitro.im.objects.ChatUser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;

import org.jivesoftware.smack.roster.packet.RosterPacket.Item;

/**
 * Contacts, rooms and messages. One instance per process; every method is synchronized on it, so
 * the service's database thread and the activities can share it. The helper reopens the database
 * on the next call after close().
 */
public class ChatsDb extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "chats.db";
	private static final int DATABASE_VERSION = 1;
	private static final String TABLE_USERS = "users";
	private static final String TABLE_MESSAGES = "messages";
	/** Rows returned by one getMessages call. */
	private static final int PAGE_SIZE = 20;

	private static final String USER_COLUMNS = "u.uname AS uname, u.rname AS rname, u.user_group AS user_group, u.jid AS jid, "
			+ "u.muc_type AS muc_type, u.isopen AS isopen, "
			+ "(SELECT m.body FROM messages m WHERE m.jid = u.jid ORDER BY m.added DESC, m._id DESC LIMIT 1) AS last_message, "
			+ "(SELECT MAX(m.added) FROM messages m WHERE m.jid = u.jid) AS last_message_time";

	private static ChatsDb instance;

	public static synchronized ChatsDb getInstance(Context context) {
		if (instance == null) {
			instance = new ChatsDb(context.getApplicationContext());
		}
		return instance;
	}

	private ChatsDb(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + TABLE_USERS + " ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "uname TEXT, "
				+ "rname TEXT, "
				+ "user_group INTEGER DEFAULT 0, "
				+ "muc_type INTEGER DEFAULT 0, "
				+ "isopen INTEGER DEFAULT 0, "
				+ "jid TEXT NOT NULL UNIQUE)");
		db.execSQL("CREATE TABLE " + TABLE_MESSAGES + " ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "packet_id TEXT, "
				+ "body TEXT, "
				+ "subject TEXT, "
				+ "file_caption TEXT, "
				+ "file_duration INTEGER, "
				+ "file_local_path TEXT, "
				+ "file_name TEXT, "
				+ "file_size INTEGER, "
				+ "file_url TEXT, "
				+ "file_thumb TEXT, "
				+ "jid TEXT, "
				+ "resource TEXT, "
				+ "message_type INTEGER, "
				+ "message_status INTEGER, "
				+ "added INTEGER, "
				+ "message_category INTEGER)");
		db.execSQL("CREATE INDEX messages_jid ON " + TABLE_MESSAGES + " (jid, added)");
		db.execSQL("CREATE INDEX messages_packet_id ON " + TABLE_MESSAGES + " (packet_id)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_USERS);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_MESSAGES);
		onCreate(db);
	}

	@Override
	public synchronized void close() {
		super.close();
	}

	/*
	 * users
	 */

	/**
	 * Every contact and room, each with the body and time of its newest message (null and 0 when
	 * there is none).
	 */
	public synchronized ArrayList<ChatUser> getChatUsers() {
		ArrayList<ChatUser> users = new ArrayList<ChatUser>();
		Cursor c = getReadableDatabase().rawQuery(
				"SELECT " + USER_COLUMNS + " FROM users u ORDER BY u._id", null);
		try {
			ChatUserIndices index = new ChatUserIndices(c);
			while (c.moveToNext()) {
				users.add(new ChatUser(c, index));
			}
		} finally {
			c.close();
		}
		return users;
	}

	/**
	 * Updates the row with the user's jid, or inserts one when there is none.
	 */
	public synchronized void addUser(ChatUser user) {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = user.toContentValues();
		if (db.update(TABLE_USERS, values, "jid = ?", new String[] { user.bare_jid }) == 0) {
			db.insert(TABLE_USERS, null, values);
		}
	}

	public synchronized void deleteUser(String bareJid) {
		getWritableDatabase().delete(TABLE_USERS, "jid = ?", new String[] { bareJid });
	}

	public synchronized void setUserGroup(String bareJid, int group) {
		ContentValues values = new ContentValues();
		values.put("user_group", group);
		getWritableDatabase().update(TABLE_USERS, values, "jid = ?", new String[] { bareJid });
	}

	public synchronized void updateChatUserMUCRole(String bareJid, int role) {
		ContentValues values = new ContentValues();
		values.put("muc_type", role);
		getWritableDatabase().update(TABLE_USERS, values, "jid = ?", new String[] { bareJid });
	}

	public synchronized void openUserChat(String bareJid) {
		ContentValues values = new ContentValues();
		values.put("isopen", 1);
		getWritableDatabase().update(TABLE_USERS, values, "jid = ?", new String[] { bareJid });
	}

	public synchronized void closeUserChat(String bareJid) {
		ContentValues values = new ContentValues();
		values.put("isopen", 0);
		getWritableDatabase().update(TABLE_USERS, values, "jid = ?", new String[] { bareJid });
	}

	public synchronized void closeAllChats() {
		ContentValues values = new ContentValues();
		values.put("isopen", 0);
		getWritableDatabase().update(TABLE_USERS, values, null, null);
	}

	/**
	 * The roster store's entries: every contact that is not a room, as jid and username.
	 */
	public synchronized Collection<Item> getEntries() {
		ArrayList<Item> items = new ArrayList<Item>();
		Cursor c = getReadableDatabase().query(TABLE_USERS, new String[] { "jid", "uname" },
				"muc_type = 0", null, null, null, "_id");
		try {
			while (c.moveToNext()) {
				items.add(new Item(c.getString(0), c.getString(1)));
			}
		} finally {
			c.close();
		}
		return items;
	}

	public synchronized Item getEntry(String bareJid) {
		Item item = null;
		Cursor c = getReadableDatabase().query(TABLE_USERS, new String[] { "jid", "uname" },
				"jid = ? AND muc_type = 0", new String[] { bareJid }, null, null, null);
		try {
			if (c.moveToFirst()) {
				item = new Item(c.getString(0), c.getString(1));
			}
		} finally {
			c.close();
		}
		return item;
	}

	/*
	 * messages
	 */

	/**
	 * @return the new row id
	 */
	public synchronized long addMessage(ChatMessage msg) {
		return getWritableDatabase().insert(TABLE_MESSAGES, null, msg.toContentValues());
	}

	/**
	 * The page of up to PAGE_SIZE messages older than the newest offset ones, oldest first; e.g.
	 * with 50 stored, offset 20 gives rows 11 to 30 of 50 in time order. Empty once the top is
	 * reached.
	 */
	public synchronized ArrayList<ChatMessage> getMessages(String bareJid, int offset) {
		ArrayList<ChatMessage> msgs = new ArrayList<ChatMessage>();
		Cursor c = getReadableDatabase().rawQuery(
				"SELECT * FROM messages WHERE jid = ? ORDER BY added DESC, _id DESC LIMIT ? OFFSET ?",
				new String[] { bareJid, String.valueOf(PAGE_SIZE), String.valueOf(offset) });
		try {
			ChatMessageIndices index = new ChatMessageIndices(c);
			while (c.moveToNext()) {
				msgs.add(ChatMessage.fromCursorToChatMessage(c, index));
			}
		} finally {
			c.close();
		}
		Collections.reverse(msgs);
		return msgs;
	}

	/**
	 * File messages of a conversation that have a remote URL, oldest first.
	 */
	public synchronized ArrayList<ChatMessage> getAllMediaMessages(String bareJid) {
		return queryMessages("jid = ? AND file_url IS NOT NULL", new String[] { bareJid });
	}

	/**
	 * Outgoing messages the server has not acknowledged yet, by packet id in the order they were
	 * stored: the ones sending, and uploaded files still marked uploading (sendFile leaves that
	 * status in the database until the ack).
	 */
	public synchronized LinkedHashMap<String, ChatMessage> getPendingMessagesMap() {
		LinkedHashMap<String, ChatMessage> map = new LinkedHashMap<String, ChatMessage>();
		ArrayList<ChatMessage> msgs = queryMessages(
				"message_type = ? AND (message_status = ? OR (message_status = ? AND file_url IS NOT NULL))",
				new String[] { String.valueOf(ChatMessage.MessageTypes.OUTGOING),
						String.valueOf(ChatMessage.MessageStatus.SENDING),
						String.valueOf(ChatMessage.MessageStatus.FILE_UPLOADING) });
		for (ChatMessage msg : msgs) {
			map.put(msg.message.getStanzaId(), msg);
		}
		return map;
	}

	private ArrayList<ChatMessage> queryMessages(String selection, String[] args) {
		ArrayList<ChatMessage> msgs = new ArrayList<ChatMessage>();
		Cursor c = getReadableDatabase().query(TABLE_MESSAGES, null, selection, args, null,
				null, "added, _id");
		try {
			ChatMessageIndices index = new ChatMessageIndices(c);
			while (c.moveToNext()) {
				msgs.add(ChatMessage.fromCursorToChatMessage(c, index));
			}
		} finally {
			c.close();
		}
		return msgs;
	}

	/**
	 * Marks an outgoing message sent; one already delivered keeps its status.
	 *
	 * @return the number of rows changed
	 */
	public synchronized int setMessageSentByPacketId(String packetId) {
		ContentValues values = new ContentValues();
		values.put("message_status", ChatMessage.MessageStatus.SENT);
		return getWritableDatabase().update(TABLE_MESSAGES, values,
				"packet_id = ? AND message_type = ? AND message_status <> ?",
				new String[] { packetId, String.valueOf(ChatMessage.MessageTypes.OUTGOING),
						String.valueOf(ChatMessage.MessageStatus.DELIVERED) });
	}

	/**
	 * @return the number of rows changed
	 */
	public synchronized int setMessageDeliveredByPacketId(String packetId) {
		ContentValues values = new ContentValues();
		values.put("message_status", ChatMessage.MessageStatus.DELIVERED);
		return getWritableDatabase().update(TABLE_MESSAGES, values,
				"packet_id = ? AND message_type = ?",
				new String[] { packetId, String.valueOf(ChatMessage.MessageTypes.OUTGOING) });
	}

	public synchronized void updateMessageStatus(ChatMessage msg) {
		ContentValues values = new ContentValues();
		values.put("message_status", msg.message_status);
		getWritableDatabase().update(TABLE_MESSAGES, values, "_id = ?",
				new String[] { String.valueOf(msg.databaseId) });
	}

	/**
	 * Stores the body and, for a file message, its URL.
	 */
	public synchronized void updateMessageBody(ChatMessage msg) {
		ContentValues values = new ContentValues();
		values.put("body", msg.message.getBody());
		if (msg.file_extension != null) {
			values.put("file_url", msg.file_extension.getUrl());
		}
		getWritableDatabase().update(TABLE_MESSAGES, values, "_id = ?",
				new String[] { String.valueOf(msg.databaseId) });
	}

	public synchronized void deleteMessage(ChatMessage msg) {
		getWritableDatabase().delete(TABLE_MESSAGES, "_id = ?",
				new String[] { String.valueOf(msg.databaseId) });
	}

	public synchronized void deleteAllMessagesForUser(String bareJid) {
		getWritableDatabase().delete(TABLE_MESSAGES, "jid = ?", new String[] { bareJid });
	}

	/**
	 * @return the time in milliseconds of the newest message with this jid, or null when there is
	 *         none
	 */
	public synchronized Long getLastMessageTimeStamp(String bareJid) {
		Long ret = null;
		Cursor c = getReadableDatabase().rawQuery(
				"SELECT MAX(added) FROM messages WHERE jid = ?", new String[] { bareJid });
		try {
			if (c.moveToFirst() && !c.isNull(0)) {
				ret = c.getLong(0);
			}
		} finally {
			c.close();
		}
		return ret;
	}

	/**
	 * Column positions of a getChatUsers cursor.
	 */
	public static class ChatUserIndices {
		public int username;
		public int real_name;
		public int user_group;
		public int jid;
		public int muc_role;
		public int isopen;
		public int lastMessage;
		public int lastMessageTime;

		public ChatUserIndices(Cursor c) {
			username = c.getColumnIndex("uname");
			real_name = c.getColumnIndex("rname");
			user_group = c.getColumnIndex("user_group");
			jid = c.getColumnIndex("jid");
			muc_role = c.getColumnIndex("muc_type");
			isopen = c.getColumnIndex("isopen");
			lastMessage = c.getColumnIndex("last_message");
			lastMessageTime = c.getColumnIndex("last_message_time");
		}
	}

	/**
	 * Column positions of a messages cursor.
	 */
	public static class ChatMessageIndices {
		public int body;
		public int status;
		public int type;
		public int added;
		public int databaseid;
		public int message_category;
		public int jid;
		public int resource;
		public int packet;
		public int fileurl;
		public int filecaption;
		public int fileduration;
		public int filelocal;
		public int filename;
		public int filesize;
		public int filethumb;

		public ChatMessageIndices(Cursor c) {
			body = c.getColumnIndex("body");
			status = c.getColumnIndex("message_status");
			type = c.getColumnIndex("message_type");
			added = c.getColumnIndex("added");
			databaseid = c.getColumnIndex("_id");
			message_category = c.getColumnIndex("message_category");
			jid = c.getColumnIndex("jid");
			resource = c.getColumnIndex("resource");
			packet = c.getColumnIndex("packet_id");
			fileurl = c.getColumnIndex("file_url");
			filecaption = c.getColumnIndex("file_caption");
			fileduration = c.getColumnIndex("file_duration");
			filelocal = c.getColumnIndex("file_local_path");
			filename = c.getColumnIndex("file_name");
			filesize = c.getColumnIndex("file_size");
			filethumb = c.getColumnIndex("file_thumb");
		}
	}
}
