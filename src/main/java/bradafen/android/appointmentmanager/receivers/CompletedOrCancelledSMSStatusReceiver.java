/*
 * Handles the sent-result broadcast for completed or cancelled appointment SMS messages, using
 * getResultCode() to tell success from failure. In both cases it stops the matching send service
 * and writes one MessageHistory row from the intent extras through the shared database adapter. It
 * then posts a local notification naming the client, unless the is_sms_notification_on preference
 * is false. Success stores status 1 with an empty cause. Any other code stores status 3 with
 * localized error text picked from the SmsManager error constants.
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
import bradafen.android.appointmentmanager.services.SendCompletedOrCancelledSMSService;

public class CompletedOrCancelledSMSStatusReceiver extends BroadcastReceiver
{
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		
		// The result code is the one set on the broadcast, such as Activity.RESULT_OK when the SMS
		// was sent. Every other value falls to the failure branch.
		switch (getResultCode())
		{
			case Activity.RESULT_OK:
				
				if (context != null && intent != null)
				{
					
					// The service is stopped first, so it ends even when no extras arrived and no
					// history is written.
					context.stopService(new Intent(context,	SendCompletedOrCancelledSMSService.class));
					
					Bundle b = intent.getExtras();
					
					if (b != null)
					{
                        // Without this extra getInt returns 0, which maps to message type 3
                        // (completed) below.
                        int appointmentStatus   = b.getInt(AppConstants.APPOINTMENT_STATUS);
                        int clientId                = b.getInt(AppConstants.CLIENT_ID, 0);
						long appointmentTime    = b.getLong(AppConstants.APPOINTMENT_DATE, 0);
						int appointmentId       = b.getInt(AppConstants.APPOINTMENT_ID,0);
						String body             = b.getString(AppConstants.TEMPLATE_BODY,"");
						
						AppointmentManagerDatabase dbAdapter = AppController.getInstance().getDbAdapter();

						Calendar currentTimeCal = Calendar.getInstance();
				
						// Seconds and milliseconds are cleared so the stored alarmTime is the
						// current minute. A result at 10:15:42.300 is stored as 10:15:00.000.
						currentTimeCal.set(Calendar.SECOND, 0);
						currentTimeCal.set(Calendar.MILLISECOND, 0);

						MessageHistory history = new MessageHistory();
						
						history.setAlarmCode(0);
						history.setAlarmTime(currentTimeCal.getTimeInMillis());
						history.setClientId(clientId);
						history.setAppointmentOrEventTime(appointmentTime);
						// message type 3: completed appointment, 4: cancelled appointment
						int mType = 3;
						// Status codes above 2 are logged as cancelled. Status 3 gives type 4,
						// while status 1 or 2 gives type 3.
						if (appointmentStatus > 2) {
							mType = 4;
						}
						history.setMessageType(mType); 
						// status 1: sent
						history.setMessageStatus(1);
						history.setStatusCause("");
						history.setAppointmentId(appointmentId);
						history.setSmsBody(body);
						
						// The adapter is opened only around the single insert and closed straight
						// after, so the receiver keeps no connection open.
						dbAdapter.open();
						dbAdapter.addMessageHistory(history);
						dbAdapter.close();
					}
					
					// showing SMS Sent notification
					SharedPreferences prefsManager  = AppController.getInstance().getPrefsManager();
				    // The default is true, so notifications show until the preference is set to
				    // false.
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
				
				// Returning here means the failure handling below never runs for a successful
				// send.
				return;
			default:
				
				if (context != null && intent != null)
				{
					context.stopService(new Intent(context,	SendCompletedOrCancelledSMSService.class));
					
					// The unknown-error text is the fallback for result codes other than the four
					// SmsManager errors matched below.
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
                        int appointmentStatus   = b.getInt(AppConstants.APPOINTMENT_STATUS);
                        int clientId                = b.getInt(AppConstants.CLIENT_ID, 0);
						long appointmentTime    = b.getLong(AppConstants.APPOINTMENT_DATE, 0);
						int appointmentId       = b.getInt(AppConstants.APPOINTMENT_ID,0);
						String body             = b.getString(AppConstants.TEMPLATE_BODY,"");
						
						AppointmentManagerDatabase dbAdapter = AppController.getInstance().getDbAdapter();

						Calendar currentTimeCal = Calendar.getInstance();
				
						currentTimeCal.set(Calendar.SECOND, 0);
						currentTimeCal.set(Calendar.MILLISECOND, 0);

						MessageHistory history = new MessageHistory();
						
						history.setAlarmCode(0);
						history.setAlarmTime(currentTimeCal.getTimeInMillis());
						history.setClientId(clientId);
						history.setAppointmentOrEventTime(appointmentTime);
						// This follows the same type rule as on success: an appointment status
						// above 2 means cancelled (4), anything else means completed (3).
						int mType = 3;
						if (appointmentStatus > 2) {
							mType = 4;
						}
						history.setMessageType(mType); 
						// status 3: failed
						history.setMessageStatus(3);
						// The chosen error text is kept with the row, so the history shows why the
						// send failed.
						history.setStatusCause(errorMsg);
						history.setAppointmentId(appointmentId);
						history.setSmsBody(body);
						
						dbAdapter.open();
						dbAdapter.addMessageHistory(history);
						dbAdapter.close();
					}
					
					// showing SMS Failed notification
					SharedPreferences prefsManager  = AppController.getInstance().getPrefsManager();
					boolean isSMSNotificationOn     = prefsManager.getBoolean("is_sms_notification_on", true);
					
					if(isSMSNotificationOn)
					{
						String clientName = intent.getExtras().getString(AppConstants.CLIENT_FIRST_NAME) + " " +
								intent.getExtras().getString(AppConstants.CLIENT_LAST_NAME);
						
						// The message is the first name, last name, cause label and error text,
						// separated by single spaces.
						String notifMessage	= clientName + " " + context.getString(R.string.label_cause) + " " + errorMsg;
						String notifTitle = context.getString(R.string.label_sms_failed);
						
						Utilities.showLocalNotification(context, notifTitle, notifMessage);
					}
				}
				
				break;
				
		}	
		
	}
	
}
