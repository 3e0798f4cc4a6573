package bradafen.android.appointmentmanager;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.net.Uri;
import android.view.View;

import java.util.Calendar;

import bradafen.android.appointmentmanager.models.AppConstants;
import bradafen.android.appointmentmanager.models.Utilities;

/**
 * What several tests set up: a paid subscription, given by test code, the next Monday, a
 * laid-out list, and a content provider that only answers queries.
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

    /**
     * Measures and lays out a view 480 pixels wide, so that a list binds its rows.
     */
    static void layOut(View view, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, height);
    }

    /**
     * A content provider that answers queries only, like the pickers the app reads from.
     */
    abstract static class QueryOnlyProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
