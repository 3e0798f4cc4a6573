/*
 * Holds one row of SMS message history: the recipient, the message body, the relevant times, and
 * the send outcome as integer type and status codes. The status receivers fill one in each time a
 * sent-result broadcast arrives and insert it through the database adapter's addMessageHistory. At
 * reboot, rows still at status 2 whose alarmTime has passed are set to 3. It implements
 * Serializable so instances can go through Java serialization.
 */
package bradafen.android.appointmentmanager.models;

import java.io.Serializable;

public class MessageHistory implements Serializable {
	
	/**
	 * The fixed value keeps serialized instances readable after compatible changes to the fields.
	 */
	private static final long serialVersionUID = 1L;
	
	/**
	 * This selection flag is kept alongside the row data, and only its own accessors touch it
	 * here.
	 */
	private boolean isSelected;	
	/**
	 * The status receivers leave this empty on a successful send. On failure they store the
	 * localized error text chosen from the SMS result code.
	 */
	private String statusCause;
	private String mobileNumber;
	private String smsBody;
	private String customerLastName;
	private String customerFirstName;
	private String alarmTimeFormatted;
	private String appointmentOrEventFormattedTime;
	/**
	 * The shown receivers set 1 for sent and 3 for failed. Rows left at 2 are changed to 3 at
	 * reboot once their alarmTime is in the past.
	 */
	private int messageStatus;
	/**
	 * The shown receivers set 0 for an event confirmation, 1 for an appointment confirmation, 3
	 * for completed and 4 for cancelled.
	 */
	private int messageType;
	private long appointmentOrEventTime;
	private int alarmCode;
	private int clientId;
	private int appointmentId;
	private int historyId;
	/**
	 * This is in epoch milliseconds. The status receivers store the current time cut to the whole
	 * minute, which is when the result came back.
	 */
	private long alarmTime;
	
	public int getHistoryId() {
		return historyId;
	}
	public void setHistoryId(int historyId) {
		this.historyId = historyId;
	}
	public int getAlarmCode() {
		return alarmCode;
	}
	public void setAlarmCode(int alarmCode) {
		this.alarmCode = alarmCode;
	}	
	public int getClientId() {
		return clientId;
	}
	public void setClientId(int clientId) {
		this.clientId = clientId;
	}
	public int getMessageType() {
		return messageType;
	}
	public void setMessageType(int messageType) {
		this.messageType = messageType;
	}
	public int getMessageStatus() {
		return messageStatus;
	}
	public void setMessageStatus(int messageStatus) {
		this.messageStatus = messageStatus;
	}
	public String getStatusCause() {
		return statusCause;
	}
	public void setStatusCause(String statusCause) {
		this.statusCause = statusCause;
	}
	public long getAppointmentOrEventTime() {
		return appointmentOrEventTime;
	}
	public void setAppointmentOrEventTime(long appointmentOrEventTime) {
		this.appointmentOrEventTime = appointmentOrEventTime;
	}
	public long getAlarmTime() {
		return alarmTime;
	}
	public void setAlarmTime(long alarmTime) {
		this.alarmTime = alarmTime;
	}
	public int getAppointmentId() {
		return appointmentId;
	}
	public void setAppointmentId(int appointmentId) {
		this.appointmentId = appointmentId;
	}
	public String getSmsBody() {
		return smsBody;
	}
	public void setSmsBody(String smsBody) {
		this.smsBody = smsBody;
	}
	public String getAppointmentOrEventFormattedTime() {
		return appointmentOrEventFormattedTime;
	}
	public void setAppointmentOrEventFormattedTime(
			String appointmentOrEventFormattedTime) {
		this.appointmentOrEventFormattedTime = appointmentOrEventFormattedTime;
	}
	public String getCustomerFirstName() {
		return customerFirstName;
	}
	public void setCustomerFirstName(String customerFirstName) {
		this.customerFirstName = customerFirstName;
	}
	public String getCustomerLastName() {
		return customerLastName;
	}
	public void setCustomerLastName(String customerLastName) {
		this.customerLastName = customerLastName;
	}
	public String getMobileNumber() {
		return mobileNumber;
	}
	public void setMobileNumber(String mobileNumber) {
		this.mobileNumber = mobileNumber;
	}
	public boolean isSelected() {
		return isSelected;
	}
	public void setSelected(boolean isSelected) {
		this.isSelected = isSelected;
	}
	public String getAlarmTimeFormatted() {
		return alarmTimeFormatted;
	}
	public void setAlarmTimeFormatted(String alarmTimeFormatted) {
		this.alarmTimeFormatted = alarmTimeFormatted;
	}

}
