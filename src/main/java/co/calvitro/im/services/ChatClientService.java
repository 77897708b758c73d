/*
 * Keeps a single Smack XMPP connection alive for the app's chat screens, stores messages and
 * contacts in ChatsDb, and reports every event to one XMPPListener. onCreate reads the stored
 * login, registers stanza providers, builds the connection configuration and pending-message map,
 * then calls doConnect. doConnect runs on the one-thread xmppThread: it creates the connection,
 * logs in, installs the packet listeners, rejoins open rooms and resends pending messages.
 * Database work is queued on the single-thread dbThread and file uploads on a two-thread pool, so
 * listener callbacks arrive on those threads or on Smack's own. friends_list, pendingMessagesMap,
 * joinedRooms and lastActivity are shared by all of these threads.
 */
package co.calvitro.im.services;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.util.Pair;

import co.calvitro.im.database.ChatsDb;
import co.calvitro.im.database.PrefManager;
import co.calvitro.im.extras.Utils;
import co.calvitro.im.helpers.HttpHelper;
import co.calvitro.im.helpers.ProgressHttpEntityWrapper;
import co.calvitro.im.imageloader.ThumbnailImageLoader;
import co.calvitro.im.notification.NotificationHelper;
import co.calvitro.im.objects.ChatMessage;
import co.calvitro.im.objects.ChatUser;
import co.calvitro.im.xep.ActionMessage;
import co.calvitro.im.xep.ActionMessageProvider;
import co.calvitro.im.xep.BlockIQ;
import co.calvitro.im.xep.BlockIQProvider;
import co.calvitro.im.xep.FileExtension;
import co.calvitro.im.xep.FileExtensionProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import net.jodah.expiringmap.ExpiringMap;

import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.SmackException.NoResponseException;
import org.jivesoftware.smack.SmackException.NotConnectedException;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.XMPPException.XMPPErrorException;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.filter.StanzaExtensionFilter;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.roster.RosterListener;
import org.jivesoftware.smack.roster.packet.RosterPacket;
import org.jivesoftware.smack.roster.packet.RosterPacket.Item;
import org.jivesoftware.smack.roster.packet.RosterPacket.ItemStatus;
import org.jivesoftware.smack.roster.packet.RosterPacket.ItemType;
import org.jivesoftware.smack.roster.rosterstore.RosterStore;
import org.jivesoftware.smack.sasl.SASLErrorException;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.caps.provider.CapsExtensionProvider;
import org.jivesoftware.smackx.delay.packet.DelayInformation;
import org.jivesoftware.smackx.iqlast.LastActivityManager;
import org.jivesoftware.smackx.iqlast.packet.LastActivity;
import org.jivesoftware.smackx.muc.DiscussionHistory;
import org.jivesoftware.smackx.muc.InvitationListener;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jivesoftware.smackx.muc.Occupant;
import org.jivesoftware.smackx.muc.RoomInfo;
import org.jivesoftware.smackx.pep.PEPListener;
import org.jivesoftware.smackx.pep.PEPManager;
import org.jivesoftware.smackx.pep.packet.PEPEvent;
import org.jivesoftware.smackx.ping.PingFailedListener;
import org.jivesoftware.smackx.ping.PingManager;
import org.jivesoftware.smackx.receipts.DeliveryReceipt;
import org.jivesoftware.smackx.receipts.DeliveryReceiptManager;
import org.jivesoftware.smackx.receipts.DeliveryReceiptManager.AutoReceiptMode;
import org.jivesoftware.smackx.receipts.DeliveryReceiptRequest;
import org.jivesoftware.smackx.receipts.ReceiptReceivedListener;
import org.jivesoftware.smackx.vcardtemp.provider.VCardProvider;
import org.jivesoftware.smackx.xdata.Form;
import org.jivesoftware.smackx.xdata.FormField;
import org.json.JSONObject;
import org.jxmpp.util.XmppStringUtils;

import static org.jxmpp.util.XmppStringUtils.isBareJid;
import static org.jxmpp.util.XmppStringUtils.isFullJID;
import static org.jxmpp.util.XmppStringUtils.parseBareJid;
import static org.jxmpp.util.XmppStringUtils.parseLocalpart;
import static org.jxmpp.util.XmppStringUtils.parseResource;

/**
 * Clients in the same process bind and call getService() on LocalBinder to use the public methods;
 * most of them only queue work and report results through the XMPPListener.
 */
public class ChatClientService extends Service {
	private final IBinder mBinder = new LocalBinder();
	/**
	 * Static, so the count is shared across service instances. It counts doConnect attempts since
	 * the last full login and is reset to 0 only after one. Failed attempts stop scheduling
	 * retries once it reaches 5.
	 */
	private static int _num_retries = 0;

	private XMPPTCPConnection connection;
	private XMPPTCPConnectionConfiguration connConfig;
	/**
	 * Registered in onCreate for connectivity and screen on/off broadcasts, and unregistered in
	 * onDestroy.
	 */
	private final ConnectivityReceiver connectivityReceiver = new ConnectivityReceiver();
	private String username, password;
	/**
	 * Bound to the main looper and used only to post the delayed reconnect after a failed
	 * doConnect.
	 */
	private Handler handler;
	private ArrayList<XMPPListener> chatListeners = new ArrayList<XMPPListener>(2);
	/**
	 * Replaced from ChatsDb in onCreate. It is read and changed from the caller, xmppThread,
	 * dbThread and Smack listener threads, and every lookup matches on bare_jid.
	 */
	private ArrayList<ChatUser> friends_list = new ArrayList<ChatUser>();
	/**
	 * _connection_status holds this value while connect and login are in progress. doConnect sets
	 * the literal 11 after a full login and 10 after a failure.
	 */
	public static final int CONNECTING = 15;
	/**
	 * Guards only the check-and-create of the connection in doConnect. connect() and login() run
	 * outside it.
	 */
	private static final Object syncObject= new Object();
	/**
	 * Maps stanza id to outgoing message, in insertion order. An entry is removed only when the
	 * server acknowledges the stanza and the ChatsDb row is marked sent. Whatever remains is
	 * resent after each login.
	 */
	private LinkedHashMap<String, ChatMessage> pendingMessagesMap = null;
	private ChatsDb chatsDb;
	private PrefManager prefs;
	/**
	 * A single thread, so database tasks run strictly in the order they were queued. Later steps
	 * depend on this, for example an insert finishing before a status update for the same message.
	 */
	private ExecutorService dbThread = Executors.newSingleThreadExecutor();
	/**
	 * One thread, so network tasks run one at a time. The blocking connect and login in doConnect
	 * delay every task queued after it.
	 */
	ExecutorService xmppThread = Executors.newFixedThreadPool(1);
	private int _connection_status;
	/**
	 * Receives every event. It is non-null after onCreate because setXMPPListener(null) installs
	 * the notification listener.
	 */
	XMPPListener xmppListener = null;
	private String self_jid;
	/**
	 * The key is the room name. A null value marks a join that is still in progress, so a second
	 * joinMUCRoom for that room does nothing.
	 */
	private HashMap<String, MultiUserChat> joinedRooms = new HashMap<String, MultiUserChat>();
	private ArrayList<String> moderator_of_rooms = new ArrayList<String>();
	private NotificationHelper nHelper;
	/**
	 * Two threads, so at most two file uploads run at once.
	 */
	ExecutorService file_upload = Executors.newFixedThreadPool(2);
	ArrayList<String> hideMsgsJid;
	/**
	 * Maps bare JID to 0 when the contact is available, to a last-activity timestamp in
	 * milliseconds, or to -1 when the query failed. With the CREATED policy, each entry expires 10
	 * seconds after it was last put. After that, getLastActivity queries again and isOnline
	 * returns false.
	 */
	Map<String, Long> lastActivity = ExpiringMap.builder()
			.expirationPolicy(ExpiringMap.ExpirationPolicy.CREATED)
			.expiration(10, TimeUnit.SECONDS)
			.build();

	/**
	 * Caches room occupant counts by room JID. Entries are never removed, so a count is fetched
	 * only once per room for the life of the service.
	 */
	HashMap<String, Integer> occupantsCount = new HashMap<String, Integer>();

	@Override
	public IBinder onBind(Intent arg0) {
		if (this.username != null && this.password != null) {
			this.doConnect();
		}
		Utils.log("ChatClient", "onBind called");
		return mBinder;
	}
	/**
	 * The default listener used when no UI listener is set. Only the two message callbacks do
	 * anything: each posts a notification, muted when the sender's contact is in the MUTED group.
	 */
	private XMPPListener notificationListener() {
		XMPPListener mListener = new XMPPListener() {

			@Override
			public void onChatMessage(ChatMessage msg) {
				boolean muted = false;
				// Any exception, for example from a missing sender, leaves muted false, so the
				// notification is still posted unmuted.
				try {
					muted = isMuted(parseBareJid(msg.message.getFrom()));
				} catch (Exception e) {
					e.printStackTrace();
				}

				nHelper.notify(msg, muted);
			}
			

			@Override
			public void onChatMessageSent(String msg) {
			}

			@Override
			public void onChatMessageSending(ChatMessage msg) {
			}

			@Override
			public void onChatMessageDelivered(String msg) {
			}

			@Override
			public void onChatMessageFailed(ChatMessage msg) {

			}

			@Override
			public void onUserPresenceChanged(String jid) {

			}

			@Override
			public void rosterEntryAdded(String jid) {

			}

			@Override
			public void rosterEntryDeleted(String jid) {

			}

			@Override
			public void onOldMessagesLoaded(String jid,
					ArrayList<ChatMessage> msg_list) {

			}

			@Override
			public void onGroupChatMessage(ChatMessage msg) {
				boolean muted = false;
				try {
					muted = isMuted(parseBareJid(msg.message.getFrom()));
				} catch (Exception e) {
					e.printStackTrace();
				}

				nHelper.notify(msg, muted);
			}

			@Override
			public void onRoomJoined(String jid) {
			}

			@Override
			public void onRoomLeft(String jid) {
				
			}

			@Override
			public void onConnected() {
				
			}

			@Override
			public void onChatMessageUploadProgress(ChatMessage msg, long totalBytes,
					long uploadedBytes) {
				
			}

			@Override
			public void onUserAdded(ChatUser u) {
				
			}

			@Override
			public void onConnecting() {
				
			}

			@Override
			public void onConnectionError() {
				
			}

			@Override
			public void onUserRemoved(String bare_jid) {
				
			}

			@Override
			public void onChatMessageDeleted(ChatMessage msg) {
				
			}

			@Override
			public void onListBlockedUsers(ArrayList<String> freind_list) {
				
			}

			@Override
			public void onUserUpdated(ChatUser u) {
			}
		};

		return mListener;
	}

	@Override
	public void onCreate() {
		Utils.log("ChatClient", "onCreate called");
		Pair<String, String> login_pair = PrefManager.getInstance(this).getLogin();
		// With no stored login the service stops before setting anything up. onDestroy relies on
		// chatsDb still being null to skip its teardown.
		if (login_pair == null || login_pair.first == null) {
			stopSelf();
			return;
		}
		this.username = login_pair.first;
		this.password = login_pair.second;
		// Built from the username and the same domain passed to setServiceName below. It is used
		// as the From of outgoing messages and for owner comparisons.
		this.self_jid = this.username + "@chat.example";
		this.chatsDb = ChatsDb.getInstance(this);
		this.friends_list = this.chatsDb.getChatUsers();
		this.nHelper = NotificationHelper.getInstance(ChatClientService.this);
		// Providers must be registered before stanzas arrive. Later listeners cast incoming
		// extensions and IQs to DeliveryReceipt, BlockIQ, FileExtension and ActionMessage, which
		// only works if these providers parsed them.
		ProviderManager
		.addExtensionProvider("received",
				"urn:xmpp:receipts",
				new DeliveryReceipt.Provider());
		ProviderManager.addExtensionProvider(
				DeliveryReceiptRequest.ELEMENT,
				new DeliveryReceiptRequest().getNamespace(),
				new DeliveryReceiptRequest.Provider());
		ProviderManager.addExtensionProvider("c", "http://jabber.org/protocol/caps",  new CapsExtensionProvider ());
		ProviderManager.addIQProvider("vCard", "vcard",
				new VCardProvider());
		ProviderManager
				.addIQProvider("block", "urn:xmpp:blocking", new BlockIQProvider("block"));
		ProviderManager
				.addIQProvider("blocklist", "urn:xmpp:blocking", new BlockIQProvider("blocklist"));
		ProviderManager
				.addIQProvider("unblock", "urn:xmpp:blocking", new BlockIQProvider("unblock"));
		ProviderManager.addExtensionProvider("file", "swap:xmpp:file", new FileExtensionProvider());
		ProviderManager.addExtensionProvider("action", "swap:xmpp:action", new ActionMessageProvider());
		// The configuration is built once and reused for every new XMPPTCPConnection that
		// doConnect creates.
		this.connConfig = XMPPTCPConnectionConfiguration.builder()
				.setCompressionEnabled(true).setServiceName("chat.example")
				.setUsernameAndPassword(this.username, this.password)
				.setDebuggerEnabled(false).setSendPresence(true).build();

		prefs = PrefManager.getInstance(this);
		handler = new Handler(Looper.getMainLooper());
		// Installs the notification listener before doConnect, so no callback runs with a null
		// xmppListener.
		this.setXMPPListener(null);
		// Messages still unsent from an earlier run come back from the database and are resent
		// after the first login.
		pendingMessagesMap = this.chatsDb.getPendingMessagesMap();
		if (pendingMessagesMap == null) {
			pendingMessagesMap = new LinkedHashMap<String, ChatMessage>();
		}
		this.doConnect();
		// onStartCommand handles the "networkChanged" and "screenOn" extras in the intents this
		// service receives.
		IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		filter.addAction(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		registerReceiver(connectivityReceiver, filter);
	}

	/**
	 * Drops the connection and clears the presence cache and joined rooms, so the next doConnect
	 * builds everything again, including room joins. It does not change _connection_status.
	 */
	public void tryDisconnect() {
		if (this.connection != null && this.connection.isConnected()) {
			this.connection.disconnect();
		}
		this.connection = null;
		lastActivity.clear();
		joinedRooms.clear();
		xmppListener.onConnectionError();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// intent is null when the system restarts a sticky service, so the extras check is skipped
		// and only a reconnect happens.
		Bundle b = null;
		if (intent != null) {
			b = intent.getExtras();
		}
		if (b != null) {
			// A network change always forces a fresh connection.
			if (b.getBoolean("networkChanged")) {
				tryDisconnect();
			} else {
				if (b.getBoolean("screenOn")) {
					// The connection is kept only while it is connected, the status is CONNECTING
					// and no stream resumption is pending. After a completed login the status is
					// 11, so on a screenOn intent this condition fails and the connection is
					// rebuilt.
					if (this.connection != null && this.connection.isConnected() && isConnecting() && !connection.isDisconnectedButSmResumptionPossible()) {
						//do not disconnect here
					} else {
						tryDisconnect();
					}
				}
			}
		}
		if (this.username != null && this.password != null) {
			Utils.log("ChatClient", "onStartCommand");
			this.doConnect();
		}

		// START_STICKY asks the system to recreate the service after it is killed, delivering a
		// null intent.
		return START_STICKY;
	}

	/**
	 * Passing null restores the notification listener. A real listener is told the current state
	 * at once, so the UI does not wait for the next change.
	 */
	public void setXMPPListener(XMPPListener listener) {
		if (null == listener) {
			xmppListener = this.notificationListener();
		} else {
			xmppListener = listener;
			if (this.isConnected()) {
				xmppListener.onConnected();
			} else if (this.isConnecting()) {
				xmppListener.onConnecting();
			} else {
				xmppListener.onConnectionError();
			}
		}
	}

	public ArrayList<ChatUser> getContacts() {
		return this.friends_list;
	}

	private boolean isConnecting() {
		return _connection_status == ChatClientService.CONNECTING;
	}

	public boolean isConnected() {
		// False when no connection exists, for example after tryDisconnect or a failed attempt.
		return this.connection != null ? this.connection.isConnected() : false;
	}

	public void doConnect() {
		// Queued on xmppThread, so overlapping calls run one after another, and a later call finds
		// the connection the earlier one made.
		xmppThread.execute(new Runnable() {
			@Override
			public void run() {
				try {					
					synchronized (syncObject) {
						// Counted on every attempt. An attempt that finds the connection already
						// up returns without resetting the count.
						_num_retries += 1;
						Utils.log("ChatClient", "doconnect called : connectionStatus "
								+ _connection_status + " connection : "
								+ ChatClientService.this.connection);
						if (ChatClientService.this.connection == null
								|| !ChatClientService.this.connection
								.isConnected()) {
							xmppListener.onConnecting();
							// A new XMPPTCPConnection is created for each attempt, so every
							// listener and manager below is registered again on the new object.
							connection = new XMPPTCPConnection(connConfig);
							// Stream management makes the server acknowledge stanzas. The
							// acknowledged-stanza listener below depends on this to mark messages
							// sent.
							connection.setUseStreamManagement(true);
							// Both close callbacks clear the presence cache and room map, so
							// presence is queried again and rooms are rejoined after the next
							// login.
							connection
							.addConnectionListener(new ConnectionListener() {
								@Override
								public void connectionClosed() {
									lastActivity.clear();
									joinedRooms.clear();
									xmppListener.onConnectionError();
								}

								@Override
								public void connectionClosedOnError(Exception arg0) {
									lastActivity.clear();
									joinedRooms.clear();
									xmppListener.onConnectionError();
								}

								@Override
								public void connected(XMPPConnection arg0) {
								}

								@Override
								public void authenticated(
										XMPPConnection arg0, boolean arg1) {
								}

								@Override
								public void reconnectingIn(int seconds) {
									Utils.log("ChatClient", "reconnecting in :"
											+ seconds);
								}

								@Override
								public void reconnectionFailed(Exception arg0) {
									xmppListener.onConnectionError();
								}

								@Override
								public void reconnectionSuccessful() {
									Utils.log("ChatClient", "reconnection done");
								}
							});


						} else {
							xmppListener.onConnected();
							return;
						}
				

					}
					// Roster entries come from ChatsDb and the stored roster version, so the
					// server can send only the changes since that version.
					if (Roster.getInstanceFor(connection)
							.setRosterStore(getRosterStore())) {
						Utils.log("ChatClient", "roster reload started");
					}
					// The roster is not loaded automatically at login. Subscription requests are
					// accepted without asking the user.
					Roster.getInstanceFor(connection).setRosterLoadedAtLogin(false);
					Roster.getInstanceFor(connection).setSubscriptionMode(Roster.SubscriptionMode.accept_all);
					// Set just before the blocking connect, so isConnecting and setXMPPListener
					// report the attempt in progress.
					_connection_status = CONNECTING;
					connection.connect();
					LastActivityManager.setEnabledPerDefault(true); 
					connection.login();
					if (connection.isUsingCompression()) {
						Log.d("ChatClient", "compressions is being used");
					}
					// Listeners are added only after a successful login, and again for each new
					// connection object.
					addPacketListeners();
					for (ChatUser u : ChatClientService.this.friends_list) {
						// Only room contacts marked open are rejoined. Plain contacts and closed
						// rooms are skipped.
						if (!(u.isMUC() && u.isOpen())) continue;
						joinMUCRoom(u.username);
					}
					//send pending messages
					if (null != pendingMessagesMap) {
						// resendChatMessage puts each message back under its existing key. In a
						// LinkedHashMap this keeps the order and makes no structural change, so
						// iterating the values while doing it does not throw.
						Collection<ChatMessage> pendingMessages = pendingMessagesMap
								.values();
						Iterator<ChatMessage> iter = pendingMessages.iterator();
						while (iter.hasNext()) {
							ChatMessage msg = iter.next();
							resendChatMessage(msg);
						}
					}
					// 11 marks a completed login. Only after this are listeners told onConnected.
					_connection_status = 11;
					xmppListener.onConnected();
					connection.addStanzaAcknowledgedListener(new StanzaListener() {

						@Override
						public void processPacket(Stanza packet)
								throws NotConnectedException {
							final String receiptId = packet.getStanzaId();
							// The database update is queued on dbThread after the message's own
							// insert, so the row exists when this runs. Stanzas with no matching
							// row, such as IQs and receipts, change nothing and are ignored.
							dbThread.execute(new Runnable() {
								@Override
								public void run() {
									if (chatsDb
											.setMessageSentByPacketId(receiptId) > 0) {
										pendingMessagesMap.remove(receiptId);
										xmppListener
										.onChatMessageSent(receiptId);
									}
								}
							});
						}
					});
					// Pings the server every 120 seconds. On a failed ping the connection is
					// dropped and rebuilt from scratch.
					PingManager.getInstanceFor(connection).setPingInterval(120);
					PingManager.getInstanceFor(connection)
					.registerPingFailedListener(new PingFailedListener() {
						@Override
						public void pingFailed() {
							Utils.log("ChatClient", "ping failed");
							tryDisconnect();
							doConnect();
						}
					});
					// Receipts are sent for every incoming receipt request. Receipts that arrive
					// mark the matching stored message delivered.
					DeliveryReceiptManager.getInstanceFor(connection)
					.setAutoReceiptMode(
							AutoReceiptMode.always);
					DeliveryReceiptManager
							.getInstanceFor(connection)
							.addReceiptReceivedListener(
									new ReceiptReceivedListener() {
										@Override
										public void onReceiptReceived(String arg0, String arg1, String receiptId, Stanza arg3) {
											onDeliveryReceiptReceived(receiptId);
										}
									});
					// Reached only after every step succeeded, so the retry budget starts over for
					// the next failure.
					_num_retries = 0;
					return;
				} catch (SASLErrorException e) {
					Utils.log("ChatClient", "Login failed");
					e.printStackTrace();
				} catch (XMPPException e) {
					Utils.log("ChatClient", "exception in connection");
					e.printStackTrace();
				} catch (SmackException e) {
					Utils.log("ChatClient", "exception in connection");
					e.printStackTrace();
				} catch (Exception e) {
					Utils.log("ChatClient", "exception in connection");
					e.printStackTrace();
				}

				try {	
				if (connection != null) {
					Utils.log("ChatClient", "disconnect called because of exception");
					ChatClientService.this.connection.disconnect();
				}
				} catch(Exception e) {
					e.printStackTrace();
				}
				// 10 marks a failed attempt, so isConnecting turns false before the listener hears
				// onConnectionError.
				_connection_status = 10;
				connection = null;
				Utils.log("ChatClient",
						"doconnect called before reconnection : connectionStatus "
								+ _connection_status);
				xmppListener.onConnectionError();
				try {
					// Blocks xmppThread for one second, delaying any network task queued behind
					// this attempt.
					Thread.sleep(1000L);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// The delay grows with the attempt count. After the third failure the retry waits
				// 1 s here plus 3 s on the handler. After the fifth no retry is posted until
				// onBind, onStartCommand or a send failure calls doConnect again.
				if (ChatClientService._num_retries < 5) {
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							doConnect();
						}
					},
							ChatClientService._num_retries * 1000);
				}
			}
		});
	}

	@Override
	public void onDestroy() {
		Utils.log("ChatClient", "service destroyed");
		super.onDestroy();
		// Nothing was set up when onCreate stopped for want of a login.
		if (chatsDb == null)
			return;
		unregisterReceiver(connectivityReceiver);
		// Disconnect and database close are queued behind any work already on their threads, so
		// pending sends and writes run first.
		xmppThread.execute(new Runnable() {
			@Override
			public void run() {
				if (null != connection) {
					try {
						connection.disconnect();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				connection = null;
			}
		});		
		dbThread.execute(new Runnable() {
			@Override
			public void run() {
				chatsDb.close();
			}
		});
		if (null != chatListeners) {
			chatListeners.clear();
		}
	}

	public class LocalBinder extends Binder {
		public ChatClientService getService() {
			return ChatClientService.this;
		}
	}

	/**
	 * offset is passed through to ChatsDb.getMessages. The page is delivered on dbThread through
	 * onOldMessagesLoaded, not returned.
	 */
	public void getOldChatMessages(final String jid, final int offset) {
		Utils.log("ChatClient", "old:" + jid + ":" + offset);
		dbThread.execute(new Runnable() {
			@Override
			public void run() {
				xmppListener.onOldMessagesLoaded(jid,
						chatsDb.getMessages(jid, offset));
			}
		});
	}

	/**
	 * Linear search by bare JID. It returns false for an unknown JID.
	 */
	private boolean isInContacts(String jid) {
		Iterator<ChatUser> it = friends_list.iterator();
		while (it.hasNext()) {
			ChatUser u = it.next();
			if (u.bare_jid.equals(jid)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The first contact with a matching bare JID decides the result. An unknown JID is treated as
	 * not muted.
	 */
	private boolean isMuted(String bare_jid) {
		boolean muted = false;
		Iterator<ChatUser> it = friends_list.iterator();
		while (it.hasNext()) {
			ChatUser u = it.next();
			if (u.bare_jid.equals(bare_jid)) {
				muted = u.user_group == ChatUser.UserGroups.MUTED;
				break;
			}
		}
		return muted;
	}
	/**
	 * onChatMessageDelivered fires only when the database update changed at least one row, so an
	 * id with no stored message produces no callback.
	 */
	private void onDeliveryReceiptReceived(final String receiptId) {
		dbThread.execute(new Runnable() {
			@Override
			public void run() {
				if (chatsDb.setMessageDeliveredByPacketId(receiptId) > 0) {
					xmppListener.onChatMessageDelivered(receiptId);
				}
			}
		});
	}

	/**
	 * Returns null when no contact has that bare JID. Callers treat null as a stranger whose
	 * messages are still accepted.
	 */
	private ChatUser getContactByJid(String bare_jid) {
		ChatUser user = null;
		Iterator<ChatUser> it = this.friends_list.iterator();
		while (it.hasNext()) {
			ChatUser u = it.next();
			if (u.bare_jid.equals(bare_jid)) {
				user = u;
				break;
			}
		}
		return user;
	}


	public void addPacketListeners() {
		// A synchronous listener, so chat messages are handled one at a time in arrival order. A
		// message that only carries a receipt updates delivery status. Any other chat message is
		// stored, with no body check, unless the sender is a blocked contact.
		this.connection.addSyncStanzaListener(new StanzaListener() {
			@Override
			public void processPacket(Stanza packet) {
				
				final Message message = (Message) packet;
				final DeliveryReceipt rcpt = DeliveryReceipt.from(message);
				if (rcpt != null) {
					onDeliveryReceiptReceived(rcpt.getId());
				} else {
					String full_jid = message.getFrom();
					final String bare_jid = parseBareJid(full_jid);
					Utils.log("ChatClient", "got message:" + message.getBody());
					final ChatUser user = ChatClientService.this.getContactByJid(bare_jid);
					if (user == null || !user.isUserBlocked()) {
						if (message.getStanzaId() == null) {
							// Messages without an id get a random five-character one, so the
							// database row and later receipt matching have a key.
							message.setStanzaId(StringUtils.randomString(5));
						}
						final ChatMessage msg = new ChatMessage(message);
						msg.setMessageTypeIncoming();
						try {
							DelayInformation d = packet.getExtension("delay",
									"urn:xmpp:delay");
							if (d != null) {
								msg.date = d.getStamp();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						msg.file_extension = (FileExtension) packet.getExtension("swap:xmpp:file");
						msg.message_status = ChatMessage.MessageStatus.UNREAD;
						dbThread.execute(new Runnable() {
							@Override
							public void run() {
								// The insert runs before the callback on dbThread, so the listener
								// sees the assigned databaseId.
								msg.databaseId = chatsDb.addMessage(msg);
								xmppListener.onChatMessage(msg);
							}
						});
						if (user == null) {
							// An unknown sender is looked up over HTTP on this listener thread,
							// then added to the roster, database and contact list.
							ChatUser u = getChatUserFromJID(bare_jid);
							u.updateLastMessage(msg);
							ChatClientService.this.addUser(u);
						} else {
							user.updateLastMessage(msg);
						}
					}
				}
			}
		}, MessageTypeFilter.CHAT);

		// Group chat messages are stored only when they have a body, which skips subject changes
		// and other body-less room stanzas.
		this.connection.addSyncStanzaListener(new StanzaListener() {
			@Override
			public void processPacket(Stanza packet) {
				final Message message = (Message) packet;				
				final String bare_jid = parseBareJid(message.getFrom());
				if (message.getBody() != null) {

					final ChatUser user = ChatClientService.this
							.getContactByJid(bare_jid);
					if (user == null || !user.isUserBlocked()) {
						if (message.getStanzaId() == null) {
							message.setStanzaId(StringUtils.randomString(5));
						}
						final ChatMessage msg = new ChatMessage(message);
						msg.setMessageTypeIncoming();
						try {
							DelayInformation d = packet.getExtension(
									"delay", "urn:xmpp:delay");
							if (d != null) {
								msg.date = d.getStamp();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						msg.file_extension = (FileExtension) packet
								.getExtension("swap:xmpp:file");
						msg.message_status = ChatMessage.MessageStatus.UNREAD;
						dbThread.execute(new Runnable() {
							@Override
							public void run() {
								// The resource of a room message is the sender's nickname.
								// joinMUCRoom joins with the local part of self_jid, which equals
								// username, so a match means our own message echoed back. If that
								// message is already stored it is only marked delivered. Otherwise
								// it was sent from another session and is stored as outgoing, with
								// From and To swapped.
								String user_resource = parseResource(message
										.getFrom());
								// our own message echoed back by the room
								if (user_resource.equals(username)) {
									String receiptId = msg.message
											.getStanzaId();
									if (chatsDb
											.setMessageDeliveredByPacketId(receiptId) > 0) {
										xmppListener
										.onChatMessageDelivered(receiptId);
										return;
									}
									msg.setMessageTypeOutgoing();
									msg.setMessageStatusDelivered();
									String to = msg.message.getFrom();
									msg.message.setFrom(self_jid);
									msg.message.setTo(to);
								}
								msg.databaseId = chatsDb.addMessage(msg);
								xmppListener.onGroupChatMessage(msg);
								if (user != null) {
									user.updateLastMessage(msg);
								}
							}
						});
					}
				}
			}
		}, MessageTypeFilter.GROUPCHAT);
		// Error-type messages are only logged. They do not change any stored message status.
		this.connection.addAsyncStanzaListener(new StanzaListener() {
			@Override
			public void processPacket(Stanza packet) {
				Log.e("ChatClientError", packet.toString());
			}
		}, MessageTypeFilter.ERROR);

		this.connection.addAsyncStanzaListener(new StanzaListener() {
			@Override
			public void processPacket(Stanza packet)
					throws NotConnectedException {
				// The filter admits only BlockIQ stanzas, so the cast holds. Only a blocklist
				// reply reaches the listener; block and unblock replies are just logged.
				BlockIQ block = (BlockIQ) packet;
				if (block.isBlockList()) {
					xmppListener.onListBlockedUsers(block.getItems());
				}
				Utils.log("ChatClient", "Blocked:" + block.toString());

			}
		}, new StanzaTypeFilter(BlockIQ.class));


		Roster.getInstanceFor(connection).addRosterListener(
				new RosterListener() {
					@Override
					public void entriesAdded(Collection<String> addresses) {
						Utils.log("ChatClient", "entries added:" + addresses);

						for (final String s : addresses) {
							// Each new roster address that is a bare or full JID is reduced to a
							// bare JID, looked up over HTTP on this listener's thread and added
							// through addUser.
							if ((isBareJid(s) || isFullJID(s))) {
								ChatUser u = getChatUserFromJID(parseBareJid(s));
								addUser(u);
							}
						}
					}

					@Override
					public void entriesDeleted(Collection<String> addresses) {
						Utils.log("ChatClient", "entries deleted:" + addresses);
						// Deleted entries are removed from the database and reported, but they
						// stay in friends_list.
						dbThread.execute(new Runnable() {

							@Override
							public void run() {
								for (String jid : addresses) {
									String bare_jid = parseBareJid(jid);
									chatsDb.deleteUser(bare_jid);
									xmppListener.onUserRemoved(bare_jid);
								}
							}
						});
					}

					@Override
					public void entriesUpdated(Collection<String> addresses) {
						Utils.log("ChatClient", "entries updated:" + addresses);						
						xmppThread.execute(new Runnable() {
							@Override
							public void run() {
							}
						});	
					}

					@Override
					public void presenceChanged(Presence presence) {
						presenceUpdated(presence);
					}

				});

		// Every presence stanza also reaches this listener, so presenceUpdated can run twice for
		// one presence. That is harmless because it only puts or removes a map entry.
		this.connection.addAsyncStanzaListener(new StanzaListener() {
			@Override
			public void processPacket(Stanza packet)
					throws NotConnectedException {
				Presence presence = (Presence) packet;
				presenceUpdated(presence);
			}
		}, StanzaTypeFilter.PRESENCE);

		MultiUserChatManager.getInstanceFor(this.connection)
		.addInvitationListener(new InvitationListener() {
			@Override
			public void invitationReceived(XMPPConnection connection,
					final MultiUserChat room, String inviter,
					String reason, String password, Message message) {
				// The HTTP room lookup blocks, so the contact is built on xmppThread rather than
				// on Smack's listener thread.
				xmppThread.execute(new Runnable() {
					@Override
					public void run() {
						ChatUser u = getMUCChatUserFromJID(Utils	.fromRoomNameToJid(room
								.getRoom()));
						addUser(u);
					}
				});
			}
		});

		this.connection.addAsyncStanzaListener(new StanzaListener() {
			@Override
			public void processPacket(Stanza packet)
					throws NotConnectedException {
				// The filter admits only stanzas carrying this extension, so am is non-null. Only
				// type 1 is handled; other types are logged and ignored.
				final ActionMessage am = packet.getExtension(
						"action", "swap:xmpp:action");
				Utils.log("ChatClient", "am:" + am.getType() + ":" + am.getText1());
				switch (am.getType()) {
				case 1: // room invitation
					Utils.log("ChatClient", "invited:" + am.getText1());
					ChatUser u = getMUCChatUserFromJID(Utils
							.fromRoomNameToJid(am.getText1()));
					ChatClientService.this.addUser(u);
					break;

				}
			}
		}, new StanzaExtensionFilter("action",
				"swap:xmpp:action"));


		// A PEP event from a user evicts that user's cached avatar thumbnail, so the next load
		// fetches it again.
		final PEPManager p = new PEPManager(this.connection);
		p.addPEPListener(new PEPListener() {
			 @Override
			public void eventReceived(String from, PEPEvent event) {
				 ThumbnailImageLoader.deleteFromCache(Utils.getUserAvatarUrl(XmppStringUtils.parseLocalpart(from)));			}			
		});


	}

	/**
	 * Sends a headline message with an action extension naming the room. The recipient's action
	 * listener turns it into a room contact.
	 */
	private void inviteUser(final String bare_jid, final String room_name) {
		xmppThread.execute(new Runnable() {
			@Override
			public void run() {
				try {
					Message message = new Message(bare_jid);
					message.setType(Message.Type.headline);
					// action type 1: room invitation
					ActionMessage am = new ActionMessage(1);
					am.setText1(room_name);
					message.addExtension(am);
					connection.sendStanza(message);
				} catch (NotConnectedException e) {
					e.printStackTrace();
				}
			}
		});

	}

	/**
	 * Available presence stores 0, meaning online. Any other presence removes the entry, so
	 * isOnline turns false and the next getLastActivity queries the server. Presences without a
	 * From are ignored.
	 */
	private void presenceUpdated(Presence presence) {
		if (presence.getFrom() != null) {
			final String bare_jid = parseBareJid(presence.getFrom());
			if (presence.isAvailable()) {
				lastActivity.put(bare_jid, 0L);
			} else {
				lastActivity.remove(bare_jid);
			}
			xmppListener.onUserPresenceChanged(bare_jid);
		}
	}

	private RosterStore getRosterStore() {
		// Reads come from ChatsDb. The write methods ignore the items and only store the new
		// roster version, returning true so Smack treats them as persisted. Contacts reach the
		// database through addUser and removeUser instead.
		return new RosterStore() {
			@Override
			public Collection<RosterPacket.Item> getEntries() {
				return chatsDb.getEntries();
			}

			@Override
			public Item getEntry(String bare_jid) {
				return chatsDb.getEntry(bare_jid);
			}

			@Override
			public String getRosterVersion() {
				Utils.log("ChatClient",
						"stored roster version:"
								+ prefs.storedRosterVersion());
				return prefs.storedRosterVersion();
			}

			@Override
			public boolean addEntry(Item item, String version) {
				prefs.storedRosterVersion(version);
				return true;
			}

			@Override
			public boolean resetEntries(Collection<Item> item, String version) {

				prefs.storedRosterVersion(version);
				return true;
			}

			@Override
			public boolean removeEntry(String arg0, String version) {
				prefs.storedRosterVersion(version);
				return true;
			}
		};
	}

	/**
	 * Resends without a database write or status change, because the row and pending entry already
	 * exist.
	 */
	private void resendChatMessage(ChatMessage msg) {
		this.pendingMessagesMap.put(msg.message.getStanzaId(), msg);
		this.sendXmppMessage(msg);
	}

	public void sendChatMessage(final ChatMessage msg) {
		// Registered as pending before sending, so the acknowledgment handler and the post-login
		// resend can find the message by stanza id.
		pendingMessagesMap.put(msg.message.getStanzaId(), msg);
		if (msg.message.getFrom() == null) {
			msg.message.setFrom(this.self_jid);
		}
		dbThread.execute(new Runnable() {
			@Override
			public void run() {
				// A file message was already inserted by sendFile while uploading, so only its
				// status changes. Any other message gets a fresh date, the sending status and a
				// new row.
				if (!msg.isMessageStatusFileUploading()) {
					msg.updateDate();
					msg.setMessageStatusSending();
					msg.databaseId = chatsDb.addMessage(msg);
					xmppListener.onChatMessageSending(msg);
				}
				msg.setMessageStatusSending();
			}
		});
		this.sendXmppMessage(msg);
	}

	/**
	 * Adds a receipt request to chat-type messages that lack one, so resending does not add a
	 * second one. If the connection is gone it reconnects; the message stays pending and is resent
	 * after login. Any other failure marks the message as an error in the database and reports it.
	 */
	private void sendXmppMessage(final ChatMessage msg) {
		xmppThread.execute(new Runnable() {
			@Override
			public void run() {
				try {
					Utils.log("ChatClient", "Recpt request:" + DeliveryReceiptRequest.from(msg.message));
					if (msg.isMessageTypeChat() && DeliveryReceiptRequest.from(msg.message) == null) {
						DeliveryReceiptRequest.addTo(msg.message);
					}
					connection.sendStanza(msg.message);
					if (msg.message.getFrom() == null) {
						msg.message.setFrom(self_jid);
					}
				} catch (NotConnectedException e) {
					tryDisconnect();
					doConnect();
				} catch (Exception e) {
					dbThread.execute(new Runnable() {
						@Override
						public void run() {
							msg.setMessageStatusError();
							chatsDb.updateMessageStatus(msg);
							xmppListener.onChatMessageFailed(msg);
						}
					});
					e.printStackTrace();
				}

			}
		});
	}

	/**
	 * Creates a roster entry with the given name and no groups. Failures are only logged, and a
	 * failure leaves no roster entry.
	 */
	private void addToRoster(final String name, final String bare_jid) {
		this.xmppThread.execute(new Runnable() {
			@Override
			public void run() {
				try {
					Roster roster = Roster.getInstanceFor(connection);
					roster.createEntry(bare_jid, name, null);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Blocking HTTP call that reads the room's title and owner. If the owner is this account, the
	 * contact gets the moderate role. On any failure the contact carries only its JID.
	 */
	private ChatUser getMUCChatUserFromJID(String bare_jid) {
		ChatUser user = new ChatUser(bare_jid);
		try {
			String url = "http://chat.example/xmpp/muc_get_room_details.php?jid="
					+ bare_jid;
			String response = HttpHelper.getPage(url);
			JSONObject js = new JSONObject(response);
			user.real_name = js.getString("title");
			String owner = js.getString("owner");
			if (this.self_jid.equals(owner)) {
				user.muc_role = ChatUser.MultiUserChatRole._can_moderate;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return user;
	}

	/**
	 * Blocking HTTP call keyed by the contact's username that fills in gender. On failure the new
	 * contact keeps its defaults.
	 */
	private ChatUser getChatUserFromJID(final String bare_jid) {
		ChatUser user = new ChatUser(bare_jid);		
		try {
			Utils.log("ChatClient", "uname:" + user.username);
			String query = "http://chat.example/xmpp/get_user.php?u=" + user.username;
			String response = HttpHelper.getPage(query);
			JSONObject js = new JSONObject(response);
			user.gender = js.getInt("gender");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return user;
	}

	/**
	 * Same lookup as getChatUserFromJID, but it updates the given object in place and returns it.
	 */
	private ChatUser updateChatUserFromHttp(ChatUser user) {
		try {
			String query = "http://chat.example/xmpp/get_user.php?u=" + user.username;
			String response = HttpHelper.getPage(query);
			JSONObject js = new JSONObject(response);
			user.gender = js.getInt("gender");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return user;
	}
	public void updateChatUserAndThenAdd(final ChatUser user) {
		xmppThread.execute(new Runnable() {
			@Override
			public void run() {
				// Runs on xmppThread because the HTTP lookup blocks.
				ChatUser updatedUser = updateChatUserFromHttp(user);
				addUser(updatedUser);
			}
		});
	}


	/**
	 * Queries the server for room info to set the display name. If any contact JID equals
	 * self_jid, the contact gets the moderate role. Errors are swallowed and the contact is
	 * returned with whatever was already set.
	 */
	private ChatUser updateMUCChatUserFromXmpp(ChatUser user) {
		try {

			RoomInfo info = MultiUserChatManager.getInstanceFor(connection).getRoomInfo(user.bare_jid);
			user.real_name = info.getName();
			List<String> owners = info.getContactJids();
			for (String owner : owners) {
				if (this.self_jid.equals(owner)) {
					user.muc_role = ChatUser.MultiUserChatRole._can_moderate;
				}				
			}
		} catch (Exception e) {
		}
		return user;
	}

	public void updateMUCChatUserAndThenAdd(final ChatUser user) {
		xmppThread.execute(new Runnable() {
			@Override
			public void run() {
				ChatUser updatedUser = updateMUCChatUserFromXmpp(user);
				addUser(updatedUser);
			}
		});
	}

	/**
	 * Only non-room contacts get a roster entry. addToRoster queues once more on xmppThread, so
	 * that entry is created after work already queued there. The database insert and onUserAdded
	 * run on dbThread. The in-memory list is updated at once on the caller's thread, skipping a
	 * contact it already contains.
	 */
	public void addUser(ChatUser user) {
		final ChatUser u = user;
		if (!user.isMUC()) {
			this.xmppThread.execute(new Runnable() {
				@Override
				public void run() {
					try {
						addToRoster(u.username, u.bare_jid);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
		dbThread.execute(new Runnable() {
			@Override
			public void run() {
				chatsDb.addUser(u);
				xmppListener.onUserAdded(u);
			}
		});
		if (!this.friends_list.contains(u)) {
			this.friends_list.add(u);
		}
	}
	public void test() {
		PEPManager pep = new PEPManager(connection);
		pep.addPEPListener(new PEPListener() {
			@Override
			public void eventReceived(String from, PEPEvent event) {
			}
		});
	}
	/**
	 * Marks every in-memory entry with this JID as muted after the database update. isMuted reads
	 * the list, so notifications are muted once this task runs.
	 */
	public void muteUser(String bare_jid) {
		dbThread.execute(new Runnable() {
			@Override
			public void run() {
				chatsDb.setUserGroup(bare_jid, ChatUser.UserGroups.MUTED);
				Iterator<ChatUser> it = friends_list.iterator();
				while (it.hasNext()) {
					ChatUser u = it.next();
					if (u.bare_jid.equals(bare_jid)) {
						u.setUserGroup(ChatUser.UserGroups.MUTED);
					} 
				}
			}
		});
	}

	/**
	 * Reverses muteUser in the database and in every matching list entry, on dbThread.
	 */
	public void unMuteUser(String bare_jid) {
		dbThread.execute(new Runnable() {
			@Override
			public void run() {
				chatsDb.setUserGroup(bare_jid, ChatUser.UserGroups.NORMAL);
				Iterator<ChatUser> it = friends_list.iterator();
				while (it.hasNext()) {
					ChatUser u = it.next();
					if (u.bare_jid.equals(bare_jid)) {
						u.setUserGroup(ChatUser.UserGroups.NORMAL);
					} 
				}
			}
		});

	}

	public void blockUser(String bare_jid) {
		final String bj = bare_jid;
		// The contact is removed from the roster, database and list before the block request is
		// sent.
		removeUser(bare_jid);
		xmppThread.execute(new Runnable() {
			@Override
			public void run() {
				try {
					BlockIQ p = new BlockIQ("block");
					p.addItem(bj);
					connection.sendStanza(p);
				} catch (NotConnectedException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * The reply is handled by the BlockIQ listener in addPacketListeners, which passes the list to
	 * onListBlockedUsers.
	 */
	public void listBlockedUsers() {
		xmppThread.execute(new Runnable() {
			@Override
			public void run() {
				try {
					BlockIQ p = new BlockIQ("blocklist");
					connection.sendStanza(p);
				} catch (NotConnectedException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	public void unblockUser(String bare_jid) {
		final String bj = bare_jid;
		xmppThread.execute(new Runnable() {
			@Override
			public void run() {
				try {
					BlockIQ p = new BlockIQ("unblock");
					p.addItem(bj);
					connection.sendStanza(p);
					// After the unblock request, the contact is looked up over HTTP and added back
					// to the roster and database.
					ChatUser user = getChatUserFromJID(bj);
					addUser(user);
				} catch (NotConnectedException e) {
					e.printStackTrace();
				}
			}
		});
	}

	public void removeUser(final String jid) {
		final String bare_jid = parseBareJid(jid);
		// Only the first list entry with this bare JID is removed, synchronously, before the
		// network and database work runs.
		int indx = -1;
		int size = this.friends_list.size();
		for (int i=0; i < size; ++i) {
			if (this.friends_list.get(i).bare_jid.equals(bare_jid)) {
				indx = i;
				break;
			}
		}
		if (indx > -1) {
			this.friends_list.remove(indx);
		}
		this.xmppThread.execute(new Runnable() {

			@Override
			public void run() {
				try {
					// Room contacts are left first, so the server stops sending room messages. A
					// room still marked as joining has a null entry and is only forgotten.
					if (Utils.isFromMuc(jid)) {
						String roomname = XmppStringUtils.parseLocalpart(jid);
						if (joinedRooms.containsKey(roomname)) {
							MultiUserChat chat = joinedRooms.get(roomname);
							if (null != chat && chat.isJoined()) {
								chat.leave();
							}						
							joinedRooms.remove(roomname);
						}
					}
					// A roster set with item type remove asks the server to delete the entry. A
					// missing connection is caught as a NullPointerException and only logged.
					RosterPacket p = new RosterPacket();
					p.setType(IQ.Type.set);
					RosterPacket.Item ritem = new RosterPacket.Item(bare_jid,
							XmppStringUtils.parseLocalpart(bare_jid));
					ritem.setItemStatus(ItemStatus.unsubscribe);
					ritem.setItemType(ItemType.remove);
					p.addRosterItem(ritem);
					connection.sendStanza(p);
				} catch (NotConnectedException e) {
					e.printStackTrace();
				} catch (NullPointerException e) {
					e.printStackTrace();
				}

			}
		});
		dbThread.execute(new Runnable() {
			@Override
			public void run() {
				chatsDb.deleteUser(bare_jid);
				xmppListener.onUserRemoved(bare_jid);
			}
		});
	}

	/**
	 * inviteUser queues its own task, so the invitation is sent after work already on xmppThread.
	 */
	public void inviteUserToRoom(final String room_name, final String user_jid) {
		this.xmppThread.execute(new Runnable() {
			@Override
			public void run() {
				try {
					inviteUser(user_jid, room_name);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	public void joinMUCRoom(final String roomName) {
		this.xmppThread.execute(new Runnable() {
			@Override
			public void run() {
				try {
					String room_jid = Utils.fromRoomNameToJid(roomName);
					// A null placeholder goes into the map before the blocking join, so a repeated
					// call during the join skips it. onRoomJoined is still reported for a room
					// that is already joined.
					if (!joinedRooms.containsKey(roomName)) {
						joinedRooms.put(roomName, null);
						String user_nick = parseLocalpart(self_jid);
						MultiUserChat muc = MultiUserChatManager.getInstanceFor(connection)
								.getMultiUserChat(room_jid);
						Long timestamp = chatsDb.getLastMessageTimeStamp(room_jid);
						try {
							if (null == timestamp) {
								muc.join(user_nick);
							} else {
								// only fetch the history since the last stored message
								DiscussionHistory discussion = new DiscussionHistory();
								// Asks only for history since the newest stored message. If it was
								// stored 90 seconds ago, seconds is 90 and the room replays those
								// 90 seconds, waiting up to 5000 ms for the join.
								int seconds = (int) ((System.currentTimeMillis() - timestamp) / 1000);
								discussion.setSeconds(seconds);
								muc.join(user_nick, null, discussion, 5000);
							}
						} catch (Exception e) {
							e.printStackTrace();
							// The outer catch forgets the room, so a later call joins again.
							throw e;
						}
						joinedRooms.put(roomName, muc);
						Utils.log("ChatClient", "adding muc:" + roomName + ": " + muc);
					}
					xmppListener.onRoomJoined(room_jid);
				} catch (Exception e) {
					e.printStackTrace();
					// Clearing the entry after any failure lets a later call try the join again.
					joinedRooms.remove(roomName);
				}
			}
		});
	}
	public boolean canModerateRoom(String room_name) {
		// True only for room names present in moderator_of_rooms.
		return this.moderator_of_rooms.contains(room_name);
	}
	public void leaveRoom(final String room) {
		xmppThread.execute(new Runnable() {
			@Override
			public void run() {
				if (joinedRooms.containsKey(room)) {
					try {
						// The room is removed from the map only after a successful leave.
						// onRoomLeft is reported even when leave threw NotConnectedException.
						joinedRooms.get(room).leave();
						joinedRooms.remove(room);
					} catch (NotConnectedException e) {
						e.printStackTrace();
					}					
					xmppListener.onRoomLeft(room);
				}
			}
		});
	}

	public Future<Boolean> createMUCRoom(final String roomUsername,
			final String roomTitle, final boolean isPublic) {
		// The Future yields true only when the room was created or joined, configured and saved on
		// the HTTP side. Any failure yields false. The room is not added to joinedRooms here.
		return xmppThread.submit(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				try {
					String room_jid = Utils.fromRoomNameToJid(roomUsername);
					MultiUserChat muc = MultiUserChatManager.getInstanceFor(
							connection).getMultiUserChat(room_jid);
					// Joins with username as the nickname, matching the nick joinMUCRoom uses, so
					// echoes are recognized.
					muc.createOrJoin(username);
					Form f = muc.getConfigurationForm();
					Form submitForm = f.createAnswerForm();
					List<FormField> fields = f.getFields();
					for (FormField field : fields) {
						// Fields are only logged. The answers set below decide the configuration.
						if (!FormField.Type.hidden.equals(field.getType())
								&& field.getVariable() != null) {
							Utils.log("ChatClient", "setting:" + field.getVariable());
						}
					}
					submitForm.setAnswer("muc#roomconfig_roomname", roomTitle);
					submitForm.setAnswer("muc#roomconfig_persistentroom", true);
					submitForm.setAnswer("muc#roomconfig_membersonly", false);
					submitForm.setAnswer("muc#roomconfig_publicroom", isPublic);
					submitForm.setAnswer("muc#roomconfig_moderatedroom", false);
					muc.sendConfigurationForm(submitForm);

					HashMap<String, String> postdata = new HashMap<String, String>();
					postdata.put("title", roomTitle);
					postdata.put("jid", room_jid);
					postdata.put("owner", self_jid);
					postdata.put("description", "");
					postdata.put("isPublic", String.valueOf(isPublic));
					String ret = HttpHelper.postdata("http://chat.example/xmpp/muc_save_room.php", postdata);
					Utils.log("ChatClient", ret);
					return true;
				} catch (NoResponseException e) {
					e.printStackTrace();
				} catch (XMPPErrorException e) {
					e.printStackTrace();
				} catch (SmackException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
				return false;
			}
		});
	}
	public Future<Boolean> destroyRoom(final String roomname) {
		return xmppThread.submit(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				try {					
					// The room must be in joinedRooms with a live MultiUserChat. A missing room
					// causes a NullPointerException that is caught, and the Future yields false.
					joinedRooms.get(roomname).destroy(null, null);
					return true;
				} catch (NoResponseException  | XMPPErrorException 
						| NotConnectedException | NullPointerException e) {
					e.printStackTrace();
				}
				return false;

			}
		});
	}

	public void sendFile(final ChatMessage msg) {
		if (msg.message.getFrom() == null) {
			msg.message.setFrom(this.self_jid);
		}
		// The row is inserted with the uploading status first. When sendChatMessage later sees
		// that status it skips a second insert.
		dbThread.execute(new Runnable() {
			@Override
			public void run() {

				msg.setMessageStatusFileUploading();		
				msg.updateDate();
				msg.databaseId = chatsDb.addMessage(msg);
				xmppListener.onChatMessageSending(msg);
			}
		});
		file_upload.execute(new Runnable() {
			@Override
			public void run() {
				// Runs on the upload pool and reports progress through the listener from that
				// thread. A null URL means the upload failed.
				String uploadedUrl = HttpHelper.getInstance().sendFile(msg.message.getFrom(), msg.message.getTo(), msg.getFile(), new ProgressHttpEntityWrapper.ProgressCallback() {
					@Override
					public void progress(long totalBytes, long uploadedBytes) {
						xmppListener.onChatMessageUploadProgress(msg, totalBytes, uploadedBytes);
					}
				});
				Utils.log("ChatClient", "uploaded url:" + uploadedUrl);
				if (uploadedUrl != null) {
					msg.setHttpUrl(uploadedUrl);
					// The uploaded URL goes into the stored body before the message is sent, so
					// the database matches what the recipient gets.
					chatsDb.updateMessageBody(msg);
					sendChatMessage(msg);
				} else {
					dbThread.execute(new Runnable() {
						@Override
						public void run() {
							msg.setMessageStatusError();
							chatsDb.updateMessageStatus(msg);
							xmppListener.onChatMessageFailed(msg);
						}
					});

				}
			}
		});
	}

	public boolean isFileUploading(final ChatMessage msg) {
		// Asks HttpHelper whether this message's file is still being uploaded.
		return HttpHelper.getInstance().isUploading(msg.getFile());
	}

	/**
	 * Returns a cached value at once: 0 when online, -1 after a failed query, otherwise the
	 * last-activity time in epoch milliseconds. If nothing is cached it returns null and queries
	 * the server on xmppThread, reporting the result through onUserPresenceChanged so the caller
	 * can ask again.
	 */
	public Long getLastActivity(final String bareJid) {
		Utils.log("ChatClient", "getting last activity");
		Long ret = null;
		if (lastActivity.containsKey(bareJid)) {
			Utils.log("ChatClient", "lastactivity:" + String.valueOf(lastActivity.get(bareJid)));
			ret = lastActivity.get(bareJid);
		} else {
			xmppThread.execute(new Runnable() {
				@Override
				public void run() {
					try {
						if (null != connection) {
							LastActivity la = LastActivityManager.getInstanceFor(connection).getLastActivity(bareJid);
							long milliseconds = 0L;
							if (la.lastActivity != 0) {
								// The server reports idle seconds. An idle time of 300 gives the
								// current time minus 300000 ms. Zero idle seconds stores 0, which
								// isOnline reads as online.
								milliseconds = System.currentTimeMillis() - (la.lastActivity * 1000);
							}
							// A newer value replaces an older one only if it is smaller, so a
							// cached 0 from presence is not overwritten by a query result.
							if (!lastActivity.containsKey(bareJid)
									|| lastActivity.get(bareJid) > milliseconds) {
								lastActivity.put(bareJid, milliseconds); 
								xmppListener.onUserPresenceChanged(bareJid);
							}
							Utils.log("ChatClient", "from lastActivity");
						}
					} catch (Exception e) {
						lastActivity.put(bareJid, -1L);
						e.printStackTrace();
					}
				}
			});
		}
		return ret;
	}


	public Future<CharSequence[]> getOccupantsOfTheRoom(final String roomJid) {
		return xmppThread.submit(new Callable<CharSequence[]>() {
			@Override
			public CharSequence[] call() throws Exception {
				try {
					// Looks the room up by the local part of its JID and returns occupant
					// nicknames. The Future yields null if the room is not joined or the query
					// fails.
					MultiUserChat muc = joinedRooms.get(parseLocalpart(roomJid));
					List<Occupant> occupants = muc.getParticipants();
					int size = occupants.size();
					CharSequence[] ret = new CharSequence[size];
					for (int i =0; i < size; ++i) {
						ret[i] = occupants.get(i).getNick();
					}
					return ret;
				} catch (Exception e) {
					e.printStackTrace();
				}
				return null;
			}			
		});
	}


	public int getOccupantsCountOfTheRoom(final String roomJid) {
		// Returns -1 until the count is cached, then the cached value. The first call queues a
		// room-info query whose result later calls will see.
		int ret = -1;
		if (occupantsCount.containsKey(roomJid)) {
			ret = occupantsCount.get(roomJid);
		} else {
			xmppThread.execute(new Runnable() {
				@Override
				public void run() {
					if (!occupantsCount.containsKey(roomJid) && null != connection) {
						try {
							RoomInfo info = MultiUserChatManager.getInstanceFor(connection).getRoomInfo(roomJid);
							occupantsCount.put(roomJid, info.getOccupantsCount());
						} catch (NoResponseException | XMPPErrorException
								| NotConnectedException e) {
							e.printStackTrace();
						}
					}
				}
			});
		}
		return ret;
	}

	public boolean isOnline(String bareJid) {
		// True only while a presence-set 0 is cached, which lasts at most 10 seconds after the
		// last available presence.
		return lastActivity.containsKey(bareJid) ? lastActivity.get(bareJid) == 0 : false ; 
	}
	public ArrayList<ChatUser> getFriendsList() {
		return friends_list;
	}

	public void kickParticipant(final String roomname, final String userNick) {
		xmppThread.execute(new Runnable() {
			@Override
			public void run() {
				try {
					// The room must be in joinedRooms with a live MultiUserChat. A missing room
					// throws an uncaught NullPointerException inside the task.
					joinedRooms.get(roomname).kickParticipant(userNick, null);
				} catch (XMPPErrorException | NoResponseException
						| NotConnectedException e) {
					e.printStackTrace();
				}
			}
		});

	}

	public void runOnDatabaseThread_OpenChat(final String bareJid) {
		// These wrappers queue database work on dbThread, so it runs after any message inserts
		// already queued.
		dbThread.execute(new Runnable() {
			@Override
			public void run() {
				chatsDb.openUserChat(bareJid);
			}
		});
		
	}

	public void runOnDatabaseThread_DeleteMessage(final ChatMessage msg) {
		dbThread.execute(new Runnable() {
			@Override
			public void run() {
				chatsDb.deleteMessage(msg);
			}
		});
		
	}
	public void runOnDatabaseThread_CloseAllChats() {
		dbThread.execute(new Runnable() {
			@Override
			public void run() {
				chatsDb.closeAllChats();
			}
		});
		
	}
	
	public void runOnDatabaseThread_CloseChat(final String bareJid) {
		dbThread.execute(new Runnable() {
			@Override
			public void run() {
				chatsDb.closeUserChat(bareJid);
			}
		});
		
	}
	
	
	public void runOnDatabaseThread_ClearConversation(final String bareJid) {
		dbThread.execute(new Runnable() {
			@Override
			public void run() {
				chatsDb.deleteAllMessagesForUser(bareJid);
			}
		});
		
	}

	public boolean isMessageHidden(String messageJid) {
		// Returns false for every JID.
		return false;
	}
	public Future<ArrayList<ChatUser>> runOnDatabaseThread_getChatUsers() {
		// The Future yields a fresh list from the database. It does not replace friends_list.
		return dbThread.submit(new Callable<ArrayList<ChatUser>>() {
			@Override
			public ArrayList<ChatUser> call() {
				return chatsDb.getChatUsers();
			}
		});
		
	}

}
