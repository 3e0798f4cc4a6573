/*
 * Sends a confirmation text to a client for an appointment. The body comes from the TEMPLATE_BODY
 * extra when one is given, and otherwise from the confirmation template in the database. Its
 * placeholder tags are filled with the client, time and service details from the start intent and
 * with the business and owner names from shared preferences. The text goes out through SmsManager
 * as a multipart message whose parts all report to one PendingIntent for
 * ConfirmationSMSStatusReceiver, carrying the client and appointment ids, the date and the filled
 * body. The service then stops itself for that start id.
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
import bradafen.android.appointmentmanager.receivers.ConfirmationSMSStatusReceiver;

/**
 * A started, unbound service that does its work on the main thread inside onStartCommand.
 */
public class SendConfirmationSMSService extends Service {
    public SendConfirmationSMSService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                String clientMobileNumber = bundle.getString(AppConstants.CLIENT_MOBILE_NUMBER, "");    //Mobile Number
                String clientFirstName = bundle.getString(AppConstants.CLIENT_FIRST_NAME, "");          //Client First Name
                String clientLastName = bundle.getString(AppConstants.CLIENT_LAST_NAME, "");            //Client Last Name
                String appointmentTime = bundle.getString(AppConstants.APPOINTMENT_TIME, "");           //Appointment Time & Date
                String serviceName = bundle.getString(AppConstants.SERVICE_NAME, "");                   //Service Name
                // Lets a caller supply the body directly. An empty string means the stored
                // template is used instead.
                String smsBodyToSend = bundle.getString(AppConstants.TEMPLATE_BODY, "");                //SMS Template Body

                SharedPreferences sharedPreferences = AppController.getInstance().getPrefsManager();
                String businessName = sharedPreferences.getString("user_company_name", "");
                String businessOwnerName = sharedPreferences.getString("user_first_name", "") + " " +
                        sharedPreferences.getString("user_last_name", "");

                //Get the confirmation SMS body
                if (smsBodyToSend.length() == 0) {
                    AppointmentManagerDatabase databaseAdapter = AppController.getInstance().getDbAdapter();
                    databaseAdapter.open();
                    smsBodyToSend = databaseAdapter.getTemplateBody(getString(R.string.title_confirmation_sms)); //Fetch the template for confirmation message from database
                    databaseAdapter.close();
                }
                // If both the extra and the stored template are empty, nothing is sent and the
                // service just stops.
                if (smsBodyToSend.length() > 0) {
                    // Tags are matched by position: entries 1 to 6 of R.array.tag_items are
                    // replaced by first name, last name, appointment time, service name, business
                    // name and owner name.
                    List<String> tagsList = Arrays.asList(getResources().getStringArray(R.array.tag_items)); //Getting tags data from string arrays
                    // A body passed in that has no tags left passes through these replacements
                    // unchanged.
                    if (smsBodyToSend.contains(tagsList.get(1))) {
                        smsBodyToSend = smsBodyToSend.replace(tagsList.get(1), clientFirstName);
                    } else {
                        smsBodyToSend = smsBodyToSend.replace(tagsList.get(1), "");
                    }
                    if (smsBodyToSend.contains(tagsList.get(2))) {
                        smsBodyToSend = smsBodyToSend.replace(tagsList.get(2), clientLastName);
                    } else {
                        smsBodyToSend = smsBodyToSend.replace(tagsList.get(2), "");
                    }
                    if (smsBodyToSend.contains(tagsList.get(3))) {
                        smsBodyToSend = smsBodyToSend.replace(tagsList.get(3), appointmentTime);
                    } else {
                        smsBodyToSend = smsBodyToSend.replace(tagsList.get(3), "");
                    }
                    if (smsBodyToSend.contains(tagsList.get(4))) {
                        smsBodyToSend = smsBodyToSend.replace(tagsList.get(4), serviceName);
                    } else {
                        smsBodyToSend = smsBodyToSend.replace(tagsList.get(4), "");
                    }
                    if (smsBodyToSend.contains(tagsList.get(5))) {
                        smsBodyToSend = smsBodyToSend.replace(tagsList.get(5), businessName);
                    } else {
                        smsBodyToSend = smsBodyToSend.replace(tagsList.get(5), "");
                    }
                    // The owner name is the first and last names joined by a space. For example,
                    // "Ann" and "Lee" give "Ann Lee".
                    if (smsBodyToSend.contains(tagsList.get(6))) {
                        smsBodyToSend = smsBodyToSend.replace(tagsList.get(6), businessOwnerName);
                    } else {
                        smsBodyToSend = smsBodyToSend.replace(tagsList.get(6), "");
                    }
                /*
                            Code to send SMS
                           */
                    ArrayList<PendingIntent> sentPendingIntents = new ArrayList<>();
                    // Unlike the completed or cancelled path, no appointment-status extra is added
                    // here.
                    Intent sentIntent = new Intent(this, ConfirmationSMSStatusReceiver.class);
                    sentIntent.putExtra(AppConstants.CLIENT_FIRST_NAME, clientFirstName);          //Client's First Name
                    sentIntent.putExtra(AppConstants.CLIENT_LAST_NAME, clientLastName);            //Client's Last Name
                    sentIntent.putExtra(AppConstants.CLIENT_ID, bundle.getInt(AppConstants.CLIENT_ID, 0));         //Client's ID
                    sentIntent.putExtra(AppConstants.APPOINTMENT_DATE, bundle.getLong(AppConstants.APPOINTMENT_DATE, 0)); //Appointment Date & Time
                    sentIntent.putExtra(AppConstants.APPOINTMENT_ID, bundle.getInt(AppConstants.APPOINTMENT_ID, 0));      //Appointment's ID
                    // Stored before the trial advert is appended, so the receiver sees the filled
                    // body without that line.
                    sentIntent.putExtra(AppConstants.TEMPLATE_BODY, smsBodyToSend);       //Template Body

                    // A new request code for each send keeps this one-shot PendingIntent separate
                    // from earlier ones aimed at the same receiver.
                    int timeCode = Utilities.newAlarmCode();
                    PendingIntent sentPI = PendingIntent.getBroadcast(this, timeCode, sentIntent,
                            PendingIntent.FLAG_ONE_SHOT);


                    // Users without a subscription get the advert added only to the outgoing text.
                    if (!Utilities.isUserInSubscription()) {
                        smsBodyToSend = smsBodyToSend + "\n" + getString(R.string.sms_ad_for_trial_user);
                    }

                    try {

                        SmsManager sms = SmsManager.getDefault();
                        // Splits the text into pieces that each fit in one SMS. A short message
                        // gives one part.
                        ArrayList<String> messageParts = sms.divideMessage(smsBodyToSend);
                        // One sent-intent is needed per part, so the same PendingIntent fills
                        // every slot.
                        for (int c = 0; c < messageParts.size(); c++) {
                            sentPendingIntents.add(c, sentPI);
                        }
                        // Uses the default service centre and requests no delivery reports, since
                        // both of those arguments are null.
                        sms.sendMultipartTextMessage(clientMobileNumber, null, messageParts, sentPendingIntents, null);
                    } catch (Exception ex) {
                        // A send failure is only reported as a toast prefixed with "Service : ",
                        // and the service still stops below.
                        Toast.makeText(this, "Service : " + ex.toString(), Toast.LENGTH_LONG).show();

                    }
                }

            }
        }

        // The SMS has been handed on, or nothing was to be sent, so the service is done.
        stopSelf(startId);
        return super.onStartCommand(intent, flags, startId);
    }
}
