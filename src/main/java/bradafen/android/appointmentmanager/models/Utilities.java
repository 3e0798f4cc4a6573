/*
 * Static helpers used across the app. The only stored state is the last request code, which
 * newAlarmCode keeps in the shared preferences. The date helpers change the Calendar passed in and
 * return that same object. Both SMS reminder methods build an intent for their receiver and share
 * setAlarm, and deactivateReminder finds such an alarm again by the same receiver class and
 * request code. convertNumberToWords splits a number into groups of three digits and spells each
 * group with wordsBelowThousand.
 */
package bradafen.android.appointmentmanager.models;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;

import java.util.Calendar;

import bradafen.android.appointmentmanager.AppController;
import bradafen.android.appointmentmanager.R;
import bradafen.android.appointmentmanager.receivers.EventSMSAlarmReceiver;
import bradafen.android.appointmentmanager.receivers.SMSAlarmReceiver;

/**
 * Shared helpers: normalised dates and times, the subscription check, duration and number
 * texts, SMS alarms and local notifications.
 */
public class Utilities {

    /**
     * Words for 0 to 19, which English names without a tens word.
     */
    private static final String[] UNITS = {"Zero", "One", "Two", "Three", "Four", "Five", "Six",
            "Seven", "Eight", "Nine", "Ten", "Eleven", "Twelve", "Thirteen", "Fourteen", "Fifteen",
            "Sixteen", "Seventeen", "Eighteen", "Nineteen"};
    /**
     * Indexed by the tens digit; the first two entries are empty because numbers below 20 come
     * from UNITS.
     */
    private static final String[] TENS = {"", "", "Twenty", "Thirty", "Forty", "Fifty", "Sixty",
            "Seventy", "Eighty", "Ninety"};
    /**
     * One suffix for each group of three digits; seven groups cover every positive long, whose
     * maximum has 19 digits.
     */
    private static final String[] SCALES = {"", " Thousand", " Million", " Billion", " Trillion",
            " Quadrillion", " Quintillion"};

    /**
     * A new calendar for today at midnight.
     */
    public static Calendar getNormalizedDate() {
        return getNormalizedDate(Calendar.getInstance());
    }

    /**
     * The given calendar's date at midnight; stored appointment dates are compared by equality.
     */
    public static Calendar getNormalizedDate(Calendar calendar) {
        // Changes and returns the same calendar, so a caller that must keep its time should pass a
        // clone.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        return getNormalizedTime(calendar);
    }

    /**
     * Now with seconds and milliseconds zeroed.
     */
    public static Calendar getNormalizedTime() {
        return getNormalizedTime(Calendar.getInstance());
    }

    public static Calendar getNormalizedTime(Calendar calendar) {
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    /**
     * True only while a paid subscription recorded under the KEY_PAY_ keys has not expired.
     */
    public static boolean isUserInSubscription() {
        SharedPreferences prefs = AppController.getInstance().getPrefsManager();
        // With no expiry stored, the default 0 is always in the past, so the check fails.
        return prefs.getBoolean(AppConstants.KEY_PAY_PAID, false)
                && System.currentTimeMillis() < prefs.getLong(AppConstants.KEY_PAY_EXPIRY_DATE, 0);
    }

    /**
     * A duration for display, such as "1 hrs 30 mins".
     */
    public static String getFormatterDuration(int durationInMinutes, Context context) {
        // For 90 minutes this gives hours 1 and minutes 30, shown as 1, the hours label, 30 and
        // the minutes label; 60 shows the hours part only.
        int hours = durationInMinutes / 60;
        int minutes = durationInMinutes % 60;
        String text = "";
        if (hours > 0) {
            text = hours + " " + context.getString(R.string.label_hours);
        }
        // Minutes also show when there are no hours, so 0 gives 0 and the minutes label rather
        // than an empty string; trim drops the leading space left when no hours part came first.
        if (minutes > 0 || hours == 0) {
            text = (text + " " + minutes + " " + context.getString(R.string.label_minutes)).trim();
        }
        return text;
    }

    public static void showLocalNotification(Context context, String title, String message) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(message)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setAutoCancel(true);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The id comes from the current time, so a new notification usually gets its own id and
        // does not replace an earlier one.
        manager.notify((int) System.currentTimeMillis(), builder.build());
    }

    /**
     * Cancels the alarm that broadcasts to receiverClass with request code alarmCode, if any.
     */
    public static void deactivateReminder(Context context, int alarmCode, Class<?> receiverClass) {
        // FLAG_NO_CREATE returns null instead of creating a PendingIntent when none matches;
        // matching goes by request code and the intent's target class, not by its extras.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, alarmCode,
                new Intent(context, receiverClass), PendingIntent.FLAG_NO_CREATE);
        if (pendingIntent != null) {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(pendingIntent);
            // Cancelling the PendingIntent as well means a later FLAG_NO_CREATE lookup with this
            // code finds nothing.
            pendingIntent.cancel();
        }
    }

    private static final String KEY_LAST_ALARM_CODE = "last_alarm_code";

    /**
     * A request code for a new alarm or SMS status: the thread's CPU time in milliseconds, moved
     * past the last code given. The last code is kept in the preferences, so codes made in one go
     * or after the app restarts still differ from those given before.
     */
    public static synchronized int newAlarmCode() {
        // The method is synchronized so two threads cannot read the same last code and return
        // equal codes.
        SharedPreferences prefs = AppController.getInstance().getPrefsManager();
        // For example, with 500 stored and a thread time of 120, the code is 501, and 501 is
        // stored.
        int code = Math.max((int) SystemClock.currentThreadTimeMillis(), prefs.getInt(KEY_LAST_ALARM_CODE, 0) + 1);
        // apply writes to disk in the background, but the value in memory changes at once, so the
        // next call already sees it.
        prefs.edit().putInt(KEY_LAST_ALARM_CODE, code).apply();
        return code;
    }

    public static void setCustomerSMSReminder(Context context, ReminderAlarm alarm) {
        Intent intent = new Intent(context, SMSAlarmReceiver.class);
        // The receiver gets the appointment id and the alarm code as extras.
        intent.putExtra(AppConstants.APPOINTMENT_ID, alarm.getAppointmentId());
        intent.putExtra(AppConstants.ALARM_CODE, alarm.getAlarmCode());
        setAlarm(context, alarm, intent);
    }

    public static void setCustomerEventSMSReminder(Context context, ReminderAlarm alarm) {
        Intent intent = new Intent(context, EventSMSAlarmReceiver.class);
        intent.putExtra(AppConstants.CLIENT_ID, alarm.getClientId());
        intent.putExtra(AppConstants.CLIENT_EVENT_ID, alarm.getEventId());
        intent.putExtra(AppConstants.ALARM_CODE, alarm.getAlarmCode());
        setAlarm(context, alarm, intent);
    }

    /**
     * FLAG_UPDATE_CURRENT keeps one PendingIntent per request code and receiver and replaces its
     * extras, and setting an alarm with an equal PendingIntent replaces the earlier alarm.
     */
    private static void setAlarm(Context context, ReminderAlarm alarm, Intent intent) {
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, alarm.getAlarmCode(),
                intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP fires at the wall clock time and wakes the device if it is asleep.
        alarmManager.set(AlarmManager.RTC_WAKEUP, alarm.getAlarmTime(), pendingIntent);
    }

    /**
     * English words for a whole number, such as "One Hundred Twenty Three".
     */
    public static String convertNumberToWords(long number) {
        // Zero is handled first because the loop below would produce an empty string for it; a
        // negative number skips the loop and also returns an empty string.
        if (number == 0) {
            return UNITS[0];
        }
        String words = "";
        // Each pass takes the lowest three digits and puts their words in front with their scale:
        // for 1005123 the groups are 123, 5 and 1, giving One Million Five Thousand One Hundred
        // Twenty Three.
        for (int scale = 0; number > 0; scale++, number /= 1000) {
            int group = (int) (number % 1000);
            // Empty groups are skipped, so 1000000 reads One Million with no Thousand.
            if (group > 0) {
                // trim removes the trailing space left when words was still empty.
                words = (wordsBelowThousand(group) + SCALES[scale] + " " + words).trim();
            }
        }
        return words;
    }

    private static String wordsBelowThousand(int number) {
        String words = "";
        // For 115 this gives One Hundred, and the remaining 15, below 20, takes Fifteen directly;
        // for 340 the tens step gives Forty and nothing follows.
        if (number >= 100) {
            words = UNITS[number / 100] + " Hundred ";
            number %= 100;
        }
        if (number >= 20) {
            words += TENS[number / 10] + " ";
            number %= 10;
        }
        if (number > 0) {
            words += UNITS[number];
        }
        return words.trim();
    }

    public static boolean isDeviceOnline(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        // With no active network the call returns null, which counts as offline.
        return networkInfo != null && networkInfo.isConnected();
    }
}
