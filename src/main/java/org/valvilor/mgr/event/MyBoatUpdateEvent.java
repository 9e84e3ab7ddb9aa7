/*
 * Carries the boat state from one successful boat fetch to every registered listener.
 */
package org.valvilor.mgr.event;

import java.util.EventListener;

import org.valvilor.dto.MyBoat;

public class MyBoatUpdateEvent implements EventListener {
	private MyBoat myBoat;

	public MyBoatUpdateEvent(MyBoat myBoat) {
		super();
		this.myBoat = myBoat;
	}

	public MyBoat getMyBoat() {
		return myBoat;
	}
}
