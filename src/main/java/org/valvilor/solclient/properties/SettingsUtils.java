package org.valvilor.solclient.properties;

import android.app.Activity;
import android.content.SharedPreferences;

/**
 * This class serves as an abstraction for handling of preferences for the
 * valvilor application. All properties to be saved perminantly are added to
 * the "settings" object and this is then commited. The values can be retrieved
 * by calling the respective "get" methods. The init method has to be called
 * exactely once when the "onCreate" method of a given activity is called.
 */
public class SettingsUtils {

	public static final int DEFAULT_PREDICTIONLINE_HOURS = 6;
	public static final int DEFAULT_PREDICTIONLINE_POINTS_PER_HOUR = 30;
	public static final int DEFUALT_MAP_POLYLINE_MAX = 500;
	public static final int DEFAULT_MAP_TILE_RADIUS = 2;
	public static final int DEFAULT_MAP_TYPE = 4;
	public static final int DEFAULT_MAX_WEATHER_TIME = 48;
	public static final boolean DEFAULT_USE_WX_CONTOUR = false;
	public static final int DEFAULT_WX_CONTOUR_DENSITY = 20;
	public static final int DEFAULT_WX_ARROW_DENSITY = 60;

	/**
	 * Stays null until init runs, so any getter or setter called earlier throws
	 * NullPointerException. The preferences belong to the activity passed to init.
	 */
	private static SharedPreferences settings;

	/**
	 * Must be called with prior to using any of the other methods.
	 * 
	 * @param activity
	 *            the currently running activity.
	 */
	public static void init(Activity activity) {
		SettingsUtils.settings = activity.getPreferences(Activity.MODE_PRIVATE);
	}

	/**
	 * Only for the user name "debuguser", this overwrites the stored prediction settings (24
	 * hours, 30 points per hour), and the new values stay after later logins.
	 */
	public static void initDebug(String actualUser) {
		if (actualUser != null && actualUser.equals("debuguser")) {
			setPredictionLineHours(24);
			setPredictionLinePointsPerHours(30);
		}
	}
	
	public static int getPredictionLineHours() {
		return settings.getInt("predictionline.hours", DEFAULT_PREDICTIONLINE_HOURS);
	}

	public static void setPredictionLineHours(int hours) {
		setProperty("predictionline.hours", hours);
	}

	public static int getPredictionLinePointsPerHours() {
		return settings.getInt("predictionline.pointsperhour", DEFAULT_PREDICTIONLINE_POINTS_PER_HOUR);
	}

	public static void setPredictionLinePointsPerHours(int points) {
		setProperty("predictionline.pointsperhour", points);
	}

	public static int getMapPolylineMax() {
		return settings.getInt("map.polyline.max", DEFUALT_MAP_POLYLINE_MAX);
	}

	public static void setMapPolylineMax(int maxPolylines) {
		setProperty("map.polyline.max", maxPolylines);
	}

	public static int getMapTileRadius() {
		return settings.getInt("map.tile.radius", DEFAULT_MAP_TILE_RADIUS);
	}

	public static void setMapTileRadius(int radius) {
		setProperty("map.tile.radius", radius);
	}

	/**
	 * The map type as the map takes it, hybrid by default.
	 */
	public static int getMapType() {
		return settings.getInt("map.type", DEFAULT_MAP_TYPE);
	}

	public static void setMapType(int mapType) {
		setProperty("map.type", mapType);
	}

	/**
	 * Hours of weather that the map's time slider covers.
	 */
	public static int getMaxWeatherTime() {
		return settings.getInt("weather.maxtime", DEFAULT_MAX_WEATHER_TIME);
	}

	public static void setMaxWeatherTime(int hours) {
		setProperty("weather.maxtime", hours);
	}

	public static boolean getUseWXContour() {
		return settings.getBoolean("weather.contour.use", DEFAULT_USE_WX_CONTOUR);
	}

	public static void setUseWXContour(boolean useContour) {
		setProperty("weather.contour.use", useContour);
	}

	public static int getWxContourDensity() {
		return settings.getInt("weather.contour.density", DEFAULT_WX_CONTOUR_DENSITY);
	}

	public static void setWxContourDensity(int density) {
		setProperty("weather.contour.density", density);
	}

	/**
	 * Distance in dp between two wind arrows.
	 */
	public static int getWxArrowDensity() {
		return settings.getInt("weather.arrow.density", DEFAULT_WX_ARROW_DENSITY);
	}

	public static void setWxArrowDensity(int density) {
		setProperty("weather.arrow.density", density);
	}

	public static String getUser() {
		// An empty string means nothing has been stored yet.
		return settings.getString("user","");
	}

	public static void setUser(String user) {
		setProperty("user", user);
	}

	public static String getPassword() {
		return settings.getString("password","");
	}

	public static void setPassword(String password) {
		setProperty("password", password);
	}

	/**
	 * Only Integer, String and Boolean values are stored. Any other type throws RuntimeException,
	 * and a null value throws NullPointerException from getClass. commit writes synchronously
	 * before returning.
	 */
	public static void setProperty(String name, Object value) {
		SharedPreferences.Editor editor = settings.edit();
		if (value instanceof Integer) {
			editor.putInt(name, (Integer) value);
		} else if (value instanceof String) {
			editor.putString(name, (String) value);
		} else if (value instanceof Boolean) {
			editor.putBoolean(name, (Boolean) value);
		} else {
			throw new RuntimeException("Unable to store values of type: "
					+ value.getClass().getName());
		}
		editor.commit();
	}

}
