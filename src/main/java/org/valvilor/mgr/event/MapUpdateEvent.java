/*
 * Carries the race map that updateMap just loaded to each MapUpdateListener.
 */
package org.valvilor.mgr.event;

import java.util.EventListener;

import org.valvilor.dto.Map;

public class MapUpdateEvent implements EventListener {
	private Map map;

	public MapUpdateEvent(Map map) {
		this.map = map;
	}

	public Map getMap() {
		return map;
	}

}
