/*
 * Sends an appointment reminder SMS built from the stored reminder template. onStartCommand reads
 * the client's number and names plus a ready-formatted date-time string and service name. It fills
 * those and the company and owner names into the template's tags, then hands the text to
 * SmsManager with a one-shot broadcast to ReminderSMSStatusReceiver as the sent callback for each
 * part. Client id, appointment date and appointment id are not used in the text and go only to
 * that receiver. The service stops itself after each start request and cannot be bound.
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
import bradafen.android.appointmentmanager.receivers.ReminderSMSStatusReceiver;

public class SendReminderSMSService extends Service
{
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// A sticky restart can deliver a null intent, in which case the service just stops.
		if (intent != null)
		{
			Bundle bundle = intent.getExtras();

			if (bundle != null)
			{
				String smsText, mobileNumber, firstName, lastName, startDateTime, service;

				// Get Client Telephone number
				mobileNumber = bundle.getString(AppConstants.CLIENT_MOBILE_NUMBER, "");

				// Get Name of Client
				firstName = bundle.getString(AppConstants.CLIENT_FIRST_NAME, "");
				lastName = bundle.getString(AppConstants.CLIENT_LAST_NAME, "");

				// Get Date and Time
				startDateTime = bundle.getString(AppConstants.APPOINTMENT_TIME, "");

				// Get Service
				service = bundle.getString(AppConstants.SERVICE_NAME, "");

				// Get Company Name and User Name
				SharedPreferences sharedPrefs = AppController.getInstance().getPrefsManager();
				String companyName = sharedPrefs.getString("user_company_name", "");
				// Missing preference keys give empty text, so with no owner name saved userName is
				// a single space.
				String userName = sharedPrefs.getString("user_first_name", "") + " " + sharedPrefs.getString("user_last_name", "");

				// Set SMS text from database
				AppointmentManagerDatabase dbAdapter = AppController.getInstance().getDbAdapter();
				dbAdapter.open();
				// One fixed template title is used, and the database stays open only for this
				// lookup.
				smsText = dbAdapter.getTemplateBody(getString(R.string.title_reminder_sms));
				dbAdapter.close();

				// Check whether template body is empty or not.
				if (smsText.length() > 0)
				{
					// Set SMS Text in respect of actual data
					List<String> tagsList = Arrays.asList(getResources().getStringArray(R.array.tag_items));

					// Set First Name
					if (smsText.contains(tagsList.get(1)))
					{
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

					// Set Start Date Time
					if (smsText.contains(tagsList.get(3)))
					{
						// String.replace swaps every occurrence, so a template with the date-time
						// tag twice shows it in both places; a tag absent from the template leaves
						// the text unchanged.
						smsText = smsText.replace(tagsList.get(3), startDateTime);
					}
					else
					{
						smsText = smsText.replace(tagsList.get(3), "");
					}

					// Set Service Name
					if (smsText.contains(tagsList.get(4)))
					{
						smsText = smsText.replace(tagsList.get(4), service);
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
					Intent i = new Intent(this, ReminderSMSStatusReceiver.class);
					i.putExtra(AppConstants.CLIENT_FIRST_NAME, firstName);
					i.putExtra(AppConstants.CLIENT_LAST_NAME, lastName);
					// These three values are read straight from the start bundle, with 0 as
					// default, and are only forwarded.
					i.putExtra(AppConstants.CLIENT_ID, bundle.getInt(AppConstants.CLIENT_ID, 0));
					i.putExtra(AppConstants.APPOINTMENT_DATE, bundle.getLong(AppConstants.APPOINTMENT_DATE, 0));
					i.putExtra(AppConstants.APPOINTMENT_ID, bundle.getInt(AppConstants.APPOINTMENT_ID, 0));
					i.putExtra(AppConstants.TEMPLATE_BODY, smsText);
					int requestCode = Utilities.newAlarmCode();
					PendingIntent sentPI = PendingIntent.getBroadcast(this, requestCode, i, PendingIntent.FLAG_ONE_SHOT);

					if (!Utilities.isUserInSubscription())
					{
						// The advert is appended after the receiver intent was built, so the
						// receiver's copy of the text lacks it.
						smsText = smsText + "\n" + getString(R.string.sms_ad_for_trial_user);
					}

					try
					{
						SmsManager sms = SmsManager.getDefault();
						ArrayList<String> messageParts = sms.divideMessage(smsText);
						for (int j = 0; j < messageParts.size(); j++)
						{
							sentPendingIntents.add(j, sentPI);
						}
						// No delivery intents are passed, so only the sent result is reported; a
						// thrown exception is shown only as a toast.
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
		// stopSelf with this startId leaves the service running if a newer start request is still
		// pending.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}
}
