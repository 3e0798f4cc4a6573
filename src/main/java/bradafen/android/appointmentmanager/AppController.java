/*
 * Application subclass that holds shared services for the whole process: the default
 * SharedPreferences, the database adapter, the input method manager and several date formatters.
 * onCreate stores the instance in a static field, so getInstance returns null until the
 * application has been created. Most getters create their object on the first call and return the
 * same one afterwards. The formatters that depend on the default locale or on saved preferences
 * are built again on every call.
 */
package bradafen.android.appointmentmanager;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.inputmethod.InputMethodManager;

import com.payssion.android.sdk.PayssionConfig;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import bradafen.android.appointmentmanager.adapters.AppointmentManagerDatabase;
import bradafen.android.appointmentmanager.models.AppConstants;

public class AppController extends Application {

    private SharedPreferences mSharedPrefs;
    private AppointmentManagerDatabase mDbAdapter;
    private InputMethodManager mInputMethodManager;

    private SimpleDateFormat mDateFormatter;
    private SimpleDateFormat mDateTimeFormatter;
    private SimpleDateFormat mDayDateFormatter;
    private SimpleDateFormat mDayNameFormatter;
    private SimpleDateFormat mTimeFormatter;
    private SimpleDateFormat mMonthDayYearTimeFormatter;
    private SimpleDateFormat mMonthYearFormatter;

    private static AppController mInstance;

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
        // Passes the device's default language code, e.g. "en", to the PayssionConfig payment SDK
        // settings.
        PayssionConfig.setLanguage(Locale.getDefault().getLanguage());
    }

    public static synchronized AppController getInstance() {
        return mInstance;
    }

    /**
     * Formats the current moment with the cached English pattern: day, short month name and year,
     * then 12-hour time with an AM/PM marker.
     */
    public String getCurrentDateTime() {
        if (mDateTimeFormatter == null) {
            mDateTimeFormatter = new SimpleDateFormat("dd-MMM-yyyy hh:mm a", Locale.ENGLISH);
        }
        Calendar calendar = Calendar.getInstance();
        return mDateTimeFormatter.format(calendar.getTime());
    }

    public AppointmentManagerDatabase getDbAdapter() {
        // A single adapter is shared by all callers; callers such as AdvancedSettingsActivity open
        // and close it around each use.
        if (mDbAdapter == null) {
            mDbAdapter = new AppointmentManagerDatabase(getApplicationContext());
        }
        return mDbAdapter;
    }

    public InputMethodManager getInputManager() {
        if (mInputMethodManager == null) {
            mInputMethodManager = (InputMethodManager) getApplicationContext().
                    getSystemService(Context.INPUT_METHOD_SERVICE);
        }
        return mInputMethodManager;
    }

    public SharedPreferences getPrefsManager() {
        if (mSharedPrefs == null) {
            mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        }
        return mSharedPrefs;
    }

    public SimpleDateFormat getDayDateFormatter() {
        // Created once and shared by every caller; Locale.ENGLISH keeps day and month names the
        // same whatever the device language.
        if (mDayDateFormatter == null) {
            mDayDateFormatter = new SimpleDateFormat("EEEE, dd-MMM-yyyy", Locale.ENGLISH);
        }
        return mDayDateFormatter;
    }

    public SimpleDateFormat getDateFormatter() {
        if (mDateFormatter == null) {
            mDateFormatter = new SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH);
        }
        return mDateFormatter;
    }

    public SimpleDateFormat getDayNameFormatter() {
        if (mDayNameFormatter == null) {
            mDayNameFormatter = new SimpleDateFormat("EEEE", Locale.ENGLISH);
        }
        return mDayNameFormatter;
    }

    public SimpleDateFormat getTimeFormatter() {
        if (mTimeFormatter == null) {
            mTimeFormatter = new SimpleDateFormat("hh:mm a", Locale.ENGLISH);
        }
        return mTimeFormatter;
    }

    public SimpleDateFormat getMonthYearFormatter() {
        // Built on each call with the current default locale, so month names follow the device
        // language, unlike the cached English formatters.
        return new SimpleDateFormat("MMM - yyyy", Locale.getDefault());
    }

    public SimpleDateFormat getFullDateTimeFormatter() {
        return new SimpleDateFormat("MMM-EEE-dd-yyyy-hh:mm a", Locale.getDefault());
    }

    public SimpleDateFormat getMonthDayYearTimeFormatter() {
        if (mMonthDayYearTimeFormatter == null) {
            mMonthDayYearTimeFormatter = new SimpleDateFormat("MMM-dd-yyyy hh:mm a", Locale.ENGLISH);
        }
        return mMonthDayYearTimeFormatter;
    }

    public SimpleDateFormat getUserDateFormatter() {
        // Same lazy preference lookup as getPrefsManager. The pattern is read on every call,
        // falling back to "yyyy-MM-dd" when none is stored, so a changed setting applies at once.
        if (mSharedPrefs == null) {
            mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        }
        return new SimpleDateFormat(mSharedPrefs.getString(AppConstants.DATE_FORMAT,
                "yyyy-MM-dd"), Locale.getDefault());
    }

    public SimpleDateFormat getUserTimeFormatter() {
        if (mSharedPrefs == null) {
            mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        }
        return new SimpleDateFormat(mSharedPrefs.getString(AppConstants.TIME_FORMAT,
                "hh:mm a"), Locale.getDefault());
    }

    public SimpleDateFormat getUserDateTimeFormatter() {
        // Joins the saved date and time patterns with a space; with neither stored the pattern is
        // "yyyy-MM-dd hh:mm a".
        if (mSharedPrefs == null) {
            mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        }
        return new SimpleDateFormat(
                mSharedPrefs.getString(AppConstants.DATE_FORMAT
                        , "yyyy-MM-dd") + " " +
                        mSharedPrefs.getString(AppConstants.TIME_FORMAT,
                                "hh:mm a"), Locale.getDefault());
    }
}
