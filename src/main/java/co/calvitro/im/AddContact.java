/*
 * Lets the user pick a chat partner on two swipeable pages and hands the choice back to the
 * calling activity as a result bundle. The first page runs a keyword search over HTTP. The second
 * page loads a list of default chat rooms as soon as the activity is created, and it can also
 * create a new room through the bound ChatClientService. Both page views are inflated once in
 * onCreate, and the pager adapter only attaches and detaches those same views. Every path that
 * picks or creates an entry ends in finishWithResult, and the service binding is made in onResume
 * and released in onPause.
 */
package co.calvitro.im;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import co.calvitro.im.extras.BaseActivity;
import co.calvitro.im.extras.Utils;
import co.calvitro.im.imageloader.ThumbnailImageLoader;
import co.calvitro.im.objects.ChatUser;
import co.calvitro.im.services.ChatClientService;

import com.dalsanex.http.HttpUtils;
import com.viewpagerindicator.TitlePageIndicator;

import java.util.ArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.jivesoftware.smack.util.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class AddContact extends BaseActivity {
	
	private Button searchUser, retryHostedRooms;
	private ViewPagerAdapter adapter;
	
	//add contact
	private ListView searchListView;
	private View addContactPage;
	private SearchAdapter searchAdapter;
	
	/**
	 * Current search results. This is null before the first search and after a failed one, and the
	 * adapter reports null as zero rows.
	 */
	private ArrayList<ChatUser> searchData;
	private ProgressBar addContactBar;
	
	//hosted rooms
	private View hostedRoomsPage;
	private ListView roomsListView;
	private ProgressBar hostedRoomsBar;
	/**
	 * Rooms from the last successful load. This stays null (zero rows) until a load succeeds, and
	 * a later empty or failed load leaves the previous list in place.
	 */
	private ArrayList<ChatUser> roomsData;
	private RoomsAdapter roomsAdapter;
	
	/**
	 * Assigned in onServiceConnected and cleared in onServiceDisconnected. CreateRoomTask calls
	 * into it, so room creation needs the binding made in onResume to have connected.
	 */
	ChatClientService chatService;

    @Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.activity_add_contact);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    	getSupportActionBar().setHomeButtonEnabled(true);
    	
    	LayoutInflater mInflater = LayoutInflater.from(this);
    	
    	// The two page views must exist before the pager adapter is created, because
    	// instantiateItem hands out these prebuilt views rather than inflating its own.
    	setupAddContactPage(mInflater);
    	setupHostedRoomsPage(mInflater);
    	
    	ViewPager pager = (ViewPager) findViewById(R.id.viewpager);
    	adapter = new ViewPagerAdapter(mInflater);
    	pager.setAdapter(adapter);
    	
    	// This runs after adapter is assigned because updateTitle reads the page texts from it;
    	// later pages update through the listener below.
    	updateTitle(0); //initial title
    	
    	TitlePageIndicator titleIndicator = (TitlePageIndicator)findViewById(R.id.pager_title_strip);
	    titleIndicator.setViewPager(pager);
	    
	    // The listener goes on the indicator, which takes the pager's page-change callback for
	    // itself. The action bar title and subtitle then follow the selected page.
	    titleIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener(){

	    	@Override
			public void onPageSelected(int position) {
	    		updateTitle(position);
			}
	    	
	    	@Override
			public void onPageScrollStateChanged(int arg0) { }
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) { }
		});
    	
	}
	
	/**
	 * Copies the pager adapter's title and subtitle for the given page index into the action bar;
	 * any index other than 0 yields the room page's texts.
	 */
	private void updateTitle(int position){
		setTitle(adapter.getPageTitle(position));
		setSubtitle(adapter.getPageSubtitle(position));
	}
	
	private void setupAddContactPage(LayoutInflater mInflater){

    	searchAdapter = new SearchAdapter(mInflater);
    	addContactPage = mInflater.inflate(R.layout.activity_add_contact_page, null);
    	addContactBar = (ProgressBar) addContactPage.findViewById(R.id.progressBar1);
    	// Hidden until a search runs; SearchUserTask shows it in onPreExecute and hides it again
    	// in onPostExecute.
    	addContactBar.setVisibility(View.GONE);
    	
    	searchUser = (Button) addContactPage.findViewById(R.id.button1);
    	final EditText u = (EditText) addContactPage.findViewById(R.id.editText1);
    	
    	searchUser.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				String val = u.getText().toString();
				// Empty input starts no request; any non-empty text, even a single character, is
				// sent as the keyword.
				if(val.length() > 0){
					new SearchUserTask().execute(val);
				}
			}
    	});
    	
    	searchListView = (ListView)addContactPage.findViewById(R.id.listView1);    	
    	searchListView.setAdapter(searchAdapter);
    	searchListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> adapter, View arg1, int pos,
					long arg3) {
				
				// The chosen row is passed through openChat, and its bundle becomes the activity
				// result, which closes this screen.
				ChatUser u = searchAdapter.getItem(pos);
				u.openChat();
				
				finishWithResult(u.toBundle());
			}
    	});
    	
    	
    }
    
    /**
     * Builds the room page, wires the retry and create-room buttons, and starts the first room
     * load immediately, so the list is fetched while the user is still on the search page.
     */
    private void setupHostedRoomsPage(LayoutInflater mInflater){
    	roomsAdapter = new RoomsAdapter(mInflater);
    	hostedRoomsPage = mInflater.inflate(R.layout.activity_add_contact_page_chat_rooms, null);
    	hostedRoomsBar = (ProgressBar) hostedRoomsPage.findViewById(R.id.progressBar1);
    	
    	retryHostedRooms = (Button) hostedRoomsPage.findViewById(R.id.errorBtn);
    	retryHostedRooms.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Retry reruns the whole load; GetHostedRooms hides this button again in
				// onPreExecute.
				new GetHostedRooms().execute();
			}
    	});
    	
    	roomsListView = (ListView)hostedRoomsPage.findViewById(R.id.listView1);    	
    	roomsListView.setAdapter(roomsAdapter);
    	roomsListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> adapter, View arg1, int pos,
					long arg3) {
				
				// Rows exist only after a successful load has set roomsData, so pos always indexes
				// into that list.
				ChatUser u = roomsData.get(pos);
				u.openChat();
				
				finishWithResult(u.toBundle());
			}
    	});
    	
    	new GetHostedRooms().execute();
    	
    	hostedRoomsPage.findViewById(R.id.button1).setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				createChatRoomDialog();
			}
    		
    	});
    }
    
    /**
     * Shows a dialog asking for a room name and a public flag. A valid name passes both to
     * createRoom; otherwise only a toast appears and the dialog closes.
     */
    private void createChatRoomDialog(){
    		
    	final View v = LayoutInflater.from(this).inflate(R.layout.dialog_create_chat_room, null);
    	final EditText edit = (EditText) v.findViewById(R.id.editText1);
    	
    	new AlertDialog.Builder(this)
    	.setView(v)
    	.setPositiveButton("Create Room", new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {

				String text = edit.getText().toString();

				// Names need at least four characters: "abc" is rejected with a toast, while
				// "abcd" starts CreateRoomTask.
				if(text != null && text.length() > 3){
					boolean isPublic = ((CheckBox)v.findViewById(R.id.checkBox1)).isChecked();
					createRoom(text, isPublic);
				}
				else showToast("Invalid room name");
			}
    	})
    	.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
			}
    	}).setTitle("Create a room").create().show();
    }
    
    private void createRoom(String text, boolean isPublic){
    	new CreateRoomTask(text, isPublic).execute();
    }
    
    /**
     * Every selection path ends here, so the caller always receives a ChatUser bundle together
     * with RESULT_OK.
     */
    private void finishWithResult(Bundle b){
    	Intent i = new Intent();
    	i.putExtras(b);
    	setResult(RESULT_OK, i);
    	finish();
    }
    
    @Override
    public void onDestroy(){
    	super.onDestroy();
    	
    }
    
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()){
		
	    // Up closes the screen without setting a result, so the caller sees the default
	    // RESULT_CANCELED.
	    case android.R.id.home:
	    	finish();
	    	break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}
    
    @Override
	public void onPause(){
		super.onPause();
		// Pairs with the bindService call in onResume, so each resume/pause cycle holds exactly
		// one binding.
		unbindService(mConnection);
	}
	
	@Override
	public void onResume(){
		super.onResume();
		//MUST bind service
		bindService(new Intent(this, ChatClientService.class), mConnection, BIND_AUTO_CREATE);
	}
	
	ServiceConnection mConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder service) {
            // The service runs in our own process, so its IBinder can be
            // cast to the local binder to get the service object directly.
            chatService = ((ChatClientService.LocalBinder)service).getService();
        }

        public void onServiceDisconnected(ComponentName className) {
        	chatService = null;
        }
    };
    
    /**
     * Presents searchData as rows with a name, an avatar and a marker shown only for multi-user
     * chat entries. It holds no data of its own, so callers replace searchData and then call
     * notifyDataSetChanged.
     */
    public class SearchAdapter extends BaseAdapter{
    	
    	LayoutInflater mInflater;
    	
    	public SearchAdapter(LayoutInflater mInflater){
    		this.mInflater = mInflater;
    	}

    	@Override
		public int getCount() {
			return searchData != null? searchData.size() : 0;
		}

		@Override
		public ChatUser getItem(int position) {
			return searchData.get(position);
		}

		@Override
		public long getItemId(int pos) {
			return pos;
		}

		@Override
		public View getView(int pos, View convertView, ViewGroup arg2) {
			
			ViewHolder holder;
			// Rows are recycled: a row's views are looked up once when it is inflated, and the
			// holder stored in the tag is reused for later positions.
			if(convertView == null){
				convertView = mInflater.inflate(R.layout.list_item_search_results, null);
				holder = new ViewHolder();
				holder.title = (TextView) convertView.findViewById(R.id.textView1);
				holder.avatar = (ImageView) convertView.findViewById(R.id.imageView1);
				holder.user_type = (ImageView) convertView.findViewById(R.id.imageView2);
				
				// The marker icon is fixed at inflation; only its visibility changes per row.
				holder.user_type.setImageResource(R.drawable.ic_action_multi_user_chat);
				convertView.setTag(holder);
			}else holder = (ViewHolder) convertView.getTag();
			
			ChatUser data = getItem(pos);
			holder.title.setText(data.real_name);
			
			// Both branches are needed because a recycled row keeps the visibility it was given
			// for its previous entry.
			if(data.isMUC())
				holder.user_type.setVisibility(View.VISIBLE);
			else holder.user_type.setVisibility(View.GONE);
			
			ThumbnailImageLoader.DisplayImage(data.getUserAvatarUrl(), holder.avatar, R.drawable.ic_drawer_single_user_chat);
			
			return convertView;
		}
		
		class ViewHolder{
			public TextView title;
			public ImageView avatar;
			public ImageView user_type;
		}
    }
    
    /**
     * Serves exactly two fixed pages, position 0 the search view and position 1 the room view, by
     * attaching the views built in onCreate.
     */
    public class ViewPagerAdapter extends PagerAdapter{
        
        private LayoutInflater mInflater;
 
        public ViewPagerAdapter(LayoutInflater mInflater){
            this.mInflater = mInflater;
        }
 
        @Override
        public int getCount() {
            return 2;
        }
 
        @Override
        public Object instantiateItem(View collection, int position)
        {
            View view = null;
            switch (position)
            {
            case 0: //Add Contact
    			view = addContactPage;
    			break;
            case 1: //get MUC's
        		view = hostedRoomsPage;
        		break;
            }
            ((ViewPager)collection).addView(view);
            return view;
        }
 
        @Override
        public void destroyItem(View collection, int position, Object view)
        {
            ((ViewPager) collection).removeView((View) view);
        } 
 
        @Override
        public boolean isViewFromObject(View view, Object object){
            // The key returned by instantiateItem is the view itself, so an identity comparison
            // matches a page to its view.
            return view==(object);
        }
        
 		@Override
 	    public CharSequence getPageTitle(int position)
 	    {
 	        String s = null;
 	        switch(position){
 	        case 0: s = "Search";
 	        break;
 	        default: //1
 	        	s = "Popular Rooms";
 	        }
 	        return s;
 	    }
 		
 		public CharSequence getPageSubtitle(int position)
 	    {
 	        String s = null;
 	        switch(position){
 	        case 0: s = "Search for user or chat room";
 	        break;
 	        default: //1
 	        	s = "Tap to join a chat room";
 	        }
 	        return s;
 	    }
 		
 		@Override
 		public void notifyDataSetChanged(){
 			super.notifyDataSetChanged();
 			// Also refreshes the action bar menu whenever the pages are reported as changed.
 			getSupportActionBar().invalidateOptionsMenu();
 			
 		}
        
    }
    
    class RoomData{
    	public String roomJid, title, description;
    	public int muc_role;
    }
    
    /**
     * Downloads the default room list as a JSON array in the background and shows it on the room
     * page. Each element needs jid, title, description and perms. Any network or parse error,
     * including a single missing key, discards the whole list.
     */
    private class GetHostedRooms extends AsyncTask<Void, Void, ArrayList<ChatUser>>{

		@Override
		protected ArrayList<ChatUser> doInBackground(Void... params) {
			
			ArrayList<ChatUser> list = null;
			
			try {
				String retur = HttpUtils.getStaticPage("https://api.example/xmpp/muc_get_default_rooms.php");
				
				final JSONArray array = new JSONArray(retur);
				final int size = array.length();
				
				list = new ArrayList<ChatUser>(size);
				
				for(int i=0;i<size;i++){
					final JSONObject obj = array.getJSONObject(i);
					
					ChatUser room = new ChatUser(obj.getString("jid"));
					room.real_name = obj.getString("title");
					room.extra1 = obj.getString("description");
					room.muc_role = obj.getInt("perms");

					list.add(room);
				}
				
				
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
			
			return list;
		}
		
		@Override
		public void onPostExecute(ArrayList<ChatUser> data){
			hostedRoomsBar.setVisibility(View.GONE);
			// An empty array counts as a failure, just like an error: the retry button is shown
			// and any earlier rooms stay listed.
			if(data != null && data.size() != 0){
				roomsData = data;
				roomsAdapter.notifyDataSetChanged();
			}else{
				retryHostedRooms.setVisibility(View.VISIBLE);
			}
		}
		
		@Override
		public void onPreExecute(){
			retryHostedRooms.setVisibility(View.GONE);
			hostedRoomsBar.setVisibility(View.VISIBLE);
		}
    	
    }
    
    /**
     * Lists roomsData by title in a plain one-line row, reusing rows through the tag holder the
     * same way SearchAdapter does.
     */
    public class RoomsAdapter extends BaseAdapter{
    	
    	LayoutInflater mInflater;
    	
    	public RoomsAdapter(LayoutInflater mInflater){
    		this.mInflater = mInflater;
    	}

    	@Override
		public int getCount() {
			return roomsData != null? roomsData.size() : 0;
		}

		@Override
		public ChatUser getItem(int position) {
			return roomsData.get(position);
		}

		@Override
		public long getItemId(int pos) {
			return pos;
		}
		
		@Override
		public View getView(int pos, View convertView, ViewGroup arg2){
			ViewHolder holder;
			if(convertView == null){
				convertView = mInflater.inflate(android.R.layout.simple_list_item_1, null);
				holder = new ViewHolder();
				holder.title = (TextView) convertView.findViewById(android.R.id.text1);
				convertView.setTag(holder);
			}else holder = (ViewHolder) convertView.getTag();
			
			ChatUser data = getItem(pos);
			
			holder.title.setText(data.real_name);	
			
			return convertView;
		}
		
		class ViewHolder{
			public TextView title;
		}
    }
    
    /**
     * Sends the keyword to the search endpoint and builds ChatUser entries from the jid and title
     * of each element in the JSON array reply. As with the room load, any error makes the whole
     * result null.
     */
    private class SearchUserTask extends AsyncTask<String, Void, ArrayList<ChatUser>>{

		@Override
		protected ArrayList<ChatUser> doInBackground(String... params) {
			ArrayList<ChatUser> list = null;
			
			// The keyword is percent-encoded for the query string, so "john doe" is sent as
			// "john%20doe".
			final String retur = HttpUtils.getStaticPage("https://api.example/xmpp/find_user.php?kwd="+Uri.encode(params[0]));
			
			try {
				
				final JSONArray ar = new JSONArray(retur);
				list = new ArrayList<ChatUser>(ar.length());
				
				for(int i=0;i<ar.length();i++){
					final JSONObject obj = ar.getJSONObject(i);
					ChatUser data = new ChatUser(obj.getString("jid"));
					data.real_name = obj.getString("title");
					
					list.add(data);
				}
				
				
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
			
			return list;
		}
		
		@Override
		public void onPostExecute(ArrayList<ChatUser> data){
			
			// Null means an error. An empty reply yields an empty list, which clears the results
			// without the toast. In both cases the old results are replaced.
			if(data == null) showToast("No such user or chat room found");
			
			searchData = data;
			searchAdapter.notifyDataSetChanged();
			
			searchUser.setText("Search");
			// The button is re-enabled only here, so it can start just one search at a time.
			searchUser.setEnabled(true);
			
			addContactBar.setVisibility(View.GONE);
		}
		
		@Override
		public void onPreExecute(){
			searchUser.setText("Searching...");
			searchUser.setEnabled(false);
			addContactBar.setVisibility(View.VISIBLE);
			
		}
    }
    
    /**
     * Creates a room through the bound service, using a fresh random lowercase name and the typed
     * title. It waits on the service's Future off the main thread while a progress dialog covers
     * the wait, and on success returns the new room as the activity result.
     */
    private class CreateRoomTask extends AsyncTask<Void, Void, Boolean>{
    	
    	ProgressDialog pDialog;
    	/**
    	 * Generated once per task, so each create attempt, including a retry after a failure, uses
    	 * a new room name.
    	 */
    	private String roomUsername = StringUtils.randomString(10).toLowerCase(); //all jid in lowercase
    	private String roomTitle;
    	private boolean isPublic;
    	
    	public CreateRoomTask(String roomTitle, boolean isPublic){
    		this.roomTitle = roomTitle;
    		this.isPublic = isPublic;
    		
    		pDialog = new ProgressDialog(AddContact.this);
    	}

		@Override
		protected Boolean doInBackground(Void... arg0) {
			
			Future<Boolean> ft = chatService.createMUCRoom(roomUsername, roomTitle, isPublic);
			
			Boolean b;
			try {
				// Blocks this background thread until the service finishes; an interruption or a
				// failure inside the service task is reported as false.
				b = ft.get();
			} catch (InterruptedException | ExecutionException e) {
				e.printStackTrace();
				b = false;
			}
			
			return b;
		}
		
		@Override
		protected void onPreExecute(){
			pDialog.show();
		}
		
		@Override
		protected void onPostExecute(Boolean result){
			pDialog.dismiss();
			
			if(result){
				// The random name is turned into a full room jid, and the entry is given muc role
				// 2 before it is returned to the caller.
				ChatUser u = new ChatUser(Utils.fromRoomNameToJid(roomUsername));
				u.real_name = roomTitle;
				u.openChat();
				u.setMucRole(ChatUser.MultiUserChatRole._can_moderate);
				
				finishWithResult(u.toBundle());
			}else{
				showToast("Chat room cannot be created");
			}
			
		}
    	
    }
}
