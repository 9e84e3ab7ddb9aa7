package org.valvilor.dto;

import java.util.HashMap;

/**
 * 
 * A peek into the race to see what is happening with
 * all the boats.
 * 
 *
 */
public class RaceBoatTraces {

	private java.util.Map<Long,BoatTrace> boatTraces = new HashMap<Long,BoatTrace>();
	
	public void addBoatTrace(BoatTrace boatTrace) {
		// Keeps one trace per boat id, so adding again replaces the earlier trace.
		boatTraces.put(boatTrace.getBoatId(), boatTrace);		
	}
	
	public BoatTrace getBoatTrace(Boat boat) {
		// Returns null when no trace was added for this boat.
		return boatTraces.get(boat.getId());
	}

}
