package org.valvilor.dto;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * One boat's trace through the race.
 *
 */
public class BoatTrace {

	/**
	 * RaceBoatTraces stores this trace under this id, and a later trace with the same id replaces
	 * it.
	 */
	private long boatId;
	
	/*
	 * A list of travel points, which draw out
	 * the boat's path through the race course
	 */
	private List<PolyPoint> tracePolyline = new ArrayList<PolyPoint>();

	public void setBoatId(long boatId) {
		this.boatId = boatId;
	}

	public long getBoatId() {
		return boatId;
	}

	public List<PolyPoint> getTracePolyline() {
		return tracePolyline;
	}

	public void setTracePolyline(List<PolyPoint> in) {
		this.tracePolyline = in;
	}
}
