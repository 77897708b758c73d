/*
 * Abstract row holder for the chat list. It keeps the item view's Context, which subclasses use to
 * format dates, and requires each subclass to fill its views from a message through bindData.
 */
package co.calvitro.im.ui.holder;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import co.calvitro.im.ChatActivity;
import co.calvitro.im.objects.ChatMessage;
import co.calvitro.im.objects.ChatUser;

public abstract class BaseMessageViewHolder extends RecyclerView.ViewHolder{
	Context context;

	public BaseMessageViewHolder(View itemView) {
		super(itemView);
		context = itemView.getContext();
	}

	public abstract void bindData(ChatMessage chat_msg, ChatUser chat_user, ChatActivity.ChatAdapter adapter);

}
