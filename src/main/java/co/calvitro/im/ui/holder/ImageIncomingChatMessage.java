package co.calvitro.im.ui.holder;

import android.text.format.DateUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import co.calvitro.im.ChatActivity;
import co.calvitro.im.R;
import co.calvitro.im.imageloader.ThumbnailImageLoader;
import co.calvitro.im.objects.ChatMessage;
import co.calvitro.im.objects.ChatUser;

import org.jxmpp.util.XmppStringUtils;

/**
 * Row for a received image, with a thumbnail when the message is an image file and a generic icon
 * otherwise.
 */
public class ImageIncomingChatMessage extends BaseMessageViewHolder{
	TextView msg;
	TextView date;
	ImageView file_thumb;
	ImageView avatar_view;


	public ImageIncomingChatMessage(View v) {
		super(v);
		msg = (TextView) v.findViewById(R.id.textView1);
		date = (TextView) v.findViewById(R.id.textView2);
		file_thumb = (ImageView) v.findViewById(R.id.file_thumb);
		avatar_view = (ImageView)v.findViewById(R.id.user_avatar);
	}	
	
	@Override
	public void bindData(ChatMessage chatmsg, ChatUser user, ChatActivity.ChatAdapter adapter) {

		CharSequence d = DateUtils.getRelativeTimeSpanString(context,
				chatmsg.date.getTime(), false);

		// The group nickname is the resource of the sender address and follows the date.
		if (user.isMUC()) {
			String s = d + " "
					+ XmppStringUtils.parseResource(chatmsg.message.getFrom());
			date.setText(s);
		} else {
			date.setText(d);
		}

		if (chatmsg.isImageFile()) {
			ThumbnailImageLoader.DisplayImage(chatmsg.getThumbnailUri(),
					file_thumb, R.drawable.ic_image_dark);
		} else {
			// A fixed drawable is set here so a recycled row does not keep a thumbnail from a
			// different message.
			file_thumb.setImageResource(R.drawable.ic_image_attachment);
		}

		if (!user.isMUC()) {
			/**
			 * in a singleChat, the avatar displayed in the chat window will be
			 * that of the person the user is chatting with
			 */
			ThumbnailImageLoader.DisplayImage(user.getUserAvatarUrl(),
					avatar_view,
					R.drawable.ic_drawer_single_user_chat);
		} else {
			/**
			 * in a MUC, the avatar displayed in the chat window will be the
			 * avatar of the person who sent the message
			 */
			ThumbnailImageLoader.DisplayImage(chatmsg.getUserAvatarUrl(),
					avatar_view,
					R.drawable.ic_drawer_single_user_chat);
		}
		// The literal text "null" is treated like a missing caption, so the file name is shown
		// instead.
		if (chatmsg.getCaption() != null
				&& !chatmsg.getCaption().equals("null")) {
			msg.setText(chatmsg.getCaption());
		} else {
			msg.setText(chatmsg.getFileName());
		}

		file_thumb.setOnClickListener(adapter.onClick(chatmsg));
		avatar_view.setOnClickListener(adapter.onUserIconClick(chatmsg));

	}

}
