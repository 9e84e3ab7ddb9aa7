package org.valvilor.mgr;

import java.util.Date;
import java.util.List;

import org.valvilor.dto.CourseType;
import org.valvilor.dto.Map;
import org.valvilor.dto.MyBoat;
import org.valvilor.dto.RaceDetails;
import org.valvilor.dto.RaceShort;
import org.valvilor.dto.RaceUpdate;
import org.valvilor.dto.WeatherData;
import org.valvilor.dto.WeatherInfo;
import org.valvilor.dto.WindVector;
import org.valvilor.mgr.event.DetailedBoatMapUpdateListener;
import org.valvilor.mgr.event.MapUpdateListener;
import org.valvilor.mgr.event.MyBoatUpdateListener;
import org.valvilor.mgr.event.RaceUpdateListener;
import org.valvilor.mgr.event.WeatherDataUpdateListener;

/**
 * Facade for one race session. It handles login, keeps the last fetched state for the getters, and
 * refreshes that state in the background with listener callbacks.
 */
public interface SolManager {

	List<RaceShort> getActiveRaces();

	/**
	 * Update periods are in milliseconds.
	 */
	void setRaceUpdatePeriod(long miliseconds);

	void setBoatUpdatePeriod(long miliseconds);

	void setWeatherUpdatePeriod(long miliseconds);

	void loginToRace(String userName, String password, Long raceId)
			throws LoginException;

	/**
	 * Getters return the last fetched value, which can be null before login or before the first
	 * update.
	 */
	MyBoat getMyBoat();

	RaceUpdate getRaceUpdate();

	RaceDetails getRaceDetails();

	WeatherInfo getWeatherInfo();

	WindVector getWindVector(Date date, double longitude, double latitude);
	
	WeatherData getWeatherData();

	Map getMap();

	Map getDetailedBoatMap();

	boolean isRaceCrossingDateLine();

	void changeCourse(double delay, double course, CourseType type);

	void addMyBoatUpdateListener(MyBoatUpdateListener listener);

	void removeMyBoatUpdateListener(MyBoatUpdateListener listener);

	void addDetailedBoatMapUpdateListener(DetailedBoatMapUpdateListener listener);

	void removeDetailedBoatMapUpdateListener(DetailedBoatMapUpdateListener listener);

	void addMapUpdateListener(MapUpdateListener listener);

	void removeMapUpdateListener(MapUpdateListener listener);

	void addRaceUpdateListener(RaceUpdateListener listener);

	void removeRaceUpdateListener(RaceUpdateListener listener);

	void addWeatherDataUpdateListener(WeatherDataUpdateListener listener);

	void removeWeatherDataUpdateListener(WeatherDataUpdateListener listener);

	void startAutoUpdates();

	void stopAutoUpdates();

	void logout();

	/**
	 * Returns 0.0 when the race has no polar data.
	 */
	Double getBoatSpeed(Double tws, Double twa);

}
