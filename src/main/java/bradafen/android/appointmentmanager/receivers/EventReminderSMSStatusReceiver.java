/*
 * Records the outcome of a dispatched event reminder SMS and tells the user about it. onReceive
 * branches on the result code the system attached to the sent broadcast. On RESULT_OK it writes a
 * history row with status 1 and an empty cause. On any other code it works out a readable cause
 * and writes a row with status 3 holding that cause. Both branches stop
 * SendEventReminderSMSService, insert through the shared database adapter from AppController, then
 * show a local notification if the preference allows it, and every record field comes from the
 * intent extras carried by the broadcast.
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
import bradafen.android.appointmentmanager.R;
import bradafen.android.appointmentmanager.adapters.AppointmentManagerDatabase;
import bradafen.android.appointmentmanager.models.AppConstants;
import bradafen.android.appointmentmanager.models.MessageHistory;
import bradafen.android.appointmentmanager.models.Utilities;
import bradafen.android.appointmentmanager.services.SendEventReminderSMSService;

/**
 * BroadcastReceiver to receive the status of the Event reminder SMS after it has been dispatched by the system
 * <p/>
 * Logs the status and displays a Notification alert with the result
 */
public class EventReminderSMSStatusReceiver extends BroadcastReceiver {

    /**
     * Called after an event reminder SMS has been dispatched to create the SMS History for the corresponding SMS and display the appropriate alert
     *
     * @param context
     * @param intent
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // The result code is read from the broadcast itself, so only RESULT_OK counts as success;
        // every other value, including codes SmsManager does not define, falls to the default
        // branch.
        switch (getResultCode()) {
            case Activity.RESULT_OK:
                // A null context or intent skips all work for this broadcast, including stopping
                // the service.
                if (context != null && intent != null) {
                    //Stop the service, since SMS has been sent successfully
                    context.stopService(new Intent(context, SendEventReminderSMSService.class));

                    //Retrieve the client and message details from the intent and log the details for SMS history
                    Bundle bundle = intent.getExtras();
                    // Without extras no history row is written for this send.
                    if (bundle != null) {
                        // Missing extras fall back to defaults (client id 0, event id 0, event
                        // time 0, empty body), so a row is still written with those values rather
                        // than skipped.
                        int clientId = bundle.getInt(AppConstants.CLIENT_ID, 0);
                        int eventId = bundle.getInt(AppConstants.CLIENT_EVENT_ID, 0);
                        long scheduledEventTime = bundle.getLong(AppConstants.APPOINTMENT_DATE, 0L);
                        String smsContent = bundle.getString(AppConstants.TEMPLATE_BODY, "");

                        AppointmentManagerDatabase databaseAdapter = AppController.getInstance().getDbAdapter();
                        // The send time is cut to whole minutes, e.g. 10:15:42.318 becomes
                        // 10:15:00.000, and that value is stored as the row's alarm time.
                        Calendar calendar = Calendar.getInstance();
                        calendar.set(Calendar.SECOND, 0);
                        calendar.set(Calendar.MILLISECOND, 0);
                        MessageHistory messageHistory = new MessageHistory();
                        // Alarm code and appointment id are fixed at 0 here instead of being read
                        // from the extras.
                        messageHistory.setAlarmCode(0);
                        messageHistory.setAlarmTime(calendar.getTimeInMillis());
                        messageHistory.setClientId(clientId);
                        messageHistory.setAppointmentOrEventTime(scheduledEventTime);
                        // An event id above 1 gives type 6, anything else gives 5; for example
                        // event id 2 gives 6, while 1 or a missing id (default 0) gives 5.
                        messageHistory.setMessageType(eventId > 1 ? 6 : 5);
                        messageHistory.setMessageStatus(1);
                        messageHistory.setStatusCause("");
                        messageHistory.setAppointmentId(0);
                        messageHistory.setSmsBody(smsContent);

                        // The adapter is opened just for this insert and closed straight after, so
                        // the receiver holds no open connection once it returns.
                        databaseAdapter.open();
                        databaseAdapter.addMessageHistory(messageHistory);
                        databaseAdapter.close();
                    }

                    SharedPreferences prefs = AppController.getInstance().getPrefsManager();
                    // Notifications stay on unless the key is stored as false; an absent key
                    // counts as enabled.
                    boolean enabled = prefs.getBoolean("is_sms_notification_on", true);
                    if (enabled) {
                        //Display Notification alert, for user-response
                        String firstName = intent.getExtras().getString(AppConstants.CLIENT_FIRST_NAME);
                        String lastName = intent.getExtras().getString(AppConstants.CLIENT_LAST_NAME);
                        String title = context.getString(R.string.label_sms_sent_to);
                        // A name extra that is absent is concatenated as the text null in the
                        // notification body.
                        Utilities.showLocalNotification(context, title, firstName + " " + lastName);
                    }
                }
                break;
            default:
                // The failure path repeats the success steps in the same order, but adds a cause
                // string and writes status 3.
                if (context != null && intent != null) {
                    //Stop the service, since SMS sending failed
                    context.stopService(new Intent(context, SendEventReminderSMSService.class));

                    // Starts as the unknown-error label; only the four SmsManager codes below
                    // replace it, so any other failure code keeps this label.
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

                    // The same extras and defaults as the success path are read here; only status
                    // and cause differ in the stored row.
                    Bundle bundle = intent.getExtras();
                    if (bundle != null) {
                        int clientId = bundle.getInt(AppConstants.CLIENT_ID, 0);
                        int eventId = bundle.getInt(AppConstants.CLIENT_EVENT_ID, 0);
                        long scheduledEventTime = bundle.getLong(AppConstants.APPOINTMENT_DATE, 0L);
                        String smsContent = bundle.getString(AppConstants.TEMPLATE_BODY, "");

                        AppointmentManagerDatabase databaseAdapter = AppController.getInstance().getDbAdapter();
                        Calendar calendar = Calendar.getInstance();
                        // Truncated to the minute just as on the success path, so both outcomes
                        // store comparable times.
                        calendar.set(Calendar.SECOND, 0);
                        calendar.set(Calendar.MILLISECOND, 0);
                        MessageHistory messageHistory = new MessageHistory();
                        messageHistory.setAlarmCode(0);
                        messageHistory.setAlarmTime(calendar.getTimeInMillis());
                        messageHistory.setClientId(clientId);
                        messageHistory.setAppointmentOrEventTime(scheduledEventTime);
                        messageHistory.setMessageType(eventId > 1 ? 6 : 5);
                        // Status 3 marks this failed send, versus 1 on the success path, and the
                        // cause chosen above goes into the row.
                        messageHistory.setMessageStatus(3);
                        messageHistory.setStatusCause(cause);
                        messageHistory.setAppointmentId(0);
                        messageHistory.setSmsBody(smsContent);

                        databaseAdapter.open();
                        databaseAdapter.addMessageHistory(messageHistory);
                        databaseAdapter.close();
                    }

                    SharedPreferences prefs = AppController.getInstance().getPrefsManager();
                    boolean enabled = prefs.getBoolean("is_sms_notification_on", true);
                    if (enabled) {
                        //Display Notification alert, for user-response
                        String name = intent.getExtras().getString(AppConstants.CLIENT_FIRST_NAME) + " " + intent.getExtras().getString(AppConstants.CLIENT_LAST_NAME);
                        // The body is the name, the cause label, then the cause, joined by single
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
