/*
 * Callback told after each successful race update poll.
 */
package org.valvilor.mgr.event;

public interface RaceUpdateListener {
	void raceWasUpdated(RaceUpdateEvent event);
}
