/*
 * Turns system broadcasts into start requests for ChatClientService, passing extras that describe
 * the event. Screen-on and connected-network events start it, and screen-off is ignored. The last
 * seen network type name is kept between broadcasts so a move to a different type can be flagged.
 */
package co.calvitro.im.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConnectivityReceiver extends BroadcastReceiver {

	/**
	 * Null until the first connectivity broadcast that has an active network, so that broadcast
	 * counts as a change.
	 */
	String lastActiveNetworkName = null;
	
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		String intentAction = intent.getAction();
		Intent chatService = new Intent(context, ChatClientService.class);
		if (intentAction.equals(Intent.ACTION_SCREEN_OFF))
		{
			// nothing to do when the screen turns off
		}
		else if (intentAction.equals(Intent.ACTION_SCREEN_ON))
		{
			chatService.putExtra("screenOn", true);
			context.startService(chatService);
		}
		else if (intentAction.equals(ConnectivityManager.CONNECTIVITY_ACTION))
		{
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
			

			if (activeNetwork != null) {
				// a network is available
				String currActiveNetworkName = activeNetwork.getTypeName();
				boolean networkChanged = false;
				boolean isConnected = activeNetwork.isConnected();
				
				// Only the type name is compared, so moving to another network of the same type,
				// such as another Wi-Fi, is not flagged.
				if (!currActiveNetworkName.equals(lastActiveNetworkName))
				{
					lastActiveNetworkName = currActiveNetworkName;
					networkChanged = true;
				}
				
				isConnected = (activeNetwork != null) && activeNetwork.isConnected();
                // A present but unconnected network starts nothing, yet the name was already
                // stored above, so the later connected broadcast for it reports networkChanged
                // false.
                if (isConnected) {
                	chatService.putExtra("networkChanged", networkChanged);
    				chatService.putExtra("isConnected", isConnected);
    				context.startService(chatService);
				}

			}
		}
	}

}
