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

	/**
	 * Same as getRaceId.
	 */
	public Long getId() {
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

	public String getDescription() {
		return description;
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

	public String getStartTime() {
		return startTime;
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}
}
