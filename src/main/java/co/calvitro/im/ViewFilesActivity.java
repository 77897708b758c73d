/*
 * Shows every media message of one chat as a swipeable page, starting at the message whose
 * database id arrives in the launch extras. The pager adapter is created in onCreate but only
 * attached once the file transfer service connects, because building a page can start a download
 * through that service. The service reports download progress back through the listener callbacks,
 * which hop to the UI thread and find the affected page views by download URL. Deleted messages
 * are removed from the shared list and database, and their ids are returned to the caller as the
 * activity result when leaving.
 */
package co.calvitro.im;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.view.MyViewPager;
import android.support.v4.view.PagerAdapter;
import android.text.format.DateUtils;
import android.text.format.Formatter;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import co.calvitro.im.database.ChatsDb;
import co.calvitro.im.database.PrefManager;
import co.calvitro.im.extras.BaseActivity;
import co.calvitro.im.extras.Utils;
import co.calvitro.im.imageloader.ThumbnailImageLoader;
import co.calvitro.im.objects.ChatMessage;
import co.calvitro.im.objects.ChatUser;
import co.calvitro.im.services.ChatClientService;
import co.calvitro.im.services.HttpFileTransferService;

import com.dalsanex.fileutils.FileUtils;
import com.dalsanex.photoview.ImageUtils;
import com.dalsanex.photoview.PhotoView;
import com.dalsanex.photoview.PhotoViewPager;

import java.io.File;
import java.util.ArrayList;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.util.StringUtils;

/**
 * Listens to the file transfer service for download events, and to the pager's touch interception
 * so a zoomed photo can pan instead of flipping the page.
 */
public class ViewFilesActivity extends BaseActivity implements HttpFileTransferService.FileTransferListener,
		PhotoViewPager.OnInterceptTouchListener {
	private PhotoViewPager pager;
	private ViewPagerAdapter adapter;
	/**
	 * Shared backing list for the pager adapter; deleting a page removes it here first, so adapter
	 * positions always index into this list.
	 */
	private ArrayList<ChatMessage> msgs;
	/**
	 * Page to show when the adapter is attached; saved in onPause and re-applied on each service
	 * reconnect.
	 */
	int currentIndex;
	private String jid;
	/**
	 * Null until the service binds; setupView calls it, which is why the adapter is attached only
	 * after binding.
	 */
	HttpFileTransferService httpService;
	private PrefManager prefs;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		prefs = PrefManager.getInstance(this);

		Bundle b = getIntent().getExtras();
		// A launch intent without the "jid" extra has no chat to load from.
		jid = b.getString("jid");
		// A negative id skips the search below, leaving currentIndex at 0, the first page.
		long databaseId = b.getLong("databaseId");

		// When this returns null no pager is built, so the activity has no content view.
		msgs = ChatsDb.getInstance(this).getAllMediaMessages(jid);
		Utils.log("Mira", "msgs:" + msgs);
		if (msgs != null) {
			// Linear search stops at the first match; with ids [5, 9, 12] and databaseId 9 the
			// pager opens at index 1.
			for (int i = 0; i < msgs.size(); i++) {
				if (databaseId > -1 && msgs.get(i).databaseId == databaseId) {
					currentIndex = i;
					break;
				}
			}

			// Not set on the pager yet; mConnection attaches it once httpService is available.
			adapter = new ViewPagerAdapter(LayoutInflater.from(this));
			pager = new PhotoViewPager(this);
			pager.setOnPageChangeListener(new MyViewPager.OnPageChangeListener() {

				@Override
				public void onPageSelected(int position) {
					setTitleForPosition(position);
				}

				@Override
				public void onPageScrolled(int arg0, float arg1, int arg2) {
				}

				@Override
				public void onPageScrollStateChanged(int arg0) {
				}
			});
			pager.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			// Lets onTouchIntercept decide whether a horizontal drag belongs to the photo or the
			// pager.
			pager.setOnInterceptTouchListener(this);
			Utils.log("Mira", "set page in view page");
			setContentView(pager);
		} else
			Utils.log("Mira", "null pointer exception");

	}

	/**
	 * Title is the caption or file name, subtitle the message time relative to now.
	 */
	private void setTitleForPosition(int position) {
		getSupportActionBar().setTitle(adapter.getPageTitle(position));
		getSupportActionBar().setSubtitle(adapter.getPageSubTitle(position));
	}

	ChatClientService chatService;
	/**
	 * Each connect registers this activity as the download listener, attaches the adapter and
	 * restores currentIndex. Since onResume binds on every resume, the adapter is re-attached
	 * after each pause and its pages are rebuilt.
	 */
	ServiceConnection mConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			Utils.log("Mira", "service bound");
			httpService = ((HttpFileTransferService.LocalBinder) service).getService();
			httpService.setListener(ViewFilesActivity.this);
			// Must follow the httpService assignment, because attaching creates pages whose
			// setupView calls the service.
			pager.setAdapter(adapter);
			pager.setCurrentItem(currentIndex);
			setTitleForPosition(currentIndex);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			Utils.log("Mira", "service unbound");
			// Detaching the listener stops callbacks into a screen whose service link is gone.
			if (httpService != null)
				httpService.setListener(null);
			httpService = null;
		}
	};

	/**
	 * The chat service is needed only for the friends list and sending in showListOfFriends.
	 */
	ServiceConnection chatConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			chatService = ((ChatClientService.LocalBinder) service).getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			chatService = null;
		}
	};

	@Override
	public void onDownloadUpdate(final String downloadUrl, final long total_bytes, final long downloaded_bytes) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				adapter.updateView_DownloadUpdate(downloadUrl, total_bytes, downloaded_bytes);
			}
		});
	}

	@Override
	public void onDownloadComplete(final String downloadUrl) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				adapter.updateView_DownloadComplete(downloadUrl);
			}
		});
	}

	@Override
	public void onDownloadStopped(final String downloadUrl) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				adapter.updateView_DownloadStopped(downloadUrl);
			}
		});
	}

	@Override
	public void onDownloadError(final String downloadUrl) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				adapter.updateView_DownloadError(downloadUrl);
			}
		});
	}

	@Override
	public void onDownloadStarted(final String downloadUrl) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				adapter.updateView_DownloadStarted(downloadUrl);
			}
		});
	}

	@Override
	public void onUploaded(final String absolutePath) {
	}

	@Override
	public void onPause() {
		super.onPause();
		// Saved before unbinding so the next onServiceConnected returns to the same page.
		currentIndex = pager.getCurrentItem();
		unbindService(mConnection);
		unbindService(chatConnection);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Paired with the unbinds in onPause; both services are bound again on every resume.
		bindService(new Intent(this, HttpFileTransferService.class), mConnection, Context.BIND_AUTO_CREATE);
		bindService(new Intent(this, ChatClientService.class), chatConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.view_file_activitiy, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			break;
		case R.id.menu_delete:
			/**
			 * delete the current item from chats database & view pager
			 */
			int index = pager.getCurrentItem();
			// Removing from msgs first makes getCount shrink; notifyDataSetChanged with
			// POSITION_NONE then rebuilds every page. For example, deleting index 1 of 3 leaves 2
			// pages and shifts the former index 2 down to 1.
			ChatMessage msg = msgs.remove(index);
			adapter.notifyDataSetChanged();
			ChatsDb.getInstance(this).deleteMessage(msg);
			// Recorded so onBackPressed can tell the caller which messages disappeared.
			deletedMsgsDatabaseId.add(msg.databaseId);

			// Leaving once nothing is left also delivers the deleted ids as the result.
			if (adapter.getCount() == 0) {
				onBackPressed();
			}

			break;
		case R.id.menu_sendto:
			showListOfFriends(adapter.getMessageByPosition(pager.getCurrentItem()));
			break;
		case R.id.menu_share:
			// With a local file, the file itself is shared with the message's MIME type. Otherwise
			// the download URL is shared as plain text, and if there is no URL either the chooser
			// still opens with a bare send intent.
			Intent shareIntent = new Intent();
			shareIntent.setAction(Intent.ACTION_SEND);
			Uri u = null;
			// getFile falls back to a path in the save location that may not exist, hence the
			// exists check.
			File f = adapter.getFile(pager.getCurrentItem());
			Utils.log("Mira", "file:" + f);
			if (f != null && f.exists()) {
				u = Uri.fromFile(f);
				shareIntent.setType(adapter.getMimeType(pager.getCurrentItem()));
				shareIntent.putExtra(Intent.EXTRA_STREAM, u);
				shareIntent.putExtra(Intent.EXTRA_TEXT, "Sent via Swap");
			} else {
				String url = adapter.getFileDownloadUrl(pager.getCurrentItem());
				if (url != null) {
					shareIntent.putExtra(Intent.EXTRA_TEXT, url);
					shareIntent.setType("text/plain");
				}
			}
			Utils.log("Mira", String.valueOf(u));
			startActivity(Intent.createChooser(shareIntent,"Send to ?"));
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Offers only friends whose canPostPhotos() is true, then forwards the chosen message's body
	 * and file extension to that friend as a new outgoing message.
	 */
	private void showListOfFriends(final ChatMessage msg) {
		ArrayList<ChatUser> list = chatService.getFriendsList();
		// Filtered list is shared by the dialog adapter and the click handler, so the clicked
		// position "which" indexes it directly.
		final ArrayList<ChatUser> users = new ArrayList<ChatUser>(list.size());
		for (ChatUser u : list) {
			if (u.canPostPhotos()) {
				users.add(u);
			}
		}
		new AlertDialog.Builder(this).setAdapter(new InviteUsersAdapter(LayoutInflater.from(this), users), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				Message newMessage = new Message();
				ChatUser u = users.get(which);
				// Group conversations need the groupchat type; everyone else gets a one-to-one
				// chat message.
				if (u.isMUC())
					newMessage.setType(Message.Type.groupchat);
				else
					newMessage.setType(Message.Type.chat);
				newMessage.setTo(u.bare_jid);
				Utils.log("Mira", "to:" + u.bare_jid);
				Message oldMessage = msg.message;
				newMessage.setBody(oldMessage.getBody());
				newMessage.addExtension(msg.file_extension);
				// A fresh random stanza id keeps the forwarded copy distinct from the original
				// message.
				newMessage.setStanzaId(StringUtils.randomString(5));
				ChatMessage newChatMessage = new ChatMessage(newMessage);
				// Marked outgoing and sending before the chat service takes it over.
				newChatMessage.setMessageTypeOutgoing();
				newChatMessage.file_extension = msg.file_extension;
				newChatMessage.setMessageStatusSending();

				chatService.sendChatMessage(newChatMessage);
				showToast("Message sent to " + u.getDisplayName());
			}
		}).setTitle("Send " + msg.getFileName() + " to ?").setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		}).create().show();

	}

	/**
	 * Accumulates database ids of all messages deleted during this activity's life.
	 */
	private ArrayList<Long> deletedMsgsDatabaseId = new ArrayList<Long>();

	/**
	 * The home button and delete-all also route here. A result is set only if something was
	 * deleted; deleting ids 4 and 7 returns long[] {4, 7} together with the jid.
	 */
	@Override
	public void onBackPressed() {
		int deletedMsgsSize = deletedMsgsDatabaseId.size();
		if (deletedMsgsSize > 0) {
			Intent intent = new Intent();
			long data[] = new long[deletedMsgsSize];
			for (int i = 0; i < deletedMsgsSize; i++)
				data[i] = deletedMsgsDatabaseId.get(i);
			intent.putExtra("deletedMessagesDatabaseId", data);
			intent.putExtra("jid", jid);
			setResult(Activity.RESULT_OK, intent);
		}
		finish();
	}

	@Override
	public PhotoViewPager.InterceptType onTouchIntercept(float origX, float origY) {
		View v = adapter.getView(pager.getCurrentItem());
		PhotoViewPager.InterceptType type;
		if (v == null) {
			type = PhotoViewPager.InterceptType.NONE;
		} else {
			PhotoView ph = (PhotoView) v.findViewById(R.id.photoView1);
			if (ph == null) {
				type = PhotoViewPager.InterceptType.NONE;
			} else {
				boolean interceptLeft = ph.interceptMoveLeft(origX, origY);
				boolean interceptRight = ph.interceptMoveRight(origX, origY);
				// Binds the bitmap lazily if the view has none yet; the intercept flags were read
				// before this, so the bound photo affects later touches.
				if (!ph.isPhotoBound()) {
					File f = adapter.getMessageByPosition(pager.getCurrentItem()).getFile();
					if (f != null && f.exists())
						ph.bindPhoto(ImageUtils.decodeLocalBitmap(f.getAbsolutePath(), 1024, 0));
				}
				// Both true gives BOTH, only left gives LEFT, only right gives RIGHT, neither
				// gives NONE.
				if (interceptLeft) {
					if (interceptRight)
						type = PhotoViewPager.InterceptType.BOTH;
					else
						type = PhotoViewPager.InterceptType.LEFT;
				} else {
					if (interceptRight)
						type = PhotoViewPager.InterceptType.RIGHT;
					else
						type = PhotoViewPager.InterceptType.NONE;
				}
			}
		}
		return type;
	}

	/**
	 * Builds one page per message in msgs and keeps live page views by position, so download
	 * callbacks keyed by URL can update the matching pages.
	 */
	private class ViewPagerAdapter extends PagerAdapter {

		private LayoutInflater mInflater;

		public ViewPagerAdapter(LayoutInflater mInflater) {
			this.mInflater = mInflater;
		}

		@Override
		public int getCount() {
			return msgs != null ? msgs.size() : 0;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the page view itself as its key object.
			return view == object;
		}

		/**
		 * Holds only instantiated pages: put in instantiateItem, removed in destroyItem.
		 */
		private SparseArray<View> views = new SparseArray<View>();

		public View getView(int position) {
			return views.get(position);
		}

		/**
		 * Collects views for every message sharing the URL, as when the same file appears twice.
		 * Positions without a live page add null, which is why callers skip null views.
		 */
		public ArrayList<View> getViews(String downloadUrl) {
			int count = getCount();
			ArrayList<View> matchedViews = new ArrayList<View>(3);
			for (int i = 0; i < count; i++) {
				if (msgs.get(i).getFileDownloadUrl().equals(downloadUrl)) {
					matchedViews.add(views.get(i));
				}
			}
			return matchedViews;
		}

		public ChatMessage getMessageByPosition(int i) {
			return msgs.get(i);
		}

		/**
		 * Returns the first message with this URL, or null when none matches, as when its page was
		 * deleted while the download ran; the updateView methods then change nothing.
		 */
		public ChatMessage getMessageForUrl(String downloadUrl) {
			ChatMessage msg = null;
			for (ChatMessage m : msgs) {
				if (m.getFileDownloadUrl().equals(downloadUrl)) {
					msg = m;
					break;
				}
			}
			return msg;
		}

		/**
		 * Returns the message's own file if it exists, else the expected path in the save
		 * location; the result may not exist.
		 */
		public File getFile(int position) {
			ChatMessage msg = msgs.get(position);
			File f = msg.getFile();
			if (f == null || !f.exists())
				f = new File(prefs.getSaveLocation(), getLocalFileName(msg));
			return f;
		}

		public String getMimeType(int position) {
			return msgs.get(position).getMimeType();
		}

		public String getFileDownloadUrl(int position) {
			return msgs.get(position).getFileDownloadUrl();
		}

		public void setupView(View view, String downloadUrl) {
			ChatMessage msg = getMessageForUrl(downloadUrl);
			setupView(view, msg);
		}

		/**
		 * Only generic file pages change: the button reverts to "Download" and the progress bar is
		 * hidden and reset to indeterminate.
		 */
		public void updateView_DownloadStopped(String downloadUrl) {
			ChatMessage msg = getMessageForUrl(downloadUrl);
			if (msg == null)
				return;
			ArrayList<View> views = getViews(downloadUrl);

			if (!msg.isImageFile()) {
				for (View v : views) {
					if (v != null) {
						Button button = (Button) v.findViewById(R.id.button1);
						button.setText("Download");
						ProgressBar pBar = (ProgressBar) v.findViewById(R.id.progressBar1);
						pBar.setVisibility(View.INVISIBLE);
						pBar.setIndeterminate(true);
					}

				}

			}
		}

		/**
		 * Image pages hide the retry text and show an indeterminate spinner; file pages also
		 * relabel the button so a tap cancels.
		 */
		public void updateView_DownloadStarted(String downloadUrl) {
			ChatMessage msg = getMessageForUrl(downloadUrl);
			if (msg == null)
				return;
			ArrayList<View> views = getViews(downloadUrl);

			if (msg.isImageFile()) {
				for (View v : views) {
					if (v != null) {
						TextView retryView = (TextView) v.findViewById(R.id.retryTextView);
						retryView.setVisibility(View.INVISIBLE);
						ProgressBar pBar = (ProgressBar) v.findViewById(R.id.progressBar1);
						pBar.setVisibility(View.VISIBLE);
						pBar.setIndeterminate(true);
					}
				}
			} else {
				for (View v : views) {
					if (v != null) {
						Button button = (Button) v.findViewById(R.id.button1);
						button.setText("Cancel Download");
						ProgressBar pBar = (ProgressBar) v.findViewById(R.id.progressBar1);
						pBar.setVisibility(View.VISIBLE);
						pBar.setIndeterminate(true);
					}

				}
			}
		}

		/**
		 * Switches the bar to determinate progress out of 100. Multiplying before dividing keeps
		 * the long arithmetic exact: 250000 of 1000000 bytes gives 100*250000/1000000 = 25.
		 */
		public void updateView_DownloadUpdate(String downloadUrl, long totalBytes, long downloadedBytes) {
			ChatMessage msg = getMessageForUrl(downloadUrl);
			if (msg == null)
				return;
			ArrayList<View> views = getViews(downloadUrl);

			if (msg.isImageFile()) {
				for (View v : views) {
					if (v != null) {
						ProgressBar pbar = (ProgressBar) v.findViewById(R.id.progressBar1);
						pbar.setVisibility(View.VISIBLE);
						pbar.setMax(100);
						pbar.setIndeterminate(false);
						int percent = (int) ((100 * downloadedBytes) / totalBytes);
						pbar.setProgress(percent);
						// The inflated retry view is hidden once bytes are flowing again.
						View ret = v.findViewById(R.id.retryStubInflated);
						if (ret != null)
							ret.setVisibility(View.GONE);
					}
				}
			} else {
				for (View v : views) {
					if (v != null) {
						Button button = (Button) v.findViewById(R.id.button1);
						button.setText("Cancel Download");
						ProgressBar pBar = (ProgressBar) v.findViewById(R.id.progressBar1);
						pBar.setVisibility(View.VISIBLE);
						pBar.setIndeterminate(false);
						pBar.setMax(100);
						pBar.setIndeterminate(false);
						int percent = (int) ((100 * downloadedBytes) / totalBytes);
						pBar.setProgress(percent);
					}
				}
			}

		}

		/**
		 * Image pages are rebuilt through setupView, which now finds the file and decodes it; file
		 * pages switch their button to "Open File".
		 */
		public void updateView_DownloadComplete(String downloadUrl) {
			ChatMessage msg = getMessageForUrl(downloadUrl);
			if (msg == null)
				return;
			if (msg.isImageFile()) {
				ArrayList<View> views = adapter.getViews(downloadUrl);
				for (View v : views) {
					if (v != null) {
						adapter.setupView(v, downloadUrl);
					}
				}
			} else {
				ArrayList<View> views = getViews(downloadUrl);
				for (View v : views) {
					if (v != null) {
						Button button = (Button) v.findViewById(R.id.button1);
						button.setText("Open File");
						v.findViewById(R.id.progressBar1).setVisibility(View.INVISIBLE);
					}
				}
			}
		}

		/**
		 * Image pages show the retry text, whose click listener set in setupView restarts the
		 * download; file pages relabel the button for a retry.
		 */
		public void updateView_DownloadError(String downloadUrl) {
			ChatMessage msg = getMessageForUrl(downloadUrl);
			if (msg == null)
				return;
			ArrayList<View> views = getViews(downloadUrl);

			if (msg.isImageFile()) {
				for (View v : views) {
					if (v != null) {
						ProgressBar pBar = (ProgressBar) v.findViewById(R.id.progressBar1);
						pBar.setVisibility(View.INVISIBLE);
						TextView tView = (TextView) v.findViewById(R.id.retryTextView);
						tView.setVisibility(View.VISIBLE);
					}
				}
			} else {
				for (View v : views) {
					if (v != null) {
						Button button = (Button) v.findViewById(R.id.button1);
						button.setText("Error! Retry Download");
						ProgressBar pBar = (ProgressBar) v.findViewById(R.id.progressBar1);
						pBar.setVisibility(View.INVISIBLE);
						pBar.setIndeterminate(true);

					}
				}
			}
		}

		/**
		 * Image pages show the local file decoded to at most 1024 pixels, or start the download at
		 * once with a spinner. File pages label their button by state: "Open File" when the file
		 * exists, "Cancel Download" when queued, otherwise "Download".
		 */
		private void setupView(View view, final ChatMessage msg) {
			final String name = getLocalFileName(msg);
			if (msg.isImageFile()) {
				final ProgressBar pBar = (ProgressBar) view.findViewById(R.id.progressBar1);
				TextView retryView = (TextView) view.findViewById(R.id.retryTextView);
				retryView.setVisibility(View.INVISIBLE);
				retryView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						httpService.downloadFile(msg.getFileDownloadUrl(), name);
					}
				});
				File f = msg.getFile();
				if (f == null || !f.exists()) {
					f = new File(prefs.getSaveLocation(), name);
				}
				if (f.exists()) {
					Bitmap b;
					PhotoView ph = (PhotoView) view.findViewById(R.id.photoView1);
					b = ImageUtils.decodeLocalBitmap(f.getAbsolutePath(), 1024, 0);
					if (b == null)
						Utils.log("Mira", "bitmap is null");
					ph.bindPhoto(b);
					ph.enableImageTransforms(true);
					pBar.setVisibility(View.GONE);
				} else {
					// Runs each time the page is built without a local file, including after
					// re-attach or delete rebuilds.
					httpService.downloadFile(msg.getFileDownloadUrl(), name);
					pBar.setVisibility(View.VISIBLE);
					pBar.setIndeterminate(true);
				}
				// A null caption hides the view so it takes no space under the photo.
				final TextView caption = (TextView) view.findViewById(R.id.caption);
				if (msg.getCaption() != null) {
					caption.setText(msg.getCaption());
				} else {
					caption.setVisibility(View.GONE);
				}
			} else {
				Button download = (Button) view.findViewById(R.id.button1);
				File f = msg.getFile();
				if (f == null || !f.exists())
					f = new File(prefs.getSaveLocation(), name);
				final ProgressBar pBar = (ProgressBar) view.findViewById(R.id.progressBar1);
				if (f.exists()) {
					download.setText("Open File");
					pBar.setVisibility(View.INVISIBLE);
				} else {
					if (httpService.isInQueue(msg.getFileDownloadUrl())) {
						download.setText("Cancel Download");
						pBar.setVisibility(View.VISIBLE);
					} else {
						download.setText("Download");
						pBar.setVisibility(View.INVISIBLE);
					}
				}
				// download button.
				download.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// State is re-read at click time, because the file may have finished
						// downloading since the page was set up.
						File f = msg.getFile();
						String name = getLocalFileName(msg);
						if (f == null || !f.exists()) {
							f = new File(prefs.getSaveLocation(), name);
						}
						if (f.exists()) {
							final Intent i = new Intent(Intent.ACTION_VIEW);
							i.setDataAndType(Uri.fromFile(getFile(msg)), msg.getMimeType());
							startActivity(Intent.createChooser(i, "Open file"));
						} else {
							// The same button toggles: a queued download is stopped, otherwise one
							// is started.
							if (httpService.isInQueue(msg.getFileDownloadUrl())) {
								httpService.stopDownload(msg.getFileDownloadUrl());
							} else {
								httpService.downloadFile(msg.getFileDownloadUrl(), name);
							}
						}
					}
				});

				// filename textview.
				TextView title = (TextView) view.findViewById(R.id.textView1);
				title.setText(getPageTitle(msg));

				// filesize textview.
				TextView filesize = (TextView) view.findViewById(R.id.textView2);
				// Formats the byte count as a readable size such as "1.5 MB".
				filesize.setText(Formatter.formatFileSize(ViewFilesActivity.this, msg.getFilesize()));
			}
		}

		private File getFile(ChatMessage msg) {
			File f = msg.getFile();
			if (f == null || !f.exists()) {
				f = new File(prefs.getSaveLocation(), getLocalFileName(msg));
			}
			return f;
		}

		/**
		 * Keeps only the last path component so the local file lands directly in the save
		 * location; "docs/a.pdf" becomes "a.pdf", and "." or ".." become "_".
		 */
		private String getLocalFileName(ChatMessage msg) {
			String base = new File(msg.getFileName()).getName();
			return "..".equals(base) || ".".equals(base) ? "_" : base;
		}

		@Override
		public int getItemPosition(Object object) {
			// Makes the pager destroy and recreate every page on notifyDataSetChanged, so
			// positions stay consistent with msgs after a delete.
			return POSITION_NONE;
		}

		@Override
		public Object instantiateItem(View collection, int position) {
			ChatMessage msg = msgs.get(position);
			View view;
			String name = msg.getFileName();
			Utils.log("Mira", "name:" + msg.getFileName() + ": isimage:" + FileUtils.Mime.isImage(name));
			if (FileUtils.Mime.isImage(name)) {
				view = mInflater.inflate(R.layout.activity_viewfiles_page_photo, null);
				setupView(view, msg);
				view.setTag(msg);
			} else {
				view = mInflater.inflate(R.layout.activity_viewfiles_page_generic, null);
				setupView(view, msg);
				view.setTag(msg);
			}
			// Registered by position so URL callbacks and onTouchIntercept can reach the live
			// view.
			views.put(position, view);
			((PhotoViewPager) collection).addView(view);
			return view;
		}

		@Override
		public void destroyItem(View collection, int position, Object view) {
			// Dropping the entry keeps getView returning null for pages the pager has discarded.
			views.remove(position);
			((PhotoViewPager) collection).removeView((View) view);
		}

		@Override
		public String getPageTitle(int position) {
			return getPageTitle(msgs.get(position));
		}

		private String getPageTitle(ChatMessage msg) {
			return msg.getCaption() != null ? msg.getCaption() : msg.getFileName();
		}

		public CharSequence getPageSubTitle(int position) {
			// Message time in milliseconds, shown relative to now, for example "2 hours ago".
			return DateUtils.getRelativeTimeSpanString(ViewFilesActivity.this, msgs.get(position).date.getTime(), true);
		}

		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
		}
	}

	/**
	 * Caches a row's avatar and name views so recycled rows skip findViewById.
	 */
	static class DrawerListViewHolder {
		public ImageView chatType;
		public TextView name;
	}

	/**
	 * Rows of the forward dialog; row positions match the users list used in the click handler.
	 */
	private class InviteUsersAdapter extends BaseAdapter {

		private LayoutInflater mInflater;
		private ArrayList<ChatUser> data;

		public InviteUsersAdapter(LayoutInflater mInflater, ArrayList<ChatUser> data) {
			this.mInflater = mInflater;
			this.data = data;
		}

		@Override
		public int getCount() {
			return data != null ? data.size() : 0;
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
			// A new row is inflated and given a holder; a recycled row reuses the holder stored in
			// its tag.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.activity_chat_new_invite_muc_autocomplete, null);
				holder = new DrawerListViewHolder();

				holder.name = (TextView) convertView.findViewById(R.id.textView1);
				holder.name.setTextColor(Color.LTGRAY);

				holder.chatType = (ImageView) convertView.findViewById(R.id.imageView1);

				convertView.setTag(holder);
			} else {
				holder = (DrawerListViewHolder) convertView.getTag();
			}
			ChatUser chat = data.get(position);
			holder.name.setText(chat.getDisplayName());
			ThumbnailImageLoader.DisplayImage(chat.getUserAvatarUrl(), holder.chatType, R.drawable.ic_drawer_single_user_chat);
			return convertView;
		}

	}
}
