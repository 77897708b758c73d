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
 * Row for a received non-image file: icon, file name, relative date and sender avatar.
 */
public class FileIncomingChatMessage extends BaseMessageViewHolder{
	TextView msg;
	TextView date;
	ImageView file_thumb;
	ImageView avatar_view;


	public FileIncomingChatMessage(View v) {
		super(v);
		msg = (TextView) v.findViewById(R.id.textView1);
		date = (TextView) v.findViewById(R.id.textView2);
		file_thumb = (ImageView) v.findViewById(R.id.file_thumb);
		avatar_view = (ImageView)v.findViewById(R.id.user_avatar);
	}
	
	@Override
	public void bindData(ChatMessage chatmsg, ChatUser user, ChatActivity.ChatAdapter adapter) {

		// Passing false keeps the plain relative form, for example "5 minutes ago" instead of the
		// abbreviated one.
		CharSequence d = DateUtils.getRelativeTimeSpanString(context,
				chatmsg.date.getTime(), false);

		// In a group chat the resource part of the sender address is the nickname, so it is shown
		// after the date to tell senders apart.
		if (user.isMUC()) {
			String s = d + " "
					+ XmppStringUtils.parseResource(chatmsg.message.getFrom());
			date.setText(s);
		} else {
			date.setText(d);
		}

		// The icon comes from the message's file kind, not from a loaded thumbnail.
		file_thumb.setImageResource(chatmsg.getFileIcon());
		msg.setText(chatmsg.getFileName());
		file_thumb.setOnClickListener(adapter.onClick(chatmsg));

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

		// The file listener set above is set again below; both bind the same message, so the
		// result is one listener per view.
		avatar_view.setOnClickListener(adapter.onUserIconClick(chatmsg));
		msg.setOnClickListener(adapter.onClick(chatmsg));
		file_thumb.setOnClickListener(adapter.onClick(chatmsg));

	}

}
