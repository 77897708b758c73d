/*
 * Maps chat messages to row layouts and builds the matching holder for each layout.
 * getItemViewType picks a layout resource id from the message's direction and file kind. That same
 * id is the view type handed back to getViewHolder, which inflates it and wraps it in the holder
 * class for that layout.
 */
package co.calvitro.im.ui.holder;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import co.calvitro.im.R;
import co.calvitro.im.objects.ChatMessage;

public class ChatMessageUiViewHolder {

	/**
	 * The type is used directly as a layout id to inflate, and any value not matched below returns
	 * null. For example, an incoming image message yields the image_incoming layout and an
	 * ImageIncomingChatMessage.
	 */
	public static BaseMessageViewHolder getViewHolder(LayoutInflater li, ViewGroup vg, int type){
		BaseMessageViewHolder view_holder = null;
		View v = null;
		v = li.inflate(type, null);
		
		switch(type){
			case R.layout.activity_chat_new_list_view_file_generic_incoming:
				view_holder = new FileIncomingChatMessage(v);
				break;
			case R.layout.activity_chat_new_list_view_file_generic_outgoing:
				view_holder = new FileOutgoingChatMessage(v);
				break;
			case R.layout.activity_chat_new_list_view_image_incoming:
				view_holder = new ImageIncomingChatMessage(v);
				break;
			case R.layout.activity_chat_new_list_view_image_outgoing:
				view_holder = new ImageOutgoingChatMessage(v);
				break;
			case R.layout.activity_chat_new_list_view_msg_incoming:
				view_holder = new PlainIncomingChatMessage(v);
				break;
			case R.layout.activity_chat_new_list_view_msg_incoming_hidden:
				view_holder = new IncomingHiddenChatMsg(v);
				break;				
			case R.layout.activity_chat_new_list_view_msg_outgoing:
				view_holder = new PlainOutgoingChatMessage(v);
				break;
		}
		return view_holder;
	}

	/**
	 * Only MessageTypes.INCOMING counts as incoming; every other value, including unknown ones, is drawn
	 * as outgoing.
	 */
	public static int getItemViewType(ChatMessage chat) {
		switch (chat.message_type) {
			case ChatMessage.MessageTypes.INCOMING:
				// File checks come before the plain-text fallback. A file that is not an image
				// gets the generic file layout, and only non-file messages reach the msg layout.
				if (chat.isFileMessage()) {
					if (chat.isImageFile()) {
						return R.layout.activity_chat_new_list_view_image_incoming;
					} else {
						return R.layout.activity_chat_new_list_view_file_generic_incoming;
					}
				}
				return R.layout.activity_chat_new_list_view_msg_incoming;
			default: // outgoing messages
				if (chat.isFileMessage()) {
					if (chat.isImageFile()) {
						return R.layout.activity_chat_new_list_view_image_outgoing;
					} else {
						return R.layout.activity_chat_new_list_view_file_generic_outgoing;
					}
				}

				return R.layout.activity_chat_new_list_view_msg_outgoing;
		}
	}
}
