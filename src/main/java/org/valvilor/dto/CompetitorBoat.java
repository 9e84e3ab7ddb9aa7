package org.valvilor.dto;

/**
 * Another boat in the race, with the colour its marker and trace are drawn in (0..255 each).
 */
public class CompetitorBoat extends Boat {

	public int colorRed;
	public int colorGreen;
	public int colorBlue;
	public String type;

	public void setColorRed(int colorRed) {
		this.colorRed = colorRed;
	}

	public void setColorGreen(int colorGreen) {
		this.colorGreen = colorGreen;
	}

	public void setColorBlue(int colorBlue) {
		this.colorBlue = colorBlue;
	}

	public void setType(String type) {
		this.type = type;
	}
}
