/*
 * Sends an SMS whose text arrives ready-made in the start intent, with no template lookup or tag
 * filling. onStartCommand reads the number, client names, ids, date, message type and text. It
 * attaches a one-shot broadcast to ManualSMSStatusReceiver as the sent callback for each message
 * part and hands the text to SmsManager. It stops itself after each start request and cannot be
 * bound.
 */
package bradafen.android.appointmentmanager.services;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.telephony.SmsManager;
import android.widget.Toast;

import java.util.ArrayList;

import bradafen.android.appointmentmanager.AppController;
import bradafen.android.appointmentmanager.R;
import bradafen.android.appointmentmanager.models.AppConstants;
import bradafen.android.appointmentmanager.models.Utilities;
import bradafen.android.appointmentmanager.receivers.ManualSMSStatusReceiver;

public class SendManualSMSService extends Service
{
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			Bundle bundle = intent.getExtras();

			if (bundle != null)
			{
				String smsText, mobileNumber, firstName, lastName;
				int clientId, appointmentId, messageType;
				long date;

				// Get Client Telephone number
				mobileNumber = bundle.getString(AppConstants.CLIENT_MOBILE_NUMBER, "");

				// Get Name of Client
				firstName = bundle.getString(AppConstants.CLIENT_FIRST_NAME, "");
				lastName = bundle.getString(AppConstants.CLIENT_LAST_NAME, "");

				// Client Id
				clientId = bundle.getInt(AppConstants.CLIENT_ID, 0);

				// Date
				date = bundle.getLong(AppConstants.APPOINTMENT_DATE, 0);

				// Appointment Id
				appointmentId = bundle.getInt(AppConstants.APPOINTMENT_ID, 0);

				// Message Type
				messageType = bundle.getInt(AppConstants.MESSAGE_TYPE, 0);

				// SMS Text
				smsText = bundle.getString(AppConstants.TEMPLATE_BODY, "");

				// Check whether template body is empty or not.
				if (smsText.length() > 0)
				{
					// Get SharedPreferences Instance
					AppController.getInstance().getPrefsManager();

					// Send Message
					ArrayList<PendingIntent> sentPendingIntents = new ArrayList<PendingIntent>();
					Intent i = new Intent(this, ManualSMSStatusReceiver.class);
					i.putExtra(AppConstants.CLIENT_FIRST_NAME, firstName);
					i.putExtra(AppConstants.CLIENT_LAST_NAME, lastName);
					i.putExtra(AppConstants.CLIENT_ID, clientId);
					i.putExtra(AppConstants.APPOINTMENT_DATE, date);
					i.putExtra(AppConstants.APPOINTMENT_ID, appointmentId);
					i.putExtra(AppConstants.TEMPLATE_BODY, smsText);
					// Unlike the other send services, this one also forwards the message type to
					// its status receiver.
					i.putExtra(AppConstants.MESSAGE_TYPE, messageType);
					int requestCode = Utilities.newAlarmCode();
					// A fresh request code keeps this PendingIntent separate from earlier ones for
					// the same receiver, since intents that differ only in extras would otherwise
					// map to one PendingIntent.
					PendingIntent sentPI = PendingIntent.getBroadcast(this, requestCode, i, PendingIntent.FLAG_ONE_SHOT);

					if (!Utilities.isUserInSubscription())
					{
						// Users without a subscription get the advert appended only to the text
						// being sent; the receiver's copy was stored above without it.
						smsText = smsText + "\n" + getString(R.string.sms_ad_for_trial_user);
					}

					try
					{
						SmsManager sms = SmsManager.getDefault();
						ArrayList<String> messageParts = sms.divideMessage(smsText);
						for (int j = 0; j < messageParts.size(); j++)
						{
							// The same sentPI object fills every slot, one entry per part, as
							// sendMultipartTextMessage expects.
							sentPendingIntents.add(j, sentPI);
						}
						sms.sendMultipartTextMessage(mobileNumber, null, messageParts, sentPendingIntents, null);
					}
					catch (Exception e)
					{
						Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
					}
				}
			}
		}
		// The SMS has been handed on, or nothing was to be sent, so the service is done.
		stopSelf(startId);
		// Passing startId stops the service only if no later start request is still pending.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}
}
