/*
 * Builds a two-frame wind grid whose u and v are linear in position and time. The tests check that
 * WeatherData.getWindVector(time, lon, lat) interpolates in space, blends the frames in time with
 * a smoothstep weight, and gives calm wind before the first frame or off the grid. WindVector's
 * speed in metres per second and in knots is checked too.
 */
package org.valvilor.dto;

import static org.junit.Assert.assertEquals;

import java.util.Date;

import org.junit.Test;

public class WeatherDataTest {

	/**
	 * Milliseconds, as a long so products such as f * 6 * HOUR cannot overflow int.
	 */
	private static final long HOUR = 3600 * 1000L;
	private static final Date T0 = new Date(1800000000000L);

	/**
	 * A 2x2 grid (lon 0..1, lat 0..1); at T0 u = 4 * lon + 8 * lat, v = -u; six hours later both are
	 * 10 more.
	 */
	private static WeatherData weather() {
		WeatherData data = new WeatherData();
		data.setLongitudeMin(0);
		data.setLongitudeMax(1);
		data.setLatitudeMin(0);
		data.setLatitudeMax(1);
		data.setNumberOfLongitudePoints(2);
		data.setNumberOfLatitudePoints(2);
		data.setLongitudeIncerements(1);
		data.setLatitudeIncerements(1);
		for (int f = 0; f < 2; f++) {
			WeatherFrame frame = new WeatherFrame(2, 2);
			frame.setTargetTime(new Date(T0.getTime() + f * 6 * HOUR));
			for (int lon = 0; lon < 2; lon++) {
				for (int lat = 0; lat < 2; lat++) {
					frame.setUPart(lon, lat, 4 * lon + 8 * lat + 10 * f);
					frame.setVPart(lon, lat, -(4 * lon + 8 * lat + 10 * f));
				}
			}
			data.addWeatherFrame(frame);
		}
		return data;
	}

	@Test
	public void windIsInterpolatedInSpace() {
		// u = 4 * 0.5 + 8 * 0.25 = 4, which also shows the arguments run longitude, then latitude.
		WindVector wind = weather().getWindVector(T0, 0.5, 0.25);
		assertEquals(4, wind.getU(), 1e-4);
		assertEquals(-4, wind.getV(), 1e-4);
		assertEquals(12, weather().getWindVector(T0, 1, 1).getU(), 1e-4);
	}

	@Test
	public void windIsInterpolatedInTimeAndCalmOutsideTheData() {
		WeatherData data = weather();
		// Half way, the smoothstep weight 3t² - 2t³ is 0.5, giving 0 + 0.5 * 10 = 5.
		assertEquals("half way", 5, data.getWindVector(new Date(T0.getTime() + 3 * HOUR), 0, 0).getU(), 1e-4);
		// Smoothstep: a quarter of the way weighs the later frame 0.15625.
		assertEquals(1.5625, data.getWindVector(new Date(T0.getTime() + 90 * 60 * 1000L), 0, 0).getU(), 1e-4);
		assertEquals(0, data.getWindVector(new Date(T0.getTime() - 1), 0.5, 0.5).getWindMagnitude(), 0);
		assertEquals(0, data.getWindVector(T0, 1.5, 0.5).getWindMagnitude(), 0);
	}

	@Test
	public void windVectorGivesSpeedInMetresPerSecondAndKnots() {
		assertEquals(5, new WindVector(3, -4).getWindMagnitude(), 1e-9);
		// 5 m/s times 3600 / 1852 knots per m/s is 9.7192.
		assertEquals(9.7192, new WindVector(3, -4).getWindMagnitudeInKnots(), 1e-4);
	}
}
