/*
 * Handles the sent-result broadcast for confirmation SMS messages for appointments and events. The
 * flow mirrors the completed/cancelled receiver: stop SendConfirmationSMSService, then write one
 * MessageHistory row from the intent extras through the shared database adapter. Finally it posts
 * a local notification if the is_sms_notification_on preference allows. The message type comes
 * from the appointment id rather than a status extra: a positive id means an appointment
 * confirmation, anything else an event confirmation.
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
import bradafen.android.appointmentmanager.services.SendConfirmationSMSService;

public class ConfirmationSMSStatusReceiver extends BroadcastReceiver
{

	@Override
	public void onReceive(Context context, Intent intent)
	{
		
		// Only Activity.RESULT_OK counts as sent. Any other result code on the broadcast goes to
		// the failure branch.
		switch (getResultCode())
		{
			case Activity.RESULT_OK:
				
				if (context != null && intent != null)
				{
					
					// The service is stopped before the extras are checked, so it ends even when
					// no history row can be written.
					context.stopService(new Intent(context,	SendConfirmationSMSService.class));
					
					// The extras supply the client id, appointment date, appointment id and body.
					// Each read has a default, so missing keys give 0 or an empty body.
					Bundle b = intent.getExtras();
					
					if (b != null)
					{
						
						int clientId        = b.getInt(AppConstants.CLIENT_ID, 0);
						long appointmentTime = b.getLong(AppConstants.APPOINTMENT_DATE, 0);
						// A missing id reads as 0, which the check below logs as an event
						// confirmation (type 0).
						int appointmentId   = b.getInt(AppConstants.APPOINTMENT_ID,0);
						String body         = b.getString(AppConstants.TEMPLATE_BODY,"");
						
						AppointmentManagerDatabase dbAdapter = AppController.getInstance().getDbAdapter();

						Calendar currentTimeCal = Calendar.getInstance();
				
						// The time is cut to the minute, so a result at 14:07:29 stores 14:07:00
						// as the sent time.
						currentTimeCal.set(Calendar.SECOND, 0);
						currentTimeCal.set(Calendar.MILLISECOND, 0);

						MessageHistory history = new MessageHistory();
						
						history.setAlarmCode(0);
						history.setAlarmTime(currentTimeCal.getTimeInMillis()); // actual sent time
						history.setClientId(clientId);
						history.setAppointmentOrEventTime(appointmentTime);
						// message type 1: appointment confirmation, 0: event confirmation
						if (appointmentId > 0) {
							history.setMessageType(1);
						} else {
							history.setMessageType(0);
						}
						// status 1: sent
						history.setMessageStatus(1);
						history.setStatusCause("");
						history.setAppointmentId(appointmentId);
						history.setSmsBody(body);
						
						// The adapter is opened just for this insert and closed again straight
						// after.
						dbAdapter.open();
						dbAdapter.addMessageHistory(history);
						dbAdapter.close();
					}
					
					// showing SMS Sent notification
					SharedPreferences prefsManager  = AppController.getInstance().getPrefsManager();
				    // An absent preference counts as on.
				    boolean isSMSNotificationOn     = prefsManager.getBoolean("is_sms_notification_on", true);
					
				    if(isSMSNotificationOn)
					{
						String clientfName = intent.getExtras().getString(AppConstants.CLIENT_FIRST_NAME);
						String clientlName = intent.getExtras().getString(AppConstants.CLIENT_LAST_NAME);

						
						String notifTitle = context.getString(R.string.label_sms_sent_to);
						
						Utilities.showLocalNotification(context, notifTitle,
								clientfName + " " + clientlName);
					}
				}
				
				// This ends the success case so the failure code below never runs for it.
				return;
			default:
				
				if (context != null && intent != null)
				{
					context.stopService(new Intent(context,	SendConfirmationSMSService.class));
					
					// This is the fallback text for result codes other than the four SmsManager
					// errors matched below.
					String errorMsg = context.getString(R.string.label_error_unknown);
					switch (getResultCode())
					{
						case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
							
							errorMsg = context.getString(R.string.label_error_generic);
							break;

						case SmsManager.RESULT_ERROR_RADIO_OFF:
							
							errorMsg = context.getString(R.string.label_error_radio);
							break;

						case SmsManager.RESULT_ERROR_NULL_PDU:
							
							errorMsg = context.getString(R.string.label_error_pdu);
							break;

						case SmsManager.RESULT_ERROR_NO_SERVICE:
							
							errorMsg = context.getString(R.string.label_error_service);
							break;

						default:
							
							break;

					}
					
					Bundle b = intent.getExtras();
					
					if (b != null)
					{
						
						int clientId        = b.getInt(AppConstants.CLIENT_ID, 0);
						long appointmentTime = b.getLong(AppConstants.APPOINTMENT_DATE, 0);
						int appointmentId   = b.getInt(AppConstants.APPOINTMENT_ID,0);
						String body         = b.getString(AppConstants.TEMPLATE_BODY,"");
						
						AppointmentManagerDatabase dbAdapter = AppController.getInstance().getDbAdapter();

						Calendar currentTimeCal = Calendar.getInstance();
				
						currentTimeCal.set(Calendar.SECOND, 0);
						currentTimeCal.set(Calendar.MILLISECOND, 0);

						MessageHistory history = new MessageHistory();
						
						history.setAlarmCode(0);
						history.setAlarmTime(currentTimeCal.getTimeInMillis());
						history.setClientId(clientId);
						history.setAppointmentOrEventTime(appointmentTime);
						// This follows the same rule as on success: appointmentId 12 gives type 1,
						// while 0 or a missing id gives type 0.
						if (appointmentId > 0) {
							history.setMessageType(1);
						} else {
							history.setMessageType(0);
						}
						// status 3: failed
						history.setMessageStatus(3);
						// Failed rows carry the error text as their cause, while sent rows carry
						// an empty string.
						history.setStatusCause(errorMsg);
						history.setAppointmentId(appointmentId);
						history.setSmsBody(body);
						
						dbAdapter.open();
						dbAdapter.addMessageHistory(history);
						dbAdapter.close();
					}
					
					// showing SMS Failed notification
					SharedPreferences prefsManager      = AppController.getInstance().getPrefsManager();
					boolean isSMSNotificationOn         = prefsManager.getBoolean("is_sms_notification_on", true);
					
					if(isSMSNotificationOn)
					{
						String clientFName = intent.getExtras().getString(AppConstants.CLIENT_FIRST_NAME);
						String clientLName = intent.getExtras().getString(AppConstants.CLIENT_LAST_NAME);
						String clientName = clientFName + " " + clientLName;
						// Joins the two name extras, the cause label and the chosen error text,
						// separated by single spaces.
						String notifMessage = clientName + " " + context.getString(R.string.label_cause) + " " +
								errorMsg;

						String notifTitle = context.getString(R.string.label_sms_failed);
						
						Utilities.showLocalNotification(context, notifTitle, notifMessage);
					}
				}
				
				break;
				
		}
		
	}
	
}
