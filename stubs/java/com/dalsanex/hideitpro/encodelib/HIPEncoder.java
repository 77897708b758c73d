/*
 * A small replacement for the maker's name-encoding library for its hiding app
 * (com.dalsanex.hideitpro.encodelib), written from this app's calls. The hiding app's file name
 * encoding is unknown, so this contains no decoder: every name is returned unchanged.
 */
package com.dalsanex.hideitpro.encodelib;

public class HIPEncoder {

	/**
	 * Returns the name as it is; no encoded form is recognised.
	 */
	public static String decodeNameNewOnly(String name) {
		return name;
	}
}
