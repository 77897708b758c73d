/*
 * A small replacement for the maker's file utility library (com.dalsanex.fileutils), written from
 * this app's calls: only the nested Mime helper, which tells a file's MIME type from the extension
 * of its name.
 */
package com.dalsanex.fileutils;

import android.webkit.MimeTypeMap;

import java.util.HashMap;
import java.util.Locale;

public class FileUtils {

	public static class Mime {

		private static final String DEFAULT_TYPE = "application/octet-stream";
		private static final HashMap<String, String> TYPES = new HashMap<String, String>();

		static {
			TYPES.put("jpg", "image/jpeg");
			TYPES.put("jpeg", "image/jpeg");
			TYPES.put("png", "image/png");
			TYPES.put("gif", "image/gif");
			TYPES.put("bmp", "image/bmp");
			TYPES.put("webp", "image/webp");
			TYPES.put("mp3", "audio/mpeg");
			TYPES.put("m4a", "audio/mp4");
			TYPES.put("aac", "audio/aac");
			TYPES.put("ogg", "audio/ogg");
			TYPES.put("wav", "audio/x-wav");
			TYPES.put("amr", "audio/amr");
			TYPES.put("mp4", "video/mp4");
			TYPES.put("3gp", "video/3gpp");
			TYPES.put("mkv", "video/x-matroska");
			TYPES.put("webm", "video/webm");
			TYPES.put("avi", "video/x-msvideo");
			TYPES.put("txt", "text/plain");
			TYPES.put("html", "text/html");
			TYPES.put("htm", "text/html");
			TYPES.put("pdf", "application/pdf");
			TYPES.put("zip", "application/zip");
			TYPES.put("apk", "application/vnd.android.package-archive");
			TYPES.put("doc", "application/msword");
			TYPES.put("docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document");
			TYPES.put("xls", "application/vnd.ms-excel");
			TYPES.put("xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
			TYPES.put("ppt", "application/vnd.ms-powerpoint");
			TYPES.put("pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation");
		}

		/**
		 * MIME type for a file name by its extension ("photo.JPG" gives "image/jpeg"); names the
		 * table and the platform do not know give "application/octet-stream".
		 */
		public static String getMimeType(String name) {
			String ext = getExtension(name);
			if (ext.length() == 0)
				return DEFAULT_TYPE;
			String type = TYPES.get(ext);
			if (type == null)
				type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
			return type != null ? type : DEFAULT_TYPE;
		}

		/**
		 * True when the name's extension maps to an image/* type.
		 */
		public static boolean isImage(String name) {
			return getMimeType(name).startsWith("image/");
		}

		/**
		 * Lower-case text after the last dot of the name, or "" when there is none.
		 */
		private static String getExtension(String name) {
			if (name == null)
				return "";
			int dot = name.lastIndexOf('.');
			if (dot < 0 || dot == name.length() - 1)
				return "";
			return name.substring(dot + 1).toLowerCase(Locale.US);
		}
	}
}
