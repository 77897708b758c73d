/*
 * Decides where the app goes at launch, first running a one-off data update when PrefManager says
 * one is required. UpdateTask walks the stored chat users while a progress dialog counts them. It
 * refreshes each group room's role from the server and sends all other contacts in one roster
 * post. Only a fully successful run clears the update flag, so a failure repeats the update on the
 * next launch. afterUpdate runs in either case: without a saved login it opens a sign-in path,
 * otherwise it starts ChatClientService and ChatActivity.
 */
package co.calvitro.im;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import co.calvitro.im.database.ChatsDb;
import co.calvitro.im.database.PrefManager;
import co.calvitro.im.extras.Utils;
import co.calvitro.im.helpers.HttpHelper;
import co.calvitro.im.objects.ChatUser;
import co.calvitro.im.services.ChatClientService;

import com.dalsanex.http.HttpUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class SplashActivity extends Activity {

	private PrefManager prefs;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		prefs = PrefManager.getInstance(this);
		if (prefs.updateRequired()) {
			new UpdateTask(this).execute();
		} else {
			afterUpdate();
		}
	}

	private class UpdateTask extends AsyncTask<Void, Integer, Boolean> {

		private Context context;
		private ProgressDialog pDialog;

		private UpdateTask(Context context) {
			this.context = context;
			pDialog = new ProgressDialog(context);
			pDialog.setMessage("Updating app...");
			pDialog.setIndeterminate(false);
		}

		protected Boolean doInBackground(Void... params) {
			// A room whose details cannot be fetched keeps the update required for next time.
			boolean roomsUpdated = true;
			try {
				ChatsDb db = ChatsDb.getInstance(context);
				ArrayList<ChatUser> users = db.getChatUsers();
				// No users means nothing to update, so success is returned and the flag is
				// cleared.
				if (users == null || users.size() == 0)
					return true;
				int i = 0;
				// The maximum is the user count and progress advances once per user; e.g. it shows
				// 2 of 5 after the second user.
				publishProgress(users.size(), i);
				HashMap<String, String> dataToPost = new HashMap<String, String>();
				int num_other = 0;
				for (ChatUser u : users) {
					if (u.isMUC()) {
						try {
							String text = HttpUtils
									.getStaticPage("http://chat-service.example/xmpp/muc_get_room_details.php?jid="
											.concat(u.bare_jid));
							JSONObject obj = new JSONObject(text);
							db.updateChatUserMUCRole(u.bare_jid,
									obj.getInt("perms"));
						} catch (Exception e) {
							e.printStackTrace();
							roomsUpdated = false;
						}
					} else {
						// Contacts are posted as indexed keys; e.g. three non-room users become
						// other[0], other[1] and other[2].
						dataToPost.put("other[" + num_other + "]", u.username);
						num_other++;
					}
					i++;
					publishProgress(users.size(), i);
				}

				// The roster post is skipped when there are no plain contacts or no saved
				// username.
				if (dataToPost.size() > 0 && prefs.getLogin().first != null) {
					String ret = HttpHelper.postdata(
							"http://chat-service.example/xmpp/add_to_roster.php?u="
									+ prefs.getLogin().first, dataToPost);
					Utils.log("DevLog", ret);
				}
			} catch (Exception e) {
				e.printStackTrace();
				// A failure outside the per-room catch, such as in the roster post, marks the
				// whole update as failed.
				return false;
			}
			return roomsUpdated;
		}

		protected void onProgressUpdate(Integer... values) {
			pDialog.setMax(values[0]);
			pDialog.setProgress(values[1]);
		}

		protected void onPreExecute() {
			pDialog.show();
		}

		protected void onPostExecute(Boolean success) {
			if (success) {
				showToast("Update complete");
				prefs.updateRequired(false);
			}
			pDialog.dismiss();
			afterUpdate();
		}
	}

	private void afterUpdate() {
		// With no saved username, Utils.hideitpro_installed decides between
		// RemoveOrKeepLaunchIconActivity and the login screen.
		if (prefs.getLogin().first == null) {
			if (Utils.hideitpro_installed(getPackageManager())) {
				startActivity(new Intent(this,
						RemoveOrKeepLaunchIconActivity.class));
			} else {
				startActivity(new Intent(this, LoginOrRegisterActivity.class));
			}
			finish();
		} else {
			// A logged-in user gets the chat service started and goes straight to ChatActivity;
			// finishing keeps the splash screen off the back stack.
			startService(new Intent(this, ChatClientService.class));
			startActivity(new Intent(this, ChatActivity.class));
			finish();
		}
	}

	private void showToast(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}
}
