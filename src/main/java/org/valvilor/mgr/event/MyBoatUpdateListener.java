/*
 * Callback told after each successful fetch of the own boat.
 */
package org.valvilor.mgr.event;

public interface MyBoatUpdateListener {
	void myBoatWasUpdated(MyBoatUpdateEvent event);
}
