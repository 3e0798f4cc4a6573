/*
 * Robolectric tests of the static helpers in Utilities, all run against the Robolectric
 * application as context. They check date and time normalization, numbers written in words and
 * durations written in hours and minutes. They also schedule and cancel SMS alarms and inspect
 * them through the shadow AlarmManager. The subscription check is driven by values written to the
 * shared preferences, and a local notification is posted and read back from the shadow
 * NotificationManager.
 */
package bradafen.android.appointmentmanager.models;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;

import bradafen.android.appointmentmanager.AppController;
import bradafen.android.appointmentmanager.receivers.EventSMSAlarmReceiver;
import bradafen.android.appointmentmanager.receivers.SMSAlarmReceiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {

    /**
     * This one application gives the tests their string resources and their alarm and notification
     * system services.
     */
    private final Application mContext = RuntimeEnvironment.getApplication();

    @Test
    public void normalisesDatesToMidnightAndTimesToWholeMinutes() {
        Calendar calendar = Calendar.getInstance();
        // Calendar.set with seconds leaves the milliseconds from getInstance() in place, so the
        // input carries a nonzero millisecond field that normalization has to clear.
        calendar.set(2026, Calendar.MARCH, 14, 10, 25, 42);
        // A clone is passed so that calendar still holds 10:25:42 for the date check below.
        Calendar time = Utilities.getNormalizedTime((Calendar) calendar.clone());
        assertEquals(10, time.get(Calendar.HOUR_OF_DAY));
        assertEquals(25, time.get(Calendar.MINUTE));
        assertEquals(0, time.get(Calendar.SECOND));
        assertEquals(0, time.get(Calendar.MILLISECOND));

        Calendar date = Utilities.getNormalizedDate(calendar);
        assertEquals(14, date.get(Calendar.DAY_OF_MONTH));
        assertEquals(0, date.get(Calendar.HOUR_OF_DAY));
        assertEquals(0, date.get(Calendar.MINUTE));
        // A remainder of zero modulo 1000 confirms that both seconds and milliseconds were
        // cleared.
        assertEquals(0, date.getTimeInMillis() % 1000);
        // The no-argument form must give the same midnight as the form given the current time.
        assertEquals(Utilities.getNormalizedDate().getTimeInMillis(), Utilities.getNormalizedDate(Calendar.getInstance()).getTimeInMillis());
    }

    @Test
    public void writesNumbersInWords() {
        assertEquals("Zero", Utilities.convertNumberToWords(0));
        assertEquals("Nineteen", Utilities.convertNumberToWords(19));
        assertEquals("One Hundred Twenty Three", Utilities.convertNumberToWords(123));
        // 1005 gives "One Thousand Five", with no "and" and no empty hundreds group; 2000001
        // likewise skips its empty thousands group.
        assertEquals("One Thousand Five", Utilities.convertNumberToWords(1005));
        assertEquals("Twelve Thousand Three Hundred Forty", Utilities.convertNumberToWords(12340));
        assertEquals("Two Million One", Utilities.convertNumberToWords(2000001));
    }

    @Test
    public void writesDurationsInHoursAndMinutes() {
        // 90 minutes splits into 1 hour and 30 minutes; 120 drops the minutes part; 45 has no
        // hours part; 0 still gives "0 mins" rather than an empty string.
        assertEquals("1 hrs 30 mins", Utilities.getFormatterDuration(90, mContext));
        assertEquals("2 hrs", Utilities.getFormatterDuration(120, mContext));
        assertEquals("45 mins", Utilities.getFormatterDuration(45, mContext));
        assertEquals("0 mins", Utilities.getFormatterDuration(0, mContext));
    }

    @Test
    public void schedulesAndCancelsReminderAlarms() {
        // The shadow exposes every alarm set on the application's AlarmManager, with its trigger
        // time and PendingIntent.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE));
        ReminderAlarm reminder = new ReminderAlarm();
        reminder.setAppointmentId(7);
        reminder.setAlarmCode(41);
        // The reminder fires one hour ahead and the event wish two hours ahead, and the test
        // expects the one-hour reminder to be the next alarm peeked.
        reminder.setAlarmTime(System.currentTimeMillis() + 3600000);
        Utilities.setCustomerSMSReminder(mContext, reminder);

        ReminderAlarm wish = new ReminderAlarm();
        wish.setClientId(3);
        wish.setEventId(2);
        wish.setAlarmCode(42);
        wish.setAlarmTime(System.currentTimeMillis() + 7200000);
        Utilities.setCustomerEventSMSReminder(mContext, wish);

        assertEquals(2, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm first = alarms.peekNextScheduledAlarm();
        assertEquals(reminder.getAlarmTime(), first.getTriggerAtMs());
        // The intent saved in the PendingIntent shows which receiver the alarm targets and the
        // extras it carries.
        Intent intent = shadowOf(first.operation).getSavedIntent();
        assertEquals(SMSAlarmReceiver.class.getName(), intent.getComponent().getClassName());
        assertEquals(7, intent.getIntExtra(AppConstants.APPOINTMENT_ID, 0));
        assertEquals(41, intent.getIntExtra(AppConstants.ALARM_CODE, 0));

        // Alarms are cancelled by the alarm code and receiver class they were set with. Code 99
        // matches nothing, so only one alarm is removed and the count falls from 2 to 1.
        Utilities.deactivateReminder(mContext, 41, SMSAlarmReceiver.class);
        // Cancelling an alarm that does not exist is harmless.
        Utilities.deactivateReminder(mContext, 99, SMSAlarmReceiver.class);
        assertEquals(1, alarms.getScheduledAlarms().size());
        Intent left = shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(EventSMSAlarmReceiver.class.getName(), left.getComponent().getClassName());
        assertEquals(3, left.getIntExtra(AppConstants.CLIENT_ID, 0));
        assertEquals(2, left.getIntExtra(AppConstants.CLIENT_EVENT_ID, 0));

        // The event alarm is cancelled with its own receiver class; afterwards nothing is
        // scheduled, so peek returns null.
        Utilities.deactivateReminder(mContext, 42, EventSMSAlarmReceiver.class);
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void subscriptionHoldsOnlyUntilTheRecordedExpiry() {
        // With no payment values stored, the user counts as not subscribed.
        assertFalse(Utilities.isUserInSubscription());
        // commit() writes synchronously, so the check on the next line already sees the paid flag
        // and an expiry one minute ahead.
        AppController.getInstance().getPrefsManager().edit()
                .putBoolean(AppConstants.KEY_PAY_PAID, true)
                .putLong(AppConstants.KEY_PAY_EXPIRY_DATE, System.currentTimeMillis() + 60000).commit();
        assertTrue(Utilities.isUserInSubscription());
        // Only the expiry is moved 1 ms into the past and the paid flag stays true, yet the result
        // turns false, so a paid flag alone is not enough.
        AppController.getInstance().getPrefsManager().edit()
                .putLong(AppConstants.KEY_PAY_EXPIRY_DATE, System.currentTimeMillis() - 1).commit();
        assertFalse(Utilities.isUserInSubscription());
    }

    @Test
    public void showsNotifications() {
        // The second argument is what the shadow notification reports as its content text.
        Utilities.showLocalNotification(mContext, "SMS sent to", "Ann Lee");
        NotificationManager manager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        assertEquals("Ann Lee", shadowOf(shadowOf(manager).getAllNotifications().get(0)).getContentText());
    }
}
