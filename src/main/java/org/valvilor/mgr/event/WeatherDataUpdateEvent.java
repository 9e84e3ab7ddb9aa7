/*
 * Carries newly downloaded weather data, or already loaded data handed to a listener as it
 * registers.
 */
package org.valvilor.mgr.event;

import java.util.EventListener;

import org.valvilor.dto.WeatherData;

public class WeatherDataUpdateEvent implements EventListener {
	private WeatherData weatherData;

	public WeatherDataUpdateEvent(WeatherData weatherData) {
		super();
		this.weatherData = weatherData;
	}

	public WeatherData getWeatherData() {
		return weatherData;
	}
}
