/*
 * Holds extensions in the order loadExtension added them and fans each activity call out over that
 * list. Lifecycle calls and input events reach every extension, while a service call stops at the
 * first extension that answers. An extension loaded late misses the calls already dispatched, for
 * example onCreate when it is loaded after the activity was set up.
 */
package com.allatia;

import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the loaded extensions, in load order, and hands every call of the activity on to them.
 */
public class ExtensionManager {

	private final List<Extension> extensions = new ArrayList<Extension>();

	/**
	 * The extensions reach the activity as JNexusInterface.instance, which is published first.
	 */
	public ExtensionManager(JNexusInterface activity) {
	}

	/**
	 * Returns null when there is no such class, it can't be created or it is no Extension.
	 */
	public Extension loadExtension(String className) {
		try {
			// A class without a reachable no-argument constructor, or one that is not an
			// Extension, fails here, and every such failure lands in the catch below. The same
			// class can be loaded twice, giving two separate instances.
			Extension extension = (Extension) Class.forName(className).getDeclaredConstructor().newInstance();
			// Added only after creation succeeds, so a failed load leaves the list unchanged.
			extensions.add(extension);
			return extension;
		} catch (Exception e) {
			JNexusInterface.logDebug("loadExtension(" + className + "): " + e);
			return null;
		}
	}

	public void onCreate() {
		for (Extension e : extensions)
			e.onCreate();
	}

	public void onStart() {
		for (Extension e : extensions)
			e.onStart();
	}

	public void onResume() {
		for (Extension e : extensions)
			e.onResume();
	}

	public void onPause() {
		for (Extension e : extensions)
			e.onPause();
	}

	public void onStop() {
		for (Extension e : extensions)
			e.onStop();
	}

	public void onDestroy() {
		for (Extension e : extensions)
			e.onDestroy();
	}

	// Every extension sees the event; the result is true when one of them took it.
	public boolean onTouchEvent(MotionEvent event) {
		boolean taken = false;
		for (Extension e : extensions)
			taken |= e.onTouchEvent(event);
		return taken;
	}

	public boolean onGenericMotionEvent(MotionEvent event) {
		boolean taken = false;
		for (Extension e : extensions)
			taken |= e.onGenericMotionEvent(event);
		return taken;
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean taken = false;
		for (Extension e : extensions)
			taken |= e.onKeyDown(keyCode, event);
		return taken;
	}

	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean taken = false;
		for (Extension e : extensions)
			taken |= e.onKeyUp(keyCode, event);
		return taken;
	}

	/**
	 * The first answer other than NOT_PROCESSED_VALUE wins. NOT_PROCESSED_VALUE when no extension
	 * took the service, so the activity's built-in services run.
	 */
	public String CallExtension(Object data, String service, String value) {
		for (Extension e : extensions) {
			String result = e.CallExtension(data, service, value);
			// A null answer also differs from NOT_PROCESSED_VALUE, so it ends the search and is
			// returned. With two Recorders loaded, the first answers "Claim" and the second is
			// never asked.
			if (!JNexusInterface.NOT_PROCESSED_VALUE.equals(result))
				return result;
		}
		return JNexusInterface.NOT_PROCESSED_VALUE;
	}
}
