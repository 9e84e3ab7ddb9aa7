package org.valvilor.calc;

import static org.junit.Assert.assertEquals;

import java.util.Date;

import org.junit.Test;
import org.valvilor.dto.BoatPolarData;
import org.valvilor.dto.MyBoat;
import org.valvilor.dto.WeatherData;
import org.valvilor.dto.WeatherFrame;

public class NavigationCalculationHelperTest {

	private static final double E = 1e-6;
	/** One degree of arc on the sphere the helper uses (radius 6371 km). */
	private static final double KM_PER_DEGREE = 6371 * Math.PI / 180;

	@Test
	public void destinationFromDistanceAndBearing() {
		Position north = NavigationCalculationHelper.getLatLongForPositionDistanceAndBearing(new Position(0, 0), KM_PER_DEGREE, 0);
		assertEquals(1, north.latitude, E);
		assertEquals(0, north.longitude, E);
		Position east = NavigationCalculationHelper.getLatLongForPositionDistanceAndBearing(new Position(0, 179.5), KM_PER_DEGREE, 90);
		assertEquals("over the date line", -179.5, east.longitude, E);
		assertEquals(9.26, NavigationCalculationHelper.calculateDistanceInKmFromSpeedAndTime(10, 1800), E);
	}

	@Test
	public void distanceInNauticalMilesAndBearings() {
		assertEquals(3440 * Math.PI / 180, NavigationCalculationHelper.calculateDistanceforPositions(new Position(0, 0), new Position(1, 0)), E);
		assertEquals(315, NavigationCalculationHelper.getInitialBearingFromTwoPositions(new Position(0, 0), new Position(1, -1)), 0.01);
		assertEquals("the short way over the date line", 90,
				NavigationCalculationHelper.getTrueRhumblineCourseFromTwoPos(new Position(0, 170), new Position(0, -170)), E);
		assertEquals(270, NavigationCalculationHelper.getTrueRhumblineCourseFromTwoPos(new Position(0, -170), new Position(0, 170)), E);
		assertEquals(-20, NavigationCalculationHelper.calculateTwa(350, 10), E);
		assertEquals(20, NavigationCalculationHelper.calculateTwa(10, 350), E);
	}

	/**
	 * Wind from north, 10 knots, everywhere over a race across the date line (grid lon 170..200);
	 * the polar gives half the wind speed at every angle.
	 */
	@Test
	public void predictedPositionSailsThePolarSpeedInTheWind() {
		Date now = new Date(1800000000000L);
		WeatherData weather = new WeatherData();
		weather.setLongitudeMin(170);
		weather.setLongitudeMax(200);
		weather.setLatitudeMin(-1);
		weather.setLatitudeMax(1);
		weather.setNumberOfLongitudePoints(2);
		weather.setNumberOfLatitudePoints(2);
		weather.setLongitudeIncerements(30);
		weather.setLatitudeIncerements(2);
		for (int f = -1; f <= 1; f += 2) {
			WeatherFrame frame = new WeatherFrame(2, 2);
			frame.setTargetTime(new Date(now.getTime() + f * 3600000L));
			for (int i = 0; i < 4; i++) {
				frame.setVPart(i / 2, i % 2, -10 * 0.514444444);
			}
			weather.addWeatherFrame(frame);
		}
		BoatPolarData polar = new BoatPolarData();
		for (int twa = 0; twa <= 180; twa++) {
			polar.getTwa().add(twa);
			for (int tws = 0; tws <= 20; tws++) {
				polar.getBoatspeed().add(tws / 2.0);
			}
		}
		for (int tws = 0; tws <= 20; tws++) {
			polar.getTws().add(tws);
		}
		MyBoat boat = new MyBoat();
		boat.setCourse(90);
		boat.setTrueWindAngleDeg(90);
		// 5 knots for an hour: 5 nautical miles, 9.26 km.
		double degrees = 5 * 1.852 / KM_PER_DEGREE;

		Position east = NavigationCalculationHelper.getNextPositionCc(new Position(0, -175), now, 3600, weather, boat, polar, true);
		assertEquals(-175 + degrees, east.longitude, 1e-4);
		assertEquals(0, east.latitude, 1e-4);
		Position west = NavigationCalculationHelper.getNextPositionTwa(new Position(0, -175), now, 3600, weather, boat, polar, true);
		assertEquals(-175 - degrees, west.longitude, 1e-4);
	}
}
