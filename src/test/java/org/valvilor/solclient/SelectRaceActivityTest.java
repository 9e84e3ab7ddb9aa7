package org.valvilor.solclient;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.valvilor.solclient.Screens.*;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.valvilor.StandInServer;
import org.valvilor.solclient.helpers.ActivityTransitionHelper;

/** The start screen. */
@RunWith(RobolectricTestRunner.class)
public class SelectRaceActivityTest {

	@BeforeClass
	public static void server() {
		StandInServer.start();
	}

	private static SelectRaceActivity start() {
		return Robolectric.buildActivity(SelectRaceActivity.class).setup().get();
	}

	/**
	 * Fills in the login and presses go; the returned record holds the intent and request code of
	 * the race screen that would be started.
	 */
	private static IntentForResult goToRace(SelectRaceActivity select, String password) {
		((EditText) select.findViewById(R.id.user)).setText(USER);
		((EditText) select.findViewById(R.id.passw)).setText(password);
		select.findViewById(R.id.goToRaceButton).performClick();
		return shadowOf(select).getNextStartedActivityForResult();
	}

	@Test
	public void listsActiveRacesAndOpensTheChosenOne() {
		SelectRaceActivity select = start();
		Spinner races = (Spinner) select.findViewById(R.id.raceSpinner);
		List<String> names = new ArrayList<>();
		for (int i = 0; i < races.getCount(); i++) {
			names.add(races.getItemAtPosition(i).toString());
		}
		assertTrue(names.toString(), names.contains(RACE_NAME));
		// A finished race must not be offered, only active ones.
		assertFalse(names.toString(), names.contains("Winter Series (finished)"));
		races.setSelection(names.indexOf(RACE_NAME));

		IntentForResult started = goToRace(select, PASSWORD);
		assertEquals(RaceActivity.class.getName(), started.intent.getComponent().getClassName());
		assertEquals(ActivityTransitionHelper.SELECT_RACE_RACE_REQUEST_ID, started.requestCode);
		assertEquals(USER, started.intent.getStringExtra(ActivityTransitionHelper.SELECT_RACE_USER));
		assertEquals(PASSWORD, started.intent.getStringExtra(ActivityTransitionHelper.SELECT_RACE_PASSW));
		assertEquals(RACE, started.intent.getLongExtra(ActivityTransitionHelper.SELECT_RACE_RACEID, 0));
	}

	@Test
	public void fillsUserAndPasswordOfTheLastLogin() {
		// One full login so the launcher has a last login to fill in; the race screen is closed
		// right away.
		close(race());
		SelectRaceActivity select = start();
		assertEquals(USER, text(select.getWindow().getDecorView(), R.id.user));
		assertEquals(PASSWORD, text(select.getWindow().getDecorView(), R.id.passw));
	}

	@Test
	public void showsAFailedLogin() {
		SelectRaceActivity select = start();
		((Spinner) select.findViewById(R.id.raceSpinner)).setSelection(0);
		IntentForResult started = goToRace(select, "wrong password");
		// a login failure finishes in onCreate, so the race screen gets no further
		ActivityController<RaceActivity> race = Robolectric.buildActivity(RaceActivity.class, started.intent).create();
		assertTrue(race.get().isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(race.get()).getResultCode());
		// The result is read before destroy, while the finished race screen is still there.
		Intent result = shadowOf(race.get()).getResultIntent();
		race.destroy();

		// Hands the race screen's cancel back to the launcher, as its return would.
		shadowOf(select).receiveResult(started.intent, Activity.RESULT_CANCELED, result);
		assertEquals("Failed to login", text(select.getWindow().getDecorView(), R.id.messageView));
	}

	@Test
	public void exitMenuFinishes() {
		SelectRaceActivity select = start();
		// True only if the menu was created and the exit item was handled.
		assertTrue(chooseMenuItem(select, R.id.action_exit));
		assertTrue(select.isFinishing());
	}
}
