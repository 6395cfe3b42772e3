/*
 * Gives a licence checker the activity it works on; setActivity must come before checkLicense,
 * which reads that field.
 */
package com.allatia;

import android.app.Activity;

/**
 * The type of the licence-checking extension.
 */
public abstract class LicenseChecker extends Extension {

	protected Activity activity;

	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	public abstract void checkLicense();
}
