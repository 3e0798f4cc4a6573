package bradafen.android.appointmentmanager.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;

import java.util.Calendar;

import bradafen.android.appointmentmanager.AppController;
import bradafen.android.appointmentmanager.adapters.AppointmentManagerDatabase;
import bradafen.android.appointmentmanager.models.AppConstants;
import bradafen.android.appointmentmanager.models.MessageHistory;
import bradafen.android.appointmentmanager.models.ReminderAlarm;
import bradafen.android.appointmentmanager.models.Utilities;
import bradafen.android.appointmentmanager.services.SendEventReminderSMSService;

/**
 * BroadcastReceiver to receive the Event reminder SMS alarm from the system, at the set interval
 * <p/>
 * Deletes the existing event alarm entries from the database and sets the alarm for the next year event date again for the same customer
 */
public class EventSMSAlarmReceiver extends BroadcastReceiver {

    /**
     * Updates the event SMS reminder alarm for the next year and sends the event reminder SMS to the client instantly
     * @param context
     * @param intent
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            int clientId = bundle.getInt(AppConstants.CLIENT_ID, 0);
            int eventId = bundle.getInt(AppConstants.CLIENT_EVENT_ID, 0);
            final int alarmCode = bundle.getInt(AppConstants.ALARM_CODE, 0);

            // A missing client id reads as 0, so the alarm is dropped without rescheduling or
            // sending.
            if (clientId > 0) {
                //Update the new alarm entry for the event reminder SMS
                AppointmentManagerDatabase databaseAdapter = AppController.getInstance().getDbAdapter();
                databaseAdapter.open();
                // The fired alarm and its pending history row are removed by their shared code
                // before a new pair with a new code is added below. Otherwise both would remain
                // beside the new pair.
                databaseAdapter.deleteEventAlarmByCode(alarmCode);
                databaseAdapter.deleteMessageHistoryByCode(alarmCode);

                //Fetch the client details from the database
                String clientFirstName = "";
                String clientLastName = "";
                String mobileNumber = "";
                long eventTime = 0;

                Cursor cursor = databaseAdapter.getClientDetails(clientId);
                if (cursor != null) {
                    // With no client row nothing is rescheduled. The SMS request below is still
                    // started, with empty name and number and event time 0.
                    if (cursor.moveToFirst()) {
                        clientFirstName = cursor.getString(cursor.getColumnIndex("firstName"));
                        clientLastName = cursor.getString(cursor.getColumnIndex("lastName"));
                        mobileNumber = cursor.getString(cursor.getColumnIndex("mobileNumber"));

                        // Event id 1 reads the birth date; any other id reads the anniversary
                        // date.
                        if (eventId == 1)
                            eventTime = cursor.getLong(cursor.getColumnIndex("birthDate"));
                        else
                            eventTime = cursor.getLong(cursor.getColumnIndex("anniversaryDate"));

                        //Set the alarm time to next year
                        Calendar nextYearEventWishCal = Utilities.getNormalizedTime();
                        // The next alarm is one year after Utilities.getNormalizedTime(). If that
                        // falls on 29 February, Calendar.add gives 28 February of the following
                        // year.
                        nextYearEventWishCal.add(Calendar.YEAR, 1);
                        setEventReminderSMSForCustomer(clientId, nextYearEventWishCal.getTimeInMillis(),eventTime, eventId, context, databaseAdapter);
                    }

                    // The cursor is closed before the adapter is closed below.
                    if (!cursor.isClosed())
                        cursor.close();
                }
                databaseAdapter.close();

                //Post a message delivery request to the service for immediate sending
                //based on the current time
                Intent smsDeliveryIntent = new Intent(context, SendEventReminderSMSService.class);
                smsDeliveryIntent.putExtra(AppConstants.CLIENT_MOBILE_NUMBER, mobileNumber);
                smsDeliveryIntent.putExtra(AppConstants.CLIENT_FIRST_NAME, clientFirstName);
                smsDeliveryIntent.putExtra(AppConstants.CLIENT_LAST_NAME, clientLastName);
                smsDeliveryIntent.putExtra(AppConstants.CLIENT_ID, clientId);
                smsDeliveryIntent.putExtra(AppConstants.CLIENT_EVENT_ID, eventId);
                // The event date travels under APPOINTMENT_DATE, the key the event status receiver
                // reads it from.
                smsDeliveryIntent.putExtra(AppConstants.APPOINTMENT_DATE, eventTime);

                context.startService(smsDeliveryIntent);
            }
        }
    }

    /**
     * Creates a new event reminder SMS alarm entry in the database and sets the appropriate alarm in the system alarm manager
     *
     * @param clientId          Primary key of the client/customer for which the reminder SMS has to be sent
     * @param alarmTime         Time at which the event reminder alarm has to fire
     * @param context           {@link Context}
     * @param databaseAdapter   {@link bradafen.android.appointmentmanager.adapters.AppointmentManagerDatabase} instance
     */
    private void setEventReminderSMSForCustomer(int clientId, long alarmTime, long eventTime, int eventId, Context context, AppointmentManagerDatabase databaseAdapter) {
        ReminderAlarm alarm = new ReminderAlarm();
        alarm.setAppointmentId(0);
        alarm.setClientId(clientId);
        alarm.setAlarmTime(alarmTime);
        alarm.setEventId(eventId);
        // The same code is stored in the alarm row and in the pending history row below. That
        // shared code is how onReceive finds both to delete when this alarm fires.
        alarm.setAlarmCode(Utilities.newAlarmCode());
        ///Add an alarm request to the database and the system
        databaseAdapter.addEventSMSAlarm(alarm);
        Utilities.setCustomerEventSMSReminder(context, alarm);

        // Add an entry for the pending message in message log for the customer for this event SMS
        MessageHistory messageHistory = new MessageHistory();
        messageHistory.setAlarmCode(alarm.getAlarmCode());
        messageHistory.setAlarmTime(alarm.getAlarmTime());
        messageHistory.setClientId(clientId);
        messageHistory.setAppointmentOrEventTime(eventTime);
        messageHistory.setMessageType(eventId > 1 ? 6 : 5);
        // Status 2 with an empty body marks the message as pending. The status receivers write 1
        // or 3 once the send actually happens.
        messageHistory.setMessageStatus(2);
        messageHistory.setStatusCause("");
        messageHistory.setAppointmentId(0);
        messageHistory.setSmsBody("");
        databaseAdapter.addMessageHistory(messageHistory);
    }
}
