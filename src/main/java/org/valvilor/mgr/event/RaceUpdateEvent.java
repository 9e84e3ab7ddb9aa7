/*
 * Pairs each freshly loaded race update with the own boat as cached then, possibly from an earlier
 * boat cycle or null.
 */
package org.valvilor.mgr.event;

import java.util.EventListener;

import org.valvilor.dto.MyBoat;
import org.valvilor.dto.RaceUpdate;

public class RaceUpdateEvent implements EventListener {
	private RaceUpdate raceUpdate;
	private MyBoat myBoat;

	public RaceUpdateEvent(RaceUpdate raceUpdate, MyBoat myBoat) {
		super();
		this.raceUpdate = raceUpdate;
		this.myBoat = myBoat;
	}

	public RaceUpdate getRaceUpdate() {
		return raceUpdate;
	}

	public MyBoat getMyBoat() {
		return myBoat;
	}

}
