/*
 * Counts a request body's bytes as they are written: writeTo gives the wrapped entity a counting
 * stream around the client's output, and each write reports the running total and the content
 * length to the callback.
 */
package co.calvitro.im.helpers;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.entity.HttpEntityWrapper;

/**
 * Wraps a request entity and reports, while it is written out, how many of its bytes have gone.
 */
public class ProgressHttpEntityWrapper extends HttpEntityWrapper {

	public interface ProgressCallback {
		void progress(long totalBytes, long uploadedBytes);
	}

	private final ProgressCallback callback;

	public ProgressHttpEntityWrapper(HttpEntity entity, ProgressCallback callback) {
		super(entity);
		this.callback = callback;
	}

	@Override
	public void writeTo(OutputStream out) throws IOException {
		// The total is the wrapped entity's content length, which is negative when that length is
		// unknown.
		super.writeTo(new ProgressOutputStream(out, getContentLength()));
	}

	private class ProgressOutputStream extends FilterOutputStream {

		private final long totalBytes;
		private long uploadedBytes;

		ProgressOutputStream(OutputStream out, long totalBytes) {
			super(out);
			this.totalBytes = totalBytes;
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			out.write(b, off, len);
			// Counted only after the underlying write returns, so a write that throws is never
			// reported. The callback must be non-null and runs on the thread doing the upload.
			uploadedBytes += len;
			callback.progress(totalBytes, uploadedBytes);
		}

		@Override
		public void write(int b) throws IOException {
			out.write(b);
			uploadedBytes++;
			callback.progress(totalBytes, uploadedBytes);
		}
	}
}
