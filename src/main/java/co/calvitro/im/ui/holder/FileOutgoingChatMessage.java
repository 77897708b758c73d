/*
 * Binds an outgoing file message row: the relative send time, the file's icon and name, and a
 * status icon driven by the message status. While the file is uploading, the upload percentage is
 * also shown. Taps on the name or on the icon go to the adapter's click handler for that message.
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

public class FileOutgoingChatMessage extends BaseMessageViewHolder {
	TextView msg;
	TextView date;
	ImageView msg_status;
	ImageView file_thumb;
	TextView progress;

	public FileOutgoingChatMessage(View v) {
		super(v);
		msg = (TextView) v.findViewById(R.id.textView1);
		date = (TextView) v.findViewById(R.id.textView2);
		msg_status = (ImageView) v.findViewById(R.id.imageView1);
		file_thumb = (ImageView) v.findViewById(R.id.file_thumb);
		progress = (TextView)v.findViewById(R.id.textView3);

	}

	@Override
	public void bindData(ChatMessage chatmsg, ChatUser user, ChatActivity.ChatAdapter adapter) {
		// The relative time is computed once, at bind, so the shown text only changes when the row
		// is bound again.
		CharSequence d = DateUtils.getRelativeTimeSpanString(context,
				chatmsg.date.getTime(), false);
		date.setText(d);

		file_thumb.setImageResource(chatmsg.getFileIcon());
		msg.setText(chatmsg.getFileName());

		// The icon is reset to VISIBLE on every bind because the default branch hides it, and a
		// reused row would otherwise stay hidden.
		msg_status.setVisibility(View.VISIBLE);
		switch (chatmsg.message_status) {
			// Only FILE_UPLOADING shows the percentage; every other branch hides the progress text so a
			// reused row never keeps an old value.
			case ChatMessage.MessageStatus.FILE_UPLOADING:
				msg_status.setImageResource(R.drawable.ic_msg_sending);
				progress.setVisibility(View.VISIBLE);
				// The progress value is printed as given with a percent sign; for example, 42
				// shows as "42%".
				progress.setText(chatmsg.getProgress() + "%");
				break;
			case ChatMessage.MessageStatus.FAILED:
				msg_status.setImageResource(R.drawable.ic_msg_error);
				progress.setVisibility(View.GONE);
				break;
			case ChatMessage.MessageStatus.SENT:
				msg_status.setImageResource(R.drawable.ic_msg_sent);
				progress.setVisibility(View.GONE);
				break;
			// SENDING shows the same sending icon as FILE_UPLOADING but without a percentage.
			case ChatMessage.MessageStatus.SENDING:
				msg_status.setImageResource(R.drawable.ic_msg_sending);
				progress.setVisibility(View.GONE);
				break;

			case ChatMessage.MessageStatus.DELIVERED:
				msg_status.setImageResource(R.drawable.ic_msg_delivered);
				progress.setVisibility(View.GONE);
				break;
			default:
				msg_status.setVisibility(View.GONE);
				progress.setVisibility(View.GONE);
				break;
		}
		msg.setOnClickListener(adapter.onClick(chatmsg));
		file_thumb.setOnClickListener(adapter.onClick(chatmsg));
	}
}
