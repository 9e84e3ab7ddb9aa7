package org.valvilor.mgr;

import java.util.Date;
import java.util.List;

import org.valvilor.dto.Boat;
import org.valvilor.dto.BoatLog;
import org.valvilor.dto.BoatTrace;
import org.valvilor.dto.ChatRoom;
import org.valvilor.dto.Command;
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
import org.valvilor.mgr.event.NewChatMessagesListener;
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

	/**
	 * The server's clock.
	 */
	Date getServerTime();

	/**
	 * Sends cmd as a delayed command due at cmd.time (server time); cmd.course is in degrees.
	 */
	void changeCourse(Command cmd);

	/**
	 * The delayed commands as last loaded (at login or by getUpdatedCommands). The same list object
	 * is kept and refilled on every reload.
	 */
	List<Command> getCommands();

	/**
	 * Reloads the delayed commands from the server and returns them.
	 */
	List<Command> getUpdatedCommands();

	/**
	 * Deletes the delayed command with cmd.id on the server.
	 */
	void deleteCommand(Command cmd);

	/**
	 * The own boat's log, reloaded when the last one is no longer up to date.
	 */
	BoatLog getBoatLog();

	/**
	 * The boat's trace through the race, or null when the server has none for it.
	 */
	BoatTrace getBoatTrace(Boat boat);

	/**
	 * How many tiles the detailed boat map takes on each side of the boat's tile (2 unless set).
	 */
	void setDetailedMapTileRadius(int radius);

	/**
	 * The chat room that is polled and posted to; it starts as the race's first room.
	 */
	ChatRoom getChatRoom();

	/**
	 * Switches to another room; the next poll fetches its recent history.
	 */
	void setChatRoom(ChatRoom chatRoom);

	/**
	 * Makes the next poll fetch the current room's recent history (the last day) again.
	 */
	void resetChatUpdateTime();

	void sendChatMessage(String message);

	/**
	 * Polls the current chat room in the background and sends NewChatMessagesEvents, their
	 * messages newest first.
	 */
	void startChatAutoUpdates();

	void stopChatAutoUpdates();

	void addNewChatMessagesListener(NewChatMessagesListener listener);

	void removeNewChatMessagesListener(NewChatMessagesListener listener);

	/**
	 * The add-listener calls ignore null and add a listener only once.
	 */
	void addMyBoatUpdateListener(MyBoatUpdateListener listener);

	void removeMyBoatUpdateListener(MyBoatUpdateListener listener);

	void addDetailedBoatMapUpdateListener(DetailedBoatMapUpdateListener listener);

	void removeDetailedBoatMapUpdateListener(DetailedBoatMapUpdateListener listener);

	void addMapUpdateListener(MapUpdateListener listener);

	void removeMapUpdateListener(MapUpdateListener listener);

	void addRaceUpdateListener(RaceUpdateListener listener);

	void removeRaceUpdateListener(RaceUpdateListener listener);

	/**
	 * Same as addWeatherDataUpdateListener(listener, true).
	 */
	void addWeatherDataUpdateListener(WeatherDataUpdateListener listener);

	/**
	 * With tellNow, a newly added listener is handed the already loaded weather at once.
	 */
	void addWeatherDataUpdateListener(WeatherDataUpdateListener listener, boolean tellNow);

	void removeWeatherDataUpdateListener(WeatherDataUpdateListener listener);

	void startAutoUpdates();

	void stopAutoUpdates();

	void logout();

	/**
	 * Returns 0.0 when the race has no polar data.
	 */
	Double getBoatSpeed(Double tws, Double twa);

}
