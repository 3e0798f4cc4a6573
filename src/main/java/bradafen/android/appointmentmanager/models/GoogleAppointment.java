/*
 * Carries one appointment's id, status, times, note, service name, event id and customer name as
 * plain values, each filled by its own setter.
 */
package bradafen.android.appointmentmanager.models;

/**
 * An appointment as the calendar sync reads it from the database.
 */
public class GoogleAppointment {

    private int appointmentId;
    /**
     * Status is an int as stored; this class gives its values no meaning.
     */
    private int appointmentStatus;
    /**
     * Start and end times are long values in whatever time base the caller fills them with.
     */
    private long appointmentStartTime;
    private long appointmentEndTime;
    private String note;
    private String serviceName;
    /**
     * The event id is a string and stays null until set.
     */
    private String calendarEventId;
    private String customerName;

    public int getAppointmentId() {
        return appointmentId;
    }

    public void setAppointmentId(int appointmentId) {
        this.appointmentId = appointmentId;
    }

    public void setAppointmentStatus(int appointmentStatus) {
        this.appointmentStatus = appointmentStatus;
    }

    public long getAppointmentStartTime() {
        return appointmentStartTime;
    }

    public void setAppointmentStartTime(long appointmentStartTime) {
        this.appointmentStartTime = appointmentStartTime;
    }

    public void setAppointmentEndTime(long appointmentEndTime) {
        this.appointmentEndTime = appointmentEndTime;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public void setCalendarEventId(String calendarEventId) {
        this.calendarEventId = calendarEventId;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }
}
