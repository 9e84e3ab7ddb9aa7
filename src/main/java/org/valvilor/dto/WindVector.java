package org.valvilor.dto;

/**
 * Wind as u (towards east) and v (towards north) in m/s. The default vector is calm.
 */
public class WindVector {

	private static final double KNOTS_PER_MS = 1 / 0.514444444D;

	public double u;
	public double v;

	public WindVector() {
	}

	public WindVector(double u, double v) {
		this.u = u;
		this.v = v;
	}

	public double getU() {
		return u;
	}

	public double getV() {
		return v;
	}

	/**
	 * Speed in m/s.
	 */
	public double getWindMagnitude() {
		return Math.sqrt(u * u + v * v);
	}

	public double getWindMagnitudeInKnots() {
		return getWindMagnitude() * KNOTS_PER_MS;
	}

	/**
	 * Direction the wind comes from, in degrees 0..360: a wind blowing towards south (v < 0) comes
	 * from 0.
	 */
	public double getWindDirection() {
		return (Math.toDegrees(Math.atan2(-u, -v)) + 360D) % 360D;
	}
}
