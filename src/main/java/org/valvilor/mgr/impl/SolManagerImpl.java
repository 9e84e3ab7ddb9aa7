/*
 * Keeps one logged-in race session against the server and caches what it fetches. loginToRace must
 * come first: it authenticates and loads the race details that the other calls read, then the own
 * boat, the first chat room and the delayed commands. startAutoUpdates then runs three threads
 * that poll weather, race and boat (with its detailed map) at their periods, store the results in
 * fields and tell the matching listener lists, while a separate chat worker polls the current room
 * under chatLock. Getters return the latest cached values without locking; these are null until
 * first loaded, and a failed poll logs and keeps the old value.
 */
package org.valvilor.mgr.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Logger;

import org.valvilor.com.SolCommunicator;
import org.valvilor.com.SollogCommunicator;
import org.valvilor.com.rest.AuthenticationException;
import org.valvilor.com.rest.CommunicationException;
import org.valvilor.conc.TimedWorker;
import org.valvilor.dto.Boat;
import org.valvilor.dto.BoatLog;
import org.valvilor.dto.BoatPolarData;
import org.valvilor.dto.BoatTrace;
import org.valvilor.dto.ChatMessage;
import org.valvilor.dto.ChatRoom;
import org.valvilor.dto.Command;
import org.valvilor.dto.CourseType;
import org.valvilor.dto.Map;
import org.valvilor.dto.MyBoat;
import org.valvilor.dto.RaceBoatTraces;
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
import org.valvilor.mgr.event.NewChatMessagesEvent;
import org.valvilor.mgr.event.NewChatMessagesListener;
import org.valvilor.mgr.event.RaceUpdateEvent;
import org.valvilor.mgr.event.RaceUpdateListener;
import org.valvilor.mgr.event.WeatherDataUpdateEvent;
import org.valvilor.mgr.event.WeatherDataUpdateListener;

public class SolManagerImpl implements SolManager {
	private Logger log = Logger.getLogger(this.getClass().getName());
	private SolCommunicator solCom = new SolCommunicator();
	/**
	 * Latitude tile, longitude tile and radius of the loaded detailed map. They are -1 until the
	 * first load, so the first boat cycle with any non-negative tile triggers one.
	 */
	private int lastDetailBoatMapTileLat = -1;
	private int lastDetailBoatMapTileLon = -1;
	private int lastDetailBoatMapTileRadius = -1;
	/**
	 * Cached server state, written by login and the update threads and read by the getters. Each
	 * stays null until its first successful load.
	 */
	private MyBoat myBoat;
	private RaceUpdate raceUpdate;
	private RaceDetails raceDetails;
	private WeatherInfo weatherInfo;
	private WeatherData weatherData;
	private Map map;
	private Map detailedBoatMap;
	private SollogCommunicator sollogCom = new SollogCommunicator();
	private Long raceId;
	private BoatLog boatLog;
	/**
	 * Traces of all boats and the time they were last loaded. A load time of 0 makes the first
	 * getBoatTrace call load them.
	 */
	private RaceBoatTraces traces;
	private long tracesLoadTime = 0;
	/**
	 * One list object, refilled on every reload, so holders of getCommands() see the new commands.
	 */
	private List<Command> commands = new CopyOnWriteArrayList<Command>();

	/**
	 * Chat state, guarded by chatLock. chatUpdateTime is the time of the newest message seen in the
	 * current room (null: fetch the last day), chatSeenIds the messages of that second already sent
	 * (the server answers from that second on, in whole seconds); chatGeneration counts room
	 * switches and resets, so a poll that overlaps one drops its result.
	 */
	private final Object chatLock = new Object();
	private ChatRoom chatRoom;
	private Date chatUpdateTime;
	private Set<Long> chatSeenIds = new HashSet<Long>();
	private long chatGeneration = 0;
	/**
	 * The running chat worker, or null when chat polling is off.
	 */
	private ChatWorker chatWorker = null;
	/**
	 * 24 h = 86,400,000 ms of chat history, fetched when no newer time is known.
	 */
	private static final long CHAT_HISTORY_MILLIS = 24 * 3600 * 1000L;

	// Copy-on-write lists: the screens add and remove listeners while the update threads iterate.
	private List<MyBoatUpdateListener> boatListeners = new CopyOnWriteArrayList<MyBoatUpdateListener>();
	private List<RaceUpdateListener> raceListeners = new CopyOnWriteArrayList<RaceUpdateListener>();
	private List<MapUpdateListener> mapListeners = new CopyOnWriteArrayList<MapUpdateListener>();
	private List<WeatherDataUpdateListener> weatherDataListeners = new CopyOnWriteArrayList<WeatherDataUpdateListener>();
	private List<DetailedBoatMapUpdateListener> detailedBoatMapListeners = new CopyOnWriteArrayList<DetailedBoatMapUpdateListener>();
	private List<NewChatMessagesListener> chatListeners = new CopyOnWriteArrayList<NewChatMessagesListener>();

	/**
	 * Set and cleared together by startAutoUpdates and stopAutoUpdates; a non-null weatherJob
	 * means all three threads run.
	 */
	private UpdateBoatJob boatJob = null;
	private UpdateRaceJob raceJob = null;
	private WeatherJob weatherJob = null;

	/**
	 * Periods in milliseconds: 60 s race, 20 s boat, 120 s weather, 20 s chat. The three job
	 * threads read their period at every sleep, so a change applies from the next wait.
	 */
	public long raceUpdatePeriod = 60 * 1000;
	public long boatUpdatePeriod = 20 * 1000;
	public long weatherUpdatePeriod = 2 * 60 * 1000;
	public long chatUpdatePeriod = 20 * 1000;

	public SolManagerImpl() {
		super();
		// Sets the default time zone of the whole JVM, so every Date formatted in the process
		// afterwards shows UTC.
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
		// Anything authenticate throws reaches the caller unwrapped, before any state changes.
		solCom.authenticate(userName, password, raceId.toString());

		// Only a CommunicationException from loading race details becomes a LoginException.
		// updateMyBoat logs its own failures, so login succeeds even when the boat could not be
		// loaded.
		try {
			this.raceDetails = solCom.getRaceDetails();
			updateMyBoat();
		} catch (CommunicationException e) {
			throw new LoginException();
		}
		// Stored only after the details load, so a failed login leaves the previous race id for
		// getBoatLog.
		this.raceId = raceId;
		synchronized (chatLock) {
			// Takes the first room, or null when the race has none. Clearing the time makes the
			// next poll fetch a day of history, and the generation bump drops any poll still
			// running for the old race.
			chatRoom = raceDetails.getChatRooms().isEmpty() ? null : raceDetails.getChatRooms().get(0);
			chatUpdateTime = null;
			chatGeneration++;
		}
		// Errors loading the commands are logged, not thrown, so login still completes with the
		// old list.
		getUpdatedCommands();
	}

	/**
	 * Starts one new thread per call that runs updateMap. It reads raceDetails, so it needs a
	 * completed login, and overlapping calls load concurrently.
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
		// weatherData is null until the weather job's first successful cycle, so this needs the
		// weather to be loaded.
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
		// Example: a race whose maximum longitude is 190 crosses the date line; one at exactly 180
		// does not, and neither does a session with no race details.
		return raceDetails == null ? false : raceDetails.getMaxLongitude() > 180;
	}

	@Override
	public void changeCourse(double delay, double course, CourseType type) {
		log.info("Changing course to " + course + " (" + type.name() + ") delay " + delay + ".");
		solCom.changeCourse(delay, course, type);
	}

	/**
	 * Adds a listener once; null is ignored.
	 */
	private static <T> boolean addListener(List<T> listeners, T listener) {
		// Locking the list makes the contains check and the add one step against concurrent
		// adders. The result is true only when the listener was really added.
		synchronized (listeners) {
			if (listener == null || listeners.contains(listener)) {
				return false;
			}
			return listeners.add(listener);
		}
	}

	@Override
	public Date getServerTime() {
		// Falls back to the local clock on any failure; an authentication failure also reconnects
		// first.
		try {
			return solCom.getTime();
		} catch (CommunicationException ex) {
			log.warning("Unable to get server time, using the local clock: " + ex.getMessage());
		} catch (AuthenticationException e) {
			log.warning("Authentication failed trying to reconnect");
			solCom.reconnect();
		}
		return new Date();
	}

	@Override
	public void changeCourse(Command cmd) {
		// Seconds from the server's now to cmd.time: a command due 90,500 ms after the server's
		// now gives 90.5. A past time gives a negative delay that is passed on as is.
		double delay = (cmd.time.getTime() - getServerTime().getTime()) / 1000.0;
		changeCourse(delay, cmd.course, cmd.type);
	}

	@Override
	public List<Command> getCommands() {
		return commands;
	}

	@Override
	public List<Command> getUpdatedCommands() {
		try {
			List<Command> loaded = solCom.getDelayedCommands();
			// The lock keeps two reloads from interleaving their clear and addAll. On failure the
			// previous commands stay, and the same list is returned either way.
			synchronized (commands) {
				commands.clear();
				commands.addAll(loaded);
			}
		} catch (CommunicationException ex) {
			log.warning("Unable to load delayed commands: " + ex.getMessage());
		} catch (AuthenticationException e) {
			log.warning("Authentication failed trying to reconnect");
			solCom.reconnect();
		}
		return commands;
	}

	@Override
	public void deleteCommand(Command cmd) {
		log.info("Deleting delayed command " + cmd.id + ".");
		solCom.deleteCommand(cmd.id);
	}

	@Override
	public BoatLog getBoatLog() {
		// Reloads when there is no log yet or it reports itself stale. Before login (no boat or
		// race id) an empty BoatLog is returned and not cached.
		if (boatLog == null || !boatLog.isUpToDate()) {
			if (myBoat == null || raceId == null) {
				return new BoatLog();
			}
			try {
				boatLog = sollogCom.getBoatLog(myBoat.getName(), raceId);
			} catch (RuntimeException ex) {
				// Only runtime exceptions are caught. The stale log is kept and returned, or an
				// empty one when none was ever loaded.
				log.warning("Unable to load boat log: " + ex.getMessage());
				if (boatLog == null) {
					return new BoatLog();
				}
			}
		}
		return boatLog;
	}

	@Override
	public BoatTrace getBoatTrace(Boat boat) {
		// Traces are reloaded when older than the race update period.
		if (traces == null || System.currentTimeMillis() - tracesLoadTime > raceUpdatePeriod) {
			// Example with the 60,000 ms default: traces loaded at t=0 are reused at 59,000 and
			// reloaded at 61,000. A failed load leaves tracesLoadTime as it was, so the next call
			// retries while the old traces are still served.
			try {
				traces = solCom.getTraces();
				tracesLoadTime = System.currentTimeMillis();
			} catch (CommunicationException ex) {
				log.warning("Unable to load traces: " + ex.getMessage());
			} catch (AuthenticationException e) {
				log.warning("Authentication failed trying to reconnect");
				solCom.reconnect();
			}
		}
		return traces == null ? null : traces.getBoatTrace(boat);
	}

	@Override
	public void setDetailedMapTileRadius(int radius) {
		// The next boat update sees the radius differ from the loaded map's and reloads it.
		solCom.setDetailedMapTileRadius(radius);
	}

	@Override
	public ChatRoom getChatRoom() {
		return chatRoom;
	}

	@Override
	public void setChatRoom(ChatRoom chatRoom) {
		synchronized (chatLock) {
			this.chatRoom = chatRoom;
			chatUpdateTime = null;
			chatGeneration++;
		}
	}

	@Override
	public void resetChatUpdateTime() {
		synchronized (chatLock) {
			chatUpdateTime = null;
			chatGeneration++;
		}
	}

	@Override
	public void sendChatMessage(String message) {
		// Read once so the null check and the post use the same room even if setChatRoom runs
		// meanwhile. No room, or null or empty text, sends nothing.
		ChatRoom room = chatRoom;
		if (room == null || message == null || message.length() == 0) {
			return;
		}
		solCom.postChatMessage(room.getId(), message);
	}

	@Override
	public void startChatAutoUpdates() {
		// Only one worker runs at a time, but after stopChatAutoUpdates a new one may start while
		// the old one finishes its last poll.
		if (chatWorker == null) {
			log.info("Starting chat updates");
			chatWorker = new ChatWorker();
			new Thread(chatWorker).start();
		}
	}

	@Override
	public void stopChatAutoUpdates() {
		// The field is cleared at once, so startChatAutoUpdates can start a fresh worker
		// immediately.
		final ChatWorker worker = chatWorker;
		chatWorker = null;
		if (worker != null) {
			log.info("Stopping chat updates");
			// TimedWorker.stop waits for a running poll, so it is not done on the caller's thread.
			new Thread(new Runnable() {
				@Override
				public void run() {
					worker.stop();
				}
			}).start();
		}
	}

	@Override
	public void addNewChatMessagesListener(NewChatMessagesListener listener) {
		addListener(chatListeners, listener);
	}

	@Override
	public void removeNewChatMessagesListener(NewChatMessagesListener listener) {
		chatListeners.remove(listener);
	}

	/**
	 * Plugs updateChat and chatUpdatePeriod into TimedWorker; the period field is read on each
	 * getWaitTime call rather than copied.
	 */
	private class ChatWorker extends TimedWorker {
		@Override
		protected void doWork() {
			updateChat();
		}

		@Override
		protected long getWaitTime() {
			return chatUpdatePeriod;
		}
	}

	/**
	 * Fetches the current room's messages since the newest one seen (or of the last day) and sends
	 * them newest first.
	 */
	private void updateChat() {
		ChatRoom room;
		Date lastUpdate;
		Date since;
		long generation;
		// Snapshots the state under the lock and fetches outside it, so setChatRoom and resets
		// never wait on the server.
		synchronized (chatLock) {
			room = chatRoom;
			lastUpdate = chatUpdateTime;
			// Example: with no stored time, a poll at 10:00 asks for messages since 10:00 the day
			// before.
			since = lastUpdate != null ? lastUpdate : new Date(System.currentTimeMillis() - CHAT_HISTORY_MILLIS);
			generation = chatGeneration;
		}
		if (room == null) {
			return;
		}
		try {
			// Copied into an ArrayList so the loop below can remove through its iterator.
			List<ChatMessage> messages = new ArrayList<ChatMessage>(solCom.getChatMessages(room.getId(), since));
			// The check, the state update and the listener calls all run under the lock, so they
			// are atomic against room switches and other polls. lastUpdate is compared by
			// reference, so the check fails once another poll has stored a different Date object.
			synchronized (chatLock) {
				// Dropped when the room was switched or reset, or another poll got there first.
				if (generation != chatGeneration || lastUpdate != chatUpdateTime) {
					return;
				}
				// Starts from since, drops messages already sent from the stored second and tracks
				// the newest time. Messages without a time are kept but never move it.
				Date newest = since;
				for (Iterator<ChatMessage> it = messages.iterator(); it.hasNext();) {
					ChatMessage m = it.next();
					if (lastUpdate != null && chatSeenIds.contains(m.getId())) {
						it.remove();
					} else if (m.getTime() != null && m.getTime().after(newest)) {
						newest = m.getTime();
					}
				}
				// Example: stored 12:00:05 with seen {7}, and the server returns 7 and 8, both at
				// 12:00:05. 7 is dropped, newest stays 12:00:05 and seen becomes {7, 8}. If only 9
				// at 12:00:09 arrives instead, seen becomes just {9}.
				Set<Long> seen = new HashSet<Long>();
				if (lastUpdate != null && newest.equals(lastUpdate)) {
					seen.addAll(chatSeenIds);
				}
				for (ChatMessage m : messages) {
					if (newest.equals(m.getTime())) {
						seen.add(m.getId());
					}
				}
				chatSeenIds = seen;
				chatUpdateTime = newest;
				if (!messages.isEmpty()) {
					// The server lists oldest first.
					Collections.reverse(messages);
					NewChatMessagesEvent e = new NewChatMessagesEvent(room, messages);
					// Listeners run on the worker thread while chatLock is held, so setChatRoom
					// from another thread waits until they return.
					for (NewChatMessagesListener l : chatListeners) {
						l.newChatMessages(e);
					}
				}
			}
		} catch (CommunicationException ex) {
			// A failed poll leaves chatUpdateTime unchanged, so the next poll asks again from the
			// same time.
			log.warning("Unable to load chat messages: " + ex.getMessage());
		} catch (AuthenticationException e) {
			log.warning("Authentication failed trying to reconnect");
			solCom.reconnect();
		}
	}

	public void addMyBoatUpdateListener(MyBoatUpdateListener listener) {
		addListener(boatListeners, listener);
	}

	public void removeMyBoatUpdateListener(MyBoatUpdateListener listener) {
		boatListeners.remove(listener);
	}

	@Override
	public void addDetailedBoatMapUpdateListener(DetailedBoatMapUpdateListener listener) {
		addListener(this.detailedBoatMapListeners, listener);
	}

	@Override
	public void removeDetailedBoatMapUpdateListener(DetailedBoatMapUpdateListener listener) {
		this.detailedBoatMapListeners.remove(listener);
	}

	@Override
	public void addMapUpdateListener(MapUpdateListener listener) {
		addListener(this.mapListeners, listener);
	}

	@Override
	public void removeMapUpdateListener(MapUpdateListener listener) {
		this.mapListeners.remove(listener);
	}

	@Override
	public void addRaceUpdateListener(RaceUpdateListener listener) {
		addListener(this.raceListeners, listener);
	}

	@Override
	public void removeRaceUpdateListener(RaceUpdateListener listener) {
		this.raceListeners.remove(listener);
	}

	@Override
	public void addWeatherDataUpdateListener(WeatherDataUpdateListener listener) {
		addWeatherDataUpdateListener(listener, true);
	}

	@Override
	public void addWeatherDataUpdateListener(WeatherDataUpdateListener listener, boolean tellNow) {
		// Read before adding, so the immediate event uses the data loaded at that moment. It is
		// sent on the caller's thread and only when the add took place, so a duplicate add sends
		// nothing.
		WeatherData loaded = this.weatherData;
		if (addListener(this.weatherDataListeners, listener) && tellNow && loaded != null) {
			listener.weatherDataWasUpdated(new WeatherDataUpdateEvent(loaded));
		}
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
			// The first cycle waits 2 s here, the race job waits 1 s and the boat job none, so the
			// boat is fetched first.
			sleep(2 * 1000);
			// stopped is checked only between cycles, so stop takes effect after the current
			// sleep. The catch keeps the thread alive when a cycle throws, and the sleep follows.
			while (!stopped) {
				try {
					updateWeather();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				sleep(weatherUpdatePeriod);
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
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				sleep(raceUpdatePeriod);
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
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				sleep(boatUpdatePeriod);
			}
		}
	}

	@Override
	public void startAutoUpdates() {
		// A second start while running does nothing; weatherJob alone stands for all three jobs.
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

	/**
	 * Fetches the boat first so the tile test uses its new position, and needs raceDetails from
	 * login. Example: with radius 2, a boat staying in latitude tile 4, longitude tile 7 skips the
	 * load; moving to longitude tile 8 triggers it.
	 */
	private void updateMyBoatAndDetailedMaps() {
		updateMyBoat();
		// the detailed map is only reloaded when the boat has moved into another tile or the radius changed
		if (lastDetailBoatMapTileLon != solCom.getDetailedBoatMapLonTile(myBoat, raceDetails.getTileMap())
				|| lastDetailBoatMapTileLat != solCom.getDetailedBoatMapLatTile(myBoat, raceDetails.getTileMap())
				|| lastDetailBoatMapTileRadius != solCom.getDetailedMapTileRadius()) {
			updateDetailedMapForMyBoat();
		}
	}

	/**
	 * A failed fetch keeps the previous boat. An exception thrown by a listener is caught here
	 * too, which skips the remaining listeners for this update.
	 */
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
			log.warning("Authentication failed trying to reconnect");
			solCom.reconnect();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private void updateDetailedMapForMyBoat() {
		log.info("Updating detailed map for my boat.");
		try {
			// Read before the load: a radius set meanwhile differs from it and reloads next cycle.
			int radius = solCom.getDetailedMapTileRadius();
			this.detailedBoatMap = solCom.getDetailedBoatMap(raceDetails, myBoat);
			// The tiles and radius are recorded only after a successful load, so a failed load is
			// retried on the next boat cycle.
			lastDetailBoatMapTileLat = solCom.getDetailedBoatMapLatTile(myBoat, raceDetails.getTileMap());
			lastDetailBoatMapTileLon = solCom.getDetailedBoatMapLonTile(myBoat, raceDetails.getTileMap());
			lastDetailBoatMapTileRadius = radius;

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

	/**
	 * Called only from asyncUpdateMap, on its own thread; needs raceDetails from login.
	 */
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
				l.raceWasUpdated(e);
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
			// Fetched every cycle. On the first cycle weatherInfo is still null, but the
			// weatherData == null test short-circuits before weatherInfo is read.
			WeatherInfo newWeatherInfo = solCom.getWeatherInfo(raceDetails.getWeatherUrl());
			// A null weatherData forces the first load. After that, data is downloaded only when
			// lastUpdate differs from that of the data last loaded.
			if (weatherData == null || !newWeatherInfo.getLastUpdate().equals(weatherInfo.getLastUpdate())) {
				// weatherInfo is replaced only after the data downloads, so a failed download
				// keeps the old lastUpdate and is retried next cycle.
				weatherData = solCom.getWeatherData(newWeatherInfo.getWeatherDataUrl());
				weatherInfo = newWeatherInfo;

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
		// Only the server session ends; the update jobs and chat worker stop through their own
		// calls.
		solCom.logout();
	}

	private void sleep(long miliseconds) {
		try {
			// An interrupt is swallowed and clears the thread's interrupt flag; the jobs stop only
			// through their stopped flags.
			Thread.sleep(miliseconds);
		} catch (Exception e) {
		}
	}
	
	@Override
	public Double getBoatSpeed(Double tws, Double twa) {
		// Needs raceDetails from login; a race without polar data gives a speed of 0.0.
		BoatPolarData polars = raceDetails.getBoatPolarData();
		return polars != null ? polars.getBoatSpeed(tws, twa) : Double.valueOf(0.0);
	}

}
