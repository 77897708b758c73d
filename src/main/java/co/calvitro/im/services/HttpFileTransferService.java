/*
 * Downloads files over HTTP into the PrefManager save folder, one task per URL on a thread pool,
 * and reports through a single FileTransferListener set by a bound client. requestsMap holds the
 * pending HttpGet per URL: downloadFile adds it, the worker removes it when done or failed, and
 * stopDownload aborts it. Bytes go to a ".part" file that is renamed to the target name only after
 * the whole body is read. setListener must be called before downloadFile or stopDownload, since
 * both call the listener directly.
 */
package co.calvitro.im.services;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import co.calvitro.im.database.PrefManager;
import co.calvitro.im.extras.Utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class HttpFileTransferService extends Service {

	private final IBinder mBinder = new LocalBinder();
	private FileTransferListener listener;
	/**
	 * A URL present here is queued or downloading, which stops a second downloadFile for the same
	 * URL from starting another request.
	 */
	private ConcurrentHashMap<String, HttpGet> requestsMap = new ConcurrentHashMap<String, HttpGet>();
	private PrefManager prefs;
	/**
	 * Each download runs on its own thread, reusing idle ones, with no cap on how many run at
	 * once.
	 */
	private ExecutorService downloadThread = Executors.newCachedThreadPool();
	
	public interface FileTransferListener
	{
		public void onDownloadUpdate(String url, long totalBytes, long downloadedBytes);
		public void onDownloadStopped(String url);
		public void onDownloadComplete(String url);
		public void onDownloadError(String url);
		public void onDownloadStarted(String url);
		public void onUploaded(String url);
	}
	
	public class LocalBinder extends Binder {
		public HttpFileTransferService getService() {
            // Return this service instance so clients can call its public methods
            return HttpFileTransferService.this;
        }
    }
	
	@Override
	public IBinder onBind(Intent arg0) {
		return mBinder;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Asks the system to recreate the service after it is killed; the start intent carries
		// nothing read here.
		return START_STICKY;
	}
	
	@Override
	public void onCreate() {
		Utils.log("Marlo", "http service created");
		prefs = PrefManager.getInstance(this);
	}
	
	/**
	 * A new client per download, with a 1000 ms limit on establishing the connection.
	 */
	private static DefaultHttpClient getHttpClient()
	{
		HttpParams params = new BasicHttpParams();
		params.setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
		HttpConnectionParams.setConnectionTimeout(params, 1000);
		return new DefaultHttpClient(params);
	}
	
	public void setListener(FileTransferListener l)
	{
		listener = l;
	}
	
	/**
	 * The listener gets onDownloadStarted first, then error if the path escapes the folder,
	 * complete if the file exists, or later, from the worker thread, updates followed by complete
	 * or error; a URL already queued gets only the start callback.
	 */
	public void downloadFile(final String url, final String filename)
	{
		Utils.log("Marlo", url);
		listener.onDownloadStarted(url);
		final File f = new File(prefs.getSaveLocation(), filename);
		// Canonical paths resolve "..", so a filename such as "../x" lands outside the save folder
		// and is rejected before any request.
		if (!isInsideFolder(new File(prefs.getSaveLocation(), "."), f)) {
			listener.onDownloadError(url);
			return;
		}
		if (f.exists()) {
			listener.onDownloadComplete(url);
		} else if (!f.exists() && !requestsMap.containsKey(url)){
			requestsMap.put(url, new HttpGet(url));
			downloadThread.execute(new Runnable() {
				
				@Override
				public void run() {
					BufferedInputStream inputStream = null;
					OutputStream outputStream = null;
					HttpEntity entity = null;
					try {
						DefaultHttpClient httpClient = getHttpClient();
						// Checked again on the worker thread because the file may have appeared,
						// or the entry gone, since queueing; then nothing is fetched but
						// completion is still reported.
						if (!f.exists() && requestsMap.containsKey(url)) {
							File temp = new File(f.getAbsolutePath()+".part");
							temp.getParentFile().mkdirs();
							Utils.log("Marlo", temp.getAbsolutePath());
							HttpGet request = requestsMap.get(url);
							HttpResponse response = httpClient.execute(request);
							entity = response.getEntity();
							// An error page is not the file: it goes to the error path below.
							if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
								throw new IOException(response.getStatusLine().toString());
							inputStream = new BufferedInputStream(entity.getContent());
							outputStream = new FileOutputStream(temp);
							// The length is -1 when the server sends none, so listeners must
							// accept a negative total.
							long total = entity.getContentLength();
							long downloaded = 0;
							int count = 0;
							byte[] data = new byte[8192];
							while ((count = inputStream.read(data)) != -1)
							{
								downloaded += count;
								outputStream.write(data, 0, count);
								// Fires on the worker thread once per read; if each read fills the
								// 8192-byte buffer, a 20000-byte body reports 8192, 16384 and
								// 20000.
								listener.onDownloadUpdate(url, total, downloaded);
							}
							outputStream.flush();
							outputStream.close();
							inputStream.close();
							// Renaming only after the full read means the target name holds a
							// finished file, which is why the exists checks treat it as complete.
							temp.renameTo(f);
							entity.consumeContent();
						}
						requestsMap.remove(url);
						listener.onDownloadComplete(url);
						return;
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						if (inputStream != null) {
							try {
								inputStream.close();
							} catch (IOException e1) {
							}
						}
						
						if (outputStream != null) {
							try {
								outputStream.close();
							} catch (IOException e1) {
							}
						}
						
						if (entity != null) {
							try {
								entity.consumeContent();
							} catch (Exception e1) {
							}
						}
					}
					// A request that stopDownload aborted has been reported as stopped already.
					if (!requestsMap.remove(url).isAborted())
						listener.onDownloadError(url);
				}
			});
		}
	}
	
	/**
	 * Appending the separator stops a sibling such as "files2/a" from passing as inside "files";
	 * the "." added to the base is dropped by the canonical form.
	 */
	private static boolean isInsideFolder(File base, File target)
	{
		try {
			String basePath = base.getCanonicalPath();
			if (!basePath.endsWith(File.separator)) {
				basePath += File.separator;
			}
			return target.getCanonicalPath().startsWith(basePath);
		} catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * Aborting makes the running read throw; the worker then drops the entry without reporting
	 * an error, so the url can be downloaded again.
	 */
	public void stopDownload(String url)
	{
		// A URL not in the map is still reported as stopped.
		if (requestsMap.containsKey(url))
		{
			HttpGet request = requestsMap.get(url);
			request.abort();
		}
		listener.onDownloadStopped(url);
	}
	
	/**
	 * True from when downloadFile queues the URL until its worker finishes or fails.
	 */
	public boolean isInQueue(String url)
	{
		return requestsMap.containsKey(url);
	}
}
