/*
 * Lets a user either create an account or sign in from one screen, with isRegister deciding which
 * labels and registration-only widgets are shown. The submit handler validates the username and
 * password, then passes them with the chosen gender and avatar to RegisterTask. RegisterTask posts
 * them, plus the last network location, to the server. A reply code of 200 stores the credentials
 * and sends control back through SplashActivity; any other outcome re-enables the form. Tapping
 * the avatar opens a popup grid whose URLs GetAvatarsTask fetches once and caches in avatarUrls.
 */
package co.calvitro.im;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;

import co.calvitro.im.database.PrefManager;
import co.calvitro.im.extras.BaseActivity;
import co.calvitro.im.extras.Utils;
import co.calvitro.im.helpers.HttpHelper;
import co.calvitro.im.imageloader.ThumbnailImageLoader;

import com.dalsanex.http.HttpUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoginOrRegisterActivity extends BaseActivity {

	ImageView avatarView;
	EditText uedit, pedit;
	RadioGroup radio;
	Button submit;
	private TextView topTitle, toggleRegistrationView;
	ProgressBar pBar;
	/**
	 * Starts true to match the registration labels set in onCreate; toggleRegistration flips it
	 * and swaps every label together.
	 */
	boolean isRegister = true;
	/**
	 * Accepts only lowercase letters, digits, dot, hyphen, underscore and plus, at least three of
	 * them; e.g. "Bob_1" is lowercased to "bob_1" and passes, while "bob smith" fails on the
	 * space.
	 */
	private final String username_pattern = "^[a-z0-9\\.\\-_\\+]{3,}$";
	/**
	 * Null until GetAvatarsTask succeeds; it also serves as the flag that stops showAvatarBox from
	 * fetching again.
	 */
	ArrayList<String> avatarUrls = null;
	GridAdapter avatarAdapter;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.activity_login_or_register);
		setTitle("Create a new account");
		setIcon(R.drawable.ic_launcher);
		toggleRegistrationView = (TextView) findViewById(R.id.textView4);
		topTitle = (TextView) findViewById(R.id.textView1);
		toggleRegistrationView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				toggleRegistration();
			}
		});
		avatarView = (ImageView) findViewById(R.id.imageView1);
		avatarView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showAvatarBox();
			}
		});
		submit = (Button) findViewById(R.id.button1);
		uedit = (EditText) findViewById(R.id.editText1);
		pedit = (EditText) findViewById(R.id.editText2);
		radio = (RadioGroup) findViewById(R.id.radioGroup1);
		pBar = (ProgressBar) findViewById(R.id.progressBar1);
		pBar.setIndeterminate(true);
		pBar.setVisibility(View.INVISIBLE);
		submit.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				String u, p;
				// Lowercasing happens before validation, so capital letters never trip the
				// pattern.
				u = uedit.getText().toString().toLowerCase(Locale.getDefault());
				p = pedit.getText().toString();
				// Checks run in order and stop at the first failure, so only one error message
				// shows at a time.
				if (u == null || u.equals("")) {
					uedit.setError("Username cannot be empty");
				} else if (u.length() < 3) {
					uedit.setError("Please choose a username more than 3 letters");
				} else if (!u.matches(username_pattern)) {
					uedit.setError("Invalid username \nUsername cannot contain spaces or special characters");
				} else if (p == null || p.equals("")) {
					pedit.setError("Password cannot be empty");
				} else {
					String s;
					// The second radio button and no selection at all (checked id -1) both send
					// "1".
					if (radio.getCheckedRadioButtonId() == R.id.radio1) {
						s = "0";
					} else {
						s = "1";
					}
					// The tag holds the URL chosen in the avatar popup, or null if none was
					// picked; RegisterTask turns null into an empty string.
					String avatar = (String) avatarView.getTag();
					// Clears errors left from an earlier failed attempt before the request starts.
					uedit.setError(null);
					pedit.setError(null);
					registrationThread(u, p, s, avatar);
				}
			}
		});
	}

	/**
	 * Login mode only hides the avatar and gender controls; submit still reads and sends their
	 * current values.
	 */
	private void toggleRegistration() {
		if (isRegister == true) {
			isRegister = false;
			submit.setText("Login");
			avatarView.setVisibility(View.INVISIBLE);
			radio.setVisibility(View.INVISIBLE);
			toggleRegistrationView
					.setText("Don't have an account or unable to login, tap here to register for a new account");
			topTitle.setText("Login to your account and start chatting");
			this.setTitle("Login");
		} else {
			isRegister = true;
			submit.setText("Create a new account");
			avatarView.setVisibility(View.VISIBLE);
			radio.setVisibility(View.VISIBLE);
			toggleRegistrationView
					.setText("Already have an account with us ? Tap here to login");
			topTitle.setText("Create a new account and start chatting");
			this.setTitle("Create a new account");
		}
	}

	private void registrationThread(String username, String password,
			String gender, String avatar) {
		if (isRegister) {
			new RegisterTask(username, password, gender, avatar).execute();
		} else {
			new RegisterTask(username, password, gender, avatar).execute();
		}
	}

	/**
	 * Sends one form post and turns the reply into a JSONObject; the activity's views are touched
	 * only in onPreExecute and onPostExecute, which run on the UI thread.
	 */
	private class RegisterTask extends AsyncTask<String, Void, JSONObject> {
		String username, password, gender, avatar;

		public RegisterTask(String username, String password, String gender,
				String avatar) {
			this.username = username;
			this.password = password;
			this.gender = gender;
			// A null avatar becomes "", so the posted map never holds a null value.
			this.avatar = avatar != null ? avatar : "";
		}

		protected JSONObject doInBackground(String... params) {
			HttpUtils http = new HttpUtils();
			HashMap<String, String> values = new HashMap<String, String>();
			values.put("username", username);
			values.put("password", password);
			values.put("gender", gender);
			values.put("avatar", avatar);
			// Uses only the last cached network-provider fix and does not request a new one; e.g.
			// latitude 12.5 and longitude -3.25 are sent as "12.5:-3.25", and no fix sends an
			// empty string.
			LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
			Location loc = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			if(loc!=null){
				values.put("location", loc.getLatitude() + ":" + loc.getLongitude());
			}
			else values.put("location", "");
			JSONObject object = null;
			try {
				String response = http.postData(
						"https://chat-service.example/xmpp/register_user.php", values);
				object = new JSONObject(response);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return object;
		}

		/**
		 * Disabling submit blocks a second request until the result comes back.
		 */
		protected void onPreExecute() {
			pBar.setVisibility(View.VISIBLE);
			submit.setEnabled(false);
		}

		/**
		 * Reads "code" and "msg" from the reply; a null reply or a missing key throws into the
		 * empty catch, so the default "Error occurred" text is shown instead.
		 */
		protected void onPostExecute(JSONObject obj) {

			String msg = "Error occurred";
			int code;
			try {
				code = obj.getInt("code");
				msg = obj.getString("msg");

				if (code == 200) {
					// save login details and restart through the splash screen
					PrefManager.getInstance(LoginOrRegisterActivity.this)
							.saveLogin(username, password);
					LoginOrRegisterActivity.this.onSuccess();
					// Returning here skips re-enabling the form, since onSuccess finishes the
					// activity.
					return;
				} else if (code == 404) {
					uedit.setError(msg);
					showError(msg);
				}
			} catch (Exception e) {
			}
			// Reached for every non-200 outcome, including a thrown exception, and restores the
			// form for another try.
			showError(msg);
			pBar.setVisibility(View.INVISIBLE);
			submit.setEnabled(true);
		}
	}

	/**
	 * Starts SplashActivity and finishes this one, so Back does not return to the form and the
	 * splash logic picks up the stored login.
	 */
	public void onSuccess() {
		Intent i = new Intent(LoginOrRegisterActivity.this, SplashActivity.class);
		startActivity(i);
		finish();
	}

	/**
	 * Feeds avatarUrls into the popup grid and keeps each recycled cell's ImageView in a
	 * ViewHolder tag, so it is not looked up again.
	 */
	private class GridAdapter extends BaseAdapter {

		class ViewHolder {
			ImageView iv;
		}

		Context context;
		LayoutInflater mInflater;

		public GridAdapter(Context context) {
			this.context = context;
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			// Reports zero items until the avatar list has loaded, so the grid stays empty instead
			// of reading a null list.
			return avatarUrls != null ? avatarUrls.size() : 0;
		}

		@Override
		public String getItem(int position) {
			return avatarUrls.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.avatar_box_item, null);
				holder = new ViewHolder();
				holder.iv = (ImageView) convertView.findViewById(R.id.imageView1);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// The placeholder drawable shows while ThumbnailImageLoader loads the URL.
			ThumbnailImageLoader.DisplayImage(getItem(position), holder.iv, R.drawable.ic_image_image);
			return convertView;
		}
	}

	/**
	 * Builds a new adapter and popup on every tap. Cached URLs appear at once; otherwise the fetch
	 * started at the end fills the grid when it completes.
	 */
	private void showAvatarBox() {
		avatarAdapter = new GridAdapter(this);
		final PopupWindow pop = new PopupWindow(this);
		// The popup is square and four columns wide; e.g. if 52 dp converts to 104 pixels, it is
		// 416 by 416 pixels.
		int col_width = Utils.calculateDpToPixel(this, 52.0f);
		int num_col = 4;
		pop.setWidth(col_width * num_col);
		pop.setHeight(col_width * num_col);
		pop.setBackgroundDrawable(getResources().getDrawable(R.drawable.white_bg_with_grey_border));
		View v = LayoutInflater.from(this).inflate(R.layout.avatar_box_grid, null);
		GridView grid = (GridView) v.findViewById(R.id.gridView1);
		grid.setNumColumns(num_col);
		grid.setAdapter(avatarAdapter);
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Stores the chosen URL as the tag so the submit handler can send it.
				avatarView.setTag(avatarUrls.get(position));
				ThumbnailImageLoader.DisplayImage(avatarUrls.get(position), avatarView, R.drawable.ic_image_image);
				pop.dismiss();
			}
		});
		// A focusable popup receives input itself and is not bypassed by the activity beneath it.
		pop.setFocusable(true);
		pop.setContentView(v);
		pop.showAsDropDown(avatarView);
		// Fetches only when nothing is loaded; a failed fetch leaves the list null, so the next
		// tap tries again.
		if (avatarUrls == null)
			new GetAvatarsTask().execute();
	}

	private class GetAvatarsTask extends
			AsyncTask<Void, Void, ArrayList<String>> {

		@Override
		protected ArrayList<String> doInBackground(Void... params) {
			try {
				// Expects a JSON array of URL strings; any failure returns null.
				String data = HttpUtils.getStaticPage("http://chat-service.example/xmpp/avatars.php");
				JSONArray ar = new JSONArray(data);
				int length = ar.length();
				ArrayList<String> list = new ArrayList<String>(length);
				for (int i = 0; i < length; i++)
					list.add(ar.getString(i));
				return list;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected void onPostExecute(ArrayList<String> urls) {
			// Notifies the adapter of the most recently opened popup, because avatarAdapter is
			// replaced on each open.
			if (urls != null) {
				avatarUrls = urls;
				avatarAdapter.notifyDataSetChanged();
			}
		}

	}

	/**
	 * Fetches a JSON array of suggested names and returns null on any failure, the same way
	 * GetAvatarsTask does.
	 */
	private class GrabCoolUsernames extends AsyncTask<Void, Void, ArrayList<String>> {

		@Override
		protected ArrayList<String> doInBackground(Void... params) {
			try {
				String page = HttpHelper
						.getPage("http://chat-service.example/xmpp/cool_username/suggest.php");
				JSONArray ar = new JSONArray(page);
				int size = ar.length();
				ArrayList<String> list = new ArrayList<String>(size);
				for (int i = 0; i < size; i++)
					list.add(ar.getString(i));
				return list;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		protected void onPostExecute(ArrayList<String> names) {
			if (names != null) {
				new ArrayAdapter<String>(LoginOrRegisterActivity.this, android.R.layout.simple_dropdown_item_1line, android.R.id.text1, names);
			}
		}
	}
}
