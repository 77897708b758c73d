package co.calvitro.im.helpers;

import co.calvitro.im.extras.Utils;

import com.dalsanex.http.HttpUtils;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * Plain page requests (through HttpUtils) and the file upload for file messages. The upload
 * server answers with the plain-text URL of the stored file, whose last path segment is the
 * storage key.
 */
public class HttpHelper {

	private static final String UPLOAD_URL = "http://files.example/xmpp/upload/upload.php";
	private static final ContentType TEXT = ContentType.create("text/plain", "UTF-8");

	private static HttpHelper instance;

	/**
	 * Files whose upload is running.
	 */
	private final Set<File> uploading = Collections.synchronizedSet(new HashSet<File>());

	public static synchronized HttpHelper getInstance() {
		if (instance == null)
			instance = new HttpHelper();
		return instance;
	}

	public static String getPage(String url) {
		return HttpUtils.getStaticPage(url);
	}

	public static String postdata(String url, HashMap<String, String> data) {
		return HttpUtils.postData(url, data);
	}

	/**
	 * DefaultHttpClient, as HttpFileTransferService uses: HttpClientBuilder trips over the older
	 * org.apache.http.conn.ssl classes that android.jar carries.
	 */
	private static DefaultHttpClient getHttpClient() {
		HttpParams params = new BasicHttpParams();
		params.setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
		HttpConnectionParams.setConnectionTimeout(params, 10000);
		return new DefaultHttpClient(params);
	}

	/**
	 * Posts the file with the sender and recipient JIDs as a multipart form, reporting progress
	 * to callback. Blocks until the server answers; returns the URL of the stored file, or null
	 * when the upload failed.
	 */
	public String sendFile(String fromJid, String toJid, File file,
			ProgressHttpEntityWrapper.ProgressCallback callback) {
		uploading.add(file);
		DefaultHttpClient client = getHttpClient();
		try {
			MultipartEntityBuilder builder = MultipartEntityBuilder.create();
			builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
			builder.addTextBody("from", fromJid, TEXT);
			builder.addTextBody("to", toJid, TEXT);
			builder.addBinaryBody("file", file, ContentType.DEFAULT_BINARY, file.getName());
			HttpPost post = new HttpPost(UPLOAD_URL);
			post.setEntity(new ProgressHttpEntityWrapper(builder.build(), callback));
			HttpResponse response = client.execute(post);
			String body = EntityUtils.toString(response.getEntity(), "UTF-8");
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				Utils.log("HttpHelper", "upload failed: " + response.getStatusLine());
				return null;
			}
			body = body.trim();
			return body.length() > 0 ? body : null;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			uploading.remove(file);
			client.getConnectionManager().shutdown();
		}
	}

	public boolean isUploading(File file) {
		return uploading.contains(file);
	}
}
