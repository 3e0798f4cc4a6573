/*
 * Builds and sends a birthday or anniversary greeting SMS from a stored template when started with
 * client extras. onStartCommand reads the client's number, names, ids and date, loads the matching
 * template, fills in client, company and owner names, and strips the date-time and service tags.
 * It then hands the text to SmsManager with a one-shot broadcast to EventReminderSMSStatusReceiver
 * as the sent callback for every part. The service stops itself after each start request, and it
 * cannot be bound.
 */
package bradafen.android.appointmentmanager.services;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.telephony.SmsManager;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import bradafen.android.appointmentmanager.AppController;
import bradafen.android.appointmentmanager.R;
import bradafen.android.appointmentmanager.adapters.AppointmentManagerDatabase;
import bradafen.android.appointmentmanager.models.AppConstants;
import bradafen.android.appointmentmanager.models.Utilities;
import bradafen.android.appointmentmanager.receivers.EventReminderSMSStatusReceiver;

public class SendEventReminderSMSService extends Service
{
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// A sticky service restarted by the system can receive a null intent, and then nothing is
		// read or sent.
		if (intent != null)
		{
			Bundle bundle = intent.getExtras();

			if (bundle != null)
			{
				String smsText, mobileNumber, firstName, lastName;
				int clientId,eventId;
				long date;

				// Get Client Telephone number
				mobileNumber = bundle.getString(AppConstants.CLIENT_MOBILE_NUMBER, "");

				// Get Name of Client
				firstName = bundle.getString(AppConstants.CLIENT_FIRST_NAME, "");
				lastName = bundle.getString(AppConstants.CLIENT_LAST_NAME, "");
				
				//Client Id
				clientId = bundle.getInt(AppConstants.CLIENT_ID, 0);
				
				//Event Id
				eventId = bundle.getInt(AppConstants.CLIENT_EVENT_ID, 0);
				
				//Date
				date = bundle.getLong(AppConstants.APPOINTMENT_DATE, 0);
								
				// Get Company Name and User Name
				SharedPreferences sharedPrefs = AppController.getInstance().getPrefsManager();
				// Missing preference keys give empty text, so with no owner name saved userName is
				// a single space.
				String companyName = sharedPrefs.getString("user_company_name", "");
				String userName = sharedPrefs.getString("user_first_name", "") + " " + sharedPrefs.getString("user_last_name", "");

				// Set SMS text from database
				AppointmentManagerDatabase dbAdapter = AppController.getInstance().getDbAdapter();
				dbAdapter.open();
				
				// Event id 1 selects the birthday template; any other value, including the default
				// 0 when the extra is absent, selects the anniversary template.
				if (eventId == 1)
				{
					smsText = dbAdapter.getTemplateBody(getString(R.string.title_birthday_sms));
				}
				else
				{
					smsText = dbAdapter.getTemplateBody(getString(R.string.title_anniversary_sms));
				}
				dbAdapter.close();

				// Check whether template body is empty or not.
				if (smsText.length() > 0)
				{
					// Set SMS Text in respect of actual data
					List<String> tagsList = Arrays.asList(getResources().getStringArray(R.array.tag_items));

					// Set First Name
					if (smsText.contains(tagsList.get(1)))
					{
						// String.replace swaps every occurrence, so a template using the
						// first-name tag twice gets the name in both places; index 0 of the tag
						// array is not used.
						smsText = smsText.replace(tagsList.get(1), firstName);
					}
					else
					{
						smsText = smsText.replace(tagsList.get(1), "");
					}
					
					// Set Last Name
					if (smsText.contains(tagsList.get(2)))
					{
						smsText = smsText.replace(tagsList.get(2), lastName);
					}
					else
					{
						smsText = smsText.replace(tagsList.get(2), "");
					}

					// Remove Date Time tag
					if (smsText.contains(tagsList.get(3)))
					{
						// An event greeting has no appointment time or service, so these two tags
						// are removed rather than filled.
						smsText = smsText.replace(tagsList.get(3), "");
					}
					else
					{
						smsText = smsText.replace(tagsList.get(3), "");
					}

					// Remove Service tag
					if (smsText.contains(tagsList.get(4)))
					{
						smsText = smsText.replace(tagsList.get(4), "");
					}
					else
					{
						smsText = smsText.replace(tagsList.get(4), "");
					}

					// Set Company Name
					if (smsText.contains(tagsList.get(5)))
					{
						smsText = smsText.replace(tagsList.get(5), companyName);
					}
					else
					{
						smsText = smsText.replace(tagsList.get(5), "");
					}

					// Set Owner Name
					if (smsText.contains(tagsList.get(6)))
					{
						smsText = smsText.replace(tagsList.get(6), userName);
					}
					else
					{
						smsText = smsText.replace(tagsList.get(6), "");
					}

					// Send Message
					ArrayList<PendingIntent> sentPendingIntents = new ArrayList<PendingIntent>();
					// The receiver intent gets the filled text before the trial advert is
					// appended, so the status receiver sees the message without it.
					Intent i = new Intent(this, EventReminderSMSStatusReceiver.class);
					i.putExtra(AppConstants.CLIENT_FIRST_NAME, firstName);
					i.putExtra(AppConstants.CLIENT_LAST_NAME, lastName);
					i.putExtra(AppConstants.CLIENT_ID, clientId);
					i.putExtra(AppConstants.CLIENT_EVENT_ID, eventId);
					i.putExtra(AppConstants.APPOINTMENT_DATE, date);
					i.putExtra(AppConstants.TEMPLATE_BODY, smsText);
					int requestCode = Utilities.newAlarmCode();
					PendingIntent sentPI = PendingIntent.getBroadcast(this, requestCode, i, PendingIntent.FLAG_ONE_SHOT);

					if (!Utilities.isUserInSubscription())
					{
						smsText = smsText + "\n" + getString(R.string.sms_ad_for_trial_user);
					}

					try
					{
						SmsManager sms = SmsManager.getDefault();
						// divideMessage splits the text into parts that each fit one SMS, and the
						// sent list needs one entry per part; for three parts it holds sentPI at
						// indices 0, 1 and 2.
						ArrayList<String> messageParts = sms.divideMessage(smsText);
						for (int j = 0; j < messageParts.size(); j++)
						{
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
		// stopSelf with this startId stops the service only if no newer start request has arrived
		// in the meantime.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}
}
