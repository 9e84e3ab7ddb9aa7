/*
 * Callback told each time the boat's detailed map is reloaded.
 */
package org.valvilor.mgr.event;

public interface DetailedBoatMapUpdateListener {
	void detailedBoatMapWasUpdated(DetailedBoatMapUpdateEvent event);
}
