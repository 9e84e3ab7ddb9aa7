/*
 * Drives SolManagerImpl against the server that StandInServer starts. Before each test it logs in
 * fresh with short update periods; after each test it stops the updates and logs out. Tests either
 * call the API directly or start the update threads and wait, at most WAIT seconds, on a latch or
 * queue that a registered listener fills. Log handlers on the SolCommunicator and SolManagerImpl
 * loggers let tests read what is logged, and one handler also acts at a chosen moment inside an
 * update. Each handler is removed in a finally block so it cannot reach later tests.
 */
package org.valvilor.mgr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.valvilor.StandInServer;
import org.valvilor.com.SolCommunicator;
import org.valvilor.dto.BoatLog;
import org.valvilor.dto.BoatTrace;
import org.valvilor.dto.ChatMessage;
import org.valvilor.dto.Command;
import org.valvilor.dto.CompetitorBoat;
import org.valvilor.dto.CourseType;
import org.valvilor.dto.Map;
import org.valvilor.dto.MyBoat;
import org.valvilor.dto.PolyPoint;
import org.valvilor.dto.RaceShort;
import org.valvilor.mgr.impl.SolManagerImpl;

/**
 * The SolManager API against the stand-in server, as demo_sailor in race 730.
 */
public class SolManagerImplTest {

	/**
	 * Seconds for latch and queue waits; awaitMessage turns it into milliseconds.
	 */
	private static final long WAIT = 20;
	private SolManagerImpl manager;

	@BeforeClass
	public static void startServer() {
		StandInServer.start();
	}

	@Before
	public void login() throws LoginException {
		manager = new SolManagerImpl();
		manager.setBoatUpdatePeriod(300);
		manager.setRaceUpdatePeriod(300);
		manager.setWeatherUpdatePeriod(1000);
		manager.chatUpdatePeriod = 300;
		manager.loginToRace("demo_sailor", "PASSWORD", 730L);
	}

	@After
	public void stop() {
		// Stopping both update loops keeps this manager's cycles from running on into later tests.
		manager.stopAutoUpdates();
		manager.stopChatAutoUpdates();
		manager.logout();
	}

	@Test
	public void listsActiveRacesAndLogsIn() throws Exception {
		List<Long> ids = new ArrayList<Long>();
		for (RaceShort race : manager.getActiveRaces()) {
			ids.add(race.getRaceId());
		}
		// The active list may hold more races; only these three ids must be present.
		assertTrue(ids.containsAll(List.of(730L, 750L, 722L)));

		assertEquals("North Sea Dash", manager.getRaceDetails().getName());
		assertEquals("demo_sailor", manager.getMyBoat().getName());
		try {
			// A fresh manager tries a wrong password; reaching fail() means no LoginException was
			// thrown.
			new SolManagerImpl().loginToRace("demo_sailor", "wrong", 730L);
			fail("a wrong password must be refused");
		} catch (LoginException expected) {
		}
	}

	@Test
	public void loginLogsNoSessionToken() throws Exception {
		// Copy-on-write, because the handler may be called from other threads while the test reads
		// the list.
		List<String> messages = new CopyOnWriteArrayList<String>();
		Logger com = Logger.getLogger(SolCommunicator.class.getName());
		Handler handler = collect(messages);
		com.addHandler(handler);
		try {
			new SolManagerImpl().loginToRace("demo_sailor", "PASSWORD", 730L);
		} finally {
			com.removeHandler(handler);
		}
		// Checked first so that the loop below cannot pass just because nothing was logged.
		assertFalse(messages.isEmpty());
		for (String message : messages) {
			assertFalse(message, message.contains("token"));
		}
	}

	@Test
	public void failingUpdateCyclesStillWaitTheirPeriod() throws Exception {
		// Not logged in, so each boat and weather cycle throws on the missing boat and race details.
		SolManagerImpl idle = new SolManagerImpl();
		List<String> messages = new CopyOnWriteArrayList<String>();
		Logger mgr = Logger.getLogger(SolManagerImpl.class.getName());
		Handler handler = collect(messages);
		mgr.addHandler(handler);
		try {
			idle.startAutoUpdates();
			Thread.sleep(3000);
			idle.stopAutoUpdates();
		} finally {
			mgr.removeHandler(handler);
		}
		// One cycle each in these 3 s, and at most one more from a manager of another test.
		assertTrue(Collections.frequency(messages, "Updating boat!") <= 2);
		assertTrue(Collections.frequency(messages, "Updating weather!") <= 2);
	}

	/**
	 * The handler appends each record's raw message, before any formatting, to the given list;
	 * flush and close have nothing to do.
	 */
	private static Handler collect(final List<String> messages) {
		return new Handler() {
			@Override
			public void publish(LogRecord r) {
				messages.add(r.getMessage());
			}

			@Override
			public void flush() {
			}

			@Override
			public void close() {
			}
		};
	}

	@Test
	public void courseChangeIsSeenInTheNextBoat() throws Exception {
		// A quarter turn from the current course, rounded and kept in 0..359: a course of 300.4
		// gives round(390.4) % 360 = 30.
		final double course = Math.round(manager.getMyBoat().getCourse() + 90) % 360;
		manager.changeCourse(0, course, CourseType.cc);
		final CountDownLatch seen = new CountDownLatch(1);
		// Added before startAutoUpdates so no boat update is missed; only a boat with the new
		// course within 0.1 and a cc command counts.
		manager.addMyBoatUpdateListener(e -> {
			if (Math.abs(e.getMyBoat().getCourse() - course) < 0.1 && e.getMyBoat().getLastCommandType() == CourseType.cc) {
				seen.countDown();
			}
		});
		manager.startAutoUpdates();
		assertTrue(seen.await(WAIT, TimeUnit.SECONDS));
	}

	@Test
	public void delayedCommandIsAddedListedAndDeleted() {
		Command cmd = new Command();
		// An hour past the server's clock, so the command is still pending when listed.
		cmd.time = new Date(manager.getServerTime().getTime() + 3600 * 1000L);
		cmd.type = CourseType.twa;
		cmd.course = -77.5;
		manager.changeCourse(cmd);

		Command listed = find(manager.getUpdatedCommands(), cmd);
		assertNotNull(listed);
		// The listed time may differ from the sent one by up to 3 s.
		assertEquals(cmd.time.getTime(), listed.time.getTime(), 3000);

		manager.deleteCommand(listed);
		assertNull(find(manager.getUpdatedCommands(), cmd));
	}

	private static Command find(List<Command> commands, Command cmd) {
		// Returns the first command with the same type and a course within 0.01, or null; the time
		// plays no part in the match.
		for (Command c : commands) {
			if (c.type == cmd.type && Math.abs(c.course - cmd.course) < 0.01) {
				return c;
			}
		}
		return null;
	}

	@Test
	public void chatMessageIsSentAndReceivedByPolling() throws Exception {
		final BlockingQueue<List<ChatMessage>> events = new LinkedBlockingQueue<List<ChatMessage>>();
		// Each poll that brings messages hands its whole batch to this queue.
		manager.addNewChatMessagesListener(e -> events.add(e.getChatMessages()));
		assertEquals("Race", manager.getChatRoom().getName());
		manager.startChatAutoUpdates();
		// nanoTime makes the text unique, so messages from earlier runs cannot match.
		String first = "core test " + System.nanoTime();
		manager.sendChatMessage(first);
		awaitMessage(events, first);

		// Server times have whole seconds: a message in the first one's second still comes, and the
		// first does not come again.
		String second = first + " again";
		manager.sendChatMessage(second);
		assertEquals(-1, indexOf(awaitMessage(events, second), first));

		// After a reset the room's recent history comes again, newest first.
		manager.resetChatUpdateTime();
		List<ChatMessage> history = awaitMessage(events, first);
		assertTrue(indexOf(history, second) >= 0 && indexOf(history, second) < indexOf(history, first));
	}

	private static List<ChatMessage> awaitMessage(BlockingQueue<List<ChatMessage>> events, String text) throws InterruptedException {
		// Polls with the time left until the deadline and skips batches without the text; once the
		// deadline passes, the loop ends and the test fails.
		long end = System.currentTimeMillis() + WAIT * 1000;
		while (System.currentTimeMillis() < end) {
			List<ChatMessage> messages = events.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
			if (messages != null && indexOf(messages, text) >= 0) {
				return messages;
			}
		}
		throw new AssertionError("no chat message " + text);
	}

	private static int indexOf(List<ChatMessage> messages, String text) {
		for (int i = 0; i < messages.size(); i++) {
			// Text and sender must both match, so another boat's message with the same text is not
			// counted.
			if (text.equals(messages.get(i).getMessage()) && "demo_sailor".equals(messages.get(i).getName())) {
				return i;
			}
		}
		return -1;
	}

	@Test
	public void boatLogIsLoaded() {
		BoatLog log = manager.getBoatLog();
		assertFalse(log.getBoatLogs().isEmpty());
		assertTrue(log.getBoatLogs().get(0).getDtf() > 0);
		assertTrue(log.isUpToDate());
		assertSame("kept while up to date", log, manager.getBoatLog());
	}

	@Test
	public void competitorTraceLeadsToTheBoat() throws Exception {
		final CountDownLatch raceLoaded = new CountDownLatch(1);
		manager.addRaceUpdateListener(e -> raceLoaded.countDown());
		manager.startAutoUpdates();
		assertTrue(raceLoaded.await(WAIT, TimeUnit.SECONDS));
		// The loop keeps the last boat that is not the test user's.
		CompetitorBoat other = null;
		for (CompetitorBoat boat : manager.getRaceUpdate().getBoats()) {
			if (!boat.getName().equals("demo_sailor")) {
				other = boat;
			}
		}
		BoatTrace trace = manager.getBoatTrace(other);
		assertTrue(trace.getTracePolyline().size() > 1);
		boolean reachesBoat = false;
		for (PolyPoint p : trace.getTracePolyline()) {
			// Some trace point must lie within 0.05 degrees of the boat in both latitude and
			// longitude.
			reachesBoat |= Math.abs(p.getLat() - other.getLatitude()) < 0.05 && Math.abs(p.getLon() - other.getLongitude()) < 0.05;
		}
		assertTrue("the trace runs to the boat's position", reachesBoat);
	}

	@Test
	public void weatherIsLoadedAndGivesTheWindAtTheBoat() throws Exception {
		final CountDownLatch loaded = new CountDownLatch(1);
		manager.addWeatherDataUpdateListener(e -> loaded.countDown());
		manager.startAutoUpdates();
		assertTrue(loaded.await(WAIT, TimeUnit.SECONDS));
		MyBoat boat = manager.getMyBoat();
		assertTrue(manager.getWindVector(manager.getServerTime(), boat.getLongitude(), boat.getLatitude()).getWindMagnitude() > 0);

		// A listener added after the load is handed the weather at once.
		final CountDownLatch late = new CountDownLatch(1);
		manager.addWeatherDataUpdateListener(e -> late.countDown());
		// Zero straight after the add: the listener was called during addWeatherDataUpdateListener
		// itself, on this thread.
		assertEquals(0, late.getCount());
	}

	@Test
	public void mapReachesTheCoursesMaximumLatitude() throws Exception {
		final BlockingQueue<Map> maps = new LinkedBlockingQueue<Map>();
		manager.addMapUpdateListener(e -> maps.add(e.getMap()));
		manager.asyncUpdateMap();
		// Waits up to WAIT seconds for the map that asyncUpdateMap loads.
		Map map = maps.poll(WAIT, TimeUnit.SECONDS);
		assertTrue(map.getMaxLatitude() >= manager.getRaceDetails().getMaxLatitude());
	}

	@Test
	public void detailedMapHasTheTilesAroundTheBoatOfTheRadiusSetLast() throws Exception {
		final CountDownLatch loaded = new CountDownLatch(1);
		manager.addDetailedBoatMapUpdateListener(e -> {
			// Only a map of 9 tiles, the size this test expects for radius 1, counts; the map of
			// the first radius is ignored.
			if (e.getMap().getMapTiles().size() == 9) {
				loaded.countDown();
			}
		});
		// The map page sets the radius while the boat thread loads the first map (radius 2), once
		// that load has read the radius and logs the tile range.
		Logger com = Logger.getLogger(SolCommunicator.class.getName());
		Handler setRadius = new Handler() {
			@Override
			public void publish(LogRecord r) {
				// Acts on the first message starting with Boatloni: it removes itself so the
				// radius is set once, then sets it from inside the logging call while the load is
				// still running.
				if (r.getMessage().startsWith("Boatloni")) {
					com.removeHandler(this);
					manager.setDetailedMapTileRadius(1);
				}
			}

			@Override
			public void flush() {
			}

			@Override
			public void close() {
			}
		};
		com.addHandler(setRadius);
		try {
			manager.startAutoUpdates();
			assertTrue(loaded.await(WAIT, TimeUnit.SECONDS));
		} finally {
			// Removed here as well, in case that message never came.
			com.removeHandler(setRadius);
		}
		Map map = manager.getDetailedBoatMap();
		MyBoat boat = manager.getMyBoat();
		// The boat must lie strictly inside the map's bounds.
		assertTrue(map.getMinLongitude() < boat.getLongitude() && boat.getLongitude() < map.getMaxLongitude());
		assertTrue(map.getMinLatitude() < boat.getLatitude() && boat.getLatitude() < map.getMaxLatitude());
	}
}
