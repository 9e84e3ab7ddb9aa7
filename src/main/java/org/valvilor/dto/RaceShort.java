package org.valvilor.dto;

/**
 * A race as listed among the active races. toString gives the name, as shown in race lists.
 */
public class RaceShort implements Race {

	public Long raceId;
	public String name;
	public String description;
	public String message;
	public String startTime;

	public String toString() {
		return name;
	}

	@Override
	public Long getRaceId() {
		return raceId;
	}

	public void setRaceId(Long raceId) {
		this.raceId = raceId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}
}
