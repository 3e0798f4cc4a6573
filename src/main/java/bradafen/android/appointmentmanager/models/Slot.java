/*
 * Plain holder for one schedule slot: its day and time as strings, a separate user time string,
 * and integer codes for slot status and day working status.
 */
package bradafen.android.appointmentmanager.models;

public class Slot {
	
	private String slotDay;
	private String slotTime;
	/**
	 * This is kept apart from slotTime, so the two strings may differ. The setters do no
	 * conversion between them.
	 */
	private String userSlotTime;
	private int slotStatus;
	private int dayWorkingStatus;
	
	
	public String getSlotTime() {
		return slotTime;
	}
	public void setSlotTime(String slotTime) {
		this.slotTime = slotTime;
	}
	
	public int getSlotStatus() {
		return slotStatus;
	}
	public void setSlotStatus(int slotStatus) {
		this.slotStatus = slotStatus;
	}
	
	public int getDayWorkingStatus() {
		return dayWorkingStatus;
	}
	public void setDayWorkingStatus(int dayWorkingStatus) {
		this.dayWorkingStatus = dayWorkingStatus;
	}
	public String getSlotDay() {
		return slotDay;
	}
	public void setSlotDay(String slotDay) {
		this.slotDay = slotDay;
	}
	public String getUserSlotTime() {
		return userSlotTime;
	}
	public void setUserSlotTime(String userSlotTime) {
		this.userSlotTime = userSlotTime;
	}
	
}
