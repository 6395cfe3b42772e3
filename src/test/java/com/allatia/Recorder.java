/*
 * Test extension whose static list collects lifecycle callbacks and service calls from every
 * instance, and whose static takeBack decides whether it takes the BACK press.
 */
package com.allatia;

import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * A test extension: records what reaches it, answers "Claim" with its own name and, when asked,
 * takes the BACK key.
 */
public class Recorder extends Extension {

	/**
	 * Shared by all instances and kept across tests; GameCase clears it before each one.
	 */
	static final List<String> calls = new ArrayList<String>();
	static boolean takeBack = false;

	@Override
	public void onStart() {
		calls.add("onStart");
	}

	@Override
	public void onResume() {
		calls.add("onResume");
	}

	@Override
	public void onPause() {
		calls.add("onPause");
	}

	@Override
	public void onStop() {
		calls.add("onStop");
	}

	@Override
	public void onDestroy() {
		calls.add("onDestroy");
	}

	@Override
	public boolean onGenericMotionEvent(MotionEvent event) {
		calls.add("onGenericMotionEvent");
		return false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return takeBack && keyCode == KeyEvent.KEYCODE_BACK;
	}

	@Override
	public String CallExtension(Object data, String service, String value) {
		// Recorded as "service value", so an empty value leaves a trailing space, as in
		// "onSaveInstanceState ".
		calls.add(service + " " + value);
		// Object.toString includes the identity hash, so two loaded Recorders give different
		// answers and the test can tell which one claimed.
		return service.equals("Claim") ? toString() : super.CallExtension(data, service, value);
	}
}
