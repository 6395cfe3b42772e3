/*
 * Shared base for the Robolectric tests. Each test resets the statics, launches the activity and
 * may drive the GL callbacks by hand. It then reads the calls the engine logged to native.log in
 * the files directory, along with the latest dialog.
 */
package com.allatia;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/**
 * Starts the game as Android does, in landscape, and plays the GL thread's part, which Robolectric
 * does not. The engine is the stand-in in stubs/, whose native.log tells what it heard.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public abstract class GameCase {

	JNexusInterface game;

	/**
	 * Static fields outlive a test, so initialized, debugMode and the Recorder state are reset
	 * before each one; otherwise a later test's first frame would find initialized already set.
	 */
	@Before
	public void resetStatics() {
		JNexusInterface.initialized = false;
		JNexusInterface.debugMode = false;
		Recorder.calls.clear();
		Recorder.takeBack = false;
	}

	JNexusInterface launch() {
		// setup() runs create, start and resume, so the engine's start-up calls are logged before
		// the test acts.
		game = Robolectric.buildActivity(JNexusInterface.class).setup().get();
		return game;
	}

	/** Launches the game with a Recorder extension and draws the first frame on a 1280x720 surface. */
	JNexusInterface play() {
		launch();
		// Loaded after setup, so the Recorder misses the create, start and resume of this launch.
		game.extensions.loadExtension(Recorder.class.getName());
		game.onSurfaceCreated(null, null);
		game.onSurfaceChanged(null, 1280, 720);
		game.onDrawFrame(null);
		return game;
	}

	List<String> engine() throws Exception {
		return Files.readAllLines(new File(game.getFilesDir(), "native.log").toPath());
	}

	List<String> lastEngineCalls(int count) throws Exception {
		List<String> calls = engine();
		// Asking for more calls than were logged makes subList throw.
		return calls.subList(calls.size() - count, calls.size());
	}

	String lastEngineCall() throws Exception {
		return lastEngineCalls(1).get(0);
	}

	static AlertDialog latestDialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Presses a dialog button; its listener runs once the main looper does. */
	static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// Runs the queued listener so its effects are visible to the next assertion.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
