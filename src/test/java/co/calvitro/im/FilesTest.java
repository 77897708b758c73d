package co.calvitro.im;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;

import co.calvitro.im.database.ChatsDb;
import co.calvitro.im.database.PrefManager;
import co.calvitro.im.helpers.HttpHelper;
import co.calvitro.im.helpers.ProgressHttpEntityWrapper;
import co.calvitro.im.objects.ChatMessage;
import co.calvitro.im.services.HttpFileTransferService;
import co.calvitro.im.xep.FileExtension;
import co.calvitro.im.xep.FileExtensionProvider;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

import javax.imageio.ImageIO;

import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

/**
 * Sending a picked file, receiving image and file rows, ViewFilesActivity (downloads, opens,
 * shares and deletes a file), the toolbar's attach list, progress for a file page not built; the
 * FileExtension XML rule and HttpFileTransferService's save-folder and stop rules.
 */
public class FilesTest extends AppTest {

	@Test
	@Config(qualifiers = "h2000dp")
	public void sendPickedPhotoReceiveFilesDownloadAndOpen() throws Exception {
		String me = Host.loggedIn();
		String peerName = Host.register(Host.newName("peer"), "pw");
		XMPPTCPConnection peer = Host.peer(peerName, "pw");
		final LinkedBlockingQueue<Message> got = new LinkedBlockingQueue<Message>();
		peer.addAsyncStanzaListener(new StanzaListener() {
			public void processPacket(Stanza s) {
				if (((Message) s).getExtension(FileExtensionProvider.NAMESPACE) != null)
					got.add((Message) s);
			}
		}, MessageTypeFilter.CHAT);
		final ChatActivity chat = Robolectric.buildActivity(ChatActivity.class).setup().get();

		// The peer's app uploads a text file and a photo, and sends them: file, photo, file again.
		File dir = Host.app().getCacheDir();
		File notes = new File(dir, "notes.txt");
		Files.write(notes.toPath(), new byte[20000]);
		File pic = new File(dir, "pic.png");
		ImageIO.write(new BufferedImage(320, 200, BufferedImage.TYPE_INT_RGB), "png", pic);
		final String meJid = me + "@chat.example", peerJid = peerName + "@chat.example";
		String notesUrl = upload(peerJid, meJid, notes), picUrl = upload(peerJid, meJid, pic);
		// One at a time, as a user sends them; the peer shows in the drawer once.
		ListView drawer = (ListView) chat.findViewById(R.id.left_drawer);
		receive(peer, fileMessage(meJid, notesUrl, "notes.txt", notes.length()), peerJid, drawer, 1);
		receive(peer, fileMessage(meJid, picUrl, "pic.png", pic.length()), peerJid, drawer, 2);
		receive(peer, fileMessage(meJid, notesUrl, "notes.txt", notes.length()), peerJid, drawer, 3);
		// Tapping it opens its page: file, photo with its thumbnail, file.
		drawer.performItemClick(null, 0, 0);
		final RecyclerView list = (RecyclerView) chat.findViewById(R.id.recyclerView1);
		Host.waitFor("three rows, the photo's with its thumbnail", new Callable<Boolean>() {
			public Boolean call() {
				if (list.getAdapter().getItemCount() < 3 || row(list, 1) == null)
					return false;
				ImageView thumb = (ImageView) row(list, 1).findViewById(R.id.file_thumb);
				return thumb.getDrawable() instanceof BitmapDrawable
						&& ((BitmapDrawable) thumb.getDrawable()).getBitmap().getWidth() == 160;
			}
		});

		// Toolbar attach list (no anchor): the title row does nothing; each other row opens its
		// own picker (Photo, Camera: none on this device, Music, Video, File) and closes the list.
		String[] asks = { null, "image/*", null, "audio/*", "video/*", "*/*" };
		IntentForResult pick = null;
		for (int i = 0; i < asks.length; i++) {
			chat.onOptionsItemSelected(new RoboMenuItem(R.id.attach_files));
			AlertDialog popup = (AlertDialog) ShadowDialog.getLatestDialog();
			((ListView) shadowOf(popup).getView()).performItemClick(null, i, i);
			IntentForResult asked = shadowOf(chat).getNextStartedActivityForResult();
			assertEquals(i == 0, popup.isShowing());
			assertEquals(asks[i], asked == null ? null : ((Intent) asked.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
			popup.dismiss();
			if (i == 1)
				pick = asked;
		}

		// The picked photo is uploaded with progress and reaches the peer as a file message.
		shadowOf(chat).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pic)));
		Host.waitFor("the peer gets the photo", new Callable<Boolean>() {
			public Boolean call() {
				return !got.isEmpty();
			}
		});
		Message m = got.poll();
		FileExtension ext = m.getExtension("file", FileExtensionProvider.NAMESPACE);
		assertEquals("pic.png", ext.getName());
		assertEquals(m.getBody(), ext.getUrl());
		assertArrayEquals(Files.readAllBytes(pic.toPath()), download(ext.getUrl()));
		ChatMessage sent = (ChatMessage) row(list, 3).findViewById(R.id.file_thumb).getTag(R.id.button2);
		assertEquals(100, sent.getProgress());

		// Tapping the first file row opens the viewer on it; Download fetches it, while the
		// same file's third page is not built; then Open File opens the downloaded copy.
		bindFileService();
		row(list, 0).findViewById(R.id.file_thumb).performClick();
		IntentForResult view = shadowOf(chat).getNextStartedActivityForResult();
		final ViewFilesActivity viewer = Host.next(ViewFilesActivity.class);
		Host.waitFor("the file's page", new Callable<Boolean>() {
			public Boolean call() {
				return viewer.findViewById(R.id.button1) != null;
			}
		});
		final Button button = (Button) viewer.findViewById(R.id.button1);
		assertEquals("Download", button.getText().toString());
		button.performClick();
		Host.waitFor("the download", new Callable<Boolean>() {
			public Boolean call() {
				return button.getText().toString().equals("Open File");
			}
		});
		File saved = new File(PrefManager.getInstance(Host.app()).getSaveLocation(), "notes.txt");
		assertArrayEquals(Files.readAllBytes(notes.toPath()), Files.readAllBytes(saved.toPath()));
		button.performClick();
		Intent open = shadowOf(viewer).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals(Uri.fromFile(saved), open.getData());
		// Share hands on the downloaded file.
		viewer.onOptionsItemSelected(new RoboMenuItem(R.id.menu_share));
		Intent share = shadowOf(viewer).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Uri.fromFile(saved), share.getParcelableExtra(Intent.EXTRA_STREAM));

		// Delete drops the message; back hands its id to the chat page, which drops the row.
		long id = ChatsDb.getInstance(Host.app()).getAllMediaMessages(peerJid).get(0).databaseId;
		viewer.onOptionsItemSelected(new RoboMenuItem(R.id.menu_delete));
		viewer.onBackPressed();
		assertEquals(id, shadowOf(viewer).getResultIntent().getLongArrayExtra("deletedMessagesDatabaseId")[0]);
		assertEquals(3, ChatsDb.getInstance(Host.app()).getAllMediaMessages(peerJid).size());
		shadowOf(chat).receiveResult(view.intent, shadowOf(viewer).getResultCode(), shadowOf(viewer).getResultIntent());
		assertEquals(3, list.getAdapter().getItemCount());
	}

	@Test
	public void fileExtensionXmlRoundTrip() throws Exception {
		FileExtension out = new FileExtension();
		out.setName("a&b \"c\" <d>.png");
		out.setUrl("http://files.example/xmpp/upload/k1?x=1&y=2");
		out.setSize(1234);
		out.setThumbUrl("http://files.example/t.png");
		FileExtension in = new FileExtensionProvider().parse(PacketParserUtils.getParserFor(out.toXML().toString()));
		assertEquals(out.getName(), in.getName());
		assertEquals(out.getUrl(), in.getUrl());
		assertEquals(1234, in.getSize());
		assertEquals(out.getThumbUrl(), in.getThumbUrl());
		// An empty caption comes back absent, so rows show the file name.
		assertNull(in.getCaption());
		// A peer that leaves out size and thumb.
		in = new FileExtensionProvider().parse(PacketParserUtils.getParserFor(
				"<file xmlns='swap:xmpp:file' name='n.txt' url='u' caption='null'/>"));
		assertEquals(0, in.getSize());
		assertNull(in.getThumbUrl());
		assertNull(in.getCaption());
	}

	@Test
	public void downloadRefusesNamesLeavingTheSaveFolderAndErrorPagesAndStopsWithoutError() throws Exception {
		final HttpFileTransferService files = Robolectric.buildService(HttpFileTransferService.class).create().get();
		final List<String> events = new CopyOnWriteArrayList<String>();
		final boolean[] stopOnProgress = { false };
		files.setListener((HttpFileTransferService.FileTransferListener) java.lang.reflect.Proxy.newProxyInstance(
				getClass().getClassLoader(), new Class<?>[] { HttpFileTransferService.FileTransferListener.class },
				new java.lang.reflect.InvocationHandler() {
					public Object invoke(Object p, java.lang.reflect.Method m, Object[] a) {
						if (!m.getName().equals("onDownloadUpdate"))
							events.add(m.getName());
						else if (stopOnProgress[0])
							files.stopDownload((String) a[0]);
						return null;
					}
				}));
		File save = PrefManager.getInstance(Host.app()).getSaveLocation();
		String url = "http://files.example/xmpp/upload/none";
		files.downloadFile(url, "../x");
		files.downloadFile(url, "../" + save.getName() + "2/x");
		assertEquals(List.of("onDownloadStarted", "onDownloadError", "onDownloadStarted", "onDownloadError"), events);
		assertFalse(files.isInQueue(url));
		// The server has no such file: an error, and nothing saved.
		files.downloadFile(url, "none");
		Host.waitFor("the error", () -> !files.isInQueue(url));
		assertEquals(List.of("onDownloadStarted", "onDownloadError"), events.subList(4, 6));
		assertFalse(new File(save, "none").exists());

		// Stopped while it reads: reported as stopped only, and it can start again.
		File big = new File(Host.app().getCacheDir(), "big.bin");
		Files.write(big.toPath(), new byte[500000]);
		final String bigUrl = upload("a@chat.example", "b@chat.example", big);
		events.clear();
		stopOnProgress[0] = true;
		files.downloadFile(bigUrl, "big.bin");
		Host.waitFor("the download stopped", new Callable<Boolean>() {
			public Boolean call() {
				return !files.isInQueue(bigUrl);
			}
		});
		Host.idle(100);
		assertEquals(List.of("onDownloadStarted", "onDownloadStopped"), events);
		stopOnProgress[0] = false;
		files.downloadFile(bigUrl, "big.bin");
		Host.waitFor("the download again", new Callable<Boolean>() {
			public Boolean call() {
				return events.contains("onDownloadComplete");
			}
		});
		assertArrayEquals(Files.readAllBytes(big.toPath()), Files.readAllBytes(new File(save, "big.bin").toPath()));
	}

	@Test
	public void pageDeletedWhileItsDownloadRunsTakesNoLaterReport() throws Exception {
		// The viewer's only page is deleted right after Download is tapped.
		Host.loggedIn();
		File doc = new File(Host.app().getCacheDir(), "doc.bin");
		Files.write(doc.toPath(), new byte[300000]);
		String url = upload("a@chat.example", "dan@chat.example", doc);
		ChatMessage msg = ChatMessage.createFileMessage(new File("/sdcard/doc.bin"), null, "dan@chat.example", Message.Type.chat);
		msg.setHttpUrl(url);
		long id = ChatsDb.getInstance(Host.app()).addMessage(msg);
		HttpFileTransferService files = bindFileService();
		ViewFilesActivity viewer = Robolectric.buildActivity(ViewFilesActivity.class,
				new Intent().putExtra("jid", "dan@chat.example").putExtra("databaseId", id)).setup().get();
		Host.waitFor("the file's page", () -> viewer.findViewById(R.id.button1) != null);
		viewer.findViewById(R.id.button1).performClick();
		viewer.onOptionsItemSelected(new RoboMenuItem(R.id.menu_delete));
		Host.waitFor("the download", () -> !files.isInQueue(url));
		Host.idle(200);
		assertTrue(viewer.isFinishing());
	}

	/** Creates the file transfer service and hands its binder to bindService, as Android does. */
	private static HttpFileTransferService bindFileService() {
		HttpFileTransferService files = Robolectric.buildService(HttpFileTransferService.class).create().get();
		shadowOf(Host.app()).setComponentNameAndServiceForBindServiceForIntent(new Intent(Host.app(), HttpFileTransferService.class),
				new ComponentName(Host.app(), HttpFileTransferService.class), files.onBind(null));
		return files;
	}

	/** The peer sends a message; the app stores it as the peer's count-th file, the peer in its drawer. */
	private static void receive(XMPPTCPConnection peer, Message m, final String peerJid, final ListView drawer,
			final int count) throws Exception {
		peer.sendStanza(m);
		Host.waitFor("file " + count + " stored", new Callable<Boolean>() {
			public Boolean call() {
				return ChatsDb.getInstance(Host.app()).getAllMediaMessages(peerJid).size() == count
						&& drawer.getAdapter().getCount() == 1;
			}
		});
	}

	private static android.view.View row(RecyclerView list, int position) {
		RecyclerView.ViewHolder h = list.findViewHolderForAdapterPosition(position);
		return h == null ? null : h.itemView;
	}

	private static String upload(String from, String to, File f) {
		return HttpHelper.getInstance().sendFile(from, to, f, new ProgressHttpEntityWrapper.ProgressCallback() {
			public void progress(long total, long done) {
			}
		});
	}

	private static byte[] download(String url) throws Exception {
		return new java.net.URL(url).openStream().readAllBytes();
	}

	private static Message fileMessage(String to, String url, String name, long size) {
		Message m = new Message(to, Message.Type.chat);
		m.setBody(url);
		FileExtension ext = new FileExtension();
		ext.setName(name);
		ext.setUrl(url);
		ext.setSize(size);
		// As the peer's app fills it: the path on the peer's device.
		ext.setLocal("/storage/emulated/0/Download/" + name);
		m.addExtension(ext);
		return m;
	}
}
