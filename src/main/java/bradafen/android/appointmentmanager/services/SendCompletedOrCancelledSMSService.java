/*
 * Sends a text to a client after an appointment is completed or cancelled. onStartCommand reads
 * the client, time and service details from the start intent and uses the APPOINTMENT_STATUS extra
 * to pick the completed or cancelled template from the database. It fills the template's
 * placeholder tags with those details and with the business and owner names from shared
 * preferences, then sends the text through SmsManager as a multipart message. Every part reports
 * to one PendingIntent for CompletedOrCancelledSMSStatusReceiver, which carries the ids, status
 * and filled body. The service then stops itself for that start id.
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
import bradafen.android.appointmentmanager.receivers.CompletedOrCancelledSMSStatusReceiver;

/**
 * A started, unbound service. All of its work runs on the main thread inside onStartCommand.
 */
public class SendCompletedOrCancelledSMSService extends Service {
    public SendCompletedOrCancelledSMSService() {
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
                // Status 2 selects the completed template and any other value selects the
                // cancelled one. A missing extra counts as completed.
                int type = bundle.getInt(AppConstants.APPOINTMENT_STATUS, 2);
                String clientMobileNumber = bundle.getString(AppConstants.CLIENT_MOBILE_NUMBER, "");    //Mobile Number
                String clientFirstName = bundle.getString(AppConstants.CLIENT_FIRST_NAME, "");          //Client First Name
                String clientLastName = bundle.getString(AppConstants.CLIENT_LAST_NAME, "");            //Client Last Name
                String appointmentTime = bundle.getString(AppConstants.APPOINTMENT_TIME, "");           //Appointment Time & Date
                String serviceName = bundle.getString(AppConstants.SERVICE_NAME, "");                   //Service Name

                SharedPreferences sharedPreferences = AppController.getInstance().getPrefsManager();
                String businessName = sharedPreferences.getString("user_company_name", "");
                String businessOwnerName = sharedPreferences.getString("user_first_name", "") + " " +
                        sharedPreferences.getString("user_last_name", "");

                AppointmentManagerDatabase databaseAdapter = AppController.getInstance().getDbAdapter();
                String smsBodyToSend;
                // The database is opened only for the single template lookup and closed straight
                // after it.
                databaseAdapter.open();

                //Get the completed or cancelled SMS body
                if(type == 2){
                    smsBodyToSend = databaseAdapter.getTemplateBody(getString(R.string.title_completed_sms)); //Fetch the template for thank you message for completed appointments from database
                }else{
                    smsBodyToSend = databaseAdapter.getTemplateBody(getString(R.string.title_cancelled_sms)); //Fetch the template for message for cancelled appointments from database
                }
                databaseAdapter.close();

                // An empty template means nothing is sent, and the service simply stops.
                if (smsBodyToSend.length() > 0) {
                    // Tags are matched by position in R.array.tag_items. Entries 1 to 6 are
                    // replaced, in order, by first name, last name, appointment time, service
                    // name, business name and owner name; entry 0 is not used here.
                    List<String> tagsList = Arrays.asList(getResources().getStringArray(R.array.tag_items)); //Getting tags data from string arrays
                    // String.replace swaps every occurrence, so a tag used twice in a template is
                    // filled in both places.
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
                    // businessOwnerName is the first and last names joined by a space. With
                    // neither name stored, the tag becomes a single space.
                    if (smsBodyToSend.contains(tagsList.get(6))) {
                        smsBodyToSend = smsBodyToSend.replace(tagsList.get(6), businessOwnerName);
                    } else {
                        smsBodyToSend = smsBodyToSend.replace(tagsList.get(6), "");
                    }
                /*
                            Code to send SMS
                           */
                    ArrayList<PendingIntent> sentPendingIntents = new ArrayList<>();
                    // These extras let the status receiver tell which client, appointment and
                    // status the message was for.
                    Intent sentIntent = new Intent(this, CompletedOrCancelledSMSStatusReceiver.class);
                    sentIntent.putExtra(AppConstants.CLIENT_FIRST_NAME, clientFirstName);          //Client's First Name
                    sentIntent.putExtra(AppConstants.CLIENT_LAST_NAME, clientLastName);            //Client's Last Name
                    sentIntent.putExtra(AppConstants.APPOINTMENT_STATUS, type);          //Appointment Status
                    sentIntent.putExtra(AppConstants.CLIENT_ID, bundle.getInt(AppConstants.CLIENT_ID, 0));         //Client's ID
                    sentIntent.putExtra(AppConstants.APPOINTMENT_DATE, bundle.getLong(AppConstants.APPOINTMENT_DATE, 0)); //Appointment Date & Time
                    sentIntent.putExtra(AppConstants.APPOINTMENT_ID, bundle.getInt(AppConstants.APPOINTMENT_ID, 0));      //Appointment's ID
                    // Stored before the trial advert is appended below, so the receiver gets the
                    // filled template without that extra line.
                    sentIntent.putExtra(AppConstants.TEMPLATE_BODY, smsBodyToSend);       //Template Body

                    // A fresh request code keeps this PendingIntent distinct from earlier ones
                    // aimed at the same receiver, so its extras are not mixed with a previous
                    // send's.
                    int timeCode = Utilities.newAlarmCode();
                    PendingIntent sentPI = PendingIntent.getBroadcast(this, timeCode, sentIntent,
                            PendingIntent.FLAG_ONE_SHOT);


                    // Users without a subscription get the advert appended only to the text
                    // actually sent.
                    if (!Utilities.isUserInSubscription()) {
                        smsBodyToSend = smsBodyToSend + "\n" + getString(R.string.sms_ad_for_trial_user);
                    }

                    try {

                        SmsManager sms = SmsManager.getDefault();
                        // divideMessage splits the text into pieces that each fit in one SMS. A
                        // short text gives a single part.
                        ArrayList<String> messageParts = sms.divideMessage(smsBodyToSend);  //Split the message into multiple parts
                        // sendMultipartTextMessage takes one sent-intent per part, so the same
                        // PendingIntent is listed once for each part.
                        for (int c = 0; c < messageParts.size(); c++) {
                            sentPendingIntents.add(c, sentPI);
                        }
                        // A null service-centre address uses the default centre. Null delivery
                        // intents mean no delivery reports are requested.
                        sms.sendMultipartTextMessage(clientMobileNumber, null, messageParts, sentPendingIntents, null);
                    } catch (Exception ex) {
                        // A send failure is only shown as a toast of the exception text, and the
                        // service still stops below.
                        Toast.makeText(this, ex.toString(), Toast.LENGTH_LONG).show();

                    }
                }

            }
        }

        // The SMS has been handed on, or nothing was to be sent, so the service is done.
        stopSelf(startId);
        return super.onStartCommand(intent, flags, startId);
    }
}
