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
 * Row for a received text message with date, body and avatar.
 */
public class PlainIncomingChatMessage extends BaseMessageViewHolder{
	TextView msg;
	TextView date;
	ImageView avatar_view;


	public PlainIncomingChatMessage(View v) {
		super(v);
		msg = (TextView) v.findViewById(R.id.textView1);
		date = (TextView) v.findViewById(R.id.textView2);
		avatar_view = (ImageView)v.findViewById(R.id.user_avatar);
	}	
	
	@Override
	public void bindData(ChatMessage chatmsg, ChatUser user, ChatActivity.ChatAdapter adapter) {
		CharSequence d = DateUtils.getRelativeTimeSpanString(context,
				chatmsg.date.getTime(), false);

		// In a group chat the sender's nickname, taken from the resource of the from address, is
		// added after the date.
		if (user.isMUC()) {
			String s = d + " "
					+ XmppStringUtils.parseResource(chatmsg.message.getFrom());
			date.setText(s);
		} else {
			date.setText(d);
		}

		msg.setText(chatmsg.message.getBody());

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

		// Both the body and the avatar get listeners built from the same message on every bind, so
		// a reused row never points at an old one.
		msg.setOnClickListener(adapter.onClick(chatmsg));
		avatar_view.setOnClickListener(adapter.onUserIconClick(chatmsg));

	}

}
