/*
 * Binds a minimal incoming row that shows only the sender. In a group chat this is the resource
 * part of the sender's address; otherwise it is the chat partner's display name. No date, avatar
 * or click handler is set.
 */
package co.calvitro.im.ui.holder;

import android.view.View;
import android.widget.TextView;

import co.calvitro.im.ChatActivity;
import co.calvitro.im.R;
import co.calvitro.im.objects.ChatMessage;
import co.calvitro.im.objects.ChatUser;

import org.jxmpp.util.XmppStringUtils;

public class IncomingHiddenChatMsg extends BaseMessageViewHolder{
	private TextView msg;
	
	public IncomingHiddenChatMsg(View v) {
		super(v);
		msg = (TextView) v.findViewById(R.id.textView1);
	}

	@Override
	public void bindData(ChatMessage chatmsg, ChatUser user, ChatActivity.ChatAdapter adapter) {
		if (user.isMUC()) {
			msg.setText(XmppStringUtils.parseResource(chatmsg.message.getFrom()));
		} else {
			msg.setText(user.getDisplayName());
		}	
	
	}	

}
