/*
 * Defines the hooks that the activity's calls reach through ExtensionManager: six lifecycle
 * callbacks, four input events answered true when taken, and a string service call. A subclass
 * needs a no-argument constructor that can be reached, since the manager creates it by reflection.
 */
package com.allatia;

import android.view.KeyEvent;
import android.view.MotionEvent;

/**
 * Base type of the extensions that ExtensionManager loads by class name. Every member does nothing
 * by default, and CallExtension leaves every service to the next extension. An extension reaches
 * the activity through JNexusInterface.instance.
 */
public abstract class Extension {

	public void onCreate() {
	}

	public void onStart() {
	}

	public void onResume() {
	}

	public void onPause() {
	}

	public void onStop() {
	}

	public void onDestroy() {
	}

	public boolean onTouchEvent(MotionEvent event) {
		// false means not taken, so the manager's result stays false unless another extension
		// takes the event.
		return false;
	}

	public boolean onGenericMotionEvent(MotionEvent event) {
		return false;
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return false;
	}

	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return false;
	}

	public String CallExtension(Object data, String service, String value) {
		return JNexusInterface.NOT_PROCESSED_VALUE;
	}
}
