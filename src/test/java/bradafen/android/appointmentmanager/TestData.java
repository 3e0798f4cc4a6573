package bradafen.android.appointmentmanager;

import java.util.Calendar;

import bradafen.android.appointmentmanager.models.AppConstants;
import bradafen.android.appointmentmanager.models.Utilities;

/**
 * What several tests set up: a paid subscription, given by test code, and the next Monday.
 */
final class TestData {

    private TestData() {
    }

    static void subscribe() {
        AppController.getInstance().getPrefsManager().edit().putBoolean(AppConstants.KEY_PAY_PAID, true)
                .putLong(AppConstants.KEY_PAY_EXPIRY_DATE, System.currentTimeMillis() + 86400000L).commit();
    }

    /**
     * Midnight of the first Monday after today, a working day of the seeded business hours.
     */
    static Calendar nextMonday() {
        Calendar monday = Utilities.getNormalizedDate();
        do {
            monday.add(Calendar.DATE, 1);
        } while (monday.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY);
        return monday;
    }
}
