/*
 * Describes one candidate occurrence of a repeated appointment: its date, its time, display text,
 * list position and availability. Instances sort by intRepeatedTime alone through compareTo.
 * Collections.sort or a sorted collection therefore orders them by that integer and ignores
 * repeatedDate and repeatedTime.
 */
package bradafen.android.appointmentmanager.models;

public class RepeatAppointment implements Comparable<RepeatAppointment> {
	
	private long repeatedTime;
	private long repeatedDate;
	private String repeatedDateTimeFormatted;
	private boolean isAvailable;
	private int currentPosition;
	private int appointmentId;
	private boolean isOtherService;
	/**
	 * This is the only field compareTo reads. The long repeatedTime is separate, so it must be set
	 * on its own wherever both are used.
	 */
	private int intRepeatedTime;
	
	public int getAppointmentId() {
		return appointmentId;
	}

	public void setAppointmentId(int appointmentId) {
		this.appointmentId = appointmentId;
	}

	public String getRepeatedDateTimeFormatted() {
		return repeatedDateTimeFormatted;
	}

	public void setRepeatedDateTimeFormatted(String repeatedDateTime) {
		this.repeatedDateTimeFormatted = repeatedDateTime;
	}

	public boolean isAvailable() {
		return isAvailable;
	}

	public void setAvailable(boolean isAvailable) {
		this.isAvailable = isAvailable;
	}

	public int getCurrentPosition() {
		return currentPosition;
	}

	public void setCurrentPosition(int currentPosition) {
		this.currentPosition = currentPosition;
	}

	public long getRepeatedDate() {
		return repeatedDate;
	}

	public void setRepeatedDate(long repeatedDate) {
		this.repeatedDate = repeatedDate;
	}

	public long getRepeatedTime() {
		return repeatedTime;
	}
	
	public int getIntRepeatedTime() {
		return intRepeatedTime;
	}

	public void setIntRepeatedTime(int intRepeatedTime) {
		this.intRepeatedTime = intRepeatedTime;
	}

	public void setRepeatedTime(long repeatedTime) {
		this.repeatedTime = repeatedTime;
	}
	
	public boolean isOtherService() {
		return isOtherService;
	}

	public void setOtherService(boolean isOtherService) {
		this.isOtherService = isOtherService;
	}

	public int getServiceDuration() {
		return serviceDuration;
	}

	public void setServiceDuration(int serviceDuration) {
		this.serviceDuration = serviceDuration;
	}

	private int serviceDuration;
	

	/**
	 * The result is this object's intRepeatedTime minus the other's, giving negative, zero or
	 * positive. For example, 5 against 8 gives -3, so this object sorts first. Two occurrences
	 * with the same intRepeatedTime compare equal even when their dates differ.
	 */
	@Override
	public int compareTo(RepeatAppointment compareAppointment) {
		
		int compareDateTime = compareAppointment.getIntRepeatedTime(); 
		
		return (this.intRepeatedTime - compareDateTime);
	}
	
}
