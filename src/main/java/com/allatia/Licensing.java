/*
 * Passes the package name to LicenseServer.check and reacts only to a refusal, with a dialog whose
 * one button finishes the activity; a licensed answer does nothing. The activity field must have
 * been set through setActivity first.
 */
package com.allatia;

import android.app.AlertDialog;
import android.content.DialogInterface;

import licensing.LicenseServer;

/**
 * Asks the licence server whether this package is licensed. When it is refused, the player is told
 * and the game closes.
 */
public class Licensing extends LicenseChecker {

	@Override
	public void checkLicense() {
		LicenseServer.check(activity.getPackageName(), new LicenseServer.Listener() {
			public void onAnswer(boolean licensed) {
				if (licensed)
					return;
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setTitle("Licence");
				builder.setMessage("The licence of this game could not be verified.");
				// Not cancelable, so back or an outside touch cannot dismiss it; Close is the only
				// way out, and it finishes the activity.
				builder.setCancelable(false);
				builder.setPositiveButton("Close", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						activity.finish();
					}
				});
				builder.show();
			}
		});
	}
}
