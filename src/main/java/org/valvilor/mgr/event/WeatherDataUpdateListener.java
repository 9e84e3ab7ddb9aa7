/*
 * Callback told whenever new weather data has been downloaded.
 */
package org.valvilor.mgr.event;

public interface WeatherDataUpdateListener {
	void weatherDataWasUpdated(WeatherDataUpdateEvent event);
}
