package org.valvilor.solclient;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.valvilor.StandInServer;
import org.valvilor.solclient.helpers.ActivityTransitionHelper;

/**
 * Shared steps of the screen tests: login against the stand-in server (its settings: demo_sailor /
 * PASSWORD in race 730), pages of the race screen, and waiting for results of background threads.
 */
final class Screens {
	static final String USER = "demo_sailor";
	static final String PASSWORD = "PASSWORD";
	static final long RACE = 730;
	static final String RACE_NAME = "North Sea Dash";

	private Screens() {
	}

	static Intent raceIntent(String password) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), RaceActivity.class);
		intent.putExtra(ActivityTransitionHelper.SELECT_RACE_USER, USER);
		intent.putExtra(ActivityTransitionHelper.SELECT_RACE_PASSW, password);
		intent.putExtra(ActivityTransitionHelper.SELECT_RACE_RACEID, RACE);
		return intent;
	}

	/** The launcher first (only it initialises SettingsUtils), then the race screen, logged in. */
	static ActivityController<RaceActivity> race() {
		StandInServer.start();
		Robolectric.buildActivity(SelectRaceActivity.class).setup();
		return Robolectric.buildActivity(RaceActivity.class, raceIntent(PASSWORD)).setup();
	}

	/** Ends the race screen, which stops its update threads. */
	static void close(ActivityController<RaceActivity> race) {
		if (race != null) {
			race.pause().stop().destroy();
		}
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
	}

	/** Runs the main looper until done holds, for at most 20 s. */
	static void waitFor(String what, BooleanSupplier done) {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			idle();
			if (done.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Turns the race screen to a page and gives its fragment. */
	static Fragment page(RaceActivity activity, int index) {
		((ViewPager) activity.findViewById(R.id.container)).setCurrentItem(index, false);
		idle();
		return activity.getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.container + ":" + index);
	}

	/** Inflates the activity's options menu and chooses the item. */
	static boolean chooseMenuItem(Activity activity, int id) {
		RoboMenu menu = new RoboMenu(activity);
		return activity.onCreateOptionsMenu(menu) && activity.onOptionsItemSelected(menu.findItem(id));
	}

	static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}
}
