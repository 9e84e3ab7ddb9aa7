/*
 * Runs the race screen under Robolectric against the server that StandInServer starts.
 * Screens.race() opens RaceActivity; the test checks its title and that its six pages hold the
 * expected fragment kinds and main views. Logging out through the menu must then finish the
 * activity with RESULT_OK. The controller is kept in a field so that the @After step closes it
 * even when an assertion fails.
 */
package org.valvilor.solclient;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.valvilor.solclient.Screens.*;

import android.app.Activity;
import android.support.v4.app.Fragment;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.valvilor.StandInServer;
import org.valvilor.solclient.fragment.ChatFragment;
import org.valvilor.solclient.fragment.DelayedCommandFragment;
import org.valvilor.solclient.fragment.LeaderboardFragment;
import org.valvilor.solclient.fragment.RaceFragment;
import org.valvilor.solclient.fragment.SettingsFragment;
import org.valvilor.solclient.fragment.SollogFragment;

/** The race screen. */
@RunWith(RobolectricTestRunner.class)
public class RaceActivityTest {
	private ActivityController<RaceActivity> race;

	@BeforeClass
	public static void server() {
		StandInServer.start();
	}

	@After
	public void end() {
		close(race);
	}

	@Test
	public void logsInAndShowsTheRaceInSixPages() {
		race = race();
		RaceActivity activity = race.get();
		assertFalse(activity.isFinishing());
		assertEquals(RACE_NAME, activity.getTitle().toString());

		Class<?>[] kinds = { RaceFragment.class, LeaderboardFragment.class, ChatFragment.class,
				DelayedCommandFragment.class, SollogFragment.class, SettingsFragment.class };
		// Each id is looked up in the page at the same index, so both arrays must follow the
		// pager's order.
		int[] views = { R.id.mapLayout, R.id.leadListView, R.id.messagesListView, R.id.dcsListView,
				R.id.sollogListView, R.id.setting_mapTypeSpinner };
		for (int i = 0; i < kinds.length; i++) {
			Fragment page = page(activity, i);
			assertTrue("page " + i + ": " + page, kinds[i].isInstance(page));
			assertNotNull("page " + i, page.getView().findViewById(views[i]));
		}

		assertTrue(chooseMenuItem(activity, R.id.action_logout));
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
	}
}
