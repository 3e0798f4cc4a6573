/*
 * Handles a fired reminder alarm: it reads the appointment id and alarm code from the broadcast,
 * deletes that alarm's stored alarm and message-history rows, and gathers the appointment time,
 * service name and client details from the database. It then starts SendReminderSMSService with
 * those details as extras. The database adapter is opened once at the start and closed only after
 * both cursors are closed. Nothing happens unless the broadcast carries a positive appointment id.
 */
package bradafen.android.appointmentmanager.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;

import java.text.SimpleDateFormat;

import bradafen.android.appointmentmanager.AppController;
import bradafen.android.appointmentmanager.adapters.AppointmentManagerDatabase;
import bradafen.android.appointmentmanager.models.AppConstants;
import bradafen.android.appointmentmanager.services.SendReminderSMSService;

/**
 * Expects the extras APPOINTMENT_ID and ALARM_CODE, where the code is the one the alarm and
 * message-history rows were stored under.
 */
public class SMSAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            // Missing extras default to 0. A zero id makes the receiver do nothing, but a zero
            // alarm code still reaches the deletes below.
            int appointmentId = bundle.getInt(AppConstants.APPOINTMENT_ID, 0);
            int alarmCode = bundle.getInt(AppConstants.ALARM_CODE, 0);
            if (appointmentId > 0) {
                AppointmentManagerDatabase databaseAdapter = AppController.getInstance().getDbAdapter();
                databaseAdapter.open();
                long appointmentTime;
                // The deletes run before the appointment is read, so the alarm's rows are removed
                // even when the appointment row is gone and no SMS is started.
                databaseAdapter.deleteAlarmByCode(alarmCode);               //Deleted the used Alarm
                databaseAdapter.deleteMessageHistoryByCode(alarmCode);      //Deleted the Message History entry
                Cursor mCursor = databaseAdapter.getAppointmentById(appointmentId);   //Get the appointment
                if (mCursor != null) {
                    if (mCursor.moveToFirst()) {
                        // A millisecond value used twice: formatted for display as
                        // APPOINTMENT_TIME and passed raw as APPOINTMENT_DATE.
                        appointmentTime = mCursor.getLong(mCursor.getColumnIndex("appointmentTime"));
                        SimpleDateFormat timeFormat = AppController.getInstance().getUserDateTimeFormatter();       //Time and date formatters
                        // Format.format(Object) accepts a Long as epoch milliseconds, so this
                        // yields the text in the user's chosen date-time pattern.
                        String timeToDisplay = timeFormat.format(appointmentTime);
                        String clientFirstName = "";
                        String clientLastName = "";
                        String clientMobileNumber = "";
                        String serviceName = mCursor.getString(mCursor.getColumnIndex("otherServiceLabel"));
                        // A custom label wins. Only when it is null or empty does the value from
                        // the serviceName column fill in.
                        if (serviceName == null || serviceName.length() == 0) {
                            serviceName = mCursor.getString(mCursor.getColumnIndex("serviceName"));
                        }
                        // Stays 0, and the name and number fields stay empty, when no client row
                        // is linked to the appointment. The service is still started with those
                        // values.
                        int clientId=0;                                         //Client's ID
                        Cursor mClientCursor = databaseAdapter.getClientsByAppointment(appointmentId);
                        if (mClientCursor != null) {
                            if (mClientCursor.moveToFirst()) {
                                // Each row overwrites the same four variables, so with several
                                // clients the last row's values are the ones sent.
                                do {
                                    clientFirstName = mClientCursor.getString(mClientCursor.getColumnIndex("firstName"));
                                    clientLastName = mClientCursor.getString(mClientCursor.getColumnIndex("lastName"));
                                    clientId = mClientCursor.getInt(mClientCursor.getColumnIndex("clientId"));
                                    clientMobileNumber = mClientCursor.getString(mClientCursor.getColumnIndex("mobileNumber"));
                                } while (mClientCursor.moveToNext());
                            }
                            if (!mClientCursor.isClosed()) {
                                mClientCursor.close();
                            }
                        }

                        //                          Start the service to send SMS
                        Intent intentService = new Intent(context, SendReminderSMSService.class);
                        intentService.putExtra(AppConstants.CLIENT_MOBILE_NUMBER, clientMobileNumber);              //Client's Mobile Number
                        intentService.putExtra(AppConstants.CLIENT_FIRST_NAME, clientFirstName);                    //Client's First Name
                        intentService.putExtra(AppConstants.CLIENT_LAST_NAME, clientLastName);                      //Client's Last Name
                        intentService.putExtra(AppConstants.APPOINTMENT_TIME, timeToDisplay);      //Appointment Time
                        intentService.putExtra(AppConstants.SERVICE_NAME, serviceName);                             //Service Name
                        intentService.putExtra(AppConstants.CLIENT_ID, clientId);                                   //Client's ID
                        intentService.putExtra(AppConstants.APPOINTMENT_ID, appointmentId);                         //Appointment's ID
                        intentService.putExtra(AppConstants.APPOINTMENT_DATE, appointmentTime);                     //Appointment's Date
                        context.startService(intentService);
                    }
                    // Closed whether or not a row was found, and before the adapter itself is
                    // closed below.
                    if (!mCursor.isClosed()) {
                        mCursor.close();
                    }
                }
                databaseAdapter.close();
            }
        }

    }

}
