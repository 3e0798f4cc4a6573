/*
 * Serializable holder for one break slot tied to a day id, keeping the slot in two string forms
 * plus a selection flag.
 */
package bradafen.android.appointmentmanager.models;

import java.io.Serializable;

public class BreakTime implements Serializable {
	
	// corresponding id
	private int breakId;
	
	private int dayId;
	
	// break time slot value.
	private String breakSlot;

	// break time slot value in a.m,p.m
	private String userBreakSlot;

	private boolean isSelected;

	public int getBreakId() {
		return breakId;
	}

	public void setBreakId(int breakId) {
		this.breakId = breakId;
	}


	public int getDayId() {
		return dayId;
	}

	public void setDayId(int dayId) {
		this.dayId = dayId;
	}

	public String getBreakSlot() {
		return breakSlot;
	}


	public String getUserBreakSlot() {
		return userBreakSlot;
	}

	public void setUserBreakSlot(String userBreakSlot) {
		this.userBreakSlot = userBreakSlot;
	}

	/**
	 * Sets only breakSlot; userBreakSlot is stored separately and must be set on its own to stay
	 * matching.
	 */
	public void setBreakSlot(String breakSlot) {
		this.breakSlot = breakSlot;
	}

	public boolean isSelected() {
		return isSelected;
	}

	public void setSelected(boolean selected) {
		isSelected = selected;
	}
}
