package org.valvilor.calc;

import static org.junit.Assert.assertEquals;

import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.valvilor.dto.PolyPoint;
import org.valvilor.dto.WeatherData;
import org.valvilor.dto.WeatherFrame;
import org.valvilor.dto.WindPolygon;

public class WindEdgeMapTest {

	@Test
	public void contourRunsWhereTheWindClassChanges() {
		// Grid lon 0..10, lat 0..10, step 1; west of lon 5 the wind is 4 knots, from lon 5 on 8 knots.
		Date now = new Date(1800000000000L);
		WeatherData weather = new WeatherData();
		weather.setLongitudeMax(10);
		weather.setLatitudeMax(10);
		weather.setNumberOfLongitudePoints(11);
		weather.setNumberOfLatitudePoints(11);
		weather.setLongitudeIncerements(1);
		weather.setLatitudeIncerements(1);
		for (int f = -1; f <= 1; f += 2) {
			WeatherFrame frame = new WeatherFrame(11, 11);
			frame.setTargetTime(new Date(now.getTime() + f * 3600000L));
			for (int lon = 0; lon <= 10; lon++) {
				for (int lat = 0; lat <= 10; lat++) {
					frame.setUPart(lon, lat, (lon < 5 ? 4 : 8) * 0.514444444);
				}
			}
			weather.addWeatherFrame(frame);
		}

		List<WindPolygon> polygons = new WindEdgeMap(weather, now, 1, 1).getWindPolygons();
		assertEquals(1, polygons.size());
		assertEquals(6, polygons.get(0).getMagnitude());
		List<PolyPoint> points = polygons.get(0).getPolyPoints();
		assertEquals(11, points.size());
		for (PolyPoint p : points) {
			assertEquals(4, p.getLon(), 1e-9);
		}
		assertEquals(10, points.get(10).getLat(), 1e-9);

		assertEquals(0, WindEdgeMap.getMagnitude(0.9));
		assertEquals(12, WindEdgeMap.getMagnitude(12.0));
		assertEquals(40, WindEdgeMap.getMagnitude(55));
	}
}
