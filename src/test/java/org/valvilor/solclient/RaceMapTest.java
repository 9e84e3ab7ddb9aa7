/*
 * Opens RaceActivity under Robolectric against the server that StandInServer starts and checks
 * what the map page draws: layers, boat info, steering and measuring by taps, the weather slider,
 * contours, prediction lines with command markers, traces and toasts. open() builds the screen and
 * waits for the GoogleMap. Helpers then pick polylines and markers by width, colour, alpha and
 * z-index, and most checks poll through waitFor because updates and repaints arrive
 * asynchronously. A few tests feed events straight into a BoatMapLayer, a SolMapLayer or the page
 * to check ordering and shutdown.
 */
package org.valvilor.solclient;

import static org.junit.Assert.*;
import static org.valvilor.solclient.Screens.*;

import android.graphics.Color;
import android.graphics.Point;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.valvilor.StandInServer;
import org.valvilor.dto.Command;
import org.valvilor.dto.CompetitorBoat;
import org.valvilor.dto.CourseType;
import org.valvilor.dto.MapPolygon;
import org.valvilor.dto.MapTile;
import org.valvilor.dto.MyBoat;
import org.valvilor.mgr.SolManager;
import org.valvilor.mgr.event.DetailedBoatMapUpdateEvent;
import org.valvilor.mgr.event.MyBoatUpdateEvent;
import org.valvilor.mgr.event.WeatherDataUpdateEvent;
import org.valvilor.solclient.fragment.RaceFragment;
import org.valvilor.solclient.helpers.RaceMapHelper;
import org.valvilor.solclient.properties.SettingsUtils;
import org.valvilor.solclient.solmap.BoatMapLayer;
import org.valvilor.solclient.solmap.SolMapLayer;
import org.valvilor.solclient.view.PositionInfoView;
import org.valvilor.solclient.view.SailPolarDiagram;

/** The map page (RaceFragment in RaceActivity) on the stand-in server and map. */
@RunWith(RobolectricTestRunner.class)
public class RaceMapTest {
	private ActivityController<RaceActivity> race;
	private SolManager manager;
	private RaceFragment page;
	private GoogleMap map;

	@BeforeClass
	public static void server() {
		StandInServer.start();
	}

	@After
	public void end() {
		close(race);
		// The contour setting is put back off, since contoursFollowTheSetting turns it on.
		SettingsUtils.setUseWXContour(false);
	}

	/** Opens the map page; boatPeriod > 0 sets the boat update period (ms) before the updates start. */
	private void open(long boatPeriod) {
		Robolectric.buildActivity(SelectRaceActivity.class).setup();
		// Only create() runs at first, so the manager already exists and the period can be set
		// before the later lifecycle steps start the updates.
		race = Robolectric.buildActivity(RaceActivity.class, raceIntent(PASSWORD)).create();
		manager = race.get().getSolManager();
		if (boatPeriod > 0) {
			manager.setBoatUpdatePeriod(boatPeriod);
		}
		race.start().postCreate(null).resume().visible();
		page = (RaceFragment) page(race.get(), 0);
		// The callback stores the map; waitFor polls until it has run.
		mapFragment().getMapAsync(m -> map = m);
		waitFor("the map", () -> map != null);
	}

	private SupportMapFragment mapFragment() {
		return (SupportMapFragment) page.getChildFragmentManager().findFragmentById(R.id.mapLayout);
	}

	private List<Polyline> lines(Predicate<Polyline> p) {
		return map.getPolylines().stream().filter(p).collect(Collectors.toList());
	}

	private List<Marker> markers(Predicate<Marker> p) {
		return map.getMarkers().stream().filter(p).collect(Collectors.toList());
	}

	/** Width 3 at z 1: wind contours, or the selected boat's trace (no test here has both). */
	private List<Polyline> thinLines() {
		return lines(l -> l.getWidth() == 3 && l.getZIndex() == 1f);
	}

	private List<Polyline> predictionLines(int alpha) {
		// Prediction lines are width 4 and green or yellow. OR-ing in full alpha compares the
		// colour without its alpha, which is matched on its own: 0xff for the full lines, 0x55 for
		// the faded ones.
		return lines(l -> l.getWidth() == 4 && Color.alpha(l.getColor()) == alpha
				&& ((l.getColor() | 0xff000000) == Color.GREEN || (l.getColor() | 0xff000000) == Color.YELLOW));
	}

	private static boolean near(LatLng a, double lat, double lon) {
		return Math.abs(a.latitude - lat) < 1e-6 && Math.abs(a.longitude - lon) < 1e-6;
	}

	/** The wind arrows' points, rounded; with settle, once they stop changing. */
	private String arrows(boolean settle) {
		// A one-element array so that the lambda can keep the previous poll's string.
		String[] last = { "" };
		waitFor("wind arrows", () -> {
			// Arrows are the width-5 lines of exactly 5 points; their points, rounded to 5
			// decimals, form one string that changes when any arrow moves.
			String now = lines(l -> l.getWidth() == 5 && l.getPoints().size() == 5).stream().flatMap(l -> l.getPoints().stream())
					.map(p -> String.format(Locale.US, "%.5f %.5f;", p.latitude, p.longitude)).collect(Collectors.joining());
			// With settle, two equal polls in a row are needed, so a repaint still in progress is
			// not taken.
			boolean done = !now.isEmpty() && (!settle || now.equals(last[0]));
			last[0] = now;
			return done;
		});
		return last[0];
	}

	/** Taps the map dx pixels right of its centre; gives the tapped point. */
	private LatLng tap(float dx) {
		View view = mapFragment().getView();
		float x = view.getWidth() / 2f + dx, y = view.getHeight() / 2f;
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		// Down, then up at the same spot 50 ms later, makes a tap rather than a drag.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, y, 0));
		idle();
		// The tapped pixel, truncated to whole pixels and converted back to a map position.
		return map.getProjection().fromScreenLocation(new Point((int) x, (int) y));
	}

	private void slide(int keyCode) {
		// A key press on the weather seek bar; weatherSliderMovesTheWindArrowsInTime expects one
		// right press to read 2.40h and a left press to return to 0.00h.
		page.getView().findViewById(R.id.weatherSeekBar).onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		idle();
	}

	/** Visible polar diagrams and position infos over the map. */
	private int overlaysShown() {
		ViewGroup layout = (ViewGroup) page.getView().findViewById(R.id.mapLayout);
		int shown = 0;
		for (int i = 0; i < layout.getChildCount(); i++) {
			View v = layout.getChildAt(i);
			// Only visible polar diagrams and position infos among the map layout's children are
			// counted.
			shown += (v instanceof SailPolarDiagram || v instanceof PositionInfoView) && v.getVisibility() == View.VISIBLE ? 1 : 0;
		}
		return shown;
	}

	private static String f2(double d) {
		// Two decimals with thousands grouping, as the page's texts are compared against it:
		// 1234.5 gives 1,234.50.
		return String.format(Locale.US, "%,.2f", d);
	}

	@Test
	public void mapOpensOnTheOwnBoatWithAllLayersAndInfo() {
		open(0);
		var boat = manager.getMyBoat();
		// The camera must be centred on the boat within 0.01 degrees, at zoom 8.
		assertEquals(boat.getLatitude(), map.getCameraPosition().target.latitude, 0.01);
		assertEquals(boat.getLongitude(), map.getCameraPosition().target.longitude, 0.01);
		assertEquals(8, map.getCameraPosition().zoom, 0);
		// Coast lines are found by their magenta colour at alpha 100.
		waitFor("coast lines", () -> !lines(l -> l.getColor() == Color.argb(100, 255, 0, 255)).isEmpty());
		arrows(false);
		int hours = SettingsUtils.getPredictionLineHours();
		// Each alpha needs as many lines as the prediction-hours setting gives.
		waitFor("prediction lines", () -> predictionLines(0xff).size() == hours && predictionLines(0x55).size() == hours);
		var waypoints = manager.getRaceDetails().getCourse().getWaypointsAsList();
		// Every waypoint must lie on one of the course lines (width 4, alpha 0x64) and have a
		// marker on it.
		waitFor("course with waypoint markers", () -> {
			List<LatLng> course = new ArrayList<>();
			lines(l -> l.getWidth() == 4 && Color.alpha(l.getColor()) == 0x64).forEach(l -> course.addAll(l.getPoints()));
			return waypoints.stream().allMatch(w -> course.stream().anyMatch(p -> near(p, w.latitude, w.longitude))
					&& !markers(m -> near(m.getPosition(), w.latitude, w.longitude)).isEmpty());
		});
		View view = page.getView();
		// The own boat's marker has no title, sits at the boat and is rotated by its course; the
		// info texts must match the boat, with an efficiency of 0.876 shown as 87%.
		waitFor("own boat marker and info", () -> {
			// Read again on each poll, since updates can replace the boat while the test waits.
			var b = manager.getMyBoat();
			return !markers(m -> m.getTitle() == null && near(m.getPosition(), b.getLatitude(), b.getLongitude())
					&& m.getRotation() == (float) b.getCourse()).isEmpty()
					&& f2(b.getCourse()).equals(text(view, R.id.courseText)) && f2(b.getSpeedOverGround()).equals(text(view, R.id.speedText))
					&& f2(b.getTrueWindDirectionDeg()).equals(text(view, R.id.twdText))
					&& String.valueOf(b.getRanking()).equals(text(view, R.id.posText))
					&& ((int) (b.getEfficiency() * 100) + "%").equals(text(view, R.id.perfText)) && !text(view, R.id.timeText).isEmpty();
		});
		// Each competitor has exactly one marker titled with its ranking and name, except the own
		// boat, which has none with that title.
		waitFor("competitor markers", () -> manager.getRaceUpdate() != null && manager.getRaceUpdate().getBoats().stream()
				.allMatch(c -> markers(m -> (c.getRanking() + " " + c.getName()).equals(m.getTitle())).size()
						== (c.getName().equals(boat.getName()) ? 0 : 1)));
	}

	/**
	 * The spinner position comes from the enum ordinal, so the spinner's entries must follow
	 * CourseType's order.
	 */
	private void send(CourseType type, String value) {
		View view = page.getView();
		((Spinner) view.findViewById(R.id.cTypeSpinner)).setSelection(type.ordinal());
		((EditText) view.findViewById(R.id.courseValueText)).setText(value);
		view.findViewById(R.id.sendButton).performClick();
	}

	@Test
	public void sentCourseComesBackWithTheNextBoatUpdate() {
		open(500);
		View view = page.getView();
		send(CourseType.cc, ""); // refused: nothing sent
		send(CourseType.cc, "south");
		send(CourseType.cc, "211.5");
		// The course text shows the sent value once a boat update brings it back; open(500) set
		// the period for these updates.
		waitFor("course 211.50", () -> "211.50".equals(text(view, R.id.courseText)));
		assertEquals(CourseType.cc, manager.getMyBoat().getLastCommandType());
		send(CourseType.twa, "-47");
		waitFor("twa -47.00", () -> "-47.00".equals(text(view, R.id.twaText)));
		assertEquals(CourseType.twa, manager.getMyBoat().getLastCommandType());
	}

	@Test
	public void steerModeTapSetsTheCourseAndShowsPolarAndPositionInfo() {
		open(0);
		View view = page.getView();
		((Spinner) view.findViewById(R.id.cTypeSpinner)).setSelection(CourseType.cc.ordinal());
		// Entering steer mode makes two overlays visible.
		view.findViewById(R.id.steerBtn).performClick();
		assertEquals(2, overlaysShown());
		LatLng tapped = tap(200);
		// A tap 200 px right of the centre, where the camera put the boat, must give a course
		// within 2 of 90, due east, and a black z-10 line ending at the tapped point.
		waitFor("course and steer line to the tap", () -> {
			List<Polyline> steer = lines(l -> l.getColor() == Color.BLACK && l.getZIndex() == 10f);
			return steer.size() == 1 && near(steer.get(0).getPoints().get(1), tapped.latitude, tapped.longitude)
					&& !text(view, R.id.courseValueText).isEmpty() && Math.abs(Double.parseDouble(text(view, R.id.courseValueText)) - 90) < 2;
		});
		// A second press leaves steer mode and clears its overlays and line.
		view.findViewById(R.id.steerBtn).performClick();
		idle();
		assertEquals(0, overlaysShown());
		assertTrue(lines(l -> l.getColor() == Color.BLACK && l.getZIndex() == 10f).isEmpty());
	}

	@Test
	public void measureModeGivesDistanceAndCourseBetweenTaps() {
		open(0);
		page.getView().findViewById(R.id.measureBtn).performClick();
		// Both taps are on one screen row, so the two points share a latitude.
		LatLng a = tap(-150);
		LatLng b = tap(150);
		waitFor("measure markers", () -> markers(m -> m.getZIndex() == 10f).size() == 2
				&& markers(m -> m.getZIndex() == 10f && m.getTitle() != null).size() == 1);
		Marker start = markers(m -> m.getTitle() != null && m.getZIndex() == 10f).get(0);
		assertTrue(near(start.getPosition(), a.latitude, a.longitude));
		String title = start.getTitle();
		// The title reads 1 » 2: <distance>nm; substring(7, length - 2) cuts off the 7-character
		// prefix and the nm suffix.
		assertTrue(title, title.startsWith("1 \u00bb 2: ") && title.endsWith("nm"));
		// Great-circle distance by the spherical law of cosines, with both latitudes equal and an
		// earth radius of 3440.065 nm; at latitude 0, a gap of 1 degree gives 3440.065 * 0.017453
		// = 60.04 nm.
		double lat = Math.toRadians(a.latitude), nm = 3440.065 * Math.acos(Math.sin(lat) * Math.sin(lat)
				+ Math.cos(lat) * Math.cos(lat) * Math.cos(Math.toRadians(b.longitude - a.longitude))); // same latitude
		// A comma in the number is read as a decimal point; the shown distance must be within 1%
		// of the computed one.
		assertEquals(title, nm, Double.parseDouble(title.substring(7, title.length() - 2).replace(',', '.')), nm * 0.01);
		String cog = start.getSnippet();
		// The snippet is COG: followed by the course, which must be within 2 of 90, since the
		// second tap lies due east of the first.
		assertTrue(cog, cog.startsWith("COG: ") && Math.abs(Double.parseDouble(cog.substring(5, cog.indexOf(' ', 5))) - 90) < 2);
		// Exactly one yellow z-10 line joins the two measure markers.
		assertEquals(1, lines(l -> l.getZIndex() == 10f && l.getColor() == Color.YELLOW).size());
		page.getView().findViewById(R.id.measureBtn).performClick();
		idle();
		// Leaving measure mode removes both measure markers.
		assertTrue(markers(m -> m.getZIndex() == 10f).isEmpty());
	}

	@Test
	public void weatherSliderMovesTheWindArrowsInTime() {
		open(0);
		// Settled arrows, so that a repaint still in progress cannot spoil the comparisons below.
		String now = arrows(true);
		slide(KeyEvent.KEYCODE_DPAD_RIGHT);
		assertEquals("2.40h", text(page.getView(), R.id.sliderTime));
		waitFor("arrows of 2.4 h later", () -> !now.equals(arrows(false)));
		slide(KeyEvent.KEYCODE_DPAD_LEFT);
		assertEquals("0.00h", text(page.getView(), R.id.sliderTime));
		waitFor("arrows of now again", () -> now.equals(arrows(false)));
	}

	@Test
	public void contoursFollowTheSetting() {
		Robolectric.buildActivity(SelectRaceActivity.class).setup();
		SettingsUtils.setUseWXContour(true);
		open(0);
		// At zoom 8 the stand-in wind is too even to cross a speed class; at zoom 5 it does.
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(map.getCameraPosition().target, 5));
		waitFor("wind contours", () -> !thinLines().isEmpty());
		SettingsUtils.setUseWXContour(false);
		// With contours off, the repaint after a slider step must draw none.
		slide(KeyEvent.KEYCODE_DPAD_RIGHT);
		waitFor("contours gone", () -> thinLines().isEmpty());
	}

	/** A next-command marker of the given alpha on a point (past the start) of a prediction line. */
	private boolean commandMarkerOnLine(float alpha, int lineAlpha) {
		// subList(1, ...) skips each line's first point, so a marker at a line's start does not
		// count.
		return markers(m -> m.getTitle() == null && m.getAlpha() == alpha).stream().anyMatch(m -> predictionLines(lineAlpha).stream()
				.anyMatch(l -> l.getPoints().subList(1, l.getPoints().size()).stream()
						.anyMatch(p -> near(p, m.getPosition().latitude, m.getPosition().longitude))));
	}

	@Test
	public void nextDelayedCommandIsMarkedOnThePredictionLines() {
		open(1000);
		waitFor("prediction lines", () -> !predictionLines(0xff).isEmpty());
		// There are no faded 0.33 markers before a command exists.
		assertTrue(markers(m -> m.getAlpha() == 0.33f).isEmpty());
		Command cmd = new Command();
		cmd.time = new Date(manager.getServerTime().getTime() + 3600000L);
		cmd.type = CourseType.cc;
		cmd.course = 17.25;
		manager.changeCourse(cmd); // an hour ahead, the way the delayed commands page sends it
		manager.getUpdatedCommands();
		try {
			// Full-alpha markers belong on the full lines and 0.33 markers on the faded ones.
			waitFor("next-command markers", () -> commandMarkerOnLine(1f, 0xff) && commandMarkerOnLine(0.33f, 0x55));
		} finally {
			// Deletes every listed command with this course; the list is copied first so that
			// deleting cannot change it while it is streamed.
			new ArrayList<>(manager.getUpdatedCommands()).stream().filter(c -> Math.abs(c.course - 17.25) < 0.01).forEach(manager::deleteCommand);
		}
	}

	@Test
	public void predictionLinesTakeRaisedHoursWhileARepaintIsQueued() {
		open(0);
		waitFor("weather", () -> manager.getWeatherData() != null);
		// A second layer on the same map, fed directly; the page's own layer draws prediction
		// lines there too, so the counts below are lower bounds.
		BoatMapLayer layer = new BoatMapLayer(map, manager.getRaceDetails().getBoatPolarData());
		layer.weatherDataWasUpdated(new WeatherDataUpdateEvent(manager.getWeatherData()));
		layer.myBoatWasUpdated(new MyBoatUpdateEvent(manager.getMyBoat())); // queued with the old hours
		int hours = SettingsUtils.getPredictionLineHours();
		// Raised while the first repaint is queued; the next update must then draw the new number
		// of lines.
		SettingsUtils.setPredictionLineHours(hours + 2);
		try {
			layer.myBoatWasUpdated(new MyBoatUpdateEvent(manager.getMyBoat()));
			waitFor("the longer lines", () -> predictionLines(0xff).size() >= hours + 2 && predictionLines(0x55).size() >= hours + 2);
		} finally {
			SettingsUtils.setPredictionLineHours(hours);
		}
	}

	@Test
	public void updatesReachingTheClosedMapPageAreDropped() {
		open(0);
		waitFor("weather", () -> manager.getWeatherData() != null);
		MyBoatUpdateEvent boat = new MyBoatUpdateEvent(manager.getMyBoat());
		WeatherDataUpdateEvent weather = new WeatherDataUpdateEvent(manager.getWeatherData());
		close(race); // the user leaves while these updates are under way
		// Cleared, so end() gets null rather than the closed controller.
		race = null;
		page.myBoatWasUpdated(boat);
		page.weatherDataWasUpdated(weather);
		// The test passes if the closed page takes both updates without throwing.
		idle();
	}

	@Test
	public void distanceFromSpeedAndTime() {
		// 10 knots for 7200 s is 20 nm, and 20 * 1.852 = 37.04 km.
		assertEquals(37.04, RaceMapHelper.calculateDistanceInKmFromSpeedAndTime(10, 7200), 1e-9);
		// 18.52 km/h for 700 s is 3.6011 km.
		assertEquals(18.52 * 700 / 3600, RaceMapHelper.calculateDistanceInKmFromSpeedAndTime(10, 700), 1e-9);
	}

	private static MyBoat boat(double course) {
		MyBoat boat = new MyBoat();
		// Every boat built here sits at 0.5, 0.5, inside the first tile below.
		boat.setLatitude(0.5);
		boat.setLongitude(0.5);
		boat.setCourse(course);
		return boat;
	}

	@Test
	public void coastTilesStartWithTheBoatsTileAndTakeATurnDuringARepaint() throws Exception {
		open(0);
		CountDownLatch walking = new CountDownLatch(1), turned = new CountDownLatch(1);
		AtomicInteger walked = new AtomicInteger();
		org.valvilor.dto.Map tiles = new org.valvilor.dto.Map();
		for (double minLat : new double[] { -0.5, 1 }) { // the boat's own, its centre astern, then one ahead
			// getPolygons signals that a repaint is walking the tiles, blocks until the turn has
			// been sent, then counts the visit.
			MapTile tile = new MapTile() {
				public List<MapPolygon> getPolygons() {
					walking.countDown();
					try {
						turned.await(20, TimeUnit.SECONDS);
					} catch (InterruptedException e) {
						throw new RuntimeException(e);
					}
					walked.incrementAndGet();
					return super.getPolygons();
				}
			};
			tile.setMinLat(minLat);
			// Latitudes -0.5..0.6 hold the boat at 0.5, while 1..2.1 lies wholly north of it.
			tile.setMaxLat(minLat + 1.1);
			tile.setMaxLon(1);
			tiles.addMapTile(tile);
		}
		SolMapLayer layer = new SolMapLayer(map);
		layer.detailedBoatMapWasUpdated(new DetailedBoatMapUpdateEvent(tiles, boat(0), false));
		// The map's own list still has the boat's tile first after the layer has taken it.
		assertEquals(-0.5, tiles.getMapTiles().get(0).getMinLat(), 0);
		assertTrue(walking.await(20, TimeUnit.SECONDS));
		layer.myBoatWasUpdated(new MyBoatUpdateEvent(boat(180))); // while the repaint walks the tiles
		turned.countDown();
		// Each of the two repaints walks both tiles.
		waitFor("both repaints", () -> walked.get() == 4); // two tiles each
	}

	private boolean traceOf(CompetitorBoat boat) {
		List<Polyline> traces = thinLines();
		// Exactly one thin line, in the boat's colour, starting at the boat and having one point
		// more than the fetched trace.
		return traces.size() == 1 && traces.get(0).getColor() == Color.rgb(boat.colorRed, boat.colorGreen, boat.colorBlue)
				&& near(traces.get(0).getPoints().get(0), boat.getLatitude(), boat.getLongitude())
				&& traces.get(0).getPoints().size() == manager.getBoatTrace(boat).getTracePolyline().size() + 1;
	}

	@Test
	public void leaderboardRowTapShowsThatBoatsTrace() {
		open(0);
		ListView rows = (ListView) page(race.get(), 1).getView().findViewById(R.id.leadListView);
		waitFor("leaderboard rows", () -> rows.getCount() > 1);
		// Row 0 is used unless it is the own boat, in which case row 1 is used.
		int row = ((CompetitorBoat) rows.getItemAtPosition(0)).getName().equals(USER) ? 1 : 0;
		CompetitorBoat boat = (CompetitorBoat) rows.getItemAtPosition(row);
		// No trace exists before the tap, so the one found afterwards comes from it.
		assertTrue(thinLines().isEmpty());
		rows.performItemClick(rows.getChildAt(row), row, rows.getItemIdAtPosition(row));
		waitFor("trace of " + boat.getName(), () -> traceOf(boat));
	}

	@Test
	public void weatherLoadIsToasted() {
		open(0);
		waitFor("weather toast", () -> ShadowToast.getTextOfLatestToast() != null);
		// The toast carries the weather's last-updated time, formatted as yyyy-MM-dd HH:mm in the
		// default locale.
		assertEquals("Weather was updated: " + new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())
				.format(manager.getWeatherData().getLastUpdated()), ShadowToast.getTextOfLatestToast());
	}
}
