/*
 * Stand-in for the game server (and for the sollog site), for local runs and tests. It is not the
 * real server: everything lives in memory and is computed from the settings below, and it starts
 * afresh on every run.
 *
 * Start: java stubs/server/GameServer.java PORT   (JDK 17, nothing but the JDK)
 * Clients: -Dsol.host=localhost:PORT -Dsollog.host=localhost:PORT
 *
 * Serves the requests of SolCommunicator, XmlToModelDecoder, SollogCommunicator/SollogParser and
 * the delayed command and chat requests. Units: angles on the wire in radians,
 * boat speeds (sog, polar) in knots, wind speeds (boat.xml tws, weather U/V) in m/s, distances in
 * nautical miles, times "yyyy/MM/dd HH:mm:ss" UTC (sollog table: "yyyy-MM-dd HH:mm" UTC).
 * Boats sail from their race's start time on: robots steer to the next waypoint, own boats did so
 * until the server started and from then on keep their last command (cc = course, twa = true wind
 * angle, twa = twd - course).
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.DeflaterOutputStream;

public class GameServer {

	// ---- Settings: accounts, races, boats ----------------------------------------------------
	static final long MIN = 60_000L, HOUR = 3_600_000L;
	static final Map<String, String> ACCOUNTS = new LinkedHashMap<>();
	static final Map<Long, Race> RACES = new LinkedHashMap<>();

	static void settings(long now) {
		ACCOUNTS.put("demo_sailor", "PASSWORD");       // SolCommunicator.main, race 730
		ACCOUNTS.put("sailor", "YOUR_PASSWORD");       // OrderExecutor.main, race 722
		ACCOUNTS.put("sample_boat", "sample");         // SollogCommunicator.main, race 750
		ACCOUNTS.put("debuguser", "debug");            // SettingsUtils.initDebug, race 730

		Race r = race(730, "North Sea Dash", "Texel - Fair Isle - Bergen", "i", now - 30 * HOUR, true);
		r.wp("Texel", 4.3, 53.2).wp("Fair Isle", -1.6, 59.5).wp("Bergen", 4.6, 60.3);
		r.own(1, "demo_sailor").own(6, "debuguser").bot(2, "Albatross", 200, 40, 40).bot(3, "Kestrel", 40, 90, 220)
				.bot(4, "Petrel", 30, 170, 60).bot(5, "Skua", 230, 180, 30);

		r = race(750, "Caribbean Hop", "Antigua - Virgin Gorda - Jamaica", "i", now - 20 * HOUR, true);
		r.wp("Antigua", -61.9, 17.1).wp("Virgin Gorda", -64.3, 18.6).wp("Port Royal", -76.8, 17.8);
		r.own(11, "sample_boat").own(12, "demo_sailor").bot(13, "Frigatebird", 220, 60, 160)
				.bot(14, "Pelican", 90, 90, 90).bot(15, "Tropicbird", 250, 140, 0);

		r = race(722, "Ionian Sprint", "Start - North mark - Finish", "h", now - 9 * MIN, true);
		r.wp("Start", 19.0, 36.70).wp("North mark", 19.0, 37.4).wp("Finish", 20.2, 37.6);
		r.own(21, "sailor").own(22, "demo_sailor").bot(23, "Shearwater", 10, 120, 200)
				.bot(24, "Gannet", 180, 30, 120);

		r = race(700, "Winter Series (finished)", "An archived race", "l", now - 30 * 24 * HOUR, false);
		r.wp("Den Helder", 4.7, 53.0).wp("Harwich", 1.4, 52.0);
		r.own(31, "demo_sailor").bot(32, "Fulmar", 60, 60, 60);
	}

	// ---- Model ----------------------------------------------------------------------------------
	static class Race {
		long id, start, sim;
		String name, desc, tileMap;
		boolean active;
		double goalRadius = 2.0;
		List<String> wpNames = new ArrayList<>();
		List<double[]> wps = new ArrayList<>();            // {lon, lat}
		List<Boat> boats = new ArrayList<>();
		Map<Integer, List<Msg>> chat = new LinkedHashMap<>();
		double minLon = 999, maxLon = -999, minLat = 999, maxLat = -999;

		Race wp(String n, double lon, double lat) {
			wpNames.add(n);
			wps.add(new double[] {lon, lat});
			minLon = Math.min(minLon, lon - 2); maxLon = Math.max(maxLon, lon + 2);
			minLat = Math.min(minLat, lat - 2); maxLat = Math.max(maxLat, lat + 2);
			return this;
		}

		Race own(long id, String owner) {
			bot(id, owner, 255, 100 + (int) (id % 4) * 40, 0);
			Boat b = boats.get(boats.size() - 1);
			b.owner = owner;
			b.eff = 1.0;
			return this;
		}

		Race bot(long id, String name, int red, int green, int blue) {
			Boat b = new Boat();
			b.id = id; b.name = name; b.rgb = new int[] {red, green, blue};
			b.lon = wps.get(0)[0]; b.lat = wps.get(0)[1];
			Random rnd = new Random(id);
			b.eff = 0.88 + 0.1 * rnd.nextDouble();
			b.bias = rnd.nextDouble() * 16 - 8;
			boats.add(b);
			return this;
		}
	}

	static class Boat {
		long id, finish;
		String name, owner, cmdType = "cc";
		boolean auto = true;
		double lon, lat, cog, sog, twd, tws, twa, eff, bias, cmdVal, dtg, dbl, lastLogLon, lastLogLat;
		int leg = 1, rank, side = 1;
		int[] rgb;
		List<double[]> trace = new ArrayList<>();          // {lon, lat}
		List<double[]> log = new ArrayList<>();            // {time, rank, rankDiff, dbl, dblDiff, dtf, dtfDiff, dist, course, dist24}
		List<Cmd> cmds = new ArrayList<>();
	}

	static class Cmd { long id, due; String type; double val; }          // val in degrees
	static class Msg { long id, time; String name, text; }
	static class Session { String user; Race race; Boat boat; }

	static final Map<String, Session> SESSIONS = new HashMap<>();
	static long nextId = 100;

	static Race race(long id, String name, String desc, String tileMap, long start, boolean active) {
		Race r = new Race();
		r.id = id; r.name = name; r.desc = desc; r.tileMap = tileMap; r.active = active;
		r.start = r.sim = start - start % MIN;
		r.chat.put(1, new ArrayList<>());
		r.chat.put(2, new ArrayList<>());
		Msg m = new Msg();
		m.id = nextId++; m.time = r.start; m.name = "Race officer"; m.text = "Welcome to " + name + ". Fair winds!";
		r.chat.get(1).add(m);
		RACES.put(id, r);
		return r;
	}

	// ---- Wind, polar, geometry ------------------------------------------------------------------
	/** A smooth wind field: {u, v} in m/s, the direction the wind blows to (u east, v north). */
	static double[] wind(double lon, double lat, long t) {
		double h = t / (double) HOUR;
		double from = 250 + 45 * Math.sin(lon / 9 + h / 30) * Math.cos(lat / 7) + 25 * Math.sin(h / 11 + lat / 13);
		double speed = 8.5 + 3.5 * Math.sin(lat / 4 + h / 17) + 2 * Math.cos(lon / 5 - h / 23);
		return new double[] {-speed * Math.sin(Math.toRadians(from)), -speed * Math.cos(Math.toRadians(from))};
	}

	/** {twd in degrees (where the wind comes from), tws in knots}. */
	static double[] trueWind(double lon, double lat, long t) {
		double[] w = wind(lon, lat, t);
		return new double[] {norm360(Math.toDegrees(Math.atan2(-w[0], -w[1]))), Math.hypot(w[0], w[1]) * 1.943844};
	}

	static final double[][] POLAR_SHAPE = {{0, 0}, {25, 0}, {35, 0.5}, {45, 0.7}, {60, 0.85}, {90, 1}, {110, 1}, {150, 0.85}, {180, 0.7}};

	/** Boat speed in knots for tws in knots and |twa| in degrees. */
	static double polar(double tws, double twa) {
		twa = Math.min(180, Math.abs(twa));
		int i = 1;
		while (POLAR_SHAPE[i][0] < twa) i++;
		double[] a = POLAR_SHAPE[i - 1], b = POLAR_SHAPE[i];
		double f = a[1] + (b[1] - a[1]) * (twa - a[0]) / (b[0] - a[0]);
		return Math.round(f * 14 * (1 - Math.exp(-tws / 12)) * 100) / 100.0;
	}

	static double norm360(double a) { return ((a % 360) + 360) % 360; }
	static double norm180(double a) { a = norm360(a); return a > 180 ? a - 360 : a; }

	static double dist(double lon1, double lat1, double lon2, double lat2) {
		double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2), dl = Math.toRadians(lon2 - lon1);
		double a = Math.pow(Math.sin((p2 - p1) / 2), 2) + Math.cos(p1) * Math.cos(p2) * Math.pow(Math.sin(dl / 2), 2);
		return 2 * Math.asin(Math.min(1, Math.sqrt(a))) * 3440.065;
	}

	static double bearing(double lon1, double lat1, double lon2, double lat2) {
		double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2), dl = Math.toRadians(lon2 - lon1);
		return norm360(Math.toDegrees(Math.atan2(Math.sin(dl) * Math.cos(p2),
				Math.cos(p1) * Math.sin(p2) - Math.sin(p1) * Math.cos(p2) * Math.cos(dl))));
	}

	// ---- Simulation -----------------------------------------------------------------------------
	/** Sails every boat of the race from the last simulated time to now, in steps of a minute at most. */
	static void advance(Race r, long now) {
		while (r.sim < now) {
			long end = Math.min(now, r.sim - r.sim % MIN + MIN);
			for (Boat b : r.boats) {
				applyDue(b, r.sim);
				for (Cmd c : b.cmds) {
					if (c.due > r.sim && c.due < end) end = c.due;
				}
			}
			for (Boat b : r.boats) step(r, b, r.sim, (end - r.sim) / (double) HOUR);
			if (end / (10 * MIN) != r.sim / (10 * MIN)) {
				for (Boat b : r.boats) if (b.finish == 0 || b.finish > r.sim) b.trace.add(new double[] {b.lon, b.lat});
			}
			if (end / HOUR != r.sim / HOUR) writeLog(r, end - end % HOUR);
			r.sim = end;
		}
		for (Boat b : r.boats) applyDue(b, now);
	}

	static void applyDue(Boat b, long t) {
		for (Iterator<Cmd> it = b.cmds.iterator(); it.hasNext();) {
			Cmd c = it.next();
			if (c.due <= t) {
				b.cmdType = c.type; b.cmdVal = c.val; b.auto = false;
				it.remove();
			}
		}
	}

	static void step(Race r, Boat b, long t, double hours) {
		if (b.finish > 0) { b.sog = 0; return; }
		double[] w = trueWind(b.lon, b.lat, t);
		b.twd = w[0]; b.tws = w[1];
		double course = b.auto ? autopilot(r, b) : b.cmdType.equals("cc") ? b.cmdVal : b.twd - b.cmdVal;
		b.cog = norm360(course);
		b.twa = norm180(b.twd - b.cog);
		b.sog = polar(b.tws, b.twa) * b.eff;
		double d = b.sog * hours;
		b.lat += d * Math.cos(Math.toRadians(b.cog)) / 60;
		b.lon += d * Math.sin(Math.toRadians(b.cog)) / (60 * Math.cos(Math.toRadians(b.lat)));
		double[] wp = r.wps.get(b.leg);
		boolean last = b.leg == r.wps.size() - 1;
		if (dist(b.lon, b.lat, wp[0], wp[1]) < (last ? r.goalRadius : 3.0)) {
			b.leg++;
			if (last) b.finish = t + (long) (hours * HOUR);
		}
	}

	/** Robot steering: straight to the next waypoint, beating at twa 45 and running at twa 165 at most. */
	static double autopilot(Race r, Boat b) {
		double[] wp = r.wps.get(b.leg);
		double twa = norm180(b.twd - bearing(b.lon, b.lat, wp[0], wp[1]) - b.bias);
		if (Math.abs(twa) < 45) {
			if (twa * b.side < -10) b.side = -b.side;      // tack only when well past the wind
			twa = 45 * b.side;
		} else {
			b.side = twa < 0 ? -1 : 1;
			if (Math.abs(twa) > 165) twa = 165 * b.side;
		}
		return b.twd - twa;
	}

	/** Distance to go, ranking and distance behind the leader of every boat. */
	static void rank(Race r) {
		for (Boat b : r.boats) {
			b.dtg = 0;
			if (b.finish > 0) continue;
			double[] p = {b.lon, b.lat};
			for (int i = b.leg; i < r.wps.size(); i++) {
				b.dtg += dist(p[0], p[1], r.wps.get(i)[0], r.wps.get(i)[1]);
				p = r.wps.get(i);
			}
		}
		List<Boat> order = new ArrayList<>(r.boats);
		order.sort(Comparator.comparingLong((Boat b) -> b.finish == 0 ? Long.MAX_VALUE : b.finish).thenComparingDouble(b -> b.dtg));
		for (int i = 0; i < order.size(); i++) {
			order.get(i).rank = i + 1;
			order.get(i).dbl = order.get(i).dtg - order.get(0).dtg;
		}
	}

	/** The hourly sollog line of every boat, newest first. */
	static void writeLog(Race r, long t) {
		rank(r);
		for (Boat b : r.boats) {
			if (b.finish > 0 && b.finish < t - HOUR) continue;
			double[] prev = b.log.isEmpty() ? null : b.log.get(0);
			double[] first = r.wps.get(0);
			double fromLon = prev == null ? first[0] : b.lastLogLon, fromLat = prev == null ? first[1] : b.lastLogLat;
			double d = dist(fromLon, fromLat, b.lon, b.lat);
			double d24 = d;
			for (int i = 0; i < Math.min(23, b.log.size()); i++) d24 += b.log.get(i)[7];
			b.log.add(0, new double[] {t, b.rank, prev == null ? 0 : b.rank - prev[1], b.dbl, prev == null ? 0 : b.dbl - prev[3],
					b.dtg, prev == null ? 0 : b.dtg - prev[5], d, d > 0 ? bearing(fromLon, fromLat, b.lon, b.lat) : 0, d24});
			b.lastLogLon = b.lon; b.lastLogLat = b.lat;
		}
	}

	// ---- Responses ------------------------------------------------------------------------------
	static final String XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";

	static String time(long t) {
		SimpleDateFormat f = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(new Date(t));
	}

	static String num(double v, int digits) { return String.format(Locale.ROOT, "%." + digits + "f", v); }

	static String esc(String s) { return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"); }

	/** Appends one element per name and value pair: tag(sb, "id", 7, "name", "x"). */
	static void tag(StringBuilder sb, Object... nameValue) {
		for (int i = 0; i < nameValue.length; i += 2) {
			sb.append('<').append(nameValue[i]).append('>').append(esc(String.valueOf(nameValue[i + 1])))
					.append("</").append(nameValue[i]).append(">\n");
		}
	}

	static String races(boolean activeOnly) {
		StringBuilder sb = new StringBuilder(XML + "<races>\n");
		for (Race r : RACES.values()) {
			if (activeOnly && !r.active) continue;
			sb.append("<race>\n");
			raceShort(sb, r);
			sb.append("</race>\n");
		}
		return sb.append("</races>\n").toString();
	}

	static void raceShort(StringBuilder sb, Race r) {
		tag(sb, "id", r.id, "name", r.name, "description", r.desc,
				"message", r.active ? "Race is running" : "Race is finished", "start_time", time(r.start));
	}

	static String raceInfo(Race r) {
		StringBuilder sb = new StringBuilder(XML + "<race>\n");
		raceShort(sb, r);
		tag(sb, "race_type", "sprint", "archived", r.active ? "False" : "True", "minlon", num(r.minLon, 2),
				"maxlon", num(r.maxLon, 2), "minlat", num(r.minLat, 2), "maxlat", num(r.maxLat, 2),
				"weatherurl", "/webclient/weatherinfo_" + r.id + ".xml", "tilemap", r.tileMap);
		sb.append("<course>\n");
		tag(sb, "goal_radius", r.goalRadius);
		for (int i = 0; i < r.wps.size(); i++) {
			sb.append("<waypoint>");
			tag(sb, "order", i + 1, "name", r.wpNames.get(i), "lon", r.wps.get(i)[0], "lat", r.wps.get(i)[1],
					"any_side", "True");
			sb.append("</waypoint>\n");
		}
		sb.append("</course>\n<boat>\n");
		tag(sb, "id", 1, "type", "Stand-in 40");
		StringBuilder tws = new StringBuilder(), twa = new StringBuilder(), bs = new StringBuilder();
		for (int s = 0; s <= 40; s++) tws.append(s == 0 ? "" : " ").append(s);
		for (int a = 0; a <= 180; a++) {
			twa.append(a == 0 ? "" : " ").append(a);
			for (int s = 0; s <= 40; s++) bs.append(s == 0 ? (a == 0 ? "" : ";") : " ").append(num(polar(s, a), 2));
		}
		sb.append("<vpp>");
		tag(sb, "name", "Stand-in 40", "tws_splined", tws, "twa_splined", twa, "bs_splined", bs);
		sb.append("</vpp>\n</boat>\n<chatrooms>\n");
		sb.append("<chatroom><id>1</id><name>Race</name></chatroom>\n<chatroom><id>2</id><name>General</name></chatroom>\n");
		return sb.append("</chatrooms>\n</race>\n").toString();
	}

	static void boatFields(StringBuilder sb, Boat b) {
		tag(sb, "id", b.id, "name", b.name, "lon", num(b.lon, 5), "lat", num(b.lat, 5),
				"cog", num(Math.toRadians(b.cog), 5), "ranking", b.rank, "current_leg", b.leg, "dtg", num(b.dtg, 2),
				"dbl", num(b.dbl, 2));
	}

	static String myBoat(Race r, Boat b) {
		StringBuilder sb = new StringBuilder(XML + "<boat>\n");
		boatFields(sb, b);
		tag(sb, "twa", num(Math.toRadians(b.twa), 5), "twd", num(Math.toRadians(b.twd), 5), "tws", num(b.tws / 1.943844, 2),
				"sog", num(b.sog, 2), "efficiency", num(b.eff, 2), "last_cmd_type", b.cmdType,
				"start_time", time(r.start));
		if (b.finish > 0) tag(sb, "finish_time", time(b.finish));
		return sb.append("</boat>\n").toString();
	}

	static String raceUpdate(Race r) {
		StringBuilder sb = new StringBuilder(XML + "<race>\n<boats>\n");
		for (Boat b : r.boats) {
			sb.append("<boat>\n");
			boatFields(sb, b);
			tag(sb, "color_R", b.rgb[0], "color_G", b.rgb[1], "color_B", b.rgb[2], "type", "Stand-in 40");
			sb.append("</boat>\n");
		}
		return sb.append("</boats>\n</race>\n").toString();
	}

	/** Each boat's track as "lon,lat" pairs separated by spaces, newest first from the boat's position now. */
	static String traces(Race r) {
		StringBuilder sb = new StringBuilder(XML + "<content>\n");
		for (Boat b : r.boats) {
			sb.append("<boat><id>").append(b.id).append("</id><data>");
			List<double[]> pts = new ArrayList<>(b.trace);
			pts.add(new double[] {b.lon, b.lat});
			Collections.reverse(pts);
			for (int i = 0; i < pts.size(); i++) sb.append(i == 0 ? "" : " ").append(num(pts.get(i)[0], 4)).append(',').append(num(pts.get(i)[1], 4));
			sb.append("</data></boat>\n");
		}
		return sb.append("</content>\n").toString();
	}

	static final long ISSUE_PERIOD = 3 * HOUR;

	static String weatherInfo(Race r, String host, long now) {
		long id = now / ISSUE_PERIOD;
		StringBuilder sb = new StringBuilder(XML + "<weatherinfo>\n");
		tag(sb, "id", id, "last_updated", time(id * ISSUE_PERIOD),
				"url", "http://" + host + "/webclient/weather_" + r.id + "_" + id + ".xml");
		return sb.append("</weatherinfo>\n").toString();
	}

	/** Frames every 3 hours from 6 hours before the issue time to 48 hours after it, on a 0.5 degree grid. */
	static String weatherData(Race r, long id) {
		long issue = id * ISSUE_PERIOD;
		double inc = 0.5;
		double lon0 = Math.floor((r.minLon - 3) / inc) * inc, lat0 = Math.floor((r.minLat - 3) / inc) * inc;
		int nLon = (int) Math.ceil((r.maxLon + 3 - lon0) / inc) + 1, nLat = (int) Math.ceil((r.maxLat + 3 - lat0) / inc) + 1;
		StringBuilder sb = new StringBuilder(XML);
		sb.append("<weathersystem id=\"").append(id).append("\" issue_time=\"").append(time(issue))
				.append("\" last_updated=\"").append(time(issue)).append("\" lon_min=\"").append(num(lon0, 2))
				.append("\" lon_max=\"").append(num(lon0 + (nLon - 1) * inc, 2)).append("\" lat_min=\"").append(num(lat0, 2))
				.append("\" lat_max=\"").append(num(lat0 + (nLat - 1) * inc, 2)).append("\" lon_n_points=\"").append(nLon)
				.append("\" lat_n_points=\"").append(nLat).append("\" lon_increment=\"").append(inc)
				.append("\" lat_increment=\"").append(inc).append("\">\n");
		for (long t = issue - 6 * HOUR; t <= issue + 48 * HOUR; t += 3 * HOUR) {
			StringBuilder u = new StringBuilder(), v = new StringBuilder();
			for (int i = 0; i < nLon; i++) {
				for (int j = 0; j < nLat; j++) {
					double[] w = wind(lon0 + i * inc, lat0 + j * inc, t);
					u.append(j == 0 ? (i == 0 ? "" : ";") : " ").append(num(w[0], 2));
					v.append(j == 0 ? (i == 0 ? "" : ";") : " ").append(num(w[1], 2));
				}
			}
			sb.append("<frame target_time=\"").append(time(t)).append("\"><U>").append(u).append("</U><V>").append(v).append("</V></frame>\n");
		}
		return sb.append("</weathersystem>\n").toString();
	}

	/** One or two made-up islands per tile, the same every time for the same tile. */
	static String tile(String level, int loni, int lati) {
		double deg = level.equals("l") ? 10 : level.equals("i") ? 2 : 1;
		double minLon = loni * deg - 180, minLat = lati * deg - 90;
		StringBuilder sb = new StringBuilder(XML);
		sb.append("<cell minlon=\"").append(num(minLon, 2)).append("\" maxlon=\"").append(num(minLon + deg, 2))
				.append("\" minlat=\"").append(num(minLat, 2)).append("\" maxlat=\"").append(num(minLat + deg, 2)).append("\">\n");
		Random rnd = new Random(Objects.hash(level, loni, lati));
		int islands = 1 + rnd.nextInt(2);
		for (int k = 0; k < islands; k++) {
			double radius = deg * (0.05 + 0.1 * rnd.nextDouble());
			double cLon = minLon + radius + rnd.nextDouble() * (deg - 2 * radius);
			double cLat = minLat + radius + rnd.nextDouble() * (deg - 2 * radius);
			int n = 10 + rnd.nextInt(5);
			sb.append("<poly level=\"1\">");
			String firstPoint = null;
			for (int i = 0; i < n; i++) {
				double a = 2 * Math.PI * i / n, rr = radius * (0.6 + 0.4 * rnd.nextDouble());
				String p = "<point lon=\"" + num(cLon + rr * Math.cos(a) / Math.max(0.2, Math.cos(Math.toRadians(cLat))) * 0.5, 4)
						+ "\" lat=\"" + num(cLat + rr * Math.sin(a) * 0.5, 4) + "\"/>";
				if (firstPoint == null) firstPoint = p;
				sb.append(p);
			}
			sb.append(firstPoint).append("</poly>\n");
		}
		return sb.append("</cell>\n").toString();
	}

	static String commands(Boat b) {
		StringBuilder sb = new StringBuilder(XML + "<commands>\n");
		List<Cmd> list = new ArrayList<>(b.cmds);
		list.sort(Comparator.comparingLong(c -> c.due));
		for (Cmd c : list) {
			sb.append("<command>");
			tag(sb, "id", c.id, "time", time(c.due), "type", c.type, "value", num(Math.toRadians(c.val), 5));
			sb.append("</command>\n");
		}
		return sb.append("</commands>\n").toString();
	}

	static String messages(List<Msg> msgs, long since) {
		StringBuilder sb = new StringBuilder(XML + "<messages>\n");
		for (Msg m : msgs) {
			if (m.time < since) continue;
			sb.append("<message>");
			tag(sb, "id", m.id, "name", m.name, "text", m.text, "time", time(m.time));
			sb.append("</message>\n");
		}
		return sb.append("</messages>\n").toString();
	}

	/** The sollog page: a table of the hourly log lines, newest first; every cell has a class attribute. */
	static String sollog(Race r, Boat b) {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		StringBuilder sb = new StringBuilder("<!DOCTYPE html>\n<html><head><title>sollog: ").append(esc(b.name)).append("</title></head>\n<body>\n");
		sb.append("<h1>").append(esc(b.name)).append(" in ").append(esc(r.name)).append("</h1>\n<table class=\"log\">\n");
		sb.append("<tr><th>Time (UTC)</th><th>Rank</th><th>+/-</th><th>DBL</th><th>+/-</th><th>DTF</th><th>+/-</th>"
				+ "<th>Distance</th><th>Avg course</th><th>24h</th></tr>\n");
		for (double[] l : b.log) {
			sb.append("<tr><td class=\"time\">").append(f.format(new Date((long) l[0]))).append("</td>");
			sb.append("<td class=\"num\">").append((int) l[1]).append("</td><td class=\"num\">").append((int) l[2]).append("</td>");
			for (int i = 3; i < 10; i++) sb.append("<td class=\"num\">").append(num(l[i], 1)).append("</td>");
			sb.append("</tr>\n");
		}
		return sb.append("</table>\n</body></html>\n").toString();
	}

	// ---- HTTP -----------------------------------------------------------------------------------
	static class Reply {
		int code = 200;
		String body, type = "text/xml; charset=utf-8";
		boolean deflate;
		Reply(String body) { this.body = body; }
		Reply(int code, String body) { this.code = code; this.body = body; type = "text/plain; charset=utf-8"; }
		Reply zlib() { deflate = true; return this; }
	}

	static Map<String, String> params(String raw) {
		Map<String, String> p = new HashMap<>();
		if (raw == null || raw.isEmpty()) return p;
		for (String kv : raw.split("&")) {
			int i = kv.indexOf('=');
			String k = i < 0 ? kv : kv.substring(0, i), v = i < 0 ? "" : kv.substring(i + 1);
			p.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
		}
		return p;
	}

	static Matcher match;

	static boolean path(String regex, String path) {
		match = Pattern.compile(regex).matcher(path);
		return match.matches();
	}

	/** Matches the path, whose first group must be a known race id (then race() is that race). */
	static boolean racePath(String regex, String path) {
		return path(regex, path) && race() != null;
	}

	static Race race() { return RACES.get(parseLong(match.group(1))); }

	static long parseTime(String s, long otherwise) {
		try {
			SimpleDateFormat f = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
			f.setTimeZone(TimeZone.getTimeZone("UTC"));
			return f.parse(s).getTime();
		} catch (Exception e) {
			return otherwise;
		}
	}

	static Reply route(String path, Map<String, String> p, String host, long now) {
		for (Race r : RACES.values()) {
			advance(r, now);
			rank(r);
		}
		if (path.equals("/webclient/races.xml")) return new Reply(races("active".equals(p.get("filter"))));
		if (path.equals("/webclient/time.xml")) return new Reply(XML + "<time>" + time(now) + "</time>\n");
		if (path.equals("/webclient/authenticate.xml")) {
			Race r = RACES.get(parseLong(p.get("race_id")));
			String user = p.get("username");
			Boat b = r == null ? null : r.boats.stream().filter(x -> x.owner != null && x.owner.equals(user)).findFirst().orElse(null);
			if (b == null || !Objects.equals(ACCOUNTS.get(user), p.get("password"))) {
				return new Reply(XML + "<error>Wrong user name, password or race</error>\n");
			}
			Session s = new Session();
			s.user = user; s.race = r; s.boat = b;
			String token = UUID.randomUUID().toString().replace("-", "");
			SESSIONS.put(token, s);
			return new Reply(XML + "<token>" + token + "</token>\n");
		}
		if (racePath("/webclient/race_(\\d+)\\.xml", path)) return new Reply(raceUpdate(race())).zlib();
		if (racePath("/webclient/traces_(\\d+)\\.xml", path)) return new Reply(traces(race())).zlib();
		if (racePath("/webclient/weather_(\\d+)_(\\d+)\\.xml", path)) return new Reply(weatherData(race(), parseLong(match.group(2))));
		if (path("/site_media/maps/tiles/([lih])/(\\d+)_(\\d+)\\.xml\\.z", path)) {
			return new Reply(tile(match.group(1), Integer.parseInt(match.group(2)), Integer.parseInt(match.group(3)))).zlib();
		}
		if (racePath("/sollog/boat/(\\d+)/([^/]+)/?", path)) {
			for (Boat b : race().boats) {
				if (b.name.equals(match.group(2))) {
					Reply rep = new Reply(sollog(race(), b));
					rep.type = "text/html; charset=utf-8";
					return rep;
				}
			}
			return new Reply(404, "no such boat");
		}
		if (!path.startsWith("/webclient/")) return new Reply(404, "not found");

		// Paths below need a valid token.
		Session s = SESSIONS.get(p.get("token"));
		if (s == null) return new Reply(403, "unknown token");
		Race r = s.race;
		Boat b = s.boat;
		if (racePath("/webclient/auth_raceinfo_(\\d+)\\.xml", path)) return new Reply(raceInfo(race()));
		if (path.equals("/webclient/boat.xml")) return new Reply(myBoat(r, b));
		if (racePath("/webclient/weatherinfo_(\\d+)\\.xml", path)) return new Reply(weatherInfo(race(), host, now));
		if (path.matches("/webclient/command/post/?")) {
			Cmd c = new Cmd();
			c.id = nextId++;
			c.type = "twa".equals(p.get("command")) ? "twa" : "cc";
			c.val = Math.toDegrees(Double.parseDouble(p.getOrDefault("value", "0")));
			double delay = Double.parseDouble(p.getOrDefault("delay", "0"));
			c.due = delay < 1 ? now : now + (long) (delay * 1000);
			b.cmds.add(c);
			applyDue(b, now);
			step(r, b, now, 0);
			return new Reply(XML + "<ok/>\n");
		}
		if (path.equals("/webclient/delayed_commands.xml")) return new Reply(commands(b));
		if (path.matches("/webclient/command/delete/?")) {
			long id = parseLong(p.get("id"));
			b.cmds.removeIf(c -> c.id == id);
			return new Reply(XML + "<ok/>\n");
		}
		if (path("/webclient/chat_(\\d+)\\.xml", path) && r.chat.containsKey((int) parseLong(match.group(1)))) {
			return new Reply(messages(r.chat.get((int) parseLong(match.group(1))), parseTime(p.get("since"), 0)));
		}
		if (path.matches("/webclient/chat/post/?") && r.chat.containsKey((int) parseLong(p.get("room")))) {
			Msg msg = new Msg();
			// whole seconds, as on the wire; since = a message's time includes that message
			msg.id = nextId++; msg.time = now - now % 1000; msg.name = s.user; msg.text = p.getOrDefault("text", "");
			r.chat.get((int) parseLong(p.get("room"))).add(msg);
			return new Reply(XML + "<ok/>\n");
		}
		return new Reply(404, "not found");
	}

	static long parseLong(String s) {
		try {
			return Long.parseLong(s.trim());
		} catch (Exception e) {
			return -1;
		}
	}

	static void handle(HttpExchange ex) {
		try {
			Map<String, String> p = params(ex.getRequestURI().getRawQuery());
			p.putAll(params(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
			String host = ex.getRequestHeaders().getFirst("Host");
			if (host == null) host = "localhost:" + ex.getLocalAddress().getPort();
			Reply rep;
			try {
				rep = route(ex.getRequestURI().getPath(), p, host, System.currentTimeMillis());
			} catch (Exception e) {
				e.printStackTrace();
				rep = new Reply(500, String.valueOf(e));
			}
			byte[] bytes = rep.body.getBytes(StandardCharsets.UTF_8);
			if (rep.deflate) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				try (DeflaterOutputStream z = new DeflaterOutputStream(out)) {
					z.write(bytes);
				}
				bytes = out.toByteArray();
			}
			ex.getResponseHeaders().set("Content-Type", rep.deflate ? "application/octet-stream" : rep.type);
			ex.sendResponseHeaders(rep.code, bytes.length);
			try (OutputStream os = ex.getResponseBody()) {
				os.write(bytes);
			}
			System.out.println(rep.code + " " + ex.getRequestMethod() + " " + ex.getRequestURI().getPath());
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			ex.close();
		}
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		long now = System.currentTimeMillis();
		settings(now);
		for (Race r : RACES.values()) {
			advance(r, now);
			for (Boat b : r.boats) {
				// Own boats keep the course they had when the server started.
				if (b.owner != null) { b.auto = false; b.cmdType = "cc"; b.cmdVal = b.cog; }
			}
		}
		// One thread (the default executor) handles every request, so the state needs no locks.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", GameServer::handle);
		server.start();
		System.out.println("Stand-in game server on http://localhost:" + port + "/ (accounts: " + ACCOUNTS.keySet() + ")");
	}
}
