/*
 * Checks what the activity tells the engine through native.log. The tests cover the start-up
 * sequence, engine start on the first frame in the manifest orientation, the per-frame loop, touch
 * and key forwarding, lifecycle forwarding to the engine and the extensions, and the inputs that
 * are dropped.
 */
package com.allatia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Process;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.WindowManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowProcess;

import java.util.Arrays;

public class GameTest extends GameCase {

	@Test
	public void startGivesTheEngineItsFilesAndShowsTheGlView() throws Exception {
		launch();

		// Launch alone logs these six calls in this order; no frame has been drawn, so there is no
		// androidinit yet.
		assertEquals(Arrays.asList("androidsetpath " + game.getFilesDir().getAbsolutePath(),
				"androidsetscreentype 2", "setstopped 0", "setassetmanager", "setpaused 0",
				"setstopped 0"), engine());
		ViewGroup content = game.findViewById(android.R.id.content);
		assertTrue(content.getChildAt(0) instanceof GLSurfaceView);
		assertTrue((game.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		// The test application is not debuggable, so debug mode stays off.
		assertFalse(JNexusInterface.debugMode);
	}

	@Test
	public void firstFrameInTheManifestOrientationStartsTheEngine() throws Exception {
		RuntimeEnvironment.setQualifiers("port");
		launch();
		// The OBB path is written after launch, yet the engine receives it at start-up on the
		// first frame, so it is read there.
		game.getSharedPreferences("shared_settings", 0).edit().putString("obb_path_main", "/obb/main.obb").commit();

		// In portrait the frame does not start the engine.
		game.onDrawFrame(null);
		assertFalse(JNexusInterface.initialized);

		RuntimeEnvironment.setQualifiers("land");
		game.onDrawFrame(null);
		// Once the qualifiers match the landscape manifest orientation, the first frame passes the
		// OBB path and then starts the engine.
		assertEquals(Arrays.asList("setobbpath 1 /obb/main.obb", "androidinit 800 480"),
				lastEngineCalls(2));
	}

	@Test
	public void laterFramesRunTheLoopUntilTheEngineEndsTheGame() throws Exception {
		play();
		long frames = JNexusInterface.frameCount;
		// A locked keyguard makes the next frame report userpresent 0 before the loop call.
		shadowOf(game.getSystemService(KeyguardManager.class)).setKeyguardLocked(true);

		game.onDrawFrame(null);
		assertEquals(Arrays.asList("userpresent 0", "androidnativeloop true"),
				lastEngineCalls(2));
		// Each frame also reaches the extensions as the OnUpdate service with an empty value.
		assertTrue(Recorder.calls.contains("OnUpdate "));
		assertEquals(frames + 1, JNexusInterface.frameCount);

		// The Recorder does not take BACK, so the press reaches the engine; the next loop answers
		// false and the process is killed.
		game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		game.onDrawFrame(null);
		assertEquals("androidnativeloop false", lastEngineCall());
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
		// Robolectric only records the kill, so a further frame still runs and is counted, two
		// frames more than before in all.
		game.onDrawFrame(null);
		assertEquals(frames + 2, JNexusInterface.frameCount);
	}

	@Test
	public void surfaceSizesCountOnlyInTheManifestOrientation() throws Exception {
		play();
		assertTrue(engine().contains("androidinit 1280 720"));

		// A portrait-shaped size in landscape is ignored: the next frame logs neither a size
		// change nor a loop call.
		game.onSurfaceChanged(null, 720, 1280);
		game.onDrawFrame(null);
		assertEquals("androidinit 1280 720", lastEngineCall());

		game.onSurfaceChanged(null, 1920, 1080);
		// A landscape size after start-up is passed on at once, without waiting for a frame.
		assertEquals("androidsurfacechanged 1920 1080", lastEngineCall());
		long deviceInfo = Recorder.calls.stream().filter(c -> c.startsWith("LogEvent DEVICE_INFO_ONCE,Resolution,720x1280,")).count();
		// The device-info event reaches the extensions exactly once, however often the size
		// changes.
		assertEquals(1, deviceInfo);

		game.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		game.onConfigurationChanged(new Configuration(game.getResources().getConfiguration()));
		// A configuration change puts the requested orientation back to landscape after the
		// portrait request.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, game.getRequestedOrientation());
	}

	@Test
	public void touchesOfEveryPointerReachTheEngine() throws Exception {
		play();
		MotionEvent.PointerProperties[] pointers = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		MotionEvent.PointerCoords[] places = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
		// Pointer ids 5 and 6 at (10,20) and (20,40), so each logged line can be matched to its
		// pointer.
		for (int i = 0; i < 2; i++) {
			pointers[i].id = i + 5;
			places[i].x = 10 * (i + 1);
			places[i].y = 20 * (i + 1);
		}

		game.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, pointers, places, 0, 0, 1, 1, 0, 0, 0, 0));
		game.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 2, pointers, places, 0, 0, 1, 1, 0, 0, 0, 0));
		game.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, pointers, places, 0, 0, 1, 1, 0, 0, 0, 0));
		// Each line reads x, y, the MotionEvent action (0 down, 2 move, 1 up) and the pointer id;
		// the two-pointer move gives one line per pointer.
		assertEquals(Arrays.asList("androidmouseinput 10 20 0 5", "androidmouseinput 10 20 2 5",
				"androidmouseinput 20 40 2 6", "androidmouseinput 10 20 1 5"),
				lastEngineCalls(4));
	}

	@Test
	public void keysGoDownAtOnceAndUpOnTheNextQuietFrame() throws Exception {
		play();
		game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
		// A press reaches the engine at once, as KEYCODE_A (29) with 1.
		assertEquals("androidkeyinput 29 1", lastEngineCall());
		game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A));
		game.onDrawFrame(null);
		// The release is held back: the first frame after it logs only the loop call.
		assertEquals("androidnativeloop true", lastEngineCall());
		game.onDrawFrame(null);
		// The second frame sends the release as 2, then the character 97, 'a', with its key code.
		assertEquals(Arrays.asList("androidkeyinput 29 2", "androidcharinput 97 29"),
				lastEngineCalls(2));

		// While the Recorder takes BACK, neither the press nor the release reaches the engine.
		Recorder.takeBack = true;
		game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertEquals("androidcharinput 97 29", lastEngineCall());

		Recorder.takeBack = false;
		game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		// When the Recorder no longer takes it, the BACK press (code 4) goes straight to the
		// engine; its release is not logged yet.
		assertEquals(Arrays.asList("androidcharinput 97 29", "androidkeyinput 4 1"), lastEngineCalls(2));
	}

	@Test
	public void lifecycleReachesTheEngineAndTheExtensions() throws Exception {
		ActivityController<JNexusInterface> controller = Robolectric.buildActivity(JNexusInterface.class).setup();
		game = controller.get();
		game.extensions.loadExtension(Recorder.class.getName());
		// One frame starts the engine; before marks where the lifecycle calls begin in the log.
		game.onDrawFrame(null);
		int before = engine().size();

		controller.pause().saveInstanceState(new Bundle()).stop().restart().resume();
		game.onActivityResult(7, 1, null);
		game.onGenericMotionEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_HOVER_MOVE, 0, 0, 0));
		controller.pause().stop().destroy();

		// The restart logs setstopped 0 twice and hands over the asset manager again before
		// resuming; destroy ends with ondestroy.
		assertEquals(Arrays.asList("setpaused 1", "setstopped 1", "setpaused 0", "setstopped 0", "setstopped 0",
				"setassetmanager", "setpaused 0", "setstopped 0", "setpaused 1", "setstopped 1", "ondestroy"),
				engine().subList(before, engine().size()));
		// Recorder logs service calls as "service value", so onSaveInstanceState and
		// onActivityResult reach the extensions as services, the latter with "7,1". Restarting
		// also sends a GAME_CENTER service before onResume.
		assertEquals(Arrays.asList("onPause", "onSaveInstanceState ", "onStop", "onStart",
				"GAME_CENTER GOOGLE_GAME_CENTER_VIEW_FOR_POPUPS", "onResume", "onActivityResult 7,1",
				"onGenericMotionEvent", "onPause", "onStop", "onDestroy"), Recorder.calls);

		play();
		// A new launch after destroy starts the engine again, although this test never reset
		// initialized.
		assertEquals("androidinit 1280 720", lastEngineCall());
	}

	@Test
	public void earlyTouchesAndMalformedServiceValuesAreDropped() throws Exception {
		launch();
		game.extensions.loadExtension(Recorder.class.getName());
		JNexusInterface.debugMode = true;

		// Before the first frame has started the engine, a touch is refused and nothing reaches
		// native.log.
		assertFalse(game.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 2, 0)));
		assertFalse(engine().stream().anyMatch(c -> c.startsWith("androidmouseinput")));

		Object licenceDialog = latestDialog();
		// A popup value without ';' gives "0" and no new dialog: the latest one is still the
		// licence dialog from launch.
		assertEquals("0", game.CallExtension(null, "ANDROID_POPUP", "no separator"));
		assertEquals(licenceDialog, latestDialog());

		// A mail value that is not a mailto: address and an uninstalled package both give "0", and
		// no activity is started.
		assertEquals("0", game.CallExtension(null, "ComposeMail", "nobody"));
		assertEquals("0", game.CallExtension(null, "START_ACTIVITY_PACKAGE", "no.such.game"));
		assertNull(shadowOf(game).getNextStartedActivity());
	}
}
