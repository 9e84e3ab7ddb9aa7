package org.valvilor.solclient;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.LatLng;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.valvilor.dto.CourseType;
import org.valvilor.dto.MyBoat;
import org.valvilor.mgr.LoginException;
import org.valvilor.mgr.SolManager;
import org.valvilor.mgr.event.MyBoatUpdateEvent;
import org.valvilor.mgr.event.MyBoatUpdateListener;
import org.valvilor.mgr.impl.SolManagerImpl;
import org.valvilor.solclient.properties.SettingsUtils;
import org.valvilor.solclient.solmap.BoatMapLayer;
import org.valvilor.solclient.solmap.RaceCourseLayer;
import org.valvilor.solclient.solmap.RaceUpdateLayer;
import org.valvilor.solclient.solmap.SolMapLayer;
import org.valvilor.solclient.solmap.SteerBoatLayer;
import org.valvilor.solclient.solmap.WeatherLayer;
import org.valvilor.solclient.view.SailPolarDiagram;

/**
 * Race screen: logs in to the race named by the intent extras, builds the map layers and listens
 * for boat updates.
 */
public class RaceActivity extends Activity implements MyBoatUpdateListener {
	private GoogleMap map = null;
	private SolMapLayer solMapLayer;
	private RaceCourseLayer raceCourseLayer;
	private BoatMapLayer boatMapLayer;
	private SteerBoatLayer steerBoatLayer;
	private WeatherLayer weatherLayer;
	private RaceUpdateLayer raceUpdateLayer;
	private SailPolarDiagram polarDiagram;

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
		// Stops the background updates and the weather timer that were started for this activity.
		if (solManager != null) {
			solManager.stopAutoUpdates();
		}
		if (weatherLayer != null) {
			weatherLayer.stopTimeUpdater();
		}
		super.onDestroy();
	}

	private SolManager solManager = new SolManagerImpl();
	private boolean steerModeOn = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// Adds the fragment only on a fresh start, because on a restore the fragment manager
		// brings it back itself and adding it again would duplicate it.
		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction()
					.add(R.id.container, new PlaceholderFragment()).commit();
		}
		setContentView(R.layout.activity_race);

		FrameLayout mapLayout = (FrameLayout) findViewById(R.id.mapLayout);
		
		polarDiagram = new SailPolarDiagram(this);
		mapLayout.addView(polarDiagram, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));

		Intent intent = getIntent();
		String user = intent.getStringExtra("selectRace_user");
		String passw = intent.getStringExtra("selectRace_passw");
		// Gives 0 when the extra is missing.
		Long raceId = intent.getLongExtra("selectRace_raceid", 0);

		try {
			solManager.loginToRace(user, passw, raceId);
			setTitle(solManager.getRaceDetails().getName());
			polarDiagram.setPolarData(solManager.getRaceDetails().getBoatPolarData());
		} catch (LoginException e) {
			handleLoginFailure(e);
			// Returning skips the map setup, since the activity is already finishing.
			return;
		}

		// Credentials are stored only after a successful login.
		SettingsUtils.setUser(user);
		SettingsUtils.setPassword(passw);

		MapsInitializer.initialize(this);
		map = ((MapFragment) getFragmentManager().findFragmentById(R.id.map))
				.getMap();
		
		map.setMyLocationEnabled(true);
		BoatLocationSource boatLocationSource = new BoatLocationSource();
		// The boat becomes the map's location source, so the my-location marker shows the boat and
		// not device GPS.
		map.setLocationSource(boatLocationSource);
		
		solMapLayer = new SolMapLayer(map);
		solManager.addDetailedBoatMapUpdateListener(solMapLayer);
		solManager.addMyBoatUpdateListener(solMapLayer);
		solManager.addMyBoatUpdateListener(boatLocationSource);		

		weatherLayer = new WeatherLayer(map);
		solManager.addWeatherDataUpdateListener(weatherLayer);
		weatherLayer.setRaceCrossesDateLine(solManager.isRaceCrossingDateLine());
		weatherLayer.startTimeUpdater();

		raceCourseLayer = new RaceCourseLayer(map, solManager.getRaceDetails());
		solManager.addMyBoatUpdateListener(raceCourseLayer);

		boatMapLayer = new BoatMapLayer(map, solManager.getRaceDetails().getBoatPolarData());
		solManager.addMyBoatUpdateListener(boatMapLayer);
		solManager.addWeatherDataUpdateListener(boatMapLayer);
		
		steerBoatLayer = new SteerBoatLayer(map, solManager.getMyBoat(), this); 
		solManager.addMyBoatUpdateListener(steerBoatLayer);
		
		raceUpdateLayer = new RaceUpdateLayer(map, getResources().getIdentifier("ruby", "drawable", getPackageName()));
		solManager.addRaceUpdateListener(raceUpdateLayer);

		solManager.addMyBoatUpdateListener(this);

		Spinner spinner = (Spinner) findViewById(R.id.courseTypeSpinner);
		ArrayAdapter<CourseType> adapter = new ArrayAdapter<CourseType>(this,
				android.R.layout.simple_list_item_1, CourseType.values());
		spinner.setAdapter(adapter);

		if (map != null) {
			// The Map is verified. It is now safe to manipulate the map.
			MyBoat boat = solManager.getMyBoat();
			LatLng myBoatPosition = new LatLng(boat.getLatitude(), boat.getLongitude());
			map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
			map.setMyLocationEnabled(true);
			map.moveCamera(CameraUpdateFactory.newLatLngZoom(myBoatPosition, 8.0f));
		} else {
			// The map couldn't be loaded - check if Play Services is OK
			int isEnabled = GooglePlayServicesUtil
					.isGooglePlayServicesAvailable(this);
			if (isEnabled != ConnectionResult.SUCCESS) {
				GooglePlayServicesUtil.getErrorDialog(isEnabled, this, 0);
			}
		}

		initiateWeatherBar();
	}

	private void initiateWeatherBar() {
		SeekBar seekBar = (SeekBar) findViewById(R.id.weatherSeekBar);
		// The slider unit is one second, with a range of 48 hours (172800).
		seekBar.setMax(48 * 3600);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Only user drags move the weather time, so progress set from code triggers
				// nothing.
				if (fromUser) {
					// Seconds to milliseconds: progress 5400 gives 5400000 ms, shown as "1.50h".
					RaceActivity.this.updateWeatherLayerTime(progress*1000);
				}
			}
		});
	}

	private void updateWeatherLayerTime(long time) {
		
		DecimalFormat df = new DecimalFormat("#,###,###,##0.00");
		setTextViewText((TextView) findViewById(R.id.sliderTime), df.format(time/3600000.0)+"h");

		// Zero means the slider is back at its start, so the weather returns to its base time.
		if (time == 0) {
			weatherLayer.resetTimeToBaseTime();
		} else {
			weatherLayer.setTimeDelta(time);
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

	/**
	 * A placeholder fragment containing a simple view.
	 */
	public static class PlaceholderFragment extends Fragment {

		public PlaceholderFragment() {
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.fragment_race, container,
					false);
			return rootView;
		}
	}

	public void changeCourse(View view) {
		EditText course = (EditText) findViewById(R.id.courseValueText);
		Spinner spinner = (Spinner) findViewById(R.id.courseTypeSpinner);
		CourseType courseType = (CourseType) spinner.getSelectedItem();
		// Double.valueOf throws NumberFormatException on an empty or non-numeric field.
		solManager.changeCourse(0.0, Double.valueOf(course.getText().toString()), courseType);
		// Once a course is sent, steer mode is toggled off again.
		if (steerModeOn) {
			activateSteerMode(null);
		}
	}
	
	public void activateSteerMode(View view) {
		// Toggles the mode; null is accepted for the view.
		steerModeOn = !steerModeOn;

		System.out.println("Activate steer mode!!! " + steerModeOn);
		if (steerModeOn) {
			steerBoatLayer.activate();
			raceUpdateLayer.deactivate();
			polarDiagram.show();
		} else {
			polarDiagram.hide();
			steerBoatLayer.deactivate();
			raceUpdateLayer.activate();
		}
	}
	
	
	public void setChangeSteerBearing(double course, double twd) {
		// US symbols give a '.' decimal separator, so the text written to the course field can be
		// read back by Double.valueOf in changeCourse.
		DecimalFormat df = new DecimalFormat("#,###,###,##0.00",
				new DecimalFormatSymbols(Locale.US));

		Spinner spinner = (Spinner) findViewById(R.id.courseTypeSpinner);
		CourseType courseType = (CourseType) spinner.getSelectedItem();
				
		polarDiagram.setCourseAndTwd(course, twd, solManager.getMyBoat().getTrueWindSpeed());
		if (courseType.equals(CourseType.twa)) {
			// Express the course as true wind angle in the range -180..180
			course = twd - course;
			if (course > 180) {
				course -= 360;
			}
			if (course < -180) {
				course += 360;
			}
		} else {
			// Heading is kept in 0..360, so -30 becomes 330.
			if (course < 0) {
				course = course + 360.0;
			}
		}
		final String text = df.format(course);
		// Views may only be changed on the UI thread, so the text is posted to the main looper and
		// this method can be called from any thread.
		Handler mainHandler = new Handler(getMainLooper());

		Runnable myRunnable = new Runnable() {

			@Override
			public void run() {
				EditText course = (EditText) findViewById(R.id.courseValueText);
				course.setText(text);
			}
		};
		mainHandler.post(myRunnable);
	}

	private void handleLoginFailure(Exception e) {
		Intent intent = new Intent(RaceActivity.this, SelectRaceActivity.class);
		intent.putExtra("race_loginFailure", "Failed to login");
		// The caller gets RESULT_CANCELED, with the failure text under "race_loginFailure".
		setResult(Activity.RESULT_CANCELED, intent);
		finish();
	}

	@Override
	public void myBoatWasUpdated(MyBoatUpdateEvent e) {
		final MyBoat boat = e.getMyBoat();
		// Boat updates may arrive off the UI thread, so the views are updated through the main
		// looper.
		Handler mainHandler = new Handler(getMainLooper());

		Runnable myRunnable = new Runnable() {

			@Override
			@SuppressLint("SimpleDateFormat")
			public void run() {
				SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm");
				DecimalFormat df = new DecimalFormat("#,###,###,##0.00",
						new DecimalFormatSymbols(Locale.US));
				
				setTextViewText((TextView) findViewById(R.id.timeText), dateFormat.format(new Date()));
				setTextViewText((TextView) findViewById(R.id.posText), String.valueOf(boat.getRanking()));
				setTextViewText((TextView) findViewById(R.id.courseText), df.format(boat.getCourse()));
				setTextViewText((TextView) findViewById(R.id.speedText), df.format(boat.getSpeedOverGround()));
				setTextViewText((TextView) findViewById(R.id.twaText), df.format(boat.getTrueWindAngleDeg()));
				setTextViewText((TextView) findViewById(R.id.twdText), df.format(boat.getTrueWindDirectionDeg()));
				// Wind speed converted from m/s to knots
				setTextViewText((TextView) findViewById(R.id.twsText), df.format(boat.getTrueWindSpeed()/0.514444444));
				
			}
		};
		mainHandler.post(myRunnable);
	}

	private void setTextViewText(TextView textView, String str) {
		textView.setText(str.toCharArray(), 0, str.length());
	}
}
