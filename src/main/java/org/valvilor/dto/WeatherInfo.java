package org.valvilor.dto;

/**
 * Where the race's weather data is and when it was last updated (as the server writes it).
 */
public class WeatherInfo {

	private Long id;
	private String lastUpdate;
	private String weatherDataUrl;

	public void setId(Long id) {
		this.id = id;
	}

	public String getLastUpdate() {
		return lastUpdate;
	}

	public void setLastUpdate(String lastUpdate) {
		this.lastUpdate = lastUpdate;
	}

	public String getWeatherDataUrl() {
		return weatherDataUrl;
	}

	public void setWeatherDataUrl(String weatherDataUrl) {
		this.weatherDataUrl = weatherDataUrl;
	}
}
