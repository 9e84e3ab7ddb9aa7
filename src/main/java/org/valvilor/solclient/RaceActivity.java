package org.valvilor.solclient;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;

import org.valvilor.dto.CompetitorBoat;
import org.valvilor.mgr.LoginException;
import org.valvilor.mgr.SolManager;
import org.valvilor.mgr.impl.SolManagerImpl;
import org.valvilor.solclient.fragment.ChatFragment;
import org.valvilor.solclient.fragment.DelayedCommandFragment;
import org.valvilor.solclient.fragment.LeaderboardFragment;
import org.valvilor.solclient.fragment.RaceFragment;
import org.valvilor.solclient.fragment.SettingsFragment;
import org.valvilor.solclient.fragment.SollogFragment;
import org.valvilor.solclient.helpers.ActivityTransitionHelper;
import org.valvilor.solclient.properties.SettingsUtils;

/**
 * Race screen: logs in to the race named by the intent extras and shows the race's pages (map,
 * leaderboard, chat, delayed commands, sollog, settings) in a ViewPager.
 */
public class RaceActivity extends FragmentActivity {
	/**
	 * Lets every operation run on the thread that applies this policy without StrictMode flagging
	 * it.
	 */
	StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
    .permitAll().build();

	@Override
	protected void onStart() {
		StrictMode.setThreadPolicy(policy); 
		super.onStart();
		if (solManager != null) {
			solManager.startAutoUpdates();
		}
	}

	@Override
	protected void onDestroy() {
		// Stops the background updates that were started for this activity.
		if (solManager != null) {
			solManager.stopAutoUpdates();
		}
		super.onDestroy();
	}

	private static final int PAGES = 6;
	private SolManager solManager = new SolManagerImpl();

	public SolManager getSolManager() {
		return solManager;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// The login below runs on the main thread.
		StrictMode.setThreadPolicy(policy);
		setContentView(R.layout.activity_race);

		Intent intent = getIntent();
		String user = intent.getStringExtra(ActivityTransitionHelper.SELECT_RACE_USER);
		String passw = intent.getStringExtra(ActivityTransitionHelper.SELECT_RACE_PASSW);
		// Gives 0 when the extra is missing.
		Long raceId = intent.getLongExtra(ActivityTransitionHelper.SELECT_RACE_RACEID, 0);

		try {
			solManager.loginToRace(user, passw, raceId);
			setTitle(solManager.getRaceDetails().getName());
		} catch (LoginException e) {
			handleLoginFailure(e);
			// Returning skips the page setup, since the activity is already finishing.
			return;
		}

		// Credentials are stored only after a successful login.
		SettingsUtils.setUser(user);
		SettingsUtils.setPassword(passw);
		SettingsUtils.initDebug(user);

		ViewPager pager = (ViewPager) findViewById(R.id.container);
		// All pages stay alive, so the map page keeps its layers and overlays when swiped away.
		pager.setOffscreenPageLimit(PAGES - 1);
		pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {

			@Override
			public int getCount() {
				return PAGES;
			}

			@Override
			public Fragment getItem(int position) {
				switch (position) {
				case 0:
					return new RaceFragment();
				case 1:
					return new LeaderboardFragment();
				case 2:
					return new ChatFragment();
				case 3:
					return new DelayedCommandFragment();
				case 4:
					return new SollogFragment();
				default:
					return new SettingsFragment();
				}
			}
		});
	}

	/**
	 * Hands a boat chosen on the leaderboard to the map page (its trace) and the leaderboard.
	 */
	public void selectBoat(CompetitorBoat boat) {
		for (Fragment page : getSupportFragmentManager().getFragments()) {
			if (page instanceof RaceFragment) {
				((RaceFragment) page).selectBoat(boat);
			} else if (page instanceof LeaderboardFragment) {
				((LeaderboardFragment) page).selectBoat(boat);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.race, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.action_logout) {
			return logout();
		}
		return super.onOptionsItemSelected(item);
	}

	private boolean logout() {
		setResult(Activity.RESULT_OK);
		finish();
		return true;

	}
	
	@Override
	public void onBackPressed() {
	   // Back acts like logout and returns RESULT_OK to the caller.
	   logout();
	}	

	private void handleLoginFailure(Exception e) {
		Intent intent = new Intent(RaceActivity.this, SelectRaceActivity.class);
		intent.putExtra(ActivityTransitionHelper.RACE_LOGIN_FAILURE, "Failed to login");
		// The caller gets RESULT_CANCELED, with the failure text under "race_loginFailure".
		setResult(Activity.RESULT_CANCELED, intent);
		finish();
	}

}
