package org.valvilor.dto;

import org.valvilor.calc.Position;

/**
 * Position, course and standing of a boat in the race. Angles are in degrees. The fields are
 * public as well as behind accessors.
 */
public class Boat {

	public long id;
	public String name;
	public double longitude;
	public double latitude;
	public double course;
	public int ranking;
	public int leg;
	public double distanceToGo;
	public double disctanceBehindLeader;

	public String toString() {
		return "Name: " + name + ", Lon: " + longitude + ", Lat: " + latitude + ", COG: " + course
				+ ", Ranking: " + ranking;
	}

	public Position getPosition() {
		return new Position(latitude, longitude);
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getCourse() {
		return course;
	}

	public void setCourse(double course) {
		this.course = course;
	}

	public int getRanking() {
		return ranking;
	}

	public void setRanking(int ranking) {
		this.ranking = ranking;
	}

	public int getLeg() {
		return leg;
	}

	public void setLeg(int leg) {
		this.leg = leg;
	}

	public double getDistanceToGo() {
		return distanceToGo;
	}

	public void setDistanceToGo(double distanceToGo) {
		this.distanceToGo = distanceToGo;
	}

	public double getDisctanceBehindLeader() {
		return disctanceBehindLeader;
	}

	public void setDisctanceBehindLeader(double disctanceBehindLeader) {
		this.disctanceBehindLeader = disctanceBehindLeader;
	}
}
