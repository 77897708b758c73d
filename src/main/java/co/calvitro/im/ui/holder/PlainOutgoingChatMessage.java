/*
 * Binds an outgoing text row: the relative send time, the message body, and a status icon chosen
 * from the message status. The message is kept as a tag on the text view. Tapping the text calls
 * the adapter's click handler for it.
 */
package co.calvitro.im.ui.holder;

import android.text.format.DateUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import co.calvitro.im.ChatActivity;
import co.calvitro.im.R;
import co.calvitro.im.objects.ChatMessage;
import co.calvitro.im.objects.ChatUser;

public class PlainOutgoingChatMessage extends BaseMessageViewHolder{
	TextView msg;
	TextView date;
	ImageView msg_status;

	public PlainOutgoingChatMessage(View v) {
		super(v);
		msg = (TextView) v.findViewById(R.id.textView1);
		date = (TextView) v.findViewById(R.id.textView2);
		msg_status = (ImageView) v.findViewById(R.id.imageView1);
	}


	@Override
	public void bindData(ChatMessage chatmsg, ChatUser user, ChatActivity.ChatAdapter adapter) {


			
			CharSequence d = DateUtils.getRelativeTimeSpanString(context,
					chatmsg.date.getTime(), false);
			date.setText(d);

			// Storing the message under the button2 id key lets code holding only the text view
			// find the message this recycled row currently shows.
			msg.setTag(R.id.button2, chatmsg);
			msg.setText(chatmsg.message.getBody());
			// The icon is made visible before the switch because the default branch hides it, and
			// a recycled row must not keep that hidden state.
			msg_status.setVisibility(View.VISIBLE);

			// updating status icon
			switch (chatmsg.message_status) {

			// Text messages have no progress state, so FILE_UPLOADING falls to the default and hides the
			// icon.
			case ChatMessage.MessageStatus.DELIVERED:
				msg_status.setImageResource(R.drawable.ic_msg_delivered);
				break;
			case ChatMessage.MessageStatus.SENDING:
				msg_status.setImageResource(R.drawable.ic_msg_sending);
				break;
			case ChatMessage.MessageStatus.SENT:
				msg_status.setImageResource(R.drawable.ic_msg_sent);
				break;
			case ChatMessage.MessageStatus.FAILED:
				msg_status.setImageResource(R.drawable.ic_msg_error);
				break;
			default:
				msg_status.setVisibility(View.GONE);
				break;
			}

			msg.setOnClickListener(adapter.onClick(chatmsg));

	}

}
