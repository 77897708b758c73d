/*
 * Binds an outgoing image row: the relative send time, a thumbnail loaded from the message's
 * thumbnail URI when it is an image file, the caption or file name as text, and a status icon with
 * upload percentage. The bound message is also stored as a tag on the thumbnail. Tapping the
 * thumbnail goes to the adapter's click handler.
 */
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

public class ImageOutgoingChatMessage extends BaseMessageViewHolder {
	TextView msg;
	TextView date;
	ImageView msg_status;
	ImageView file_thumb;
	TextView progress;

	public ImageOutgoingChatMessage(View v) {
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

		if (chatmsg.isImageFile()) {
			ThumbnailImageLoader.DisplayImage(chatmsg.getThumbnailUri(),
					file_thumb, R.drawable.ic_image_light);
		}

		// Attaches the message to the thumbnail view under the button2 id key, so code holding
		// only the view can reach the message this row currently shows.
		file_thumb.setTag(R.id.button2, chatmsg);

		// Null and empty captions both fall back to the file name. For example, a caption of ""
		// shows the file's name instead.
		if (chatmsg.getCaption() != null && !chatmsg.getCaption().equals("")) {
			msg.setText(chatmsg.getCaption());
		} else {
			msg.setText(chatmsg.getFileName());
		}

		// updating status icon
		msg_status.setVisibility(View.VISIBLE);
		// Only FILE_UPLOADING shows the percentage; the default branch hides both the icon and the
		// progress text.
		switch (chatmsg.message_status) {

			case ChatMessage.MessageStatus.FILE_UPLOADING:
				msg_status.setImageResource(R.drawable.ic_msg_sending);
				progress.setVisibility(View.VISIBLE);
				// The progress value is printed as given with a percent sign; for example, 75
				// shows as "75%".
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
			case ChatMessage.MessageStatus.DELIVERED:
				msg_status.setImageResource(R.drawable.ic_msg_delivered);
				progress.setVisibility(View.GONE);
				break;
			case ChatMessage.MessageStatus.SENDING:
				msg_status.setImageResource(R.drawable.ic_msg_sending);
				progress.setVisibility(View.GONE);
				break;
			default:
				msg_status.setVisibility(View.GONE);
				progress.setVisibility(View.GONE);
				break;
		}

		file_thumb.setOnClickListener(adapter.onClick(chatmsg));

	}

}
