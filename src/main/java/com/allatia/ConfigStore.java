/*
 * Loads config.properties from the assets once, at construction, and answers lookups with three
 * defaults: null, 0 or an empty string. Any failure while opening or reading is only logged.
 */
package com.allatia;

import android.content.Context;

import java.io.InputStream;
import java.util.Properties;

/**
 * The game's settings, read from the asset config.properties. Without the file the store is empty.
 */
public class ConfigStore {

	private final Properties properties = new Properties();

	public ConfigStore(Context context) {
		try {
			InputStream in = context.getAssets().open("config.properties");
			properties.load(in);
			in.close();
		} catch (Exception e) {
			JNexusInterface.logDebug("ConfigStore: " + e.getMessage());
		}
	}

	/**
	 * null when the key is missing.
	 */
	public String getString(String key) {
		return properties.getProperty(key);
	}

	/**
	 * 0 when the key is missing or not a number.
	 */
	public long getLong(String key) {
		try {
			// A missing key passes null, which parseLong also rejects with NumberFormatException,
			// so both "true" and a missing key give 0; "5" gives 5.
			return Long.parseLong(getString(key));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * "" when the key is missing.
	 */
	public String getText(String key) {
		return properties.getProperty(key, "");
	}
}
