/*
 * Holds the values Utilities needs to schedule one SMS alarm and to put on the intent sent to its
 * receiver.
 */
package bradafen.android.appointmentmanager.models;

/**
 * A scheduled SMS alarm: an appointment reminder (appointmentId) or a client's event wish
 * (clientId, eventId).
 */
public class ReminderAlarm {

    private int appointmentId;
    private int clientId;
    /**
     * Passed to AlarmManager.set with RTC_WAKEUP, so it is wall clock time in milliseconds since
     * the epoch.
     */
    private long alarmTime;
    /**
     * Used as the PendingIntent request code, so alarms that must coexist for one receiver need
     * different codes; an equal code updates the earlier alarm.
     */
    private int alarmCode;
    private int eventId;

    public int getAppointmentId() {
        return appointmentId;
    }

    public void setAppointmentId(int appointmentId) {
        this.appointmentId = appointmentId;
    }

    public int getClientId() {
        return clientId;
    }

    public void setClientId(int clientId) {
        this.clientId = clientId;
    }

    public long getAlarmTime() {
        return alarmTime;
    }

    public void setAlarmTime(long alarmTime) {
        this.alarmTime = alarmTime;
    }

    public int getAlarmCode() {
        return alarmCode;
    }

    public void setAlarmCode(int alarmCode) {
        this.alarmCode = alarmCode;
    }

    public int getEventId() {
        return eventId;
    }

    public void setEventId(int eventId) {
        this.eventId = eventId;
    }
}
