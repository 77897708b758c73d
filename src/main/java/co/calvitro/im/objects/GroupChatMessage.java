package co.calvitro.im.objects;

import java.io.File;
import java.util.Date;

import org.jivesoftware.smack.packet.Message;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Older group message form whose file metadata is sent as JSON after a "File @ " prefix in the
 * body.
 */
public class GroupChatMessage {
    public Message message;
    public int message_type;
    public Date date;
    public int message_status;
    public long databaseId;
    public String fileUrl;
    public String fileName;
    public String fileThumbUrl;
    public long fileSize;
    public GroupChatMessage(Message m) {
        message = m;
        if (message.getBody()!=null && message.getBody().startsWith("File @ ")) {
            // If parsing fails the stack trace is printed and the file fields stay unset, and
            // fileExists then answers false.
            try {
                String jsonString = message.getBody().substring("File @ ".length());
                JSONObject jObj = new JSONObject(jsonString);
                fileName = jObj.getString("name");
                fileSize = jObj.getLong("size");
                fileUrl = jObj.getString("url");
                fileThumbUrl = jObj.getString("thumb");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        date = new Date();
    }

    public String toString() {
        return message.getPacketID()+":"+message.getFrom()+":"+message.getTo()+":"+message.getBody();
    }

    public boolean equals(Object o) {
        return o instanceof GroupChatMessage && this.message.getPacketID().equals(((GroupChatMessage) o).message.getPacketID());
    }
    public int hashCode() {
        return message.getPacketID().hashCode();
    }
    public boolean fileExists(String filesDir) {
        return fileName != null && new File(filesDir, fileName).exists();
    }

    /**
     * Returns the JSON text after the prefix, not just the URL; throws if the body is null.
     */
    public String getFileDownloadUrl() {
        return message.getBody().substring("File @ ".length());
    }

    public void setMessageTypeIncoming(){
        this.message_type = MessageTypes.INCOMING;
    }

    public void setMessageTypeOutgoing() {
        this.message_type = MessageTypes.OUTGOING;
    }

    // Status codes are shared with ChatMessage, not the local MessageStatus values
    public void setMessageStatusSent() {
        this.message_status = ChatMessage.MessageStatus.SENT;
    }

    /**
     * Both DELIVERED constants are 13, so this value also matches
     * ChatMessage.MessageStatus.DELIVERED.
     */
    public void setMessageStatusDelivered() {
        this.message_status = MessageStatus.DELIVERED;
    }

    public void setMessageStatusError() {
        this.message_status = ChatMessage.MessageStatus.FAILED;
    }

    public class MessageStatus {
        public static final int SENDING = 11;
        public static final int SENT = 12;
        public static final int DELIVERED = 13;
        public static final int FAILED = 14;
        public static final int READ = 15;
        public static final int UNREAD = 16;
    }

    public static class MessageTypes {
        public static final int INCOMING = 1;
        public static final int OUTGOING = 2;
    }
}
