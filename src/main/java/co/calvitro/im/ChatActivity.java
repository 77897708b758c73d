/*
 * Runs the main chat screen. A drawer lists the contacts held in chatsList, and a ViewPager shows
 * one page per open conversation; each page is a ChatAdapter in viewpagerdata that backs that
 * page's RecyclerView. The activity binds to ChatClientService, and LoadChats then fetches
 * contacts from the service, or from its database thread when the service returns none. LoadChats
 * builds pages for open chats and only then registers the activity as the XMPPListener. Service
 * callbacks find the page by bare JID and post adapter and view updates through runOnUiThread.
 * User actions are forwarded to chatService, and file picks come back through onActivityResult to
 * be sent to the current page's JID.
 */
package co.calvitro.im;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.RecyclerView.RecycledViewPool;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewStub;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import co.calvitro.im.database.PrefManager;
import co.calvitro.im.extras.BaseActivity;
import co.calvitro.im.extras.SoundPoolPlayer;
import co.calvitro.im.extras.Utils;
import co.calvitro.im.helpers.FilePathHelper;
import co.calvitro.im.helpers.HttpHelper;
import co.calvitro.im.imageloader.CacheDisk;
import co.calvitro.im.imageloader.ThumbnailImageLoader;
import co.calvitro.im.notification.NotificationHelper;
import co.calvitro.im.objects.ChatMessage;
import co.calvitro.im.objects.ChatUser;
import co.calvitro.im.objects.MLinearLayoutManager;
import co.calvitro.im.services.ChatClientService;
import co.calvitro.im.services.XMPPListener;
import co.calvitro.im.ui.ListPopup;
import co.calvitro.im.ui.holder.BaseMessageViewHolder;
import co.calvitro.im.ui.holder.ChatMessageUiViewHolder;

import com.dalsanex.rate.MarketRating;
import com.viewpagerindicator.TitlePageIndicator;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.Future;

import jp.wasabeef.recyclerview.animators.SlideInUpAnimator;

import org.jivesoftware.smack.packet.Message.Type;
import org.json.JSONObject;

import static org.jxmpp.util.XmppStringUtils.parseBareJid;
import static org.jxmpp.util.XmppStringUtils.parseLocalpart;
import static org.jxmpp.util.XmppStringUtils.parseResource;

public class ChatActivity extends BaseActivity implements XMPPListener,OnClickListener,OnLongClickListener{

	/**
	 * Request codes for startActivityForResult, matched in onActivityResult; they and
	 * REQUEST_TAKE_PHOTO must stay distinct or one result would be handled as another.
	 */
	private final static int PICK_IMAGE = 11;
	private static final int ADD_CONTACT = 12;
	private static final int VIEW_FILES = 13;
	private static final int PICK_FILE = 15;
	/**
	 * One ChatAdapter per open conversation, in ViewPager order, so index i here is page i;
	 * ViewPagerAdapter takes its count and titles straight from this list.
	 */
	private ArrayList<ChatAdapter> viewpagerdata = new ArrayList<ChatActivity.ChatAdapter>();
	/**
	 * Drawer rows map one-to-one to this list's indices; LoadChats.onPostExecute replaces the
	 * whole list with whatever it loaded.
	 */
	private ArrayList<ChatUser> chatsList = new ArrayList<ChatUser>();

	private ViewPager pager;
	private TitlePageIndicator titleIndicator;
	/**
	 * Null until onServiceConnected runs and reset to null in onServiceDisconnected, so calls on
	 * it assume the binding is live.
	 */
	ChatClientService chatService;
	/**
	 * Inflated from its ViewStub the first time the drawer opens with no contacts, then only shown
	 * or hidden afterwards.
	 */
	View noContactsView;
	private DrawerLayout drawer;
	private ViewPagerAdapter pagerAdapter;
	private ActionBarDrawerToggle mDrawerToggle;
	private TextView textview_connection_status;
	private DrawerListAdapter drawerListAdapter;
	private String self_jid;
	private String self_username;
	Button connect_random;
	/**
	 * Shared by every page's RecyclerView so message view holders can be reused across
	 * conversations instead of each page inflating its own.
	 */
	private RecycledViewPool mRecycledViewPool;
	private SoundPoolPlayer soundPlayer;
	HashMap<ChatAdapter, MotionEvent> clickMap = new HashMap<ChatAdapter, MotionEvent>();
	private Handler handler = new Handler(Looper.getMainLooper());

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.activity_chat_new);
		soundPlayer = new SoundPoolPlayer(this);
		// Keeps the soft keyboard closed when the screen first appears, even though each page
		// holds an EditText.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		setSupportActionBar(toolbar);
		textview_connection_status = (TextView)findViewById(R.id.connection_status);
		textview_connection_status.setOnClickListener(this);
		mRecycledViewPool = new RecycledViewPool();
		final LayoutInflater mInflater = LayoutInflater.from(this);
		// The stored login pair carries the username first; the JID derived from it marks outgoing
		// messages and identifies the user's own group messages.
		self_username = PrefManager.getInstance(this).getLogin().first;
		self_jid = Utils.fromUsernameToJid(self_username);
		pager = (ViewPager)findViewById(R.id.viewpager);
		pagerAdapter = new ViewPagerAdapter(mInflater);
		pager.setAdapter(pagerAdapter);
		titleIndicator = (TitlePageIndicator) findViewById(R.id.pager_title_strip);
		titleIndicator.setViewPager(pager);
		// The listener goes on the indicator because it is bound to the pager; every page switch
		// refreshes the toolbar, and that refresh also clears the unread counter of the page now
		// shown.
		titleIndicator.setOnPageChangeListener(new OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				updateTitleBar(position);
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});
		drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
		// The two string resources passed here are the toggle's open and close accessibility
		// descriptions.
		mDrawerToggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.app_name, R.string.common_signin_button_text) {

			public void onDrawerSlide(View drawerView, float slideOffset ) {
				super.onDrawerSlide(drawerView, slideOffset);
			}

			@Override
			public void onDrawerClosed(View view) {
				super.onDrawerClosed(view);
				// While the drawer is open the toolbar shows "Contacts", so closing it has to put
				// back the title of the current page.
				updateTitleBar(pager.getCurrentItem());
			}

			@Override
			public void onDrawerOpened(View drawerView) {
				// Hides the keyboard of the page behind so it does not cover the contact list.
				InputMethodManager imm = (InputMethodManager)getSystemService(Activity.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(drawerView.getWindowToken(),0);
				super.onDrawerOpened(drawerView);
				setTitle("Contacts");
				setSubtitle("logged in as: " + self_username);
				setIcon(null);
				// Forces onPrepareOptionsMenu to run again, which swaps in the contacts menu while
				// the drawer is open.
				supportInvalidateOptionsMenu();
				// The empty-state view is shown only while there are no contacts, and hidden again
				// on a later open once contacts exist.
				if(drawerListAdapter.getCount()==0){
					if(noContactsView==null){
						ViewStub stub = (ViewStub) drawer.findViewById(R.id.empty_drawer_list);
						noContactsView = stub.inflate();
					}
					noContactsView.setVisibility(View.VISIBLE);
				}
				else if(noContactsView!=null)
					noContactsView.setVisibility(View.GONE);
			}
		};
		drawer.setDrawerListener(mDrawerToggle);
		findViewById(R.id.find_a_friend).setOnClickListener(this);
		connect_random = (Button)findViewById(R.id.connect_random);
		// Users who opted out of random strangers get a disabled button with no click listener.
		if(PrefManager.getInstance(this).is_unsubscribed_from_random_stranger_programme())
			connect_random.setEnabled(false);
		else
			connect_random.setOnClickListener(this);
		ListView leftDrawer = (ListView)findViewById(R.id.left_drawer);
		drawerListAdapter = new DrawerListAdapter(mInflater);
		leftDrawer.setAdapter(drawerListAdapter);
		leftDrawer.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
				// The clicked row position indexes chatsList directly, because the drawer adapter
				// renders chatsList in order.
				final ChatUser chat = chatsList.get(i);
				openChat(chat);
			}
		});
		leftDrawer.setOnItemLongClickListener(new OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int pos, long arg3) {
				PopupMenu menu = new PopupMenu(parent.getContext(), view);
				Menu m = menu.getMenu();
				// Item ids 1 to 3 are the cases in the switch below; "Mute user" toggles, so an
				// already muted user is unmuted instead.
				m.add(0, 1, 1,"Mute user");
				m.add(0, 2, 2,"Block user");
				m.add(0, 3, 3,"Delete user");
				final ChatUser user = chatsList.get(pos);
				menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						switch(item.getItemId()){
						case 1:
							if(user.isUserMuted())
								unmuteContact(user);
							else
								confirmMuteContact(user);
							break;
						case 2:
							confirmBlockContact(user);
							break;
						case 3:
							confirmDeleteContact(user);
							break;
						}
						// Returning false leaves the click unconsumed; the chosen action has
						// already run.
						return false;
					}
				});
				menu.show();
				return true;
			}
		});
		// BIND_AUTO_CREATE starts the service if needed; everything that needs chatService waits
		// for onServiceConnected.
		bindService(new Intent(this, ChatClientService.class), mConnection, Context.BIND_AUTO_CREATE);
		new MarketRating(this, 5);
	}

	@Override
	public void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Must run after the activity restores its state so the toggle icon matches whether the
		// drawer is open.
		mDrawerToggle.syncState();
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		mDrawerToggle.onConfigurationChanged(newConfig);
	}
	@Override
	public void onBackPressed() {
		// Back closes the activity only while the drawer is open; otherwise it opens the drawer,
		// so leaving takes two presses.
		if(drawer.isDrawerOpen(Gravity.START|Gravity.LEFT))
			super.onBackPressed();
		else
			drawer.openDrawer(Gravity.START|Gravity.LEFT);
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Clearing the listener stops the service from calling back into this destroyed activity.
		unbindService(mConnection);
		if(chatService != null) chatService.setXMPPListener(null);
		soundPlayer.release();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_single_user_chat, menu);
		return super.onCreateOptionsMenu(menu);
	}
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Picks one of three menus: contacts while the drawer is open, an empty menu while no pages
		// exist, otherwise the room or one-to-one menu for the current page.
		if(drawer.isDrawerOpen(Gravity.START|Gravity.LEFT)){
			menu.clear();
			getMenuInflater().inflate(R.menu.menu_contacts, menu);
			MenuItem supersilent = menu.findItem(R.id.super_silent_mode);
			supersilent.setTitle(soundPlayer.isSuperSilent() ? "Disable Silent Mode":"Enable Silent Mode");
		}
		else if(viewpagerdata.size()<=0) menu.clear(); // might be the time when the activity is open but services are still loading
		else {
			menu.clear();
			// The menu follows the user behind the current page, and its mute item is retitled to
			// show the unmute action when that user is already muted.
			ChatUser u =viewpagerdata.get(pager.getCurrentItem()).user;
			if(u.isMUC()){
				getMenuInflater().inflate(R.menu.menu_multi_user_chat_member, menu);
				if(u.isUserMuted()){
					MenuItem mi = menu.findItem(R.id.mute_contact);
					mi.setTitle("Unmute chat");
				}
			}
			else{
				getMenuInflater().inflate(R.menu.menu_single_user_chat, menu);
				if(u.isUserMuted()){
					MenuItem mi = menu.findItem(R.id.mute_contact);
					mi.setTitle("Unmute user");
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			drawer.openDrawer(Gravity.START|Gravity.LEFT);
			break;
		case R.id.settings:
			startActivity(new Intent(this, SettingsActivity.class));
			break;

		case R.id.show_blocked_contacts:
			chatService.listBlockedUsers();
			break;
		case R.id.close_all_chats:
			closeAllChats();
			break;
		// Silent mode is saved in preferences, applied to the sound player, then pushed to
		// NotificationHelper so notifications follow the same setting.
		case R.id.super_silent_mode:
			if(soundPlayer.isSuperSilent())
			{
				PrefManager.getInstance(this).setSilence(false);
				soundPlayer.disableSuperSilence();
				showToast("Silent Mode disabled");
			}
			else{
				PrefManager.getInstance(this).setSilence(true);
				soundPlayer.enableSuperSilence();
				showToast("Silent Mode enabled");
			}
			NotificationHelper.getInstance(this).updateNotificationSpecs();
			break;
		case R.id.invite_user:
			// Invites go to the room shown on the current page, using its username as the room id
			// and its real name in the dialog title.
			ChatUser muc = viewpagerdata.get(pager.getCurrentItem()).user;
			inviteUsersDialog(muc.username,muc.real_name);
			break;
		case R.id.close_chat:
			closeChat(pager.getCurrentItem());
			break;
		case R.id.chat_members:
			ChatAdapter u =viewpagerdata.get(pager.getCurrentItem());
			dialogOccupantsList(u.user.username, u.user.real_name);
			break;
		case R.id.mute_contact: 
			// Mute, delete and block from the toolbar all act on the user of the current page,
			// through the same confirm helpers the drawer popup uses.
			ChatUser user = viewpagerdata.get(pager.getCurrentItem()).getUser();
			if(user.isUserMuted())
				unmuteContact(user);
			else
				confirmMuteContact(user);
			break;
		case R.id.delete_contact:
			ChatUser duser = viewpagerdata.get(pager.getCurrentItem()).getUser();
			confirmDeleteContact(duser);
			break;
		case R.id.attach_files:
			sendMediaPopupMenu(null);
			break;
		case R.id.block_contact:
			ChatUser buser = viewpagerdata.get(pager.getCurrentItem()).getUser();
			confirmBlockContact(buser);
			break;
		}
		// Every handled item still falls through to the superclass, which lets BaseActivity see
		// the same selection.
		return super.onOptionsItemSelected(item);
	}
	/**
	 * Builds an autocomplete field whose suggestions are chatsList filtered by username prefix;
	 * choosing or highlighting a suggestion writes its username into the field, and the positive
	 * button validates the text and invites its JID to the room.
	 */
	private void inviteUsersDialog(final String roomusername,String roomTitle) {
		FrameLayout layout = new FrameLayout(this);
		layout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		int pixels = Utils.calculateDpToPixel(this, 10); 
		layout.setPadding(pixels, pixels, pixels, pixels);
		final AutoCompleteTextView edit;
		edit =new AutoCompleteTextView(this);
		edit.setBackgroundResource(R.drawable.white_bg_rounded);
		edit.setTextColor(Color.BLACK);
		edit.setPadding(pixels, pixels, pixels, pixels);
		edit.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT));
		edit.setHint("Username");
		edit.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		InviteUsersAdapter adapter = new InviteUsersAdapter(LayoutInflater.from(this), chatsList);
		edit.setAdapter(adapter);
		edit.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View arg1, int position, long arg3) {
				ChatUser u = (ChatUser)parent.getAdapter().getItem(position);
				edit.setText(u.username);
			}
		});
		edit.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> av, View view, int position, long id) {
				ChatUser u = (ChatUser)av.getAdapter().getItem(position);
				edit.setText(u.username);
			}
			@Override
			public void onNothingSelected(AdapterView<?> av) {
			}
		});
		layout.addView(edit);
		new AlertDialog.Builder(this).setView(layout).setPositiveButton("Send Invitation", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String text = edit.getText().toString();
				// Rejects anything of three characters or fewer before the validator runs: "abc"
				// shows "Invalid username", while "abcd" goes on to UsernameValidator.
				if(text == null || text.length() <=3 || !Utils.UsernameValidator.isValidUsername(text))
					showToast("Invalid username");
				else{
					// The typed username becomes a full JID before the invite, since
					// inviteUserToRoom is given the room username and the invitee's JID.
					chatService.inviteUserToRoom(roomusername, Utils.fromUsernameToJid(text));
					showToast("Invite sent");
				}
			}
		})
		.setNegativeButton(android.R.string.cancel,new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
			}
		})
		.setTitle("Invite users to "+ roomTitle)
		.create().show();
	}

	/**
	 * On confirmation the open page is closed first, while it can still be found in viewpagerdata,
	 * and then the service blocks the captured bare JID.
	 */
	private void confirmBlockContact(final ChatUser user) {
		final String bareJid = user.bare_jid;
		new AlertDialog.Builder(this).setMessage("Block "+user.getDisplayName()+" from sending you messages ?\n\n"+user.getDisplayName()+" will also be deleted from your contacts")
		.setPositiveButton("Block", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				closeChat(user);
				chatService.blockUser(bareJid);
			}
		})
		.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		})
		.create().show();
	}
	/**
	 * Unmutes on the service, resets the group of every matching chatsList entry, and redraws the
	 * drawer so the mute icon goes away.
	 */
	private void unmuteContact(final ChatUser user) {
		chatService.unMuteUser(user.bare_jid);
		for (ChatUser u : chatsList)
			if(u.equals(user)) u.setUserGroup(ChatUser.UserGroups.NORMAL);
		drawerListAdapter.notifyDataSetChanged();
		showToast("User unmuted");
	}
	/**
	 * Only on confirmation does the service mute the bare JID; the drawer is then redrawn so the
	 * row shows the mute icon.
	 */
	private void confirmMuteContact(final ChatUser user) {
		final String bareJid = user.bare_jid;
		new AlertDialog.Builder(this).setMessage("Mute this user ?\n\nYou will not recieve any further notifications from this user")
										.setPositiveButton("Mute", new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												chatService.muteUser(bareJid);
												for (ChatUser u : chatsList)
													if(u.equals(user)) u.setUserGroup(ChatUser.UserGroups.MUTED);
												drawerListAdapter.notifyDataSetChanged();
											}
										})
										.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												dialog.dismiss();
											}
										})
										.create().show();
	}
	/**
	 * The dialog names the contact by real_name when present, else by username; confirming closes
	 * any open page, then asks the service to remove the contact.
	 */
	private void confirmDeleteContact(final ChatUser u) {
		String name = u.username;
		if(u.real_name != null) name = u.real_name;
		new AlertDialog.Builder(this).setMessage("Delete "+ name+" ?\n\nCaution: This action is irreversible")
				.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						closeChat(u);
						chatService.removeUser(u.bare_jid);
					}
				})
				.setNegativeButton(android.R.string.cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						}).create().show();
	}

	/**
	 * Linear search over open pages by exact bare JID string; returns the first match or null when
	 * no page is open for that JID, so callers must pass a bare JID without a resource.
	 */
	private ChatAdapter findChatAdapterFromJidInViewPagerAdapter(String bareJid){
		ChatAdapter adapter = null;
		for (ChatAdapter chatAdapter : viewpagerdata) {
			if(chatAdapter.getToJid().equals(bareJid)){
				adapter = chatAdapter;
				break;
			}
		}
		return adapter;
	}
	/**
	 * Incoming one-to-one messages are keyed by the sender; the resource is stripped so the
	 * message reaches the page for that contact.
	 */
	@Override
	public void onChatMessage(final ChatMessage msg) {
		String from = msg.message.getFrom();
		String bare_jid = parseBareJid(from);
		addChatMessage(msg, bare_jid);
	}
	@Override
	public void onChatMessageUploadProgress(final ChatMessage msg,final long totalBytes, final long uploadedBytes) {
		String bare_jid = parseBareJid(msg.message.getTo());
		final ChatAdapter adapter = findChatAdapterFromJidInViewPagerAdapter(bare_jid);
		if(adapter!=null){
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					msg.setProgress(totalBytes, uploadedBytes);
					adapter.updateMessage(msg);
				}
			});
		}
	}
	/**
	 * Shared by one-to-one and group messages: appends to the open page if there is one, updates
	 * the drawer row, bumps its unread count when the user is not looking at that chat, then plays
	 * a sound or posts a notification.
	 */
	private void addChatMessage(final ChatMessage msg, String bare_jid) {
		final ChatAdapter adapter = findChatAdapterFromJidInViewPagerAdapter(bare_jid);
		// Mute state comes from the contact in chatsList below, whether or not its page is open.
		boolean isMuted = false; 
		if(adapter!=null){
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					adapter.addMessage(msg);
				}
			});
		}
		boolean incrementUnread = false;
		if(viewpagerdata.size()>0){
			// Counts as unread when another page is showing or the activity is paused; e.g. with
			// bob's page showing, a message for alice increments alice's counter. With no pages
			// open nothing is incremented.
			if(!viewpagerdata.get(pager.getCurrentItem()).getToJid().equals(bare_jid) || isPaused){
				incrementUnread =true;
			}
		}
		// Only the first contact with this bare JID is updated; its last-message preview changes
		// even when no page is open.
		for (final ChatUser user : chatsList) {
			if(user.bare_jid.equals(bare_jid)){
				user.updateLastMessage(msg);
				isMuted = user.isUserMuted();
				if(incrementUnread)
					user.unread_msgs++;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						drawerListAdapter.notifyDataSetChanged();
					}
				});
				break;
			}
		}
		// While paused the notification carries the mute flag; in the foreground a muted chat is
		// silent and any other plays the new-message sound.
		if(isPaused)
			NotificationHelper.getInstance(this).notify(msg, isMuted);
		else
			if(!isMuted)
				soundPlayer.playNewMessage();
	}
	@Override
	public void onGroupChatMessage(final ChatMessage msg) {
		String jid;
		// For an outgoing message the room JID is read from the recipient field, otherwise from the
		// sender; parseBareJid then drops the resource so "room@host/nick" becomes "room@host".
		if(msg.message_type==ChatMessage.MessageTypes.OUTGOING)
			jid = msg.message.getTo();
		else
			jid = msg.message.getFrom();
		addChatMessage(msg, parseBareJid(jid));
	}
	/**
	 * Clears the loading flag first so further fetches can start; a non-empty batch is prepended,
	 * while null or empty marks the top reached, which stops onBindViewHolder from asking again.
	 */
	@Override
	public void onOldMessagesLoaded(final String for_jid, final ArrayList<ChatMessage> msgs) {
		final String fromJid = parseBareJid(for_jid);
		final ChatAdapter adapter = findChatAdapterFromJidInViewPagerAdapter(fromJid);
		if(adapter != null){
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					adapter.setOldMessagesLoading(false);
					if(msgs!=null && msgs.size()>0)
						adapter.addPastMessages(msgs);
					else
						adapter.setEndOfDataReached();
				}
			});
		}
	}
	/**
	 * Finds the page by recipient, then on the UI thread either appends the message, replaces its
	 * equal entry (doSwap), or redraws the whole list.
	 */
	private void updateAndRefreshAdapter(final ChatMessage msg, final boolean addThisMessageToAdapter,final boolean doSwap){
		String toJid = parseBareJid(msg.message.getTo());
		final ChatAdapter adapter = findChatAdapterFromJidInViewPagerAdapter(toJid);
		if(adapter != null){
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if(addThisMessageToAdapter)
						adapter.addMessage(msg);
					else 
						if(doSwap) adapter.updateMessage(msg);
						else adapter.notifyDataSetChanged();
				}
			});
		}
	}
	@Override
	public void onChatMessageSending(final ChatMessage msg) {
		// An outgoing message is shown as soon as the service starts sending it; later status
		// callbacks change this same object in place.
		updateAndRefreshAdapter(msg,true,false);
	}
	@Override
	public void onChatMessageDeleted(final ChatMessage msg) {
		// Deletion removes the message's equal entry from the recipient's page; with no page open
		// there is nothing to update.
		String toJid = parseBareJid(msg.message.getTo());
		final ChatAdapter adapter = findChatAdapterFromJidInViewPagerAdapter(toJid);
		if(adapter != null){
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					adapter.deleteMessage(msg);
				}
			});
		}
	}
	/**
	 * Plays the sent sound, then searches every page for the message with this stanza id; only the
	 * first match is updated, and one already marked delivered is left as it is.
	 */
	@Override
	public void onChatMessageSent(String stanzaId) {
		soundPlayer.playMessageSent();
		// The label lets the inner break leave both loops once the message is found.
		loopMessages:
		for (ChatAdapter adapter : viewpagerdata) {
			for (ChatMessage chatmsg : adapter.getMessages()) {
				if(chatmsg.message.getStanzaId().equals(stanzaId))
				{
					if(!chatmsg.isMessageDelivered()){
						chatmsg.setMessageStatusSent();
						refreshAdapter(adapter);
					}
					break loopMessages;
				}
			}
		}
	}
	/**
	 * Marks the first message with this stanza id as delivered, whatever its previous status, and
	 * redraws that page.
	 */
	@Override
	public void onChatMessageDelivered(String stanzaId) {
		loopMessages:
		for (ChatAdapter adapter : viewpagerdata) {
			for (ChatMessage chatmsg : adapter.getMessages()) {
				if(chatmsg.message.getStanzaId().equals(stanzaId))
				{
					chatmsg.setMessageStatusDelivered();
					refreshAdapter(adapter);
					break loopMessages;
				}
			}
		}
	}

	/**
	 * Adapter notifications must happen on the UI thread, and the status callbacks above call this
	 * from wherever the service invokes them.
	 */
	private void refreshAdapter(final ChatAdapter toRefresh) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				toRefresh.notifyDataSetChanged();
			}
		});
	}
	/**
	 * The drawer is always redrawn for the online dot; the toolbar is refreshed only when the
	 * changed contact is on the current page, since its subtitle shows online or last seen.
	 */
	@Override
	public void onUserPresenceChanged(String bareJid) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				drawerListAdapter.notifyDataSetChanged();
			}
		});
		if(viewpagerdata.size()>0){
			// The position is read now and captured, so the posted refresh updates the page that
			// matched.
			final int currentPosition = pager.getCurrentItem(); 
			if(viewpagerdata.get(currentPosition).getToJid().equals(bareJid)){
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						updateTitleBar(currentPosition);
					}
				});
			}
		}
	}

	@Override
	public void rosterEntryAdded(String entry) {
	}
	@Override
	public void rosterEntryDeleted(String entry) {
	}
	@Override
	public void onChatMessageFailed(ChatMessage msg) {
		updateAndRefreshAdapter(msg,false,false);
	}
	@Override
	public void onRoomJoined(String room) {
	}

	@Override
	public void onRoomLeft(String room) {
	}
	/**
	 * A contact already in chatsList is not added again; it is only opened when the incoming copy
	 * is flagged open. A new contact is appended on the UI thread and, if open, gets a new last
	 * page that is selected.
	 */
	@Override
	public void onUserAdded(final ChatUser user) {
		for (ChatUser u : chatsList) {
			if(u.bare_jid.equals(user.bare_jid)) 
			{
				if(user.isOpen())
					openChat(u);
				return;
			}
		}
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				chatsList.add(user);
				drawerListAdapter.notifyDataSetChanged();
				if(user.isOpen()){
					ChatAdapter ca = new ChatAdapter(ChatActivity.this, user);
					viewpagerdata.add(ca);
					pagerAdapter.notifyDataSetChanged();
					drawer.closeDrawers();
					pager.setCurrentItem(pagerAdapter.getCount()-1, true);
					if(user.isMUC())
					chatService.joinMUCRoom(user.username);
				}
			}
		});
	}
	/**
	 * Leaves every muc room that has an open page
	 * Goes through each ChatUser in ChatsList
	 * Sets the chat to closed 
	 * Notifies that drawerlist has changed
	 * Clears all viewpager data
	 * Notifies that viewpager adapter has changed
	 * updates the viewpager indicator
	 * executes a runnable on a chatservice thread that closes the chats in database
	 * opens the drawer for user to see their closed chats
	 */
	private void closeAllChats() {
		for(ChatAdapter c : viewpagerdata){
			String bare_jid = c.getToJid();
			if(Utils.isFromMuc(bare_jid))
				chatService.leaveRoom(parseLocalpart(bare_jid));
		}
		for (ChatUser chat : chatsList){
			chat.closeChat();
		}
		drawerListAdapter.notifyDataSetChanged();
		viewpagerdata.clear();
		pagerAdapter.notifyDataSetChanged();
		titleIndicator.notifyDataSetChanged();
		// Database updates go to the service's database thread so closing does not block the UI.
		chatService.runOnDatabaseThread_CloseAllChats();
		drawer.openDrawer(Gravity.START|Gravity.LEFT);
	}
	/**
	 * Finds out viewpager index of the page that the user wants to close
	 * loops through viewpagerdata and checks if their getUser() matches the user
	 * if such a page is found, closes it
	 * @param user
	 */
	private void closeChat(ChatUser user) {
		// Looks up the page whose user equals this ChatUser and closes it by index; nothing
		// happens when the user has no open page.
		int size = viewpagerdata.size();
		int pagerIndex = -1; 
		if(size > 0){
			for(int i=0;i<size;i++){
				if(viewpagerdata.get(i).getUser().equals(user)){
					pagerIndex = i;
					break;
				}
			}
		}
		if(pagerIndex>-1)
			closeChat(pagerIndex);
	}
	/**
	 * Closes the chat page at pagerIndex.
	 * If its a muc chat room, leaves the room.
	 * Finds the ChatUser with this bare_jid, closes its chat and moves it to the end of the chats list.
	 * Removes the page, notifies the viewpager adapter and the titleindicator,
	 * closes the chat in database on a thread from chat service.
	 * If viewpagerdata size is 0, opens the drawer.
	 * @param pagerIndex index of the page in viewpagerdata
	 */
	private void closeChat(final int pagerIndex) {
		// The JID is read before the page is removed because the room leave, the contact update
		// and the database close all need it.
		String bare_jid = viewpagerdata.get(pagerIndex).getToJid();
		if(Utils.isFromMuc(bare_jid))
			chatService.leaveRoom(parseLocalpart(bare_jid));
		for (ChatUser chat : chatsList) {
			if(chat.bare_jid.equals(bare_jid)){
				chat.closeChat();
				// Removing during the for-each is followed at once by break, so the iterator never
				// advances after the change; re-adding moves the closed chat to the end of the
				// drawer.
				chatsList.remove(chat);
				chatsList.add(chat);
				drawerListAdapter.notifyDataSetChanged();
				break;
			}
		}
		// getItemPosition returns POSITION_NONE, so after the removal every page is rebuilt and
		// indices stay aligned with viewpagerdata.
		viewpagerdata.remove(pagerIndex);
		pagerAdapter.notifyDataSetChanged();
		titleIndicator.notifyDataSetChanged();
		chatService.runOnDatabaseThread_CloseChat(bare_jid);
		if(viewpagerdata.size()==0) drawer.openDrawer(Gravity.START|Gravity.LEFT);
	}
	@Override
	public void onConnected() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				textview_connection_status.setVisibility(View.GONE);
			}
		});
	}
	@Override
	public void onConnecting() {
		// Connecting is shown like connected: the status line is hidden.
		onConnected();
	}
	@Override
	public void onConnectionError() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				textview_connection_status.setText(R.string.not_connected);
				textview_connection_status.setVisibility(View.VISIBLE);
			}
		});
	}

	/**
	 * Removes the first contact with this bare JID on the UI thread; the break right after the
	 * removal keeps the for-each from advancing after the change.
	 */
	@Override
	public void onUserRemoved(final String bareJid) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				for (ChatUser u : chatsList) 
					if(u.bare_jid.equals(bareJid))
					{
						chatsList.remove(u);
						drawerListAdapter.notifyDataSetChanged();
						break;
					}
			}
		});
	}
	@Override
	public void onUserUpdated(ChatUser user) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Any user update only needs the drawer rows redrawn, since rows read their fields
				// from chatsList entries.
				drawerListAdapter.notifyDataSetChanged();				
			}
		});
	}

	/**
	 * Offers Delete and Copy (indices 1 and 2 of listOfMenuOptions).
	 */
	private void normalPopup(final ChatAdapter adapter,final ChatMessage msg,View v) {
		constructPopupMenu(v,adapter, msg, 1,2);
		}

	/**
	 * Labels indexed by constructPopupMenu; each index must match its case in that method's
	 * switch, so reordering needs both changed together.
	 */
	String[] listOfMenuOptions = new String[]{"Resend Message","Delete Message","Copy Message","Start private chat","Kick User Out"};
		/**
		 * Failed messages also get Resend (index 0) ahead of Delete and Copy.
		 */
		private void errorPopup(final ChatAdapter adapter,final ChatMessage msg,View v) {
		constructPopupMenu(v,adapter, msg, 0,1,2);
		}
	/**
	 * items holds option indices; the dialog shows their labels in that order and maps the tapped
	 * row back through items. E.g. items (3,2,1): tapping the second row gives which=1,
	 * items[1]=2, so copyText runs.
	 */
	public void constructPopupMenu(View v,final ChatAdapter adapter,final ChatMessage msg,final int...items){
		final CharSequence[] opts = new CharSequence[items.length];
		for(int i=0;i<items.length;i++)
			opts[i] = listOfMenuOptions[items[i]];
		android.content.DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch(items[which])
				{
				case 0:
					ChatActivity.this.resendMessage(adapter,msg);
					break;
				case 1:
					ChatActivity.this.deleteMessage(adapter,msg);
					break;
				case 2:
					ChatActivity.this.copyText(msg);
					break;
				case 3:
					startPrivateChatWithThisUser(msg);
					break;
				case 4:
					// Kicks by the sender's resource, which in a room message is the occupant's
					// nickname.
					chatService.kickParticipant(adapter.user.username, parseResource(msg.message.getFrom()));
					break;
				}
			}
		};
		new AlertDialog.Builder(this)
		.setItems(opts, listener)
		.setTitle("Message Options")
		.create().show();
	}
	/**
	 * Drops the old entry from the page and the database first, then sends the same object again:
	 * a local file not yet uploaded goes through sendFile, everything else through
	 * sendChatMessage.
	 */
	private void resendMessage(ChatAdapter adapter,ChatMessage msg) {
		deleteMessage(adapter,msg);
		if(msg.isFileMessage() && !msg.hasRemoteUri())
			chatService.sendFile(msg);
		else chatService.sendChatMessage(msg);
	}
	/**
	 * Removes the message from the page at once and from storage on the service's database thread.
	 */
	private void deleteMessage(ChatAdapter adapter,ChatMessage msg) {
		adapter.deleteMessage(msg);
		chatService.runOnDatabaseThread_DeleteMessage(msg);
	}
	@SuppressLint("NewApi")
	private void copyText(ChatMessage msg) {
		// From Honeycomb on, the message body goes to the clipboard as plain text with the label
		// "Message".
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE); 
			android.content.ClipData clip = ClipData.newPlainText("Message", msg.message.getBody());
			clipboard.setPrimaryClip(clip);
		} else {
			@SuppressWarnings("deprecation")
			android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE); 
			clipboard.setText(msg.message.getBody());
		}
		Toast.makeText(getApplicationContext(), "Text copied to clipboard", Toast.LENGTH_SHORT).show();
	}

	/**
	 * In a room the sender's resource is their nickname, which is matched against contact
	 * usernames; an existing contact is opened, otherwise a new open ChatUser is handed to the
	 * service, which later adds it through onUserAdded.
	 */
	private void startPrivateChatWithThisUser(final ChatMessage msg) {
		final String username = parseResource(msg.message.getFrom());
		for (ChatUser user : chatsList) {
			if(user.username.equals(username)){
				openChat(user);
				return;
			}
		}
		ChatUser u = new ChatUser(Utils.fromUsernameToJid(username));
		u.openChat();
		if(chatsList.indexOf(u)>-1)
			openChat(u);
		else
			chatService.updateChatUserAndThenAdd(u);
	}
	/**
	 * Runs on the UI thread: an already open chat only switches to its page, a closed one is
	 * opened, joins its room if it is a room, gets a new page and is saved as open; the drawer
	 * closes either way.
	 */
	private void openChat(final ChatUser chat) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(chat.isOpen())
				{
					for (int i=0; i<viewpagerdata.size(); i++) {
						if(viewpagerdata.get(i).getToJid().equals(chat.bare_jid))
							pager.setCurrentItem(i);
					}
				}
				else {
					chat.openChat();
					if(chat.isMUC())
					chatService.joinMUCRoom(chat.username);
					viewpagerdata.add(new ChatAdapter(ChatActivity.this, chat));
					pagerAdapter.notifyDataSetChanged();
					chatService.runOnDatabaseThread_OpenChat(chat.bare_jid);
					// ViewPager clamps an index past the end to the last page, so passing the
					// count selects the page just added.
					pager.setCurrentItem(pagerAdapter.getCount());
				}
				drawer.closeDrawers();
			}
		});
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// A picked image's content Uri is resolved to a file path and sent as a file message to
		// the current page's JID, as groupchat for rooms and chat otherwise; with no open page the
		// result is dropped.
		if(requestCode == PICK_IMAGE && resultCode==RESULT_OK && data.getData()!=null) {
				String imageFilePath = FilePathHelper.getPath(this, data.getData());
				Utils.log("Tomas", "path:" + imageFilePath);
				File to_send = new File(imageFilePath);
				if(viewpagerdata.size()==0) return;
				ChatAdapter chatAdapter  = viewpagerdata.get(pager.getCurrentItem());
				ChatMessage message = ChatMessage.createFileMessage(to_send, self_jid, chatAdapter.getToJid(), chatAdapter.isMUC() ? Type.groupchat:Type.chat);
				chatService.sendFile(message);
			}
		else if(requestCode==ADD_CONTACT && resultCode==RESULT_OK)
		{
			try{
				Bundle b = data.getExtras();
				final ChatUser u = new ChatUser(b);
				u.openChat();
				if(chatsList.contains(u)){
					openChat(chatsList.get(chatsList.indexOf(u)));
				}else{
					chatService.addUser(u);
				}
			}catch (Exception e) {
				showToast("Error occurred, please retry");
				e.printStackTrace();
			}
		}
		else if(requestCode==VIEW_FILES && resultCode ==RESULT_OK)
		{
			// ViewFilesActivity returns the JID and the database ids of the messages deleted
			// there, and each is removed from that page.
			String jid = data.getExtras().getString("jid");
			ChatAdapter adapter = findChatAdapterFromJidInViewPagerAdapter(jid);
			long[] array = data.getExtras().getLongArray("deletedMessagesDatabaseId");
			if(array != null)
				for (long databaseId : array) {
					adapter.deleteMessage(databaseId);
				}
		} else if(requestCode == REQUEST_TAKE_PHOTO && resultCode==RESULT_OK){
			// The photo was written to tempCameraFile, which createImageFile set before the camera
			// was launched; any failure while sending is ignored.
			try{
			ChatAdapter chatAdapter  = viewpagerdata.get(pager.getCurrentItem());
			ChatMessage message = ChatMessage.createFileMessage(tempCameraFile, self_jid, chatAdapter.getToJid(), chatAdapter.isMUC() ? Type.groupchat:Type.chat);
			chatService.sendFile(message);
			}catch (Exception e) {
			}
		}else if(requestCode==PICK_FILE && resultCode==RESULT_OK){
			// Same path as a picked image, but for any type chosen through
			// startPickFileIntentByMimeType.
			String imageFilePath = FilePathHelper.getPath(this, data.getData());
			Utils.log("Tomas", "path:" + imageFilePath);
			File to_send = new File(imageFilePath);
			if(viewpagerdata.size()==0) return;
			ChatAdapter chatAdapter  = viewpagerdata.get(pager.getCurrentItem());
			ChatMessage message = ChatMessage.createFileMessage(to_send, self_jid, chatAdapter.getToJid(), chatAdapter.isMUC() ? Type.groupchat:Type.chat);
			chatService.sendFile(message);
		}
	}

	@Override
	public boolean onLongClick(View v) {
		// Message views carry their adapter under the button1 tag and their message under button2;
		// views without the tag are ignored.
		if(v.getTag(R.id.button1)!=null)
		{
			final ChatAdapter adapter = (ChatAdapter)v.getTag(R.id.button1);
			final ChatMessage msg = (ChatMessage)v.getTag(R.id.button2);
			normalPopup(adapter,msg,v);
		}
		// Returning false leaves the long press unconsumed even after the popup is shown.
		return false;
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.connection_status:
			// Tapping the connection status line asks the service to connect again.
			chatService.doConnect();
			break;
		case R.id.connect_random:
			new ConnectRandomUser().execute();
			break;
		case R.id.find_a_friend:
			startActivityForResult(new Intent(this,AddContact.class), ADD_CONTACT);
			break;
		}
	}
	/**
	 * Clears the unread counter of the shown chat and fills the toolbar from its adapter; it runs
	 * on page change, on drawer close and on every pagerAdapter refresh, and does nothing while no
	 * pages exist.
	 */
	private void updateTitleBar(int position) {
		if(viewpagerdata.size()>0){
			ChatAdapter adapter = viewpagerdata.get(position);
			String bare_jid = adapter.getToJid();
			for(ChatUser c : chatsList){
				if(c.bare_jid.equals(bare_jid)){
					c.unread_msgs = 0;
					drawerListAdapter.notifyDataSetChanged();
				}
			}
			setTitle(adapter.getPageTitle());
			setSubtitle(adapter.getPageSubtitle());
			setIcon(adapter.getIcon());
			supportInvalidateOptionsMenu();
		}
	}
	/**
	 * Once bound, the service reference is stored and LoadChats starts; the activity becomes the
	 * listener only when loading finishes.
	 */
	ServiceConnection mConnection = new ServiceConnection() {

		public void onServiceConnected(ComponentName className, IBinder service) {
			chatService = ((ChatClientService.LocalBinder) service).getService();
			new LoadChats().execute();
		}

		public void onServiceDisconnected(ComponentName arg0) {
			if(chatService!=null)
				chatService.setXMPPListener(null);
			chatService = null;
		}
	};

	/**
	 * Asks the server for a random partner off the UI thread; the button stays disabled for the
	 * whole request, and any network or JSON failure yields null and a failure toast.
	 */
	private class ConnectRandomUser extends AsyncTask<Void, Void, ChatUser>{
		@Override
		protected ChatUser doInBackground(Void... params) {
			ChatUser user;
			try {
				// The username is URL-encoded as UTF-8 into the u parameter; the reply must be
				// JSON with jid and gender fields, otherwise getString or getInt throws and the
				// task returns null.
				String url = "https://chat.example/xmpp/connect_to_random_user.php?u=".concat(URLEncoder.encode(self_username, "UTF-8"));
				String ret = HttpHelper.getPage(url);
				JSONObject obj = new JSONObject(ret);
				user = new ChatUser(obj.getString("jid"));
				user.gender = obj.getInt("gender");
				user.openChat();
			} catch (Exception e) {
				e.printStackTrace();
				user =null;
			}
			return user;
		}
		@Override
		protected void onPreExecute() {
			connect_random.setEnabled(false);
			showToast("Looking for a stranger to talk to");
		}
		@Override
		protected void onPostExecute(ChatUser user) {
			if(user !=null){
				// The stranger is handed to the service like a normal new contact and, being
				// flagged open, gets a page when it comes back through onUserAdded.
				chatService.addUser(user);
				showToast("Connecting with "+user.username);
			}else{
				showToast("Can't connect you to a stranger");
			}
			connect_random.setEnabled(true);
		}
	}


	/**
	 * Builds one page per entry of viewpagerdata; unsent drafts are kept in the private
	 * preferences file "draft_msg" under each page's bare JID.
	 */
	private class ViewPagerAdapter extends PagerAdapter {
		private LayoutInflater mInflater;
		private SharedPreferences prefs;
		public ViewPagerAdapter(LayoutInflater mInflater) {
			this.mInflater = mInflater;
			prefs = getSharedPreferences("draft_msg", Context.MODE_PRIVATE);
		}
		@Override
		public int getCount() {
			return viewpagerdata.size();
		}
		@Override
		public Object instantiateItem(View container, int position) {
			final ChatAdapter chatAdapter = viewpagerdata.get(position);
			View view = mInflater.inflate(R.layout.activity_chat_new_viewpager_pager, null);
			view.setBackgroundResource(R.drawable.xml_pattern_photography);
			final EditText edit = (EditText) view.findViewById(R.id.editText1);
			final ImageButton send = (ImageButton)view.findViewById(R.id.button1);
			final ChatUser u = chatAdapter.getUser();
			// Rooms where the user may not post text get their field and send button disabled,
			// with a hint saying so.
			if(u.isMUC() && !u.canPostText())
			{
				send.setEnabled(false);
				edit.setEnabled(false);
				edit.setHint("Not allowed to post here");
			}
			edit.addTextChangedListener(new TextWatcher() {
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count,
						int after) {
					
				}
				
				@Override
				public void afterTextChanged(Editable s) {
					// With an empty field the send button turns into an attach button, but only
					// where photos may be posted.
					if(s.length() ==0 && u.canPostPhotos())
						send.setImageResource(R.drawable.ic_action_attach);
					else
						send.setImageResource(R.drawable.ic_action_send);
				}
			});
			// Restores the saved draft; the JID tag tells destroyItem which key to save the text
			// under.
			edit.setText(prefs.getString(chatAdapter.getToJid(), ""));
			edit.setTag(chatAdapter.getToJid());
			send.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Text becomes a chat or group message depending on the page, is sent through
					// the service, and the field is cleared; an empty field opens the media menu
					// instead when photos are allowed.
					if(edit.getText().length()>0){
						String text = edit.getEditableText().toString();
						ChatMessage chatMessage;
						if(!chatAdapter.isMUC()) {
							chatMessage = ChatMessage.createChatMessage(self_jid, chatAdapter.getToJid(), text);
						} else {
							chatMessage = ChatMessage.createGroupChatMessage(self_jid, chatAdapter.getToJid(), text);
						}
						chatMessage.setMessageTypeOutgoing();
						chatService.sendChatMessage(chatMessage);
						edit.setText("");
					}
					else if(u.canPostPhotos())
						sendMediaPopupMenu(send);
				}
			});
			RecyclerView recList = (RecyclerView)view.findViewById(R.id.recyclerView1);
			recList.setHasFixedSize(true);
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				recList.setItemAnimator(new SlideInUpAnimator());
			recList.setRecycledViewPool(mRecycledViewPool);
			MLinearLayoutManager llm = new MLinearLayoutManager(ChatActivity.this);
			llm.setOrientation(LinearLayoutManager.VERTICAL);
			// Stacking from the end keeps the newest messages at the bottom and the list scrolled
			// there.
			llm.setStackFromEnd(true);
			recList.setLayoutManager(llm);
			recList.setAdapter(chatAdapter);
			// A page with fewer than 10 messages asks for older ones, passing its current count as
			// the offset; e.g. 3 messages requests history from offset 3.
			if(!chatAdapter.isOldMessagesLoading() && !chatAdapter.isEndOfTopDataReached() && chatAdapter.getItemCount()<10 )
			{
				chatAdapter.setOldMessagesLoading(true);
				chatService.getOldChatMessages(chatAdapter.getToJid(),chatAdapter.getItemCount());
			}
			((ViewPager) container).addView(view);
			return view;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			@SuppressWarnings("deprecation")
			EditText edit = (EditText) ((View)object).findViewById(R.id.editText1);
			// The draft is written synchronously before the view is dropped, so rebuilding all
			// pages keeps typed text.
			prefs.edit().putString((String)edit.getTag(),edit.getText().toString()).commit();
			((ViewPager) container).removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
		@Override
		public CharSequence getPageTitle(int position) {
			return viewpagerdata.get(position).getPageTitle();
		}
		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
			// Every page change refreshes the toolbar so it always matches the current page.
			updateTitleBar(pager.getCurrentItem());
		}
		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE makes the pager destroy and recreate all pages on each change, which
			// keeps pages in step with viewpagerdata after removals.
			return POSITION_NONE;
		}
	}

	/**
	 * Row view holder shared by the drawer and invite lists; the invite list fills only name and
	 * chatType.
	 */
	class DrawerListViewHolder{
		public TextView name;
		public TextView counter;
		public ImageView chatType;
		public View isOnlineView;
		public TextView lastMsg;
	}
	/**
	 * Renders chatsList as drawer rows: name, online dot, avatar, last message, a counter badge,
	 * and a highlight on the chat of the current page.
	 */
	private class DrawerListAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private Drawable muted_drawable;
		private Drawable new_msg_bg;
		public DrawerListAdapter (LayoutInflater mInflater) {
			this.mInflater = mInflater;
			muted_drawable = getResources().getDrawable(R.drawable.ic_action_mute);
			new_msg_bg = getResources().getDrawable(R.drawable.unread_msg_counter_drawable);
		}
		@Override
		public int getCount() {
			return chatsList !=null? chatsList.size():0;
		}
		@Override
		public Object getItem(int position) {
			return position;
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			DrawerListViewHolder holder;
			if(convertView == null){
				convertView = mInflater.inflate(R.layout.activity_chat_new_drawer_list_item, null);
				holder = new DrawerListViewHolder();
				holder.name = (TextView)convertView.findViewById(R.id.textView1);
				holder.counter= (TextView)convertView.findViewById(R.id.textView2);
				holder.chatType = (ImageView)convertView.findViewById(R.id.imageView1);
				holder.isOnlineView = convertView.findViewById(R.id.view1);
				holder.lastMsg = (TextView)convertView.findViewById(R.id.textView3);
				convertView.setTag(holder);
			}else{
				holder = (DrawerListViewHolder)convertView.getTag();
			}
			final ChatUser chat = chatsList.get(position);
			holder.name.setText(chat.getDisplayName());
			// The online dot depends on the service's presence data, so this requires chatService
			// to be bound.
			if(chatService.isOnline(chat.bare_jid))
				holder.isOnlineView.setVisibility(View.VISIBLE);
			else
				holder.isOnlineView.setVisibility(View.GONE);

			ThumbnailImageLoader.DisplayImage(chat.getUserAvatarUrl(), holder.chatType, R.drawable.ic_drawer_single_user_chat);
			// The counter shows, in order of precedence, a mute icon, then the shortened time of
			// the last message in gray when nothing is unread, then a white unread count on the
			// badge background; it is hidden when there is no unread message and no last message
			// time.
			if(chat.isUserMuted()){
				holder.counter.setVisibility(View.VISIBLE);
				holder.counter.setBackgroundDrawable(null);
				holder.counter.setCompoundDrawablesWithIntrinsicBounds(muted_drawable, null, null, null);
				holder.counter.setText("");
				holder.counter.setTextColor(Color.WHITE);
			}
			else if(chat.unread_msgs==0)
			{
				if(chat.lastMessageTime!=0){
					holder.counter.setVisibility(View.VISIBLE);
					holder.counter.setBackgroundDrawable(null);
					holder.counter.setCompoundDrawablesWithIntrinsicBounds(null, null, null,null);
					holder.counter.setText(Utils.customTimeShortner(chat.lastMessageTime));
					holder.counter.setTextColor(Color.GRAY);
				}else
					holder.counter.setVisibility(View.GONE);
			}
			else{
				holder.counter.setTextColor(Color.WHITE);
				holder.counter.setVisibility(View.VISIBLE);
				holder.counter.setBackgroundDrawable(new_msg_bg);
				holder.counter.setCompoundDrawablesWithIntrinsicBounds(null, null, null,null);
				holder.counter.setText(String.valueOf(chat.unread_msgs));
			}
			// Highlights the row whose JID belongs to the page now showing.
			if(viewpagerdata !=null && viewpagerdata.size()>0 && viewpagerdata.get(pager.getCurrentItem()).user.bare_jid.equals(chat.bare_jid)) {
				convertView.setBackgroundResource(R.color.translucent);
			}else{
				convertView.setBackgroundResource(R.color.transparent);
			}
			if(chat.lastMessage!=null) {
				holder.lastMsg.setText(chat.lastMessage);
				holder.lastMsg.setVisibility(View.VISIBLE);
			}
			else
				holder.lastMsg.setVisibility(View.GONE);
			return convertView;
		}
	}
	/**
	 * Suggestion adapter for the invite field; its Filter narrows the contact list as the user
	 * types.
	 */
	private class InviteUsersAdapter extends BaseAdapter implements Filterable {
		ContactsFilter filter;
		private LayoutInflater mInflater;
		private ArrayList<ChatUser> data, allData;
		public InviteUsersAdapter(LayoutInflater mInflater, ArrayList<ChatUser> data) {
			this.mInflater = mInflater;
			this.data = this.allData = data;
		}
		@Override
		public int getCount() {
			return data !=null? data.size():0;
		}
		@Override
		public ChatUser getItem(int position) {
			return data.get(position);
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			DrawerListViewHolder holder;
			if(convertView == null){
				convertView = mInflater.inflate(R.layout.activity_chat_new_invite_muc_autocomplete, null);
				holder = new DrawerListViewHolder();
				holder.name = (TextView)convertView.findViewById(R.id.textView1);
				holder.chatType = (ImageView)convertView.findViewById(R.id.imageView1);
				convertView.setTag(holder);
			}else{
				holder = (DrawerListViewHolder)convertView.getTag();
			}
			ChatUser chat = data.get(position);
			holder.name.setText(chat.getDisplayName());
			ThumbnailImageLoader.DisplayImage(chat.getUserAvatarUrl(), holder.chatType, R.drawable.ic_drawer_single_user_chat);
			return convertView;
		}
		@Override
		public Filter getFilter() {
			if(filter == null)
				filter = new ContactsFilter();
			return filter;
		}
		class ContactsFilter extends Filter {
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				FilterResults results = new FilterResults();
				// Case-insensitive prefix match in the default locale: typing "Al" keeps "alice"
				// but not "malcolm".
				if(constraint != null && constraint.length() != 0){
					// keep the users whose username starts with the typed text
					ArrayList<ChatUser> nData = new ArrayList<ChatUser>();
					for (ChatUser u : allData) {
						if(u.username.toLowerCase(Locale.getDefault()).startsWith(constraint.toString().toLowerCase(Locale.getDefault())))
							nData.add(u);
					}
					results.values = nData;
					results.count = nData.size();
					return results;
				}
				// An empty or null constraint returns the whole list, so deleting typed text brings
				// back contacts an earlier prefix left out.
				results.values = allData;
				results.count = allData.size();
				return results;
			}
			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				// With no matches the list is invalidated and the previous data is kept; otherwise
				// the filtered list replaces it.
				if(results.count == 0)
					notifyDataSetInvalidated();
				else{
					data = (ArrayList<ChatUser>) results.values;
					notifyDataSetChanged();
				}
			}
		}
	}
	/**
	 * Filled in onResume from NotificationHelper and used up by processUnreadMessages once the
	 * chats have loaded.
	 */
	ArrayList<ChatMessage> unreadmsgs;
	/**
	 * Loads contacts off the UI thread after binding, then on the UI thread creates pages and
	 * registers the activity for service callbacks.
	 */
	private class LoadChats extends AsyncTask<Void, Void, ArrayList<ChatUser>> {
		@Override
		protected ArrayList<ChatUser> doInBackground(Void... params) {
			/**
			 * Initially the the chat list will be empty
			 * After service bind, we quickly fetch the chat users from service first
			 * If the service isn't initialised (for example if the user never logged in) service is likely to return empty list
			 * That is when we fetch the data from database.
			 */
			
			ArrayList<ChatUser> users = new ArrayList<ChatUser>(chatService.getContacts());
			// Only an empty service list falls back to the database.
			if(users == null || users.size()<=0){
				Future<ArrayList<ChatUser>> ft = chatService.runOnDatabaseThread_getChatUsers();
				try {
					// Blocks this background thread until the database thread returns; a failure
					// leaves the list empty.
					users = ft.get();
				} catch (Exception e) {
					e.printStackTrace();
					users = new ArrayList<ChatUser>();
				}
			}
			return users;
		}

		@Override
		protected void onPostExecute(ArrayList<ChatUser> obj) {
			// Pages are built only for chats marked open, in list order; with no contacts the
			// drawer opens so the user can add one.
			chatsList = obj;
			if(chatsList != null && chatsList.size()>0){
				for (ChatUser chat : chatsList) {
					if(chat.isOpen()){
						viewpagerdata.add(new ChatAdapter(ChatActivity.this, chat));
					}
				}
			}
			else drawer.openDrawer(Gravity.START|Gravity.LEFT); //if no data at start, open the drawer
			// The listener is set only after chatsList and viewpagerdata are filled, so callbacks
			// never search lists that are still empty.
			chatService.setXMPPListener(ChatActivity.this);
			pagerAdapter.notifyDataSetChanged();
			drawerListAdapter.notifyDataSetChanged();
			// Unread counts collected from notifications are applied now that chatsList exists.
			processUnreadMessages();
		}
	}

	/**
	 * Holds one conversation's messages oldest first and drives its RecyclerView; it also tracks
	 * paging of older history and builds the message click handlers.
	 */
	public class ChatAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{
		/**
		 * Set once a history request returns nothing; after that no more older messages are
		 * requested.
		 */
		private boolean isTopOfDataReached;
		private ChatUser user;
		private LayoutInflater inflater;
		private String pageTitle;
		private ArrayList<ChatMessage> msgs = new ArrayList<ChatMessage>();
		/**
		 * True while a history request is pending; both fetch points check it so the same range is
		 * not requested twice.
		 */
		private boolean isOldMessagesLoading;
		protected ChatAdapter(Context context, ChatUser u){
			inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.user = u;
			pageTitle = u.getDisplayName();
		}
		public String getPageTitle(){
			return pageTitle;
		}
		/**
		 * Loads the avatar from the thumbnail disk cache and sizes it to 48dp; returns null when
		 * no cached file could be decoded.
		 */
		public Drawable getIcon(){
			Drawable d = Drawable.createFromPath(CacheDisk.getThumbnailFile(user.getUserAvatarUrl()).getAbsolutePath());
			if(d!=null){
				d.setBounds(0, 0,Utils.calculateDpToPixel(ChatActivity.this, 48) ,Utils.calculateDpToPixel(ChatActivity.this,48));
			}
			return d;
		}
		public void setOldMessagesLoading(boolean what){
			isOldMessagesLoading =what;
		}
		public boolean isOldMessagesLoading(){
			return isOldMessagesLoading;
		}
		/**
		 * Rooms show their occupant count when above zero; one-to-one chats show "online" when
		 * last activity is 0, a relative "last seen" for positive values, and nothing when the
		 * value is null or negative.
		 */
		public String getPageSubtitle(){
			String s= null;
			if(isMUC())
			{
				int occupants = chatService.getOccupantsCountOfTheRoom(user.bare_jid);
				if(occupants>0)
					s=occupants +" users online";
			}
			else
			{
				Long lastActivity = chatService.getLastActivity(user.bare_jid);
				if(lastActivity!=null && lastActivity>=0)
					s= lastActivity == 0L ? "online":"last seen "+(String)DateUtils.getRelativeTimeSpanString(lastActivity, System.currentTimeMillis(), 0);
			}
			return s;
		}
		public ChatUser getUser() {
			return user;
		}
		public void setEndOfDataReached(){
			isTopOfDataReached = true;
		}
		public boolean isEndOfTopDataReached(){
			return isTopOfDataReached;
		}
		public String getToJid(){
			return user.bare_jid;
		}
		public boolean isMUC(){
			return user.isMUC();
		}
		@Override
		public boolean equals(Object obj) {
			String bare_jid = ((ChatAdapter)obj).user.bare_jid;
			return (obj instanceof ChatAdapter) && ((ChatAdapter)obj).user.bare_jid == user.bare_jid;
		}
		/**
		 * New messages always go at the end, the newest position.
		 */
		public void addMessage(ChatMessage msg){
			msgs.add(msg);
			notifyItemInserted(msgs.size()-1);
		}
		public void deleteMessage(ChatMessage msg){
			// Removal relies on ChatMessage.equals; a message not in the list is ignored.
			int index = msgs.indexOf(msg);
			if(index>-1){
				msgs.remove(index);
				notifyItemRemoved(index);
			}
		}
		/**
		 * Removes the first message with this database id, as reported by ViewFilesActivity; a
		 * missing id is ignored.
		 */
		public void deleteMessage(long databaseId){
			int size = msgs.size();
			int indexToRemove = -1;
			for(int i=0;i<size;i++)
			{
				if(msgs.get(i).databaseId == databaseId){
					indexToRemove = i;
					break;
				}
			}
			if(indexToRemove>-1){
				msgs.remove(indexToRemove);
				notifyItemRemoved(indexToRemove);
			}
		}
		public void deleteAllMessages(){
			msgs.clear();
			notifyDataSetChanged();
		}
		/**
		 * Replaces the equal entry with the given object and redraws only that row; a message not
		 * on this page is ignored.
		 */
		public void updateMessage(ChatMessage msg){
			int index = msgs.indexOf(msg);
			if(index>-1){
				msgs.set(index, msg);
				notifyItemChanged(index);
			}
		}
		/**
		 * Older messages go in front of the existing ones: with 20 shown and 15 loaded, rows 0 to
		 * 14 are inserted and the old rows move to 15 to 34.
		 */
		public void addPastMessages(ArrayList<ChatMessage> messages){
			if(msgs==null)
				msgs = messages;
			else
				msgs.addAll(0, messages);
			notifyItemRangeInserted(0, messages.size());
		}
		public ArrayList<ChatMessage> getMessages(){
			return msgs;
		}
		public Context getContext() {
			return ChatActivity.this;
		}
		@Override
		public int getItemCount() {
			return msgs!=null? msgs.size():0;
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public int getItemViewType(int position) {
			// View types are layout resource ids; incoming messages whose sender the service marks
			// as hidden use the hidden layout, all others take the type ChatMessageUiViewHolder
			// picks.
			return msgs.get(position).isIncoming() && chatService.isMessageHidden(msgs.get(position).getUsername()) ? R.layout.activity_chat_new_list_view_msg_incoming_hidden:ChatMessageUiViewHolder.getItemViewType(msgs.get(position));
		}
		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
				int viewType) {
			return ChatMessageUiViewHolder.getViewHolder(inflater,parent, viewType);

		}
		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder,int position) {
			// Binding row 5 while scrolling toward the top triggers the next history request,
			// offset by the current count, unless a request is pending or the top is reached.
			if(!isTopOfDataReached && !isOldMessagesLoading){ // if we have to get more data
				if(position==5){ // when to fetch more data
					setOldMessagesLoading(true);
					chatService.getOldChatMessages(getToJid(),getItemCount());
				}
			}
			((BaseMessageViewHolder)holder).bindData(msgs.get(position), user, this);
		}

		/**
		 * Messages with a remote file open ViewFilesActivity for result; an incoming message in a room
		 * offers Delete and Copy for the user's own messages and Private chat, Copy and Delete for
		 * others'; otherwise FAILED gets the resend popup and the rest the normal one.
		 */
		public OnClickListener onClick(final ChatMessage msg){
			return new OnClickListener() {
				@Override
				public void onClick(View v) {
					if(msg.hasRemoteUri()){
						Intent i = new Intent(ChatActivity.this, ViewFilesActivity.class);
						i.putExtra("jid", getToJid());
						i.putExtra("start", msg.getFileDownloadUrl());
						i.putExtra("databaseId", msg.databaseId);
						startActivityForResult(i, VIEW_FILES);							
					}
					else if(msg.message_type == ChatMessage.MessageTypes.INCOMING)
					{
						if(msg.isMessageTypeGroupChat()){
							if(msg.message.getFrom().equals(self_jid))
								constructPopupMenu(v, ChatAdapter.this, msg, 1,2);
							else
								constructPopupMenu(v, ChatAdapter.this, msg, 3,2,1);
						}
						else
							normalPopup(ChatAdapter.this, msg, v);

					}
					else
					{
						switch(msg.message_status){
						case ChatMessage.MessageStatus.FAILED:
							errorPopup(ChatAdapter.this, msg, v);
							break;
						default:
							normalPopup(ChatAdapter.this, msg, v);
						}
					}
				}
			};

		}
		 
		/**
		 * Avatar taps do something only in rooms, where both moderators and other members get
		 * Private chat and Kick.
		 */
		public OnClickListener onUserIconClick(final ChatMessage msg){
			return  	new OnClickListener() {
				@Override
				public void onClick(View v) {
					if(user.isMUC()){
						if(user.canModerateChat())
							constructPopupMenu(v, ChatAdapter.this, msg, 3,4);
						else
							constructPopupMenu(v, ChatAdapter.this, msg, 3,4);
					}
				}
			};
		}

	}
	
	/**
	 * Shows a toast when nobody is blocked, otherwise a multi-choice list of blocked usernames;
	 * Unblock turns each ticked name back into a JID and unblocks it.
	 */
	@Override
	public void onListBlockedUsers(final ArrayList<String> users) {
		if(users == null || users.size() ==0 )
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(ChatActivity.this, "You have not blocked anyone yet",Toast.LENGTH_SHORT).show();
				}
			});
			
		else
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				final CharSequence[] items = new CharSequence[users.size()];
				for(int i=0;i<users.size();i++){
					// Only the local part is shown, and fromUsernameToJid rebuilds the JID when
					// unblocking.
					items[i] = parseLocalpart(users.get(i));
				}
				final ArrayList<Integer> selectedPos = new ArrayList<Integer>(items.length);
				Dialog d = new AlertDialog.Builder(ChatActivity.this).setMultiChoiceItems(items, null, new DialogInterface.OnMultiChoiceClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which,boolean isChecked) {
						if(isChecked)
							selectedPos.add(which);
						else selectedPos.remove((Integer)which);
					}
				})
				.setPositiveButton("Unblock", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						for(Integer pos: selectedPos){
							String jid = Utils.fromUsernameToJid(items[pos].toString());
							chatService.unblockUser(jid);
						}
					}
				})
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
				.setTitle("Blocked Contacts")
				.create();
				d.show();
			}
		});
	}
	/**
	 * Sorts closed chats before open ones, each group by username; e.g. open "alice" against
	 * closed "bob" returns 1, so bob comes first.
	 */
	private void sortChatsList() {
		Collections.sort(chatsList, new Comparator<ChatUser>() {
			@Override
			public int compare(ChatUser lhs, ChatUser rhs) {
				if(lhs.isOpen()){
					if(rhs.isOpen())
						return lhs.username.compareTo(rhs.username); // just by username
					return 1 ;
				}
				else {
					if(rhs.isOpen())
						return -1;
					return lhs.username.compareTo(rhs.username); // just by username
				}
			}
		});
	}

	/**
	 * True between onPause and onResume; addChatMessage uses it to choose between notifications
	 * and sounds and to count unread messages.
	 */
	boolean isPaused = false;
	@Override
	public void onPause() {
		isPaused = true;
		super.onPause();
		soundPlayer.onPause();
	}
	public void dialogOccupantsList(String roomname, final String roomtitle) {
		final Future<CharSequence[]> occupants = chatService.getOccupantsOfTheRoom(Utils.fromRoomNameToJid(roomname));
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					final CharSequence[] items = occupants.get();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							new AlertDialog.Builder(ChatActivity.this).setTitle(roomtitle).setItems(items, null).create().show();
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
	
	/**
	 * Counts notification messages per sender bare JID and sets, not adds, each matching contact's
	 * unread count; e.g. three from bob gives bob 3. The list is emptied so the same messages are
	 * not counted again.
	 */
	private void processUnreadMessages(){
		HashMap<String, Integer> map = new HashMap<String, Integer>();
		for (ChatMessage msg : unreadmsgs) {
			String jid = parseBareJid(msg.message.getFrom());
			int counter = 1;
			if(map.containsKey(jid))
				counter += map.get(jid);
			map.put(jid, counter);
		}
		unreadmsgs.clear();
		for(ChatUser c: chatsList){
			if(map.containsKey(c.bare_jid))
				c.unread_msgs = map.get(c.bare_jid);
		}
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				drawerListAdapter.notifyDataSetChanged();
			}
		});
	}
	@Override
	public void onResume() {
		isPaused = false;
		soundPlayer.onResume();
		// Takes a copy of the unread messages before the notifications are cleared, since clearing
		// may drop them from NotificationHelper.
		unreadmsgs = new ArrayList<ChatMessage>(NotificationHelper.getInstance(this).getUnreadMsgs());
		NotificationHelper.getInstance(this).clearNotifications();
		// Pending unread messages open the drawer so the user sees which chats have them.
		if(unreadmsgs!=null && unreadmsgs.size()>0)
			drawer.openDrawer(Gravity.LEFT);
		// Reconnects on return when the service is bound but offline; on the first resume the
		// service is not bound yet and this is skipped.
		if(chatService!=null &&  !chatService.isConnected()){
			chatService.doConnect();
		}
		super.onResume();
	}

	/**
	 * Row positions 0 to 4 map to gallery, camera, audio, video and any file; v is the anchor
	 * view, and the toolbar passes null.
	 */
	public void sendMediaPopupMenu(View v){
		ListPopup pop = new ListPopup(this);
		pop.addItem(R.drawable.ic_action_gallery_dark,"Photo");
		pop.addItem(R.drawable.ic_action_camera_dark,"Camera");
		pop.addItem(R.drawable.ic_action_music_dark,"Music");
		pop.addItem(R.drawable.ic_action_video_dark,"Video");
		pop.addItem(R.drawable.ic_action_attach_dark,"File");
		pop.setTitle("Send Files");
		pop.show(v,new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				switch(position)
				{
				case 0:
					startPickImageIntent();
					break;
				case 1:
					dispatchTakePictureIntent();
					break;
				case 2:
					startPickFileIntentByMimeType("audio/*");
					break;
				case 3:
					startPickFileIntentByMimeType("video/*");
					break;
				case 4:
					startPickFileIntentByMimeType("*/*");
					break;
				}
			}
		});
	}
	/**
	 * Opens a chooser for content of the given MIME type; an extra image-pick intent with a custom
	 * action is added as an initial choice, and the result comes back as PICK_FILE.
	 */
	private void startPickFileIntentByMimeType(String mime_type){
		Intent intent = new Intent();
		intent.setType(mime_type);
		intent.setAction(Intent.ACTION_GET_CONTENT);
		Intent chooserIntent = Intent.createChooser(intent, "Choose File");
		Intent HideItProPick = new Intent("android.intent.action.PICK_HIP");
		HideItProPick.setType("image/*");
		chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] {
				HideItProPick });
		startActivityForResult(chooserIntent, PICK_FILE);
	}
	/**
	 * Same as the file picker but limited to images and returned as PICK_IMAGE.
	 */
	private void startPickImageIntent() {
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		Intent chooserIntent = Intent.createChooser(intent, "Choose image");
		Intent HideItProPick = new Intent("android.intent.action.PICK_HIP");
		HideItProPick.setType("image/*");
		chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] {
				HideItProPick });
		startActivityForResult(chooserIntent, PICK_IMAGE);
	}
	/**
	 * Set by createImageFile and read when REQUEST_TAKE_PHOTO returns, so it must hold the file of
	 * the last camera launch.
	 */
	File tempCameraFile=null;
	private File createImageFile() throws IOException {
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		String imageFileName = "JPEG_" + timeStamp + "_";
		// The JPEG_ prefix with a yyyyMMdd_HHmmss stamp, plus the random part createTempFile adds,
		// keeps names unique in the save location.
		File storageDir = PrefManager.getInstance(this).getSaveLocation();
		File image = File.createTempFile(
				imageFileName,  /* prefix */
				".jpg",         /* suffix */
				storageDir      /* directory */
				);
		tempCameraFile = image;
		return image;
	}
	/**
	 * Launches the camera only when an app can handle the capture intent and the target file could
	 * be created; an IOException means nothing is launched. The camera writes to the file passed
	 * in EXTRA_OUTPUT.
	 */
	private void dispatchTakePictureIntent() {
		Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// Ensure that there's a camera activity to handle the intent
		if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
			// Create the File where the photo should go
			File photoFile = null;
			try {
				photoFile = createImageFile();
			} catch (IOException ex) {
			}
			// Continue only if the File was successfully created
			if (photoFile != null) {
				takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
				startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO);
			}
		}
	}
	/**
	 * Camera request code, checked in onActivityResult; it must differ from PICK_IMAGE,
	 * ADD_CONTACT, VIEW_FILES and PICK_FILE.
	 */
	static final int REQUEST_TAKE_PHOTO = 1;
}
