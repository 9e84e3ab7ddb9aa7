package org.valvilor.mgr.impl;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.logging.Logger;

import org.valvilor.com.SolCommunicator;
import org.valvilor.com.rest.AuthenticationException;
import org.valvilor.com.rest.CommunicationException;
import org.valvilor.dto.BoatPolarData;
import org.valvilor.dto.CourseType;
import org.valvilor.dto.Map;
import org.valvilor.dto.MyBoat;
import org.valvilor.dto.RaceDetails;
import org.valvilor.dto.RaceShort;
import org.valvilor.dto.RaceUpdate;
import org.valvilor.dto.WeatherData;
import org.valvilor.dto.WeatherInfo;
import org.valvilor.dto.WindVector;
import org.valvilor.mgr.LoginException;
import org.valvilor.mgr.SolManager;
import org.valvilor.mgr.event.DetailedBoatMapUpdateEvent;
import org.valvilor.mgr.event.DetailedBoatMapUpdateListener;
import org.valvilor.mgr.event.MapUpdateEvent;
import org.valvilor.mgr.event.MapUpdateListener;
import org.valvilor.mgr.event.MyBoatUpdateEvent;
import org.valvilor.mgr.event.MyBoatUpdateListener;
import org.valvilor.mgr.event.RaceUpdateEvent;
import org.valvilor.mgr.event.RaceUpdateListener;
import org.valvilor.mgr.event.WeatherDataUpdateEvent;
import org.valvilor.mgr.event.WeatherDataUpdateListener;

/**
 * Keeps the last fetched race state and refreshes it from three background threads. Listeners are
 * called on those threads in registration order.
 */
public class SolManagerImpl implements SolManager {
	private Logger log = Logger.getLogger(this.getClass().getName());
	private SolCommunicator solCom = new SolCommunicator();
	/**
	 * -1 means no tile loaded yet. These are set only after a detailed map loads successfully, so
	 * a failed load is retried on the next cycle.
	 */
	private int lastDetailBoatMapTileLat = -1;
	private int lastDetailBoatMapTileLon = -1;
	private MyBoat myBoat;
	private RaceUpdate raceUpdate;
	private RaceDetails raceDetails;
	private WeatherInfo weatherInfo;
	private WeatherData weatherData;
	private Map map;
	private Map detailedBoatMap;

	private List<MyBoatUpdateListener> boatListeners = new ArrayList<MyBoatUpdateListener>();
	private List<RaceUpdateListener> raceListeners = new ArrayList<RaceUpdateListener>();
	private List<MapUpdateListener> mapListeners = new ArrayList<MapUpdateListener>();
	private List<WeatherDataUpdateListener> weatherDataListeners = new ArrayList<WeatherDataUpdateListener>();
	private List<DetailedBoatMapUpdateListener> detailedBoatMapListeners = new ArrayList<DetailedBoatMapUpdateListener>();

	private UpdateBoatJob boatJob = null;
	private UpdateRaceJob raceJob = null;
	private WeatherJob weatherJob = null;

	/**
	 * Milliseconds: race 60 s, boat 20 s, weather 120 s. The loops read them on each pass, so a
	 * setter takes effect after the current sleep.
	 */
	public long raceUpdatePeriod = 60 * 1000;
	public long boatUpdatePeriod = 20 * 1000;
	public long weatherUpdatePeriod = 2 * 60 * 1000;

	public SolManagerImpl() {
		super();
		// Changes the default time zone of the whole JVM, not just this manager.
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
	}

	@Override
	public List<RaceShort> getActiveRaces() {
		return solCom.getActiveRaces();
	}

	public void setRaceUpdatePeriod(long raceUpdatePeriod) {
		this.raceUpdatePeriod = raceUpdatePeriod;
	}

	public void setBoatUpdatePeriod(long boatUpdatePeriod) {
		this.boatUpdatePeriod = boatUpdatePeriod;
	}

	public void setWeatherUpdatePeriod(long weatherUpdatePeriod) {
		this.weatherUpdatePeriod = weatherUpdatePeriod;
	}

	@Override
	public void loginToRace(String userName, String password, Long raceId) throws LoginException {
		// Only race-detail failures become LoginException. updateMyBoat handles its own errors, so
		// login can succeed with myBoat still null.
		solCom.authenticate(userName, password, raceId.toString());

		try {
			this.raceDetails = solCom.getRaceDetails();
			updateMyBoat();
		} catch (CommunicationException e) {
			throw new LoginException();
		}
	}

	/**
	 * Starts a new thread on every call and uses the raceDetails from login. Map listeners run on
	 * that thread.
	 */
	public void asyncUpdateMap() {
		Runnable mapUpdater = new Runnable() {

			@Override
			public void run() {
				updateMap();
			}

		};
		new Thread(mapUpdater).start();
	}

	@Override
	public MyBoat getMyBoat() {
		return myBoat;
	}

	@Override
	public RaceUpdate getRaceUpdate() {
		return raceUpdate;
	}

	@Override
	public RaceDetails getRaceDetails() {
		return raceDetails;
	}

	@Override
	public WeatherInfo getWeatherInfo() {
		return weatherInfo;
	}

	@Override
	public WindVector getWindVector(Date date, double longitude, double latitude) {
		// Throws NullPointerException until the first weather load has finished.
		return weatherData.getWindVector(date, longitude, latitude);
	}
	
	@Override
	public WeatherData getWeatherData() {
		return weatherData;
	}

	@Override
	public Map getMap() {
		return this.map;
	}

	@Override
	public Map getDetailedBoatMap() {
		return this.detailedBoatMap;
	}

	@Override
	public boolean isRaceCrossingDateLine() {
		// A maximum longitude above 180 means the course spans the antimeridian, for example 170
		// to 190.
		return raceDetails == null ? false : raceDetails.getMaxLongitude() > 180;
	}

	@Override
	public void changeCourse(double delay, double course, CourseType type) {
		// type is dereferenced for logging, so it must not be null.
		log.info("Changing course to " + course + " (" + type.name() + ") delay " + delay + ".");
		solCom.changeCourse(delay, course, type);
	}

	public void addMyBoatUpdateListener(MyBoatUpdateListener listener) {
		boatListeners.add(listener);
	}

	public void removeMyBoatUpdateListener(MyBoatUpdateListener listener) {
		boatListeners.remove(listener);
	}

	@Override
	public void addDetailedBoatMapUpdateListener(DetailedBoatMapUpdateListener listener) {
		this.detailedBoatMapListeners.add(listener);
	}

	@Override
	public void removeDetailedBoatMapUpdateListener(DetailedBoatMapUpdateListener listener) {
		this.detailedBoatMapListeners.remove(listener);
	}

	@Override
	public void addMapUpdateListener(MapUpdateListener listener) {
		this.mapListeners.add(listener);
	}

	@Override
	public void removeMapUpdateListener(MapUpdateListener listener) {
		this.mapListeners.remove(listener);
	}

	@Override
	public void addRaceUpdateListener(RaceUpdateListener listener) {
		this.raceListeners.add(listener);
	}

	@Override
	public void removeRaceUpdateListener(RaceUpdateListener listener) {
		this.raceListeners.remove(listener);
	}

	@Override
	public void addWeatherDataUpdateListener(WeatherDataUpdateListener listener) {
		this.weatherDataListeners.add(listener);
	}

	@Override
	public void removeWeatherDataUpdateListener(WeatherDataUpdateListener listener) {
		this.weatherDataListeners.remove(listener);
	}

	private class WeatherJob implements Runnable {
		private boolean stopped = false;

		public void stop() {
			this.stopped = true;
		}

		@Override
		public void run() {
			// Starts 2 s late, after the race job (1 s) and the boat job (immediate).
			sleep(2 * 1000);
			// stopped is checked only between cycles, so stop takes effect after the current
			// sleep. The catch keeps the thread alive when a cycle throws.
			while (!stopped) {
				try {
					updateWeather();
					sleep(weatherUpdatePeriod);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}

	}

	private class UpdateRaceJob implements Runnable {
		private boolean stopped = false;

		public void stop() {
			this.stopped = true;
		}

		@Override
		public void run() {
			sleep(1 * 1000);
			while (!stopped) {
				try {
					updateRace();
					sleep(raceUpdatePeriod);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
	}

	private class UpdateBoatJob implements Runnable {
		private boolean stopped = false;

		public void stop() {
			this.stopped = true;
		}

		@Override
		public void run() {
			while (!stopped) {
				try {
					updateMyBoatAndDetailedMaps();
					sleep(boatUpdatePeriod);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
	}

	@Override
	public void startAutoUpdates() {
		// weatherJob serves as the running flag for all three jobs, so a second call while running
		// does nothing.
		if (weatherJob == null) {
			log.info("Starting auto updates!!!");
			weatherJob = new WeatherJob();
			new Thread(weatherJob).start();

			raceJob = new UpdateRaceJob();
			new Thread(raceJob).start();

			boatJob = new UpdateBoatJob();
			new Thread(boatJob).start();
		}
	}

	@Override
	public void stopAutoUpdates() {
		// Old threads exit only after their current sleep, so a quick restart briefly overlaps
		// with them.
		if (weatherJob != null) {
			log.info("Stopping auto updates!!!");
			weatherJob.stop();
			weatherJob = null;
			raceJob.stop();
			raceJob = null;
			boatJob.stop();
			boatJob = null;
		}

	}

	private void updateMyBoatAndDetailedMaps() {
		// The boat is fetched first so the tile check below uses the new position.
		updateMyBoat();
		// the detailed map is only reloaded when the boat has moved into another tile
		if (lastDetailBoatMapTileLon != solCom.getDetailedBoatMapLonTile(myBoat, raceDetails.getTileMap())
				|| lastDetailBoatMapTileLat != solCom.getDetailedBoatMapLatTile(myBoat, raceDetails.getTileMap())) {
			updateDetailedMapForMyBoat();
		}
	}

	private void updateMyBoat() {
		log.info("Updating boat!");
		try {
			this.myBoat = solCom.getMyBoat();
			MyBoatUpdateEvent e = new MyBoatUpdateEvent(myBoat);
			for (MyBoatUpdateListener l : boatListeners) {
				l.myBoatWasUpdated(e);
			}
		} catch (CommunicationException ex) {
			log.warning("Unable to get boat data: " + ex.getMessage());
		} catch (AuthenticationException e) {
			// Reconnecting here lets the next cycle retry with a new session.
			log.warning("Authentication failed trying to reconnect");
			solCom.reconnect();
		} catch (Exception ex) {
			// Only this update also catches listener exceptions. The other updates leave them to
			// the job loop.
			ex.printStackTrace();
		}
	}

	private void updateDetailedMapForMyBoat() {
		log.info("Updating detailed map for my boat.");
		try {
			this.detailedBoatMap = solCom.getDetailedBoatMap(raceDetails, myBoat);
			// Tile indices are recorded only after the map loads, so a failed load is retried next
			// cycle.
			lastDetailBoatMapTileLat = solCom.getDetailedBoatMapLatTile(myBoat, raceDetails.getTileMap());
			lastDetailBoatMapTileLon = solCom.getDetailedBoatMapLonTile(myBoat, raceDetails.getTileMap());

			DetailedBoatMapUpdateEvent de = new DetailedBoatMapUpdateEvent(detailedBoatMap, myBoat, this.isRaceCrossingDateLine());
			for (DetailedBoatMapUpdateListener l : detailedBoatMapListeners) {
				l.detailedBoatMapWasUpdated(de);
			}
		} catch (CommunicationException e) {
			log.warning("Unable to load detailed map for boat.");
		} catch (AuthenticationException e) {
			log.warning("Authentication failed trying to reconnect");
			solCom.reconnect();
		}
	}

	private void updateMap() {
		log.info("Updating map!");
		try {
			this.map = solCom.getMap(raceDetails);
			MapUpdateEvent e = new MapUpdateEvent(this.map);
			for (MapUpdateListener l : mapListeners) {
				l.mapWasUpdated(e);
			}
		} catch (CommunicationException ex) {
			log.warning("Unable to load map: " + ex.getMessage());
		} catch (AuthenticationException e) {
			log.warning("Authentication failed trying to reconnect");
			solCom.reconnect();
		}
	}

	private void updateRace() {
		log.info("Updating race!");
		try {
			this.raceUpdate = solCom.getRaceUpdate();
			RaceUpdateEvent e = new RaceUpdateEvent(raceUpdate, myBoat);
			for (RaceUpdateListener l : raceListeners) {
				l.reaceWasUpdated(e);
			}
		} catch (CommunicationException ex) {
			log.warning("Unable to load race data: " + ex.getMessage());
		} catch (AuthenticationException e) {
			log.warning("Authentication failed trying to reconnect");
			solCom.reconnect();
		}
	}

	private void updateWeather() {
		log.info("Updating weather!");
		try {
			WeatherInfo newWeatherInfo = solCom.getWeatherInfo(raceDetails.getWeatherUrl());
			// A null weatherData forces the first load. After that, data is downloaded only when
			// lastUpdate changes.
			if (weatherData == null || !newWeatherInfo.getLastUpdate().equals(weatherInfo.getLastUpdate())) {
				weatherInfo = newWeatherInfo;
				weatherData = solCom.getWeatherData(weatherInfo.getWeatherDataUrl());

				WeatherDataUpdateEvent e = new WeatherDataUpdateEvent(weatherData);
				for (WeatherDataUpdateListener l : weatherDataListeners) {
					l.weatherDataWasUpdated(e);
				}
			}
		} catch (CommunicationException ex) {
			log.warning("Unable to load weather data: " + ex.getMessage());
		} catch (AuthenticationException e) {
			log.warning("Authentication failed trying to reconnect");
			solCom.reconnect();
		}
	}

	@Override
	public void logout() {
		solCom.logout();
	}

	/**
	 * An interrupt only ends the current sleep early. The job keeps looping until stop() is
	 * called.
	 */
	private void sleep(long miliseconds) {
		try {
			Thread.sleep(miliseconds);
		} catch (Exception e) {
		}
	}
	
	@Override
	public Double getBoatSpeed(Double tws, Double twa) {
		// raceDetails must already be set by login.
		BoatPolarData polars = raceDetails.getBoatPolarData();
		return polars != null ? polars.getBoatSpeed(tws, twa) : Double.valueOf(0.0);
	}

}
