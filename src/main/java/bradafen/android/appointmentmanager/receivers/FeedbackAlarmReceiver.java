package bradafen.android.appointmentmanager.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import bradafen.android.appointmentmanager.AppController;
import bradafen.android.appointmentmanager.models.AppConstants;

/**
 * Receiver for getting the alarm for time duration to show users a feedback popup
 */
public class FeedbackAlarmReceiver extends BroadcastReceiver {

    /**
     * Called after a scheduled time has elapsed,
     * to set a flag in app settings that will be used to show a feedback prompt dialog.
     *
     * @param context {@link Context}
     * @param intent  The feedback alarm Intent
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        if (context != null) {
            SharedPreferences prefs = AppController.getInstance().getPrefsManager();
            SharedPreferences.Editor editor = prefs.edit();
            // This only raises the flag. Nothing in this receiver shows the prompt or clears the
            // flag.
            editor.putBoolean(AppConstants.SHOW_FEEDBACK_REQUEST, true);
            // apply() updates the in-memory preferences at once and writes to disk asynchronously.
            editor.apply();
        }
    }
}
