/*
 * Client for a sailing-race web service that sends REST requests and turns the XML replies into
 * model objects through XmlToModelDecoder. authenticate stores a token and race id, and most later
 * requests send that token; the race-specific paths also need the race id, so authenticate must
 * run first. getActiveRaces and getWeatherData send no token. logout clears the session, and
 * reconnect replays the stored credentials. The map methods convert degrees into tile indices and
 * fetch one tile per index pair, wrapping longitude across the date line.
 */
package org.valvilor.com;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.logging.Logger;

import org.valvilor.com.rest.Parameter;
import org.valvilor.com.rest.RestHandler;
import org.valvilor.com.rest.RestHandlerBasic;
import org.valvilor.com.xml.XmlToModelDecoder;
import org.valvilor.dto.Boat;
import org.valvilor.dto.ChatMessage;
import org.valvilor.dto.Command;
import org.valvilor.dto.CourseType;
import org.valvilor.dto.Map;
import org.valvilor.dto.MapTile;
import org.valvilor.dto.MyBoat;
import org.valvilor.dto.RaceBoatTraces;
import org.valvilor.dto.RaceDetails;
import org.valvilor.dto.RaceShort;
import org.valvilor.dto.RaceUpdate;
import org.valvilor.dto.WeatherData;
import org.valvilor.dto.WeatherInfo;
import org.valvilor.dto.WindVector;
import org.valvilor.mgr.LoginException;

public class SolCommunicator {

	/**
	 * Request paths are relative to this host; "XXX", "Y" and "Z" are placeholders filled in with
	 * String.replace before each request. The system property "sol.host" ("host:port") overrides
	 * the host.
	 */
	private static String solHost = System.getProperty("sol.host", "www.valvilor.org");
	
	/**
	 * Each path is used unchanged unless it holds a placeholder; getDelayedCommands, for example,
	 * requests commandsRequest exactly as written.
	 */
	private static String boatRequest = "/webclient/boat.xml";
	private static String timeRequest = "/webclient/time.xml";
	private static String racesRequest = "/webclient/races.xml";
	private static String authRaceInfoRequest = "/webclient/auth_raceinfo_XXX.xml";
	private static String authenticateRequest = "/webclient/authenticate.xml"; 
	private static String raceRequest = "/webclient/race_XXX.xml";
	private static String commandPost = "/webclient/command/post/";
	private static String commandsRequest = "/webclient/delayed_commands.xml";
	private static String commandDelete = "/webclient/command/delete/";
	private static String chatRequest = "/webclient/chat_XXX.xml";
	private static String chatPost = "/webclient/chat/post/";
	private static String tracesRequest = "/webclient/traces_XXX.xml";
	private static String tileRequest = "/site_media/maps/tiles/XXX/Y_Z.xml.z";

	private String userName;
	private String password;

	private Logger log = Logger.getLogger(this.getClass().getName());
	/**
	 * Stays null until authenticate succeeds and goes back to null on logout; requests made
	 * meanwhile send a null token parameter.
	 */
	private String token = null;
	protected String raceId = null;
	/**
	 * Volatile so a radius set from another thread is seen by getDetailedBoatMap. That method
	 * copies it once per call, so a single map uses one radius.
	 */
	private volatile int detailedMapTileRadius = 2;
	
	/**
	 * Built once per instance against solHost, so a changed sol.host property only affects
	 * instances created afterwards.
	 */
	public RestHandler restHandler = new RestHandlerBasic(SolCommunicator.solHost);
	private XmlToModelDecoder decoder = new XmlToModelDecoder();

	
	public List<RaceShort> getActiveRaces(){
		String output = this.restHandler.doGet(SolCommunicator.racesRequest, new Parameter("filter", "active"));
		return this.decoder.decodeRaces(output);
	}	

	/**
	 * The token is cut from between the tags of the raw reply without parsing the XML. A null
	 * reply or a missing closing tag throws inside the try and becomes a LoginException. The
	 * session fields are assigned only after the cut succeeds, so a failed login keeps the
	 * previous values.
	 */
	public void authenticate(String userName, String password, String raceId) throws LoginException {
		String output = this.restHandler.doGet(SolCommunicator.authenticateRequest, 
				new Parameter("username", userName),
				new Parameter("password", password),
				new Parameter("race_id", raceId));
		try{
			this.token = output.substring(output.indexOf("<token>")+7, output.lastIndexOf("</token>"));
			this.raceId = raceId;
			this.log.info("Authenticated to race id " + raceId);
			this.userName = userName;
			this.password = password;
		}catch(Exception e){
			throw new LoginException();
		}
		
	}

	/**
	 * The credentials are copied into locals first because logout nulls the fields. If
	 * authentication fails they are written back, so a later reconnect can try again, but the
	 * token stays null.
	 */
	public void reconnect() {
		String userName = this.userName;
		String password = this.password;
		String raceId = this.raceId;
		this.log.info("Trying to reconnect "+userName
				+" to race id " + raceId);
		this.logout();
		try {
			this.authenticate(userName, password, raceId);
		} catch (LoginException e) {
			this.log.warning("unable to reconnect...");
			this.userName = userName;
			this.password = password;
			this.raceId = raceId;
		}
	}

	/**
	 * Only local state is cleared; no request is sent to the server.
	 */
	public void logout() {
		this.token = null;
		this.raceId = null;
		this.userName = null;
		this.password = null;
	}

	/**
	 * Stamps the boat with the local clock; main replaces this with server time from getTime.
	 */
	public MyBoat getMyBoat(){
		String output = this.restHandler.doGet(SolCommunicator.boatRequest, new Parameter("token", this.token));
		this.log.fine(output);
		MyBoat boat = this.decoder.decodeMyBoat(output);
		boat.time = new Date();
		return boat;
	}

	public Date getTime(){
		String output = this.restHandler.doGet(SolCommunicator.timeRequest, new Parameter("token", this.token));
		this.log.fine(output);

		// The text between the time tags is parsed in the JVM default time zone, which is why main
		// sets UTC. A malformed value becomes an unchecked RuntimeException.
		String timeStr = output.substring(output.indexOf("<time>")+6, output.indexOf("</time>"));
		try {
			return new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").parse(timeStr);
		} catch (ParseException ex) {
			throw new RuntimeException(ex);
		} 
	}

	public RaceUpdate getRaceUpdate(){
		// The race id is needed here: String.replace throws NullPointerException when raceId is
		// null, as it is before authenticate or after logout.
		String url = SolCommunicator.raceRequest.replace("XXX", this.raceId);
		String output = this.restHandler.doGetDeflated(url, 
				new Parameter("token", this.token));
		this.log.finer(output);
		return this.decoder.decodeRaceUpdate(output);
	}

	public RaceDetails getRaceDetails(){
		String url = SolCommunicator.authRaceInfoRequest.replace("XXX", this.raceId);
		String output = this.restHandler.doGet(url, 
				new Parameter("token", this.token));
		this.log.fine(output);
		return this.decoder.decodeRaceDetails(output);
	}
	
	public RaceBoatTraces getTraces(){
		String url = SolCommunicator.tracesRequest.replace("XXX", this.raceId);
		String output = this.restHandler.doGetDeflated(url, 
				new Parameter("token", this.token));
		this.log.fine(output);
		return this.decoder.decodeTraces(output);
	}
	
	/**
	 * The URL comes from the caller (main passes RaceDetails.getWeatherUrl) and is used as a path
	 * on the same host, with the token attached.
	 */
	public WeatherInfo getWeatherInfo(String weatherInfoUrl){
		String output = this.restHandler.doGet(weatherInfoUrl, 
				new Parameter("token", this.token));
		this.log.finer(output);
		return this.decoder.decodeWeatherInfo(output); 
	}
	
	public WeatherData getWeatherData(String weatherDataUrl){
		this.log.info("Loading weather data");
		// Unlike the other requests, this one is sent to a full URL with no token.
		String output = this.restHandler.doGetFullUrl(weatherDataUrl);
		this.log.finer(output);
		this.log.info("Weather data loaded");

		return this.decoder.decodeWeatherData(output); 
	}

	/**
	 * Fetches every coarse "l" (10 degree) tile that covers the race bounds. A maximum longitude
	 * above 180 marks a course that crosses the date line; its end index is then computed from
	 * max-180, which puts it back on the 0 to 35 scale.
	 */
	public Map getMap(RaceDetails raceDetails){
		
		boolean crossesDateLine = false;
		if (raceDetails.getMaxLongitude()>180){
			crossesDateLine = true;
		}
		
		Map map = new Map();
		int loniStart = (int)((raceDetails.getMinLongitude()+180)/10);
		int loniEnd;
		if (crossesDateLine){
			// Example: with bounds 170 to 190, the start is 35 and the end is 1+1=2, so the loop
			// below fetches 35, 0 and 1.
			loniEnd = (int) ((raceDetails.getMaxLongitude()-180)/10)+1;
		}else{
			loniEnd = (int)((raceDetails.getMaxLongitude()+180)/10)+1;
		}
		int latiStart = (int) ((raceDetails.getMinLatitude()+90)/10);
		int latiEnd = (int) ((raceDetails.getMaxLatitude()+90)/10)+1;

		System.out.println(loniEnd);
		// longitude tile index wraps from 35 back to 0
		for(int loni = loniStart; loni != loniEnd%36; loni = loni+1>35?0:loni+1){
			// latiEnd is exclusive. Latitudes 30 to 55 give tiles 12 to 14.
			for(int lati = latiStart; lati < latiEnd; lati++){
				map.addMapTile(this.getMapTile("l", loni, lati, crossesDateLine));
			}
		}
		return map;
	}

	/**
	 * Shifts longitude to 0..360 and truncates it to a tile index. For example, 5.5 degrees on map
	 * "h" gives 185, and on "i" it gives 92.
	 */
	public int getDetailedBoatMapLonTile(Boat boat, String tileMap) {
		return (int)((boat.getLongitude() +180)/this.getDegreePerTile(tileMap));
	}

	public int getDetailedBoatMapLatTile(Boat boat, String tileMap) {
		return (int)((boat.getLatitude() +90)/this.getDegreePerTile(tileMap));
	}

	/**
	 * Map "h" uses 1 degree per tile, "i" uses 2 and "l" uses 10. Any other name falls back to 1.
	 */
	private int getDegreePerTile(String tileMap) {
		int degreePerTile = 1;
		if (tileMap.equals("h")){
			degreePerTile = 1;
		}else if (tileMap.equals("i")){
			degreePerTile = 2;
		}else if (tileMap.equals("l")){
			degreePerTile = 10;
		}
		return degreePerTile;
	}

	
	/**
	 * This fetches up to (2r+1)x(2r+1) tiles centred on the boat's tile, r being the detailed map
	 * tile radius (2 unless set). Longitude wraps around the date line, while latitude is clamped
	 * to the range 0 to maxLatIndex-1.
	 */
	public Map getDetailedBoatMap(RaceDetails raceDetails, Boat boat){
		boolean crossesDateLine = false;
		if (raceDetails.getMaxLongitude()>180){
			crossesDateLine = true;
		}
		
		Map map = new Map();
		int loniBoat = this.getDetailedBoatMapLonTile(boat,  raceDetails.getTileMap());
		int latiBoat = this.getDetailedBoatMapLatTile(boat,  raceDetails.getTileMap());
		// Index counts per axis. On map "i" these are 180 longitude and 90 latitude tiles.
		int maxLonIndex = 360/this.getDegreePerTile(raceDetails.getTileMap());
		int maxLatIndex = 180/this.getDegreePerTile(raceDetails.getTileMap());
		
		int tileRadius = this.detailedMapTileRadius;
		
		// Example on map "i" with radius 2 and the boat at longitude -179, latitude 10: the boat
		// tile is (0,50). loniStart wraps from -2 to 178 and loniEnd is 2. Latitude runs from 48
		// to 52, and the loop below visits longitudes 178, 179, 0, 1 and 2, which gives 25 tiles.
		int loniStart = loniBoat-tileRadius;
		if (loniStart <  0){
			loniStart = maxLonIndex+loniStart;
		}
		
		int loniEnd = loniBoat+tileRadius;
		if (loniEnd >=  maxLonIndex){
			loniEnd = loniEnd-maxLonIndex;
		}
		
		int latiStart = latiBoat-tileRadius;
		if (latiStart < 0 ){
			latiStart = 0;
		}
		
		int latiEnd = latiBoat+tileRadius;
		if (latiEnd>=maxLatIndex){
			latiEnd = maxLatIndex-1;
		}		
		
		this.log.info("Boat: "+boat.getLongitude()+", "+boat.getLatitude());
		this.log.info("Boatloni: "+loniStart+", "+loniEnd);
		this.log.info("Boatlati: "+latiStart+", "+latiEnd);

		// longitude tile index wraps around the date line
		for(int loni = loniStart; loni != (loniEnd+1)%maxLonIndex; loni = loni+1>=maxLonIndex?0:loni+1){
			for(int lati = latiStart; lati <= latiEnd; lati++){
				map.addMapTile(this.getMapTile(raceDetails.getTileMap(), loni, lati, crossesDateLine));
			}
		}
		return map;
	}
	
	
	/**
	 * The tile fetch sends the session token. The decoder receives the date-line flag, so tiles
	 * for a crossing course are decoded with that flag.
	 */
	private MapTile getMapTile(String tileMap, int loni, int lati, boolean crossesDateLine) {
		String output = this.restHandler.doGetDeflated(this.createMapTileUrl(tileMap,loni,lati), 
				new Parameter("token", this.token));
		MapTile mapTile = this.decoder.decodeMapTile(output, crossesDateLine);
		
		this.log.finer("MaxLat: "+mapTile.getMaxLat());
		this.log.finer("MinLat: "+mapTile.getMinLat());
		this.log.finer("MaxLon: "+mapTile.getMaxLon());
		this.log.finer("MinLon: "+mapTile.getMinLon());
		this.log.finer("Polygons: "+mapTile.getPolygons().size());
		
		return mapTile;
	}

	/**
	 * The tile map name replaces XXX before Y and Z are replaced. The names h, i and l contain no
	 * Y or Z, so the later replacements only touch the coordinates. For example, "l", 20, 12 gives
	 * /site_media/maps/tiles/l/20_12.xml.z.
	 */
	private String createMapTileUrl(String tileMap, int loni, int lati) {
		String baseMapUrl = SolCommunicator.tileRequest.replace("XXX", tileMap);
		String url = baseMapUrl.replace("Y", String.valueOf(loni));
		url = url.replace("Z", String.valueOf(lati));
		this.log.info(url);
		return url;
	}
	
	/**
	 * The course arrives in degrees and is sent in radians; 90 becomes about 1.5708. The command
	 * type is sent as its enum constant name.
	 */
	public void changeCourse(double delay, double course, CourseType type){
		course *= Math.PI / 180;
		this.restHandler.doPost(SolCommunicator.commandPost, 
				new Parameter("token", this.token),
				new Parameter("delay", String.valueOf(delay)),
				new Parameter("value", String.valueOf(course)),
				new Parameter("command", type.name()));
	}

	/**
	 * Sets how many tiles getDetailedBoatMap fetches on each side of the boat's tile.
	 */
	public void setDetailedMapTileRadius(int detailedMapTileRadius) {
		this.detailedMapTileRadius = detailedMapTileRadius;
	}

	public int getDetailedMapTileRadius() {
		return detailedMapTileRadius;
	}

	/**
	 * The delayed commands waiting on the server, courses in degrees.
	 */
	public List<Command> getDelayedCommands(){
		String output = this.restHandler.doGet(SolCommunicator.commandsRequest, new Parameter("token", this.token));
		this.log.fine(output);
		return this.decoder.decodeCommands(output);
	}

	/**
	 * The id is the one the server gave the command; delayed commands can be listed with
	 * getDelayedCommands.
	 */
	public void deleteCommand(long id){
		this.restHandler.doPost(SolCommunicator.commandDelete, 
				new Parameter("token", this.token),
				new Parameter("id", String.valueOf(id)));
	}

	/**
	 * The room's messages posted after since, oldest first.
	 */
	public List<ChatMessage> getChatMessages(long roomId, Date since){
		// The room id fills the placeholder of the chat path. The since date uses the same pattern
		// as getTime and is formatted in the default time zone.
		String url = SolCommunicator.chatRequest.replace("XXX", String.valueOf(roomId));
		String output = this.restHandler.doGet(url, 
				new Parameter("token", this.token),
				new Parameter("since", new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(since)));
		this.log.fine(output);
		return this.decoder.decodeChatMessages(output);
	}

	/**
	 * The room id and text are sent as form parameters alongside the token. The chat post path has
	 * no placeholder.
	 */
	public void postChatMessage(long roomId, String text){
		this.restHandler.doPost(SolCommunicator.chatPost, 
				new Parameter("token", this.token),
				new Parameter("room", String.valueOf(roomId)),
				new Parameter("text", text));
	}

	/**
	 * Walks through a whole session: list the races, log in, read the boat, race, weather and
	 * nearby tiles, then compare the forecast wind with the boat's reported wind.
	 */
	public static void main(String[] args) throws Exception{
		
		// Set time to UTC
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		
		SolCommunicator sol = new SolCommunicator();
		List<RaceShort> races = sol.getActiveRaces();
		for(RaceShort race: races){
			System.out.println(race);
		}
		sol.authenticate("demo_sailor", "PASSWORD", "730");
		MyBoat boat = sol.getMyBoat();
		// Replaces the local stamp set by getMyBoat with server time, so the wind lookup below
		// uses the server's clock.
		boat.time = sol.getTime();
		System.out.println(boat);
		RaceUpdate raceUpdate = sol.getRaceUpdate();
		System.out.println("Number of boats: "+raceUpdate.getBoats().size());
		RaceDetails raceDetails = sol.getRaceDetails();
		WeatherInfo wInfo = sol.getWeatherInfo(raceDetails.getWeatherUrl());
		WeatherData wData = sol.getWeatherData(wInfo.getWeatherDataUrl());	
		System.out.println("ID: "+wData.getId());
		System.out.println("Frames: "+wData.getWeatherFrames().size());
		System.out.println("Tile map: "+raceDetails.getTileMap());
		System.out.println(sol.getDetailedBoatMap(raceDetails,boat).getMapTiles().size());
		Date boatDate = boat.time;
		Date myDate = new Date();
		System.out.println("My Time:   "+myDate);
		System.out.println("Boat Time: "+boatDate);
		WindVector wv = wData.getWindVector(boatDate, boat.longitude, boat.latitude);	
		System.out.println("Weather boat time Wind speed:           "+ wv.getWindMagnitude() + " direction: "+ wv.getWindDirection());
		// The same wind lookup at local time, to show how far the two clocks differ.
		wv = wData.getWindVector(myDate, boat.longitude, boat.latitude);
		System.out.println("Weather my time Wind speed:             "+ wv.getWindMagnitude() + " direction: "+ wv.getWindDirection());
		System.out.println("Boat Wind speed:                        "+ boat.getTrueWindSpeed() + " direction: "+ boat.getTrueWindDirectionDeg());
		System.out.println("Polar speed:    "+ raceDetails.getBoatPolarData().getBoatSpeed(boat.getTrueWindSpeed() / 0.514444444D, boat.getTrueWindAngleDeg()));
		System.out.println("Real speed:     "+ boat.getSpeedOverGround());
		sol.getTraces();
		sol.getTime();
		sol.logout();
	}

}
