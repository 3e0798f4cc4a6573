/*
 * Records the outcome of a dispatched appointment reminder SMS and reports it to the user.
 * onReceive splits on the broadcast result code into a success branch and a failure branch that
 * derives a cause from the SmsManager error codes. Each branch stops SendReminderSMSService,
 * writes a history row with message type 2 and the appointment id from the extras, asks
 * MainActivity to reload if its static flag says the home screen is active, then optionally shows
 * a notification. The rows differ only in status (1 or 3) and cause.
 */
package bradafen.android.appointmentmanager.receivers;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.telephony.SmsManager;

import java.util.Calendar;

import bradafen.android.appointmentmanager.AppController;
import bradafen.android.appointmentmanager.MainActivity;
import bradafen.android.appointmentmanager.R;
import bradafen.android.appointmentmanager.adapters.AppointmentManagerDatabase;
import bradafen.android.appointmentmanager.models.AppConstants;
import bradafen.android.appointmentmanager.models.MessageHistory;
import bradafen.android.appointmentmanager.models.Utilities;
import bradafen.android.appointmentmanager.services.SendReminderSMSService;

/**
 * BroadcastReceiver to receive the status of the reminder SMS after it has been dispatched by the system
 * <p/>
 * Logs the status and displays a Notification alert with the result
 */
public class ReminderSMSStatusReceiver extends BroadcastReceiver {

    /**
     * Called after an appointment SMS has been dispatched to create the SMS History for the corresponding SMS and display the appropriate alert
     *
     * @param context
     * @param intent
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // Only RESULT_OK is handled as success; every other result code, known to SmsManager or
        // not, goes to the default branch.
        switch (getResultCode()) {
            case Activity.RESULT_OK:
                // A null context or intent makes the receiver do nothing, not even stop the
                // service.
                if (context != null && intent != null) {
                    //Stop the service, since SMS has been sent successfully
                    context.stopService(new Intent(context, SendReminderSMSService.class));

                    //Retrieve the client and message details from the intent and log the details for SMS history
                    Bundle bundle = intent.getExtras();
                    // Without extras the history row is skipped.
                    if (bundle != null) {
                        // Defaults stand in for missing extras (client id 0, time 0, appointment
                        // id 0, empty body), so a row is written even from a sparse intent.
                        int clientId = bundle.getInt(AppConstants.CLIENT_ID, 0);
                        long scheduledAppointmentTime = bundle.getLong(AppConstants.APPOINTMENT_DATE, 0L);
                        int appointmentId = bundle.getInt(AppConstants.APPOINTMENT_ID, 0);
                        String smsContent = bundle.getString(AppConstants.TEMPLATE_BODY, "");
                        AppointmentManagerDatabase databaseAdapter = AppController.getInstance().getDbAdapter();
                        // The current time is cut to whole minutes, e.g. 09:30:12.045 becomes
                        // 09:30:00.000, and stored as the row's alarm time.
                        Calendar calendar = Calendar.getInstance();
                        calendar.set(Calendar.SECOND, 0);
                        calendar.set(Calendar.MILLISECOND, 0);
                        MessageHistory messageHistory = new MessageHistory();
                        // The alarm code is fixed at 0, while the appointment id below is taken
                        // from the extras.
                        messageHistory.setAlarmCode(0);
                        messageHistory.setAlarmTime(calendar.getTimeInMillis());
                        messageHistory.setClientId(clientId);
                        messageHistory.setAppointmentOrEventTime(scheduledAppointmentTime);
                        // The message type is fixed at 2 for this receiver rather than read from
                        // the intent.
                        messageHistory.setMessageType(2);
                        messageHistory.setMessageStatus(1);
                        messageHistory.setStatusCause("");
                        messageHistory.setAppointmentId(appointmentId);
                        messageHistory.setSmsBody(smsContent);

                        // The adapter is opened for the single insert and closed immediately
                        // after.
                        databaseAdapter.open();
                        databaseAdapter.addMessageHistory(messageHistory);
                        databaseAdapter.close();
                    }

                    // Preferences are fetched before the home-screen reload but only read
                    // afterwards, for the notification decision.
                    SharedPreferences prefs = AppController.getInstance().getPrefsManager();
                    // The reload runs after the insert and close, so a home screen that rereads
                    // data can see the new row; it depends on a static flag kept by MainActivity.
                    if (MainActivity.isHomeScreenActive) {
                        MainActivity.reloadContentsFromReceivers();
                    }

                    // An absent key counts as enabled; only a stored false stops the notification.
                    boolean enabled = prefs.getBoolean("is_sms_notification_on", true);
                    if (enabled) {
                        //Display Notification alert, for user-response
                        String firstName = intent.getExtras().getString(AppConstants.CLIENT_FIRST_NAME);
                        String lastName = intent.getExtras().getString(AppConstants.CLIENT_LAST_NAME);
                        String title = context.getString(R.string.label_sms_sent_to);
                        // A missing name extra shows as the text null in the notification.
                        Utilities.showLocalNotification(context, title, firstName + " " + lastName);
                    }
                }
                break;
            default:
                // The failure path follows the same order as success, but records a cause and
                // status 3.
                if (context != null && intent != null) {
                    //Stop the service, since SMS sending failed
                    context.stopService(new Intent(context, SendReminderSMSService.class));

                    // Starts as the unknown-error label; only the four SmsManager codes handled
                    // below replace it.
                    String cause = context.getString(R.string.label_error_unknown);
                    switch (getResultCode()) {
                        case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                            cause = context.getString(R.string.label_error_generic);
                            break;
                        case SmsManager.RESULT_ERROR_RADIO_OFF:
                            cause = context.getString(R.string.label_error_radio);
                            break;
                        case SmsManager.RESULT_ERROR_NULL_PDU:
                            cause = context.getString(R.string.label_error_pdu);
                            break;
                        case SmsManager.RESULT_ERROR_NO_SERVICE:
                            cause = context.getString(R.string.label_error_service);
                            break;
                    }

                    // The same extras and defaults as on success are read, so both rows have the
                    // same shape apart from status and cause.
                    Bundle bundle = intent.getExtras();
                    if (bundle != null) {
                        int clientId = bundle.getInt(AppConstants.CLIENT_ID, 0);
                        long scheduledAppointmentTime = bundle.getLong(AppConstants.APPOINTMENT_DATE, 0L);
                        int appointmentId = bundle.getInt(AppConstants.APPOINTMENT_ID, 0);
                        String smsContent = bundle.getString(AppConstants.TEMPLATE_BODY, "");
                        AppointmentManagerDatabase databaseAdapter = AppController.getInstance().getDbAdapter();
                        Calendar calendar = Calendar.getInstance();
                        calendar.set(Calendar.SECOND, 0);
                        calendar.set(Calendar.MILLISECOND, 0);
                        MessageHistory messageHistory = new MessageHistory();
                        messageHistory.setAlarmCode(0);
                        messageHistory.setAlarmTime(calendar.getTimeInMillis());
                        messageHistory.setClientId(clientId);
                        messageHistory.setAppointmentOrEventTime(scheduledAppointmentTime);
                        // Type stays 2 on failure as well, so failed and sent reminders share a
                        // type and differ by status.
                        messageHistory.setMessageType(2);
                        // Status 3 marks the failure, against 1 on the success path.
                        messageHistory.setMessageStatus(3);
                        messageHistory.setStatusCause(cause);
                        messageHistory.setAppointmentId(appointmentId);
                        messageHistory.setSmsBody(smsContent);

                        databaseAdapter.open();
                        databaseAdapter.addMessageHistory(messageHistory);
                        databaseAdapter.close();
                    }

                    SharedPreferences prefs = AppController.getInstance().getPrefsManager();
                    // The home screen is reloaded on failure too, once the failed row has been
                    // written.
                    if (MainActivity.isHomeScreenActive) {
                        MainActivity.reloadContentsFromReceivers();
                    }

                    boolean enabled = prefs.getBoolean("is_sms_notification_on", true);
                    if (enabled) {
                        //Display Notification alert, for user-response
                        String name = intent.getExtras().getString(AppConstants.CLIENT_FIRST_NAME) + " " + intent.getExtras().getString(AppConstants.CLIENT_LAST_NAME);
                        // The message is the name, the cause label and the cause joined by single
                        // spaces, e.g. "<first> <last> <label> <cause>".
                        String message = name + " " + context.getString(R.string.label_cause) + " " + cause;
                        String title = context.getString(R.string.label_sms_failed);
                        Utilities.showLocalNotification(context, title, message);
                    }
                }
                break;
        }
    }
}
