package co.calvitro.im.objects;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;

import co.calvitro.im.database.ChatsDb;
import co.calvitro.im.extras.Utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Set;

import org.jivesoftware.smack.roster.packet.RosterPacket;
import org.jxmpp.util.XmppStringUtils;

/**
 * A contact or group chat room; muc_role above 0 marks a multi-user chat.
 */
public class ChatUser {

    public String bare_jid;
    public String username;
    public String real_name;
    public String lastMessage;
    public long lastMessageTime;
    public int gender;
    public int unread_msgs;
    public int muc_role;
    public int user_group;
    public String extra1;
    private boolean isOpen;

    public ChatUser(String jid) {
        this.bare_jid = jid;
        this.username = XmppStringUtils.parseLocalpart(jid);
        if (Utils.isFromMuc(jid)) {
            this.muc_role = MultiUserChatRole._can_post;
        }
    }

    /**
     * Reads the keys written by toBundle; lastMessage and unread counts are not carried across.
     */
    public ChatUser(Bundle b) {
        this.user_group = b.getInt("user_group");
        real_name = b.getString("real_name");
        username = b.getString("username");
        isOpen = b.getBoolean("isOpen");
        this.muc_role = b.getInt("muc_role");
        this.gender = b.getInt("gender");
        this.bare_jid = b.getString("bare_jid");
        this.user_group = b.getInt("user_group");
    }

    public String toString() {
        return bare_jid;
    }

    public void updateLastMessage(ChatMessage msg) {
        this.lastMessage = msg.message.getBody();
        this.lastMessageTime = msg.date.getTime();
    }

    public Bundle toBundle() {
        Bundle b = new Bundle();
        b.putString("username", username);
        b.putString("real_name", real_name);
        b.putInt("user_group", user_group);
        b.putBoolean("isOpen", isOpen);
        b.putInt("muc_role", muc_role);
        b.putInt("gender", gender);
        b.putString("bare_jid", bare_jid);
        b.putInt("user_group", user_group);
        return b;
    }

    public ContentValues toContentValues() {
        ContentValues cValues = new ContentValues();
        cValues.put("uname", username);
        cValues.put("rname", real_name);
        cValues.put("user_group", user_group);
        cValues.put("muc_type", muc_role);
        cValues.put("isopen", isOpen ? 1 : 0);
        cValues.put("jid", bare_jid);
        return cValues;
    }

    /**
     * The column indices must come from the same query that produced this cursor.
     */
    public ChatUser(Cursor c, ChatsDb.ChatUserIndices index) {
        this.username = c.getString(index.username);
        this.real_name = c.getString(index.real_name);
        this.user_group = c.getInt(index.user_group);
        this.bare_jid = c.getString(index.jid);
        this.muc_role = c.getInt(index.muc_role);
        this.isOpen = c.getInt(index.isopen) == 1;
        this.lastMessage = c.getString(index.lastMessage);
        this.lastMessageTime = c.getLong(index.lastMessageTime);
    }

    public boolean isUserBlocked() {
        return this.user_group == UserGroups.BLOCKED;
    }

    public boolean isUserMuted() {
        return this.user_group == UserGroups.MUTED;
    }

    public void setUserGroup(int newGroup) {
        this.user_group = newGroup;
    }

    public boolean isMUC() {
        return this.muc_role > 0;
    }

    public void setMucRole(int role) {
        this.muc_role = role;
    }

    public boolean isOpen() {
        return this.isOpen;
    }

    public void openChat() {
        this.isOpen = true;
    }

    public void closeChat() {
        this.isOpen = false;
    }

    public boolean canModerateChat() {
        return this.muc_role == MultiUserChatRole._can_moderate;
    }

    /**
     * Relies on the numeric order of the roles: any role below _cannot_speak (9) may post text,
     * and any role below _can_post_text_only (5) may post photos.
     */
    public boolean canPostText() {
        return this.muc_role < MultiUserChatRole._cannot_speak;
    }

    public boolean canPostPhotos() {
        return this.muc_role < MultiUserChatRole._can_post_text_only;
    }

    /**
     * Compared by username only, so the same localpart on different servers counts as equal.
     */
    public boolean equals(Object o) {
        return o instanceof ChatUser && this.username.equals(((ChatUser) o).username);
    }

    public String getDisplayName() {
        return this.real_name != null && !this.real_name.equals("") ? this.real_name : this.username;
    }

    /**
     * Uses the item's user as the JID and its name as the display name. When both groups are
     * listed, the later one in iteration order wins.
     */
    public ChatUser(RosterPacket.Item item) {
        this.bare_jid = item.getUser();
        if (Utils.isFromMuc(this.bare_jid)) {
            this.muc_role = MultiUserChatRole._can_post;
        }
        this.username = XmppStringUtils.parseLocalpart(this.bare_jid);
        this.real_name = item.getName();
        Set<String> groupNames = item.getGroupNames();
        if (groupNames != null && groupNames.size() > 0) {
            for (String gn : groupNames) {
                if (gn.equals("blocked")) {
                    this.user_group = UserGroups.BLOCKED;
                    continue;
                } else if (gn.equals("muted")) {
                    this.user_group = UserGroups.MUTED;
                }
            }
        }
    }

    public String getUserAvatarUrl() {
        return Utils.getUserAvatarUrl(username);
    }

    public String MD5(String md5) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] array = md.digest(md5.getBytes());
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < array.length; ++i) {
                // OR-ing 0x100 guarantees three hex digits, and taking the last two zero-pads each
                // byte, e.g. 0x0a becomes "0a".
                sb.append(Integer.toHexString((array[i] & 0xFF) | 0x100).substring(1, 3));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
        }
        return null;
    }

    public class MultiUserChatRole {
        public static final int _can_post = 1;
        public static final int _can_moderate = 2;
        public static final int _can_post_text_only = 5;
        public static final int _cannot_speak = 9;
    }

    public class UserGroups {

        public static final int NORMAL = 0;
        public static final int BLOCKED = 1;
        public static final int MUTED = 2;
    }
}
