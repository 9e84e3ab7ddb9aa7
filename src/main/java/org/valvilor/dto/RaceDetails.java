package org.valvilor.dto;

import java.util.ArrayList;
import java.util.List;

/**
 * The full race information given after login: area, course, polars, weather source, tile map and
 * chat rooms. A maximum longitude over 180 marks a race across the date line.
 */
public class RaceDetails extends RaceShort {

	public String raceType;
	public boolean archived;
	public double minLongitude;
	public double maxLongitude;
	public double minLatitude;
	public double maxLatitude;
	public String weatherUrl;
	public String tileMap;
	public Course course;
	public BoatPolarData boatPolarData;
	public List<ChatRoom> chatRooms = new ArrayList<ChatRoom>();

	public void setRaceType(String raceType) {
		this.raceType = raceType;
	}

	public void setArchived(boolean archived) {
		this.archived = archived;
	}

	public double getMinLongitude() {
		return minLongitude;
	}

	public void setMinLongitude(double minLongitude) {
		this.minLongitude = minLongitude;
	}

	public double getMaxLongitude() {
		return maxLongitude;
	}

	public void setMaxLongitude(double maxLongitude) {
		this.maxLongitude = maxLongitude;
	}

	public double getMinLatitude() {
		return minLatitude;
	}

	public void setMinLatitude(double minLatitude) {
		this.minLatitude = minLatitude;
	}

	public double getMaxLatitude() {
		return maxLatitude;
	}

	public void setMaxLatitude(double maxLatitude) {
		this.maxLatitude = maxLatitude;
	}

	public String getWeatherUrl() {
		return weatherUrl;
	}

	public void setWeatherUrl(String weatherUrl) {
		this.weatherUrl = weatherUrl;
	}

	public String getTileMap() {
		return tileMap;
	}

	public void setTileMap(String tileMap) {
		this.tileMap = tileMap;
	}

	public Course getCourse() {
		return course;
	}

	public void setCourse(Course course) {
		this.course = course;
	}

	public BoatPolarData getBoatPolarData() {
		return boatPolarData;
	}

	public void setBoatPolarData(BoatPolarData boatPolarData) {
		this.boatPolarData = boatPolarData;
	}

	public List<ChatRoom> getChatRooms() {
		return chatRooms;
	}

	public void addChatRoom(ChatRoom chatRoom) {
		chatRooms.add(chatRoom);
	}
}
