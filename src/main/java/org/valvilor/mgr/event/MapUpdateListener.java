/*
 * Callback told each time the race map finishes loading.
 */
package org.valvilor.mgr.event;

public interface MapUpdateListener {
	void mapWasUpdated(MapUpdateEvent event);
}
