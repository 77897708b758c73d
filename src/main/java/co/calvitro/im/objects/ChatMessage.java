package co.calvitro.im.objects;

import android.content.ContentValues;
import android.database.Cursor;

import co.calvitro.im.R;
import co.calvitro.im.database.ChatsDb;
import co.calvitro.im.extras.Utils;
import co.calvitro.im.xep.FileExtension;

import com.dalsanex.fileutils.FileUtils;
import com.dalsanex.hideitpro.encodelib.HIPEncoder;

import java.io.File;
import java.util.Date;
import java.util.Locale;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.util.StringUtils;
import org.jxmpp.util.XmppStringUtils;

/**
 * Wraps a Smack Message with local state: direction, delivery status, database row id and optional
 * file metadata.
 */
public class ChatMessage {
    public int message_type;
    public Date date;
    public int message_status;
    public Message message;
    public long databaseId;
    public FileExtension file_extension;
    private String username;
    private long totalBytes;
    private long uploadedBytes;

    public ChatMessage(Message m) {
        message = m;
        date = new Date();
    }

    public static ChatMessage createChatMessage(String fromJid, String toJid,
                                                String text) {
        return createMessage(fromJid, toJid, text, Message.Type.chat);
    }

    public static ChatMessage createGroupChatMessage(String fromJid,
                                                     String toJid, String text) {
        return createMessage(fromJid, toJid, text, Message.Type.groupchat);
    }

    /**
     * Messages built here are always marked outgoing; the status stays 0 until a setter is called.
     */
    private static ChatMessage createMessage(String fromJid, String toJid,
                                             String text, Message.Type messageType) {
        Message msg = new Message();
        msg.setFrom(fromJid);
        msg.setTo(toJid);
        msg.setBody(text);
        msg.setType(messageType);
        ChatMessage chatMessage = new ChatMessage(msg);
        chatMessage.setMessageTypeOutgoing();
        return chatMessage;
    }

    /**
     * The body is left null because setHttpUrl later stores the upload URL in the body, which
     * getFileDownloadUrl reads.
     */
    public static ChatMessage createFileMessage(File f, String fromJid,
                                                String toJid, Message.Type type) {
        Message msg = new Message();
        msg.setFrom(fromJid);
        msg.setTo(toJid);
        msg.setBody(null);
        FileExtension file_extension = new FileExtension();
        file_extension.setName(HIPEncoder.decodeNameNewOnly(f.getName()));
        file_extension.setSize(f.length());
        file_extension.setLocal(f.getAbsolutePath());
        msg.setType(type);
        ChatMessage chatMessage = new ChatMessage(msg);
        chatMessage.file_extension = file_extension;
        chatMessage.setMessageTypeOutgoing();
        return chatMessage;
    }

    public String getFileDownloadUrl() {
        return message.getBody();
    }

    public void setMessageTypeIncoming() {
        this.message_type = MessageTypes.INCOMING;
    }

    public void setMessageTypeOutgoing() {
        this.message_type = MessageTypes.OUTGOING;
    }

    public void setMessageStatusSent() {
        this.message_status = MessageStatus.SENT;
    }

    public boolean isMessageDelivered() {
        return this.message_status == MessageStatus.DELIVERED;
    }

    public void setMessageStatusFileUploading() {
        this.message_status = MessageStatus.FILE_UPLOADING;
    }

    public void setMessageStatusSending() {
        this.message_status = MessageStatus.SENDING;
    }

    public void setMessageStatusDelivered() {
        this.message_status = MessageStatus.DELIVERED;
    }

    public void setMessageStatusError() {
        this.message_status = MessageStatus.FAILED;
    }

    public boolean isMessageStatusFileUploading() {
        return this.message_status == MessageStatus.FILE_UPLOADING;
    }

    public boolean isMessageTypeGroupChat() {
        return this.message.getType()==Message.Type.groupchat;
    }

    public boolean isIncoming() {
        return message_type == MessageTypes.INCOMING;
    }
    public boolean isOutgoing() {return message_type==MessageTypes.OUTGOING;}

    public boolean isMessageTypeChat() {
        return this.message.getType()==Message.Type.chat;
    }

    public void updateDate() {
        date = new Date();
    }

    public String getUserAvatarUrl() {
        return Utils.getUserAvatarUrl(getUsername());
    }

    /**
     * Cached on first use. Group chat names come from the resource part (the room nickname),
     * one-to-one names from the localpart; the peer is the sender for incoming messages and the
     * recipient otherwise.
     */
    public String getUsername() {
        if (username == null) {
            String toParse;
            if (isIncoming())
                toParse = this.message.getFrom();
            else
                toParse = this.message.getTo();
            username = isMucMessage() ? XmppStringUtils
                    .parseResource(toParse) : XmppStringUtils.parseLocalpart(toParse);
        }
        return username;
    }

    private boolean isMucMessage() {
        return this.message.getType() == Message.Type.groupchat;
    }

    public String toString() {
        return this.message.getStanzaId()
                + ":"
                + this.message.getFrom()
                + ":"
                + this.message.getTo()
                + ":"
                + this.message.getBody();
    }

    /**
     * Equality and hashCode both use the stanza id.
     */
    public boolean equals(Object o) {
        return o instanceof ChatMessage && this.message.getStanzaId().equals(((ChatMessage) o).message.getStanzaId());
    }

    public int hashCode() {
        return this.message.getStanzaId().hashCode();
    }

    /**
     * Builds a database row. File columns are written only for file messages, and jid always holds
     * the bare JID of the conversation.
     */
    public ContentValues toContentValues() {
        ContentValues cValues = new ContentValues();
        cValues.put("packet_id", message.getStanzaId());
        cValues.put("body", message.getBody());
        cValues.put("subject", message.getSubject());
        if (file_extension != null) {
            cValues.put("file_caption", file_extension.getCaption());
            cValues.put("file_duration", file_extension.getDuration());
            cValues.put("file_local_path", file_extension.getLocal());
            cValues.put("file_name", file_extension.getName());
            cValues.put("file_size", file_extension.getSize());
            cValues.put("file_url", file_extension.getUrl());
            cValues.put("file_thumb", file_extension.getThumbUrl());
        }
        String resource = null;
        String bareJid;
        if (message.getType() == Message.Type.chat) {
            if (message_type == MessageTypes.OUTGOING) {
                bareJid = message.getTo();
            } else {
                bareJid = message.getFrom();
            }
        } else {
            if (message_type == MessageTypes.OUTGOING) {
                if (message.getFrom() != null)
                    resource = XmppStringUtils.parseLocalpart(message.getFrom());
                bareJid = message.getTo();
            } else {
                resource = XmppStringUtils.parseResource(message.getFrom());
                bareJid = message.getFrom();
            }
        }
        bareJid = XmppStringUtils.parseBareJid(bareJid);
        cValues.put("jid", bareJid);
        cValues.put("resource", resource);
        cValues.put("message_type", message_type);
        cValues.put("message_status", message_status);
        cValues.put("added", date.getTime());
        // Every type but groupchat is stored as CHAT, as fromCursorToChatMessage reads it back.
        cValues.put("message_category", message.getType().toString().equals("groupchat") ? MessageCategory.GROUPCHAT : MessageCategory.CHAT);
        return cValues;
    }

    /**
     * Inverse of toContentValues. Any category other than CHAT is restored as groupchat.
     */
    public static ChatMessage fromCursorToChatMessage(Cursor c, ChatsDb.ChatMessageIndices index) {
        Message message = new Message();
        message.setBody(c.getString(index.body));
        ChatMessage msg = new ChatMessage(message);
        msg.message_status = c.getInt(index.status);
        msg.message_type = c.getInt(index.type);
        msg.date = new Date(c.getLong(index.added));
        msg.databaseId = c.getInt(index.databaseid);
        msg.message.setType(c.getInt(index.message_category) == MessageCategory.CHAT ? Message.Type.chat : Message.Type.groupchat);

        String jid = c.getString(index.jid);

        if (msg.message.getType() == Message.Type.chat) {
            if (msg.message_type == MessageTypes.INCOMING) {
                msg.message.setFrom(jid);
            } else {
                msg.message.setTo(jid);
            }
        } else {
            // Group rows rebuild a full jid/resource address for both from and to, whatever the
            // direction.
            String resource = c.getString(index.resource);
            if (msg.message_type == MessageTypes.INCOMING) {
                msg.message.setFrom(jid + "/" + resource);
                msg.message.setTo(jid + "/" + resource);
            } else {
                msg.message.setFrom(jid + "/" + resource);
                msg.message.setTo(jid + "/" + resource);
            }
            msg.message.setFrom(jid + "/" + resource);
        }

        String stanzaId = c.getString(index.packet);
        // Rows without a packet id get a random 5-character id so that equals and toString do not
        // fail on null.
        if (stanzaId == null)
            stanzaId = StringUtils.randomString(5);
        msg.message.setStanzaId(stanzaId);
        String url = c.getString(index.fileurl);
        // A file message is recognised only by a stored URL; rows holding just a local path come
        // back as plain messages.
        if (url != null) {
            msg.file_extension = new FileExtension();
            msg.file_extension.setUrl(url);
            msg.file_extension.setCaption(c.getString(index.filecaption));
            msg.file_extension.setDuration(c.getInt(index.fileduration));
            msg.file_extension.setLocal(c.getString(index.filelocal));
            msg.file_extension.setName(c.getString(index.filename));
            msg.file_extension.setSize(c.getLong(index.filesize));
            msg.file_extension.setThumbUrl(c.getString(index.filethumb));
            msg.message.addExtension(msg.file_extension);
        }
        return msg;
    }

    /**
     * Throws if this is not a file message, because file_extension is null there.
     */
    public File getFile() {
        return this.file_extension.getLocal() != null ? new File(this.file_extension.getLocal()) : null;
    }

    public String getMimeType() {
        return this.file_extension != null ? FileUtils.Mime.getMimeType(this.file_extension.getName()) : null;
    }

    public long getFilesize() {
        return this.file_extension != null ? this.file_extension.getSize() : 0;
    }

    public boolean isImageFile() {
        return this.file_extension != null ? FileUtils.Mime.isImage(this.getFileName()) : false;
    }

    /**
     * A thumbnail URL of four characters or fewer is treated as missing and replaced by one built
     * from the storage key; without a remote URL the local file URI is used.
     */
    public String getThumbnailUri() {
        return hasRemoteUri() ? (file_extension.getThumbUrl() != null && file_extension.getThumbUrl().length() > 4 ? file_extension.getThumbUrl() : "http://files.example/xmpp/upload/thumbnail.php?storage_key=" + getStorageKey(file_extension.getUrl())) : getFile().toURI().toString();
    }

    /**
     * The storage key is the text after the last slash, e.g. ".../upload/abc123" gives "abc123".
     */
    private String getStorageKey(String url) {
        return url.substring(url.lastIndexOf("/") + 1);
    }

    public boolean isFileMessage() {
        return this.file_extension != null;
    }

    public boolean hasRemoteUri() {
        return this.file_extension != null && this.file_extension.getUrl() != null;
    }

    public String getFileName() {
        return this.file_extension.getName();
    }

    public void setHttpUrl(String url) {
        this.message.setBody(url);
        this.file_extension.setUrl(url);
        this.message.addExtension(file_extension);
    }

    /**
     * Picks an icon by extension, e.g. "Photo.JPG" gives "jpg" and the image icon. Names without
     * an extension, or ending in a dot, get the attachment icon; dark variants are used for
     * incoming messages.
     */
    public int getFileIcon() {
        String filename = getFileName();
        int lastIndex = filename.lastIndexOf(".");
        if (lastIndex > 0 && lastIndex + 1 < filename.length()) {
            String ext = filename.substring(lastIndex + 1).toLowerCase(Locale.getDefault());
            if (ext.matches("(jpg|png|bmp|gif|tiff)")) {
                return isIncoming() ? R.drawable.ic_image_dark : R.drawable.ic_image_light;
            } else if (ext.matches("(wav|mp3|ogg|3gpp)")) {
                return isIncoming() ? R.drawable.ic_action_music_dark : R.drawable.ic_action_music_light;
            } else if (ext.matches("(mp4|avi|flv|wmv)")) {
                return isIncoming() ? R.drawable.ic_action_video_dark : R.drawable.ic_action_video_light;
            }
        }
        return isIncoming() ? R.drawable.ic_action_attach_dark : R.drawable.ic_action_attach_light;
    }

    public String getCaption() {
        return this.file_extension.getCaption();
    }

    public void setProgress(long totalBytes, long uploadedBytes) {
        this.totalBytes = totalBytes;
        this.uploadedBytes = uploadedBytes;
        Utils.log("DevLog", "progress set:" + totalBytes + ":" + uploadedBytes);
    }

    /**
     * Percentage from 0 to 100, truncated; 0 until a total is known, e.g. 512 of 2048 bytes gives
     * 25.
     */
    public int getProgress() {
        if (totalBytes == 0)
            return 0;
        Utils.log("DevLog", "getting progress:" + (int) ((uploadedBytes * 100) / totalBytes));
        return (int) ((uploadedBytes * 100) / totalBytes);
    }

    public class MessageStatus {
        public static final int FAILED = 8;
        public static final int FILE_UPLOADING = 9;
        public static final int SENDING = 10;
        public static final int SENT = 11;
        public static final int DELIVERED = 13;
        public static final int READ = 15;
        public static final int UNREAD = 16;
        public static final int FILE_DOWNLOADING = 24;
    }

    public static class MessageTypes {
        public static final int INCOMING = 1;
        public static final int OUTGOING = 2;
    }

    public class MessageCategory {
        public static final int CHAT = 0;
        public static final int GROUPCHAT = 1;
        public static final int HEADLINE = 2;
    }
}
