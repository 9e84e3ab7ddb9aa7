/*
 * Holds a course's waypoints sorted by order value plus a goal radius, and serves a cached list
 * copy that each addition invalidates.
 */
package org.valvilor.dto;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.TreeSet;

public class Course {
	public TreeSet<Waypoint> waypoints = null;
	public double goalRadius;
	public List<Waypoint> waypointList = null;

	public Course() {
		waypoints = new TreeSet<Waypoint>(new Comparator<Waypoint>() {
			@Override
			public int compare(Waypoint o1, Waypoint o2) {
				// Orders only by getOrder, so two waypoints with the same order count as equal,
				// and TreeSet.add keeps the first and drops the second.
				return o1.getOrder() > o2.getOrder() ? 1 : o1.getOrder() < o2.getOrder() ? -1 : 0;
			}
		});
	}

	public double getGoalRadius() {
		return goalRadius;
	}

	public void setGoalRadius(double goalRadius) {
		this.goalRadius = goalRadius;
	}

	public Collection<Waypoint> getWaypoints() {
		return waypoints;
	}

	public List<Waypoint> getWaypointsAsList() {
		if (waypointList == null) {
			waypointList = new ArrayList<Waypoint>(waypoints);
		}
		return waypointList;
	}

	public void addWaypoint(Waypoint in) {
		waypointList = null;
		waypoints.add(in);
	}

	
}
