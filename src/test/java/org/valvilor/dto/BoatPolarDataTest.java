/*
 * Checks BoatPolarData.getBoatSpeed(tws, twa) against tables whose speeds lie on a plane, so
 * interpolation between entries must return the plane's value exactly.
 */
package org.valvilor.dto;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BoatPolarDataTest {

	/**
	 * A splined table, tws 0..3 and twa 0..3, one row of speeds per angle: speed = 10 * twa + tws.
	 */
	private static BoatPolarData polar() {
		BoatPolarData polar = new BoatPolarData();
		for (int i = 0; i <= 3; i++) {
			polar.getTws().add(i);
			polar.getTwa().add(i);
		}
		for (int twa = 0; twa <= 3; twa++) {
			for (int tws = 0; tws <= 3; tws++) {
				// Rows go by angle and the speeds within a row by wind speed; on the plane, tws
				// 1.5 and twa 2.5 give 10 * 2.5 + 1.5 = 26.5.
				polar.getBoatspeed().add(10.0 * twa + tws);
			}
		}
		return polar;
	}

	@Test
	public void speedIsInterpolatedBetweenTableEntries() {
		BoatPolarData polar = polar();
		assertEquals(21, polar.getBoatSpeed(1.0, 2.0), 1e-4);
		assertEquals(26.5, polar.getBoatSpeed(1.5, 2.5), 1e-4);
		assertEquals("port and starboard alike", 26.5, polar.getBoatSpeed(1.5, -2.5), 1e-4);
		assertEquals("the table's last entry", 33, polar.getBoatSpeed(3.0, 3.0), 1e-4);
	}

	@Test
	public void speedIsInterpolatedBetweenListedValuesOfAnyStep() {
		// tws 0, 2, 4 and twa 30, 60, 90: speed = twa / 10 + tws.
		BoatPolarData polar = new BoatPolarData();
		for (int i = 0; i <= 2; i++) {
			polar.getTws().add(2 * i);
			polar.getTwa().add(30 + 30 * i);
		}
		for (int twa = 30; twa <= 90; twa += 30) {
			for (int tws = 0; tws <= 4; tws += 2) {
				polar.getBoatspeed().add(twa / 10.0 + tws);
			}
		}
		// Twa 45 lies half way from 30 to 60, giving 4.5 + 3 = 7.5; twa -60 is read as 60, giving
		// 6 + 4 = 10.
		assertEquals(7.5, polar.getBoatSpeed(3.0, 45.0), 1e-4);
		assertEquals(10, polar.getBoatSpeed(4.0, -60.0), 1e-4);
	}
}
