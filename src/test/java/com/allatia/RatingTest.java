/*
 * Tests the shipped config values the rater reads and the rater's rules. The first frame of a
 * launch counts it, and the prompt appears once five launches and three days have passed. The
 * apprater.enabled switch keeps the prompt away, Later asks again, and No thanks stops it for
 * good.
 */
package com.allatia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import org.junit.Test;

import java.time.Duration;

public class RatingTest extends GameCase {

	@Test
	public void configReadsGiveTheShippedValuesOrDefaults() {
		launch();
		assertEquals("true", game.getConfigString("apprater.enabled"));
		assertEquals(5, game.getConfigLong("apprater.launchesuntilprompt"));
		assertEquals("3", game.getConfigText("apprater.daysuntilprompt"));

		assertNull(game.getConfigString("missing"));
		assertEquals(0, game.getConfigLong("missing"));
		// apprater.enabled holds "true", which is no number, so the long read gives 0.
		assertEquals(0, game.getConfigLong("apprater.enabled"));
		assertEquals("", game.getConfigText("missing"));
	}

	/** Launches the game and draws its first frame: the rater counts a launch. */
	private AlertDialog launchAndDraw() {
		// Clearing initialized makes the next first frame run start-up again, which is where a
		// launch is counted.
		JNexusInterface.initialized = false;
		launch();
		game.onDrawFrame(null);
		return latestDialog();
	}

	/** Moves the rater's first launch three days back. */
	private void threeDaysAgo() {
		game.getSharedPreferences("apprater", 0).edit()
				.putLong("firstlaunch", System.currentTimeMillis() - Duration.ofDays(3).toMillis()).commit();
	}

	@Test
	public void theFirstFrameAsksForARatingOnceThresholdsAreMet() {
		// Four launches with a fresh first-launch time: no prompt yet.
		for (int launches = 1; launches < 5; launches++)
			launchAndDraw();
		threeDaysAgo();
		// The fifth launch, three days after the first, meets both thresholds.
		AlertDialog prompt = launchAndDraw();
		assertEquals("Rate this game", shadowOf(prompt).getTitle());

		click(prompt, DialogInterface.BUTTON_POSITIVE);
		assertEquals("market://details?id=com.allatia", shadowOf(game).getNextStartedActivity().getDataString());
		// The RateApp service opens the same store page even though the player has already rated.
		game.CallExtension(null, "RateApp", "");
		assertEquals("market://details?id=com.allatia", shadowOf(game).getNextStartedActivity().getDataString());
	}

	@Test
	public void theRaterNeedsItsSwitchLaunchesAndDaysAndStopsAfterNoThanks() {
		launch();
		// Only apprater.enabled is overridden, to "false"; every other key reads the shipped file.
		game.config = new ConfigStore(game) {
			@Override
			public String getString(String key) {
				return key.equals("apprater.enabled") ? "false" : super.getString(key);
			}
		};
		threeDaysAgo();
		AlertDialog licence = latestDialog();
		for (int frames = 0; frames < 6; frames++) {
			JNexusInterface.initialized = false;
			// Six first frames count six launches even with the switch off, as the thresholds
			// tried below show.
			game.onDrawFrame(null);
		}
		assertSame(licence, latestDialog());

		// Seven launches are needed but only six were counted: no prompt.
		AppRater.setPromptThresholds(0, 7);
		assertSame(licence, latestDialog());
		// Four days are needed but only three have passed: no prompt.
		AppRater.setPromptThresholds(4, 1);
		assertSame(licence, latestDialog());

		// Three days and six launches are both met, so a direct check shows the prompt even with
		// the switch off; setPromptThresholds never reads the switch itself.
		AppRater.setPromptThresholds(3, 6);
		AlertDialog later = latestDialog();
		assertNotSame(licence, later);
		// Later stores nothing, so the next check asks again.
		click(later, DialogInterface.BUTTON_NEUTRAL);
		AppRater.setPromptThresholds(3, 6);
		AlertDialog noThanks = latestDialog();
		assertNotSame(later, noThanks);
		click(noThanks, DialogInterface.BUTTON_NEGATIVE);
		// After No thanks the flag holds, so no new dialog appears.
		AppRater.setPromptThresholds(3, 6);
		assertSame(noThanks, latestDialog());
	}
}
