/*
 * Runs the whole game path once as a printed walk-through rather than an assertion. It covers the
 * launch, the surface callbacks, three frames, a BACK press and release, then frames until the
 * process is recorded as killed. It ends by printing every engine call from native.log.
 */
package com.allatia;

import static org.robolectric.Shadows.shadowOf;

import android.os.Process;
import android.view.KeyEvent;
import android.view.ViewGroup;

import org.junit.Test;
import org.robolectric.shadows.ShadowProcess;

/**
 * Starts the game the way Android does, in landscape (create, start, resume), and plays the GL
 * thread's part, which Robolectric does not: the surface is created and sized 1280x720, and frames
 * are drawn until the game ends after a back press. Prints what the activity did, then the engine
 * stand-in's native.log. Outside the default test run: mvn -q test -Dtest=StartGame
 */
public class StartGame extends GameCase {

	@Test
	public void run() throws Exception {
		launch();
		ViewGroup content = game.findViewById(android.R.id.content);
		// The first child of the content view is the view the activity shows; the licence dialog's
		// message is printed alongside it.
		System.out.println("Started, showing " + content.getChildAt(0).getClass().getSimpleName()
				+ "; licence check: " + shadowOf(latestDialog()).getMessage());

		game.onSurfaceCreated(null, null);
		game.onSurfaceChanged(null, 1280, 720);
		for (int frame = 0; frame < 3; frame++)
			game.onDrawFrame(null);
		System.out.println("Drew 3 frames at 1280x720, frame count " + JNexusInterface.frameCount + "; pressing back");

		game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		// Stops at the recorded kill or after 100 frames, so a game that never ends cannot hang
		// the run.
		for (int frame = 0; frame < 100 && !ShadowProcess.wasKilled(Process.myPid()); frame++)
			game.onDrawFrame(null);
		// Robolectric records the kill without ending the JVM, so the remaining output still
		// prints.
		System.out.println(ShadowProcess.wasKilled(Process.myPid()) ? "The game ended." : "The game did not end.");

		System.out.println("native.log:");
		for (String call : engine())
			System.out.println("  " + call);
	}
}
