/*
 * Callbacks for chat client events: connection state, one-to-one and group messages with their
 * sending, sent, delivery, upload and failure stages, roster and user changes, the blocked-user
 * list and room membership. Users and rooms arrive mostly as jid strings, while message events
 * pass ChatMessage objects or message ids. Upload progress gives uploaded bytes out of total for
 * the message.
 */
package co.calvitro.im.services;

import co.calvitro.im.objects.ChatMessage;
import co.calvitro.im.objects.ChatUser;

import java.util.ArrayList;

public interface XMPPListener {
	public void onConnecting();
	public void onConnected();
	public void onChatMessage(final ChatMessage msg);
	public void onChatMessageUploadProgress(final ChatMessage msg, final long totalBytes, final long uploadedBytes);
	public void onUserPresenceChanged(String jid);
	public void rosterEntryDeleted(String jid);
	public void rosterEntryAdded(String jid);
	public void onUserRemoved(String jid);
	public void onUserUpdated(final ChatUser user);
	public void onUserAdded(final ChatUser user);
	public void onConnectionError();
	public void onOldMessagesLoaded(final String otherPartyJid, final ArrayList<ChatMessage> messages);
	public void onChatMessageSent(String id);
	public void onChatMessageDelivered(String id);
	public void onChatMessageDeleted(ChatMessage msg);
	public void onChatMessageSending(ChatMessage msg);
	public void onChatMessageFailed(ChatMessage msg);
	public void onListBlockedUsers(ArrayList<String> users);
	public void onRoomJoined(String roomJid);
	public void onRoomLeft(String roomJid);
	public void onGroupChatMessage(ChatMessage msg);
	
}
