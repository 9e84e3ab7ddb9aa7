/*
 * Value holder built after each detailed map load. It carries the map, the boat it was loaded
 * around, and whether the race crosses the date line (maximum longitude above 180).
 */
package org.valvilor.mgr.event;

import java.util.EventListener;

import org.valvilor.dto.Map;
import org.valvilor.dto.MyBoat;

public class DetailedBoatMapUpdateEvent implements EventListener {
	private Map map;
	private MyBoat myBoat;
	private boolean crossingDateLine = false;

	public DetailedBoatMapUpdateEvent(Map map, MyBoat myBoat, boolean crossingDateLine) {
		super();
		this.map = map;
		this.myBoat = myBoat;
		this.crossingDateLine = crossingDateLine;
	}

	public Map getMap() {
		return map;
	}

	public MyBoat getMyBoat() {
		return myBoat;
	}

	public boolean isCrossingDateLine() {
		return crossingDateLine;
	}
}
