/*
 * Hook that receives a DayView cell so callers can restyle it.
 */
package bradafen.android.appointmentmanager.calendar;

public interface DayDecorator {
    void decorate(DayView cellView);
}
