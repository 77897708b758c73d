/*
 * A small replacement for the maker's rating prompt library (com.dalsanex.rate), written from this
 * app's calls. Each construction counts one launch; once the count reaches the given number it
 * asks the user to rate the app in the store. Rating or declining ends it for good, "Later" starts
 * the count again. Texts and icon come from the given com.dalsanex.rate.R.
 */
package com.dalsanex.rate;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

public class MarketRating {

	private static final String PREFS_NAME = "market_rating";
	private static final String KEY_LAUNCHES = "launches";
	private static final String KEY_DONE = "done";

	private final Context context;
	private final SharedPreferences prefs;

	/**
	 * Counts this launch and shows the prompt when the count has reached launches; context must
	 * be an Activity, since the prompt is a dialog.
	 */
	public MarketRating(Context context, int launches) {
		this.context = context;
		this.prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs.getBoolean(KEY_DONE, false))
			return;
		int count = prefs.getInt(KEY_LAUNCHES, 0) + 1;
		prefs.edit().putInt(KEY_LAUNCHES, count).apply();
		if (count >= launches)
			showDialog();
	}

	private void showDialog() {
		new AlertDialog.Builder(context)
				.setTitle(R.string.app_name)
				.setIcon(R.drawable.icon)
				.setMessage(R.string.marketRatingMessage)
				.setPositiveButton("Rate", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						setDone();
						openStore();
					}
				})
				.setNeutralButton("Later", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Asks again after another round of launches.
						prefs.edit().putInt(KEY_LAUNCHES, 0).apply();
					}
				})
				.setNegativeButton("No thanks", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						setDone();
					}
				})
				.show();
	}

	private void setDone() {
		prefs.edit().putBoolean(KEY_DONE, true).apply();
	}

	/**
	 * Opens the store app's page for this package, or the web page when no store app is there.
	 */
	private void openStore() {
		String pkg = context.getPackageName();
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkg));
		if (intent.resolveActivity(context.getPackageManager()) == null)
			intent = new Intent(Intent.ACTION_VIEW,
					Uri.parse("https://play.google.com/store/apps/details?id=" + pkg));
		context.startActivity(intent);
	}
}
