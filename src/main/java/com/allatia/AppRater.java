/*
 * Keeps launch and rating state in the private preferences file "apprater". start counts launches
 * and stamps the first one; setPromptThresholds compares both against its limits and shows a
 * three-button dialog. rateApp or the No button sets dontshowagain, which silences every later
 * check. All state sits in static fields and preferences, and start must run first because it sets
 * the activity the other calls use.
 */
package com.allatia;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

/**
 * Counts launches and days since the first launch, and asks the player to rate the game once the
 * thresholds are met, until the player has rated or declined.
 */
public class AppRater {

	/**
	 * A long, so days * DAY_MILLIS is computed in long arithmetic: 3 days gives 259,200,000.
	 */
	private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

	private static Activity activity;

	private static SharedPreferences preferences() {
		return activity.getSharedPreferences("apprater", Activity.MODE_PRIVATE);
	}

	/**
	 * Counts this launch and remembers the first launch's time.
	 */
	public static void start(Activity parent) {
		activity = parent;
		SharedPreferences settings = preferences();
		SharedPreferences.Editor editor = settings.edit();
		editor.putLong("launchcount", settings.getLong("launchcount", 0) + 1);
		// Only the first launch stamps the time, since 0 means never stamped; later launches keep
		// it.
		if (settings.getLong("firstlaunch", 0) == 0)
			editor.putLong("firstlaunch", System.currentTimeMillis());
		// commit writes synchronously, so the new count is stored before any check reads it.
		editor.commit();
	}

	/**
	 * Asks on the UI thread once at least that many launches and days have passed.
	 */
	public static void setPromptThresholds(int days, int launches) {
		SharedPreferences settings = preferences();
		// Skips when the player opted out, when fewer launches were counted, or before firstlaunch
		// plus the day limit. With limits of 3 days and 5 launches, a fifth launch three days
		// after the first passes all three tests.
		if (settings.getBoolean("dontshowagain", false)
				|| settings.getLong("launchcount", 0) < launches
				|| System.currentTimeMillis() < settings.getLong("firstlaunch", 0) + days * DAY_MILLIS)
			return;

		activity.runOnUiThread(new Runnable() {
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setTitle("Rate this game");
				builder.setMessage("If you enjoy playing, please take a moment to rate it. Thanks for your support!");
				builder.setPositiveButton("Rate now", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						rateApp();
					}
				});
				// Later has no listener, so the dialog just closes and nothing is stored; the next
				// check asks again.
				builder.setNeutralButton("Later", null);
				builder.setNegativeButton("No, thanks", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						preferences().edit().putBoolean("dontshowagain", true).commit();
					}
				});
				builder.show();
			}
		});
	}

	/**
	 * Opens this package's store page and remembers that the player rated.
	 */
	public static void rateApp() {
		activity.startActivity(new Intent(Intent.ACTION_VIEW,
				Uri.parse("market://details?id=" + activity.getPackageName())));
		// The flag is written only after startActivity returns.
		preferences().edit().putBoolean("dontshowagain", true).commit();
	}
}
