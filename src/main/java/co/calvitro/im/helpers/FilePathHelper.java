/*
 * getPath decides which content Uri and selection to query, and getDataColumn reads the DATA
 * column of the first row it returns. Document Uris from the media and downloads providers are
 * first mapped to the MediaStore or downloads Uri they stand for.
 */
package co.calvitro.im.helpers;

import android.annotation.SuppressLint;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

/**
 * Turns a Uri handed back by a picker into a file path: file Uris directly, content Uris through
 * the provider's data column (including the media and downloads document providers). Returns null
 * when no path is known.
 */
public class FilePathHelper {

	@SuppressLint("NewApi")
	public static String getPath(Context context, Uri uri) {
		if ("file".equalsIgnoreCase(uri.getScheme()))
			return uri.getPath();
		if (!"content".equalsIgnoreCase(uri.getScheme()))
			return null;

		// DocumentsContract exists only from KITKAT, so older platforms and non-document Uris go
		// straight to the plain query at the end.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
				&& DocumentsContract.isDocumentUri(context, uri)) {
			String docId = DocumentsContract.getDocumentId(uri);
			if ("com.android.providers.media.documents".equals(uri.getAuthority())) {
				// document ids look like "image:42"
				String[] split = docId.split(":");
				Uri contentUri;
				// Any other media type gives null instead of a query.
				if ("image".equals(split[0]))
					contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
				else if ("video".equals(split[0]))
					contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
				else if ("audio".equals(split[0]))
					contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
				else
					return null;
				// split[1] is the row id, so "image:42" queries the Images table with _id=42.
				return getDataColumn(context, contentUri, MediaStore.MediaColumns._ID + "=?",
						new String[] { split[1] });
			} else if ("com.android.providers.downloads.documents".equals(uri.getAuthority())) {
				// Long.parseLong throws NumberFormatException if the downloads document id is not
				// a plain number.
				Uri contentUri = ContentUris.withAppendedId(
						Uri.parse("content://downloads/public_downloads"), Long.parseLong(docId));
				return getDataColumn(context, contentUri, null, null);
			}
		}
		// Document Uris from other providers also end up here and are queried as they are.
		return getDataColumn(context, uri, null, null);
	}

	private static String getDataColumn(Context context, Uri uri, String selection,
			String[] selectionArgs) {
		String[] projection = { MediaStore.MediaColumns.DATA };
		Cursor cursor = context.getContentResolver().query(uri, projection, selection,
				selectionArgs, null);
		if (cursor == null)
			return null;
		try {
			// An empty cursor gives null, and a cursor without the DATA column makes
			// getColumnIndexOrThrow throw.
			if (cursor.moveToFirst())
				return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
			return null;
		} finally {
			cursor.close();
		}
	}
}
