/*
 * Callback contract for reacting to a chosen date or a month change.
 */
package bradafen.android.appointmentmanager.calendar;

import java.util.Date;

public interface CalendarListener {
    void onDateSelected(Date date);
    void onMonthChanged(Date date);
}
