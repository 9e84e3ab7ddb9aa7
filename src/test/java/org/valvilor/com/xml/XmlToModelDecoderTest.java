package org.valvilor.com.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.TimeZone;

import javax.xml.parsers.SAXParserFactory;

import org.junit.BeforeClass;
import org.junit.Test;
import org.valvilor.dto.BoatPolarData;
import org.valvilor.dto.BoatTrace;
import org.valvilor.dto.ChatMessage;
import org.valvilor.dto.Command;
import org.valvilor.dto.CourseType;
import org.valvilor.dto.MapTile;
import org.valvilor.dto.MyBoat;
import org.valvilor.dto.RaceDetails;
import org.valvilor.dto.Waypoint;
import org.valvilor.dto.WeatherData;
import org.xml.sax.InputSource;

public class XmlToModelDecoderTest {

	private static final double E = 1e-3;
	private final XmlToModelDecoder decoder = new XmlToModelDecoder();

	@BeforeClass
	public static void utc() {
		// As the manager and the mains set it: server times are UTC.
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
	}

	private static long utc(String time) throws Exception {
		return new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").parse(time).getTime();
	}

	@Test
	public void boatAnglesComeInRadiansAndAreGivenInDegrees() {
		MyBoat boat = decoder.decodeMyBoat("<boat><id>1</id><name>me</name><lon>-1.5</lon><lat>57.25</lat>"
				+ "<cog>1.5708</cog><ranking>3</ranking><twa>-0.7854</twa><twd>3.1416</twd><tws>7.5</tws>"
				+ "<sog>6.1</sog><last_cmd_type>twa</last_cmd_type></boat>");
		assertEquals(90, boat.getCourse(), E);
		assertEquals(-45, boat.getTrueWindAngleDeg(), E);
		assertEquals(180, boat.getTrueWindDirectionDeg(), E);
		assertEquals(-1.5, boat.getLongitude(), 0);
		assertEquals(57.25, boat.getLatitude(), 0);
		assertEquals(7.5, boat.getTrueWindSpeed(), 0);
		assertEquals(CourseType.twa, boat.getLastCommandType());
	}

	@Test
	public void raceDetailsHoldCoursePolarAndChatRooms() {
		RaceDetails race = decoder.decodeRaceDetails("<race><id>730</id><name>Dash</name><minlon>-3.6</minlon>"
				+ "<maxlon>8.6</maxlon><weatherurl>/w.xml</weatherurl><tilemap>i</tilemap><course><goal_radius>2.0</goal_radius>"
				+ "<waypoint><order>2</order><name>B</name><lon>-1.6</lon><lat>59.5</lat><any_side>True</any_side></waypoint>"
				+ "<waypoint><order>1</order><name>A</name><lon>4.3</lon><lat>53.2</lat><any_side>False</any_side></waypoint>"
				+ "</course><boat><id>1</id><type>T</type><syk>True</syk><vpp><name>V</name><tws_splined>0 1 2</tws_splined><twa_splined>0 1</twa_splined>"
				+ "<bs_splined>0 1 2;3 4 5</bs_splined></vpp></boat><chatrooms><chatroom><id>1</id><name>Race</name></chatroom>"
				+ "<chatroom><id>2</id><name>General</name></chatroom></chatrooms></race>");
		assertEquals("Dash", race.getName());
		assertEquals(8.6, race.getMaxLongitude(), 0);
		assertEquals("i", race.getTileMap());
		List<Waypoint> waypoints = race.getCourse().getWaypointsAsList();
		assertEquals("A", waypoints.get(0).getName());
		assertEquals(-1.6, waypoints.get(1).getLongitude(), 0);
		assertTrue(waypoints.get(1).anySide);
		BoatPolarData polar = race.getBoatPolarData();
		assertEquals(List.of(0, 1, 2), polar.getTws());
		assertEquals(6, polar.getBoatspeed().size());
		assertEquals(4.0, polar.getBoatSpeed(1.0, 1.0), E);
		assertTrue(polar.isSyk());
		assertEquals(2, race.getChatRooms().size());
		assertEquals(2, race.getChatRooms().get(1).getId());
		assertEquals("General", race.getChatRooms().get(1).getName());
	}

	@Test
	public void mapTilesWestOfTheDateLineShiftEastWhenTheRaceCrossesIt() {
		String xml = "<cell minlon=\"-180\" maxlon=\"-178\" minlat=\"50\" maxlat=\"52\">"
				+ "<poly level=\"1\"><point lon=\"-179.5\" lat=\"51\"/><point lon=\"-179\" lat=\"51.5\"/></poly></cell>";
		MapTile shifted = decoder.decodeMapTile(xml, true);
		assertEquals(180, shifted.getMinLon(), 0);
		assertEquals(182, shifted.getMaxLon(), 0);
		assertEquals(180.5, shifted.getPolygons().get(0).getPolyPoints().get(0).getLon(), E);
		assertEquals(51.5, shifted.getPolygons().get(0).getPolyPoints().get(1).getLat(), 0);

		MapTile plain = decoder.decodeMapTile(xml, false);
		assertEquals(-180, plain.getMinLon(), 0);
		assertEquals(-179.5, plain.getPolygons().get(0).getPolyPoints().get(0).getLon(), 0);
	}

	@Test
	public void weatherGridIsIndexedLongitudeThenLatitude() throws Exception {
		WeatherData data = decoder.decodeWeatherData("<weathersystem id=\"7\" issue_time=\"2026/12/17 09:00:00\" "
				+ "last_updated=\"2026/12/17 09:00:00\" lon_min=\"0\" lon_max=\"1\" lat_min=\"50\" lat_max=\"52\" "
				+ "lon_n_points=\"2\" lat_n_points=\"3\" lon_increment=\"1\" lat_increment=\"1\">"
				+ "<frame target_time=\"2026/12/17 09:00:00\"><U>1 2 3;4 5 6</U><V>-1 -2 -3;-4 -5 -6</V></frame>"
				+ "<frame target_time=\"2026/12/17 12:00:00\"><U>0 0 0;0 0 0</U><V>0 0 0;0 0 0</V></frame></weathersystem>");
		assertEquals(7, data.getId());
		assertEquals(utc("2026/12/17 09:00:00"), data.getIssueDate().getTime());
		assertEquals(2, data.getWeatherFrames().size());
		assertEquals(utc("2026/12/17 12:00:00"), data.getWeatherFrames().get(1).getTargetTime().getTime());
		double[][] u = data.getWeatherFrames().get(0).getuPartLonLat();
		assertEquals(3, u[0][2], 0);
		assertEquals(4, u[1][0], 0);
		assertEquals(-6, data.getWeatherFrames().get(0).getvPartLonLat()[1][2], 0);
	}

	@Test
	public void weatherFrameWithABadTimeIsLeftOutBySaxReading() throws Exception {
		WeatherDataContentHandler handler = new WeatherDataContentHandler();
		SAXParserFactory.newInstance().newSAXParser().parse(new InputSource(new StringReader("<weathersystem id=\"7\" "
				+ "issue_time=\"2026/12/17 09:00:00\" last_updated=\"2026/12/17 09:00:00\" lon_min=\"0\" lon_max=\"1\" "
				+ "lat_min=\"50\" lat_max=\"51\" lon_n_points=\"2\" lat_n_points=\"2\" lon_increment=\"1\" lat_increment=\"1\">"
				+ "<frame target_time=\"2026/12/17 09:00:00\"><U>1 2;3 4</U><V>5 6;7 8</V></frame>"
				+ "<frame target_time=\"17.12.2026 12:00\"><U>0 0;0 0</U><V>0 0;0 0</V></frame></weathersystem>")), handler);
		WeatherData data = handler.getValue();
		assertEquals(1, data.getWeatherFrames().size());
		assertEquals(4, data.getWeatherFrames().get(0).getuPartLonLat()[1][1], 0);
	}

	@Test
	public void delayedCommandsComeInDegrees() throws Exception {
		List<Command> commands = decoder.decodeCommands("<commands><command><id>12</id><time>2026/12/17 10:00:00</time>"
				+ "<type>cc</type><value>1.5708</value></command><command><id>13</id><time>2026/12/17 11:00:00</time>"
				+ "<type>twa</type><value>-0.7854</value></command></commands>");
		assertEquals(2, commands.size());
		assertEquals(12, commands.get(0).id);
		assertEquals(utc("2026/12/17 10:00:00"), commands.get(0).time.getTime());
		assertEquals(90, commands.get(0).course, E);
		assertEquals(CourseType.twa, commands.get(1).type);
		assertEquals(-45, commands.get(1).course, E);
		assertTrue(decoder.decodeCommands("<commands></commands>").isEmpty());
	}

	@Test
	public void chatMessagesKeepTheServerOrder() throws Exception {
		List<ChatMessage> messages = decoder.decodeChatMessages("<messages><message><id>5</id><name>a</name>"
				+ "<text>hello &amp; bye</text><time>2026/12/17 10:00:00</time></message><message><id>6</id><name>b</name>"
				+ "<text>hi</text><time>2026/12/17 10:00:05</time></message></messages>");
		assertEquals(2, messages.size());
		assertEquals("hello & bye", messages.get(0).getMessage());
		assertEquals("a", messages.get(0).getName());
		assertEquals(utc("2026/12/17 10:00:05"), messages.get(1).getTime().getTime());
	}

	@Test
	public void tracePointsComeAsLongitudeCommaLatitude() {
		BoatTrace trace = decoder.decodeTraces("<content><boat><id>4</id><data>-3.2,57.1 -3.3,57.2</data></boat>"
				+ "<boat><id>5</id><data>1,2</data></boat></content>").getBoatTrace(boat(4));
		assertEquals(2, trace.getTracePolyline().size());
		assertEquals(57.1, trace.getTracePolyline().get(0).getLat(), 0);
		assertEquals(-3.2, trace.getTracePolyline().get(0).getLon(), 0);
		assertEquals(-3.3, trace.getTracePolyline().get(1).getLon(), 0);
	}

	private static org.valvilor.dto.Boat boat(long id) {
		org.valvilor.dto.Boat boat = new org.valvilor.dto.Boat();
		boat.setId(id);
		return boat;
	}
}
