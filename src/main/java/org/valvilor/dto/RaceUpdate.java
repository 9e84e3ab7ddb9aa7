/*
 * Carries one race status message: race identifier, description, alert text and the competitor
 * boats, exposed both as public fields and through accessors, and meets the Race identifier
 * contract.
 */
package org.valvilor.dto;

import java.util.ArrayList;
import java.util.List;

public class RaceUpdate implements Race {

	public Long raceId;
	public String description;
	public String alert;
	public List<CompetitorBoat> boats = new ArrayList<CompetitorBoat>();
	
	/**
	 * Reports only the number of boats, not their details; it reads boats.size(), so a boats list
	 * set to null makes it throw NullPointerException.
	 */
	public String toString() {
		return "RaceID: "+raceId+", Description: "+description+" Alert: "+alert+"Boats: "+boats.size();
	}

	
	@Override
    public Long getRaceId() {
        return raceId;
    }

    public void setRaceId(Long raceId) {
        this.raceId = raceId;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getAlert() {
        return alert;
    }

    public void setAlert(String alert) {
        this.alert = alert;
    }

    public List<CompetitorBoat> getBoats() {
        return boats;
    }

    public void setBoats(List<CompetitorBoat> boats) {
        this.boats = boats;
    }
	
	
}
