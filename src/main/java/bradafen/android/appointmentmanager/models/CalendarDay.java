/*
 * Holds two per-day values: a working indicator stored as an int rather than a boolean, and a
 * booked appointments count. Both are 0 until set.
 */
package bradafen.android.appointmentmanager.models;

public class CalendarDay {

    int isWorking;
    int bookedAppointmentsCount;

    public int getIsWorking() {

        return isWorking;
    }

    public void setIsWorking(int isWorking) {

        this.isWorking = isWorking;
    }

    public int getBookedAppointmentsCount() {

        return bookedAppointmentsCount;

    }

    public void setBookedAppointmentsCount(int bookedAppointmentsCount) {

        this.bookedAppointmentsCount = bookedAppointmentsCount;
    }
}
