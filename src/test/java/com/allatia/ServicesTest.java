/*
 * Calls the activity's built-in services through CallExtension and checks their visible effects.
 * These cover screen-on, activity start, language, soft keyboard, vibration, event logging, the
 * share and mail choosers, URLs and ending the process. Further tests cover debug-mode behaviour,
 * save export, the refused licence, extension order, content views and network state.
 */
package com.allatia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Process;
import android.os.Vibrator;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Locale;

public class ServicesTest extends GameCase {

	@Test
	public void builtInServicesAnswerTheEngine() {
		play();
		// Disabling the idle timer keeps the screen on, and enabling it clears the flag again.
		assertEquals("OK", game.CallExtension(null, "IPHONE_DisableIdleTimer", ""));
		assertTrue(game.glSurfaceView.getKeepScreenOn());
		assertEquals("OK", game.CallExtension(null, "IPHONE_EnableIdleTimer", ""));
		assertFalse(game.glSurfaceView.getKeepScreenOn());

		assertEquals("OK", game.CallExtension(null, "START_ACTIVITY_PACKAGE", "com.allatia"));
		// The package name is set on the started intent.
		assertEquals("com.allatia", shadowOf(game).getNextStartedActivity().getPackage());

		Locale locale = Locale.getDefault();
		Locale.setDefault(new Locale("pt", "BR"));
		// The answer is the default locale's language tag, here pt-BR.
		assertEquals("pt-BR", game.CallExtension(null, "GetLanguage", ""));
		Locale.setDefault(locale);

		InputMethodManager keyboard = game.getSystemService(InputMethodManager.class);
		assertEquals("OK", game.CallExtension(null, "BeginKeyboardInput", ""));
		assertTrue(shadowOf(keyboard).isSoftInputVisible());
		assertEquals("OK", game.CallExtension(null, "EndKeyboardInput", ""));
		assertFalse(shadowOf(keyboard).isSoftInputVisible());

		game.CallExtension(null, "IPHONE_Vibration", "");
		// For vibration only the vibrator's state is checked, not the answer.
		assertTrue(shadowOf(game.getSystemService(Vibrator.class)).isVibrating());

		assertEquals("OK", game.CallExtension(null, "LogImportantEvent", "LEVEL_DONE"));
		// An important event reaches the extensions as the LogEvent service with the same value.
		assertTrue(Recorder.calls.contains("LogEvent LEVEL_DONE"));

		// The value splits at ';' into three parts; the share text is the third, found in the
		// chooser's EXTRA_INTENT.
		game.CallExtension(null, "Share", "Tell a friend;Subject;Text");
		Intent share = shadowOf(game).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Text", share.getStringExtra(Intent.EXTRA_TEXT));

		assertEquals("OK", game.CallExtension(null, "OpenURL", "https://example.org/"));
		assertEquals("https://example.org/", shadowOf(game).getNextStartedActivity().getDataString());

		game.CallExtension(null, "ComposeMail", "mailto:x@example.org?subject=Hi&body=Yo");
		Intent mail = shadowOf(game).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		// The address before '?' becomes EXTRA_EMAIL, and the subject and body become the subject
		// and text extras.
		assertArrayEquals(new String[] { "x@example.org" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("Hi", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Yo", mail.getStringExtra(Intent.EXTRA_TEXT));
		game.CallExtension(null, "ComposeMail", "mailto:y@example.org?subject=Only");
		mail = shadowOf(game).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Only", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		// Without a body the text is an empty string, not missing.
		assertEquals("", mail.getStringExtra(Intent.EXTRA_TEXT));

		game.CallExtension(null, "NEXUS_END", "");
		// NEXUS_END kills the process; Robolectric only records the kill.
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void debuggableBuildTurnsDebugModeOn() {
		// Setting FLAG_DEBUGGABLE before launch is enough for debug mode to be on after the first
		// frame.
		RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
		play();
		assertTrue(JNexusInterface.debugMode);

		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed));
		JNexusInterface.logDebug("hello");
		System.setOut(out);
		// Debug logging goes to standard output, with the message at the end of the line after a
		// colon.
		assertTrue(printed.toString().endsWith(":hello\n"));

		game.CallExtension(null, "IPHONE_EnableIdleTimer", "");
		// In debug mode, enabling the idle timer leaves the screen kept on, and vibration does
		// nothing.
		assertTrue(game.glSurfaceView.getKeepScreenOn());
		game.CallExtension(null, "IPHONE_Vibration", "");
		assertFalse(shadowOf(game.getSystemService(Vibrator.class)).isVibrating());

		game.CallExtension(null, "ANDROID_POPUP", "x;text");
		AlertDialog popup = latestDialog();
		// The popup shows the text after ';' as its message.
		assertEquals("text", shadowOf(popup).getMessage());
		click(popup, DialogInterface.BUTTON_POSITIVE);
	}

	@Test
	public void exportSavesCopiesTheFilesFolder() throws Exception {
		RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
		play();
		File files = game.getFilesDir();
		new File(files, "slot").mkdir();
		Files.write(new File(files, "top.sav").toPath(), new byte[] { 1, 2, 3 });
		// A nested folder holding a 2000-byte file checks that the copy descends into subfolders.
		Files.write(new File(files, "slot/one.sav").toPath(), new byte[2000]);

		assertEquals("OK", game.CallExtension(null, "ExportSaves", ""));
		// The copy lands under ExportedFiles/<package name> in external storage.
		File target = new File(Environment.getExternalStorageDirectory(), "ExportedFiles/com.allatia");
		File top = new File(target, "top.sav"), inSlot = new File(target, "slot/one.sav");
		// The copy finishes after the call returns, so the test polls up to 100 times at 50 ms,
		// five seconds in all, until both files reach their sizes.
		for (int wait = 0; wait < 100 && (top.length() < 3 || inSlot.length() < 2000); wait++)
			Thread.sleep(50);
		assertArrayEquals(new byte[] { 1, 2, 3 }, Files.readAllBytes(top.toPath()));
		assertArrayEquals(new byte[2000], Files.readAllBytes(inSlot.toPath()));
	}

	@Test
	public void refusedLicenceTellsThePlayerAndClosesTheGame() throws Exception {
		launch();
		AlertDialog dialog = latestDialog();
		// The licence check is refused in this test environment, so its dialog is already showing
		// after launch.
		assertTrue(dialog.isShowing());
		assertEquals("The licence of this game could not be verified.", shadowOf(dialog).getMessage());

		game.onDrawFrame(null);
		// The dialog does not hold back the engine: the first frame still starts it.
		assertTrue(lastEngineCall().startsWith("androidinit"));
		click(dialog, DialogInterface.BUTTON_POSITIVE);
		// Close finishes the activity.
		assertTrue(game.isFinishing());
	}

	@Test
	public void extensionsAnswerFirstAndTheBuiltInsTakeTheRest() {
		launch();
		Extension first = game.extensions.loadExtension(Recorder.class.getName());
		game.extensions.loadExtension(Recorder.class.getName());

		// Both Recorders are asked in load order; the first claims, so its own name is the answer.
		assertEquals(first.toString(), game.CallExtension(null, "Claim", ""));
		// Recorder leaves GetLanguage unprocessed, so the built-in service answers.
		assertEquals(Locale.getDefault().getLanguage(), game.CallExtension(null, "GetLanguage", ""));
		// A missing class gives null and adds nothing to the list.
		assertNull(game.extensions.loadExtension("com.allatia.NoSuchExtension"));
	}

	@Test
	public void contentViewsSwitchByIdOrGroup() {
		launch();
		game.setContentViewId(android.R.layout.simple_list_item_1);
		// After a layout is set by id, the root content id counts as the content view.
		assertTrue(game.isContentViewId(android.R.id.content));

		FrameLayout group = new FrameLayout(game);
		game.setContentViewGroup(group);
		assertTrue(game.isContentView(group));
		// Setting a view group replaces the content, so the id check no longer matches.
		assertFalse(game.isContentViewId(android.R.id.content));
	}

	@Test
	public void networkStateFollowsTheActiveNetwork() {
		launch();
		// Robolectric starts with an active network; removing it makes the check false.
		assertTrue(game.isNetworkConnected());
		shadowOf(game.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		assertFalse(game.isNetworkConnected());
	}
}
