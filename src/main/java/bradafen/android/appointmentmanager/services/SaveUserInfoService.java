/*
 * Registers the user's stored profile with a remote SOAP service in the background and saves the
 * returned numeric id in shared preferences. A start request launches a RegisterAsyncTask unless
 * the static mRunning flag shows one is already under way. The task reads the profile fields from
 * preferences and calls registerUser off the main thread. In onPostExecute it writes the id under
 * user_id_new_off when the id is positive. mRunning is set when a task is built and cleared when
 * that task finishes or the service is destroyed.
 */
package bradafen.android.appointmentmanager.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.IBinder;
import android.support.annotation.Nullable;

import bradafen.android.appointmentmanager.AppController;
import bradafen.android.appointmentmanager.models.AppConstants;
import bradafen.android.appointmentmanager.models.Utilities;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * A started, unbound service: onBind returns null, so other components reach it only through
 * startService.
 */
public class SaveUserInfoService extends Service {
    private static final String NAMESPACE = "http://vendor.example/";
    public static final String METHOD_REGISTER_USER = "RegisterOfflineUser";
    /**
     * Static and public, so it is shared by every instance and readable from elsewhere. It is true
     * from the moment a task is constructed until that task finishes or the service is destroyed.
     */
    public static boolean mRunning = false;

    public SaveUserInfoService() {
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent starts nothing.
        if (intent != null) {
            // Keeps a second registration from starting while one is in flight. A start request
            // made during that time is dropped, not queued.
            if (!mRunning) {
                new RegisterAsyncTask(this).execute();
            }
        }

        // With START_NOT_STICKY the system does not recreate the service after its process is
        // killed, so an interrupted registration waits for the next explicit start.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the flag so a later start can register again, even if a task never reached
        // onPostExecute.
        mRunning = false;
    }

    /**
     * Sends the ten profile values in one SOAP call and returns the server's reply as text. It
     * returns "0" when the call fails or the reply is null, and callers treat "0" as no id.
     */
    public String registerUser(String serviceUrl, String first_name, String last_name, String emailId,
                               String contact_number, String companyName, String nature_of_business,
                               String time_zone, String push_notificationId, String deviceFlag, String ipAddress) {
        String userId = "0";
        String SOAP_ACTION = "http://vendor.example/RegisterOfflineUser";

        // Each property name below is the remote method's parameter name, and its value is the
        // matching argument passed in.
        SoapObject request = new SoapObject(NAMESPACE, METHOD_REGISTER_USER);
        PropertyInfo property = new PropertyInfo();
        property.setName("FirstName");
        property.setValue(first_name);
        request.addProperty(property);

        property = new PropertyInfo();
        property.setName("LastName");
        property.setValue(last_name);
        request.addProperty(property);

        property = new PropertyInfo();
        property.setName("Email");
        property.setValue(emailId);
        request.addProperty(property);

        property = new PropertyInfo();
        property.setName("ContactNo");
        property.setValue(contact_number);
        request.addProperty(property);

        property = new PropertyInfo();
        property.setName("CompanyName");
        property.setValue(companyName);
        request.addProperty(property);

        property = new PropertyInfo();
        property.setName("NatureOfBusiness");
        property.setValue(nature_of_business);
        request.addProperty(property);

        property = new PropertyInfo();
        property.setName("TimeZone");
        property.setValue(time_zone);
        request.addProperty(property);

        property = new PropertyInfo();
        property.setName("PushNotificationId");
        property.setValue(push_notificationId);
        request.addProperty(property);

        property = new PropertyInfo();
        property.setName("DeviceFlag");
        property.setValue(deviceFlag);
        request.addProperty(property);

        property = new PropertyInfo();
        property.setName("IPAddress");
        property.setValue(ipAddress);
        request.addProperty(property);

        // Builds a SOAP 1.1 envelope. The dotNet flag makes ksoap2 serialize the request in the
        // style .NET services expect.
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.dotNet = true;
        envelope.setOutputSoapObject(request);
        // The timeout comes from AppConstants.SERVICE_TIMEOUT and is in milliseconds, as
        // HttpTransportSE takes it.
        HttpTransportSE androidHttpTransport = new HttpTransportSE(serviceUrl, AppConstants.SERVICE_TIMEOUT);

        try {
            // A blocking network call, so it must run off the main thread, as it does from
            // doInBackground.
            androidHttpTransport.call(SOAP_ACTION, envelope);
            // The reply is expected to be a single primitive value. Any other reply shape fails
            // the cast and falls into the catch.
            SoapPrimitive resultsRequestSOAP = (SoapPrimitive) envelope.getResponse();
            if (resultsRequestSOAP != null) {
                userId = resultsRequestSOAP.toString();
            }
        } catch (Exception e) {
        }
        // Any transport, parsing or cast error lands in the empty catch and leaves the result at
        // "0".
        return userId;
    }

    /**
     * An inner, non-static class, so it calls registerUser on the enclosing service and shares the
     * static flag.
     */
    public class RegisterAsyncTask extends AsyncTask<Void, Void, String> {

        /**
         * Starts at "0" so onPostExecute still parses a value when the device was offline and no
         * call was made.
         */
        private String mUserId = "0";
        private Context mContext;
        SharedPreferences mSharedPrefs;
        public RegisterAsyncTask(Context context) {
            // Set on the thread that constructs the task, before execute runs, so the check in
            // onStartCommand sees it immediately.
            mRunning = true;
            mContext = context;
        }

        @Override
        protected String doInBackground(Void... params) {

            // When the device is offline, no request is made and preferences are not read.
            if (Utilities.isDeviceOnline(mContext)) {
                // The endpoint is fixed here, not taken from settings.
                String serviceUrl = "https://offline.appointments.example/Service.svc";
                mSharedPrefs = AppController.getInstance().getPrefsManager();
                mUserId = registerUser(serviceUrl,
                        mSharedPrefs.getString("user_first_name", ""),
                        mSharedPrefs.getString("user_last_name", ""),
                        mSharedPrefs.getString("user_email_id", ""),
                        mSharedPrefs.getString("user_phone_number", ""),
                        mSharedPrefs.getString("user_company_name", ""),
                        mSharedPrefs.getString("user_nature_of_business", ""),
                        mSharedPrefs.getString("user_new_time_zone", ""),
                        mSharedPrefs.getString("user_fcm_id", ""),
                        "Android",
                        mSharedPrefs.getString("user_device_IP_address", "")
                );
            }
            // The result travels through the mUserId field, not the return value, so onPostExecute
            // ignores its parameter.
            return null;
        }

        @Override
        protected void onPostExecute(String output) {
            mRunning = false;
            // The reply is read as a decimal integer. For example, "1234" stores 1234, while a
            // failed call gives 0 and stores nothing.
            int userId = Integer.parseInt(mUserId);
            // Null only after an offline run. That run and a failed call both leave any previously
            // stored id untouched.
            if(mSharedPrefs!=null && userId > 0) {
                SharedPreferences.Editor edit = mSharedPrefs.edit();
                edit.putInt("user_id_new_off", userId);
                edit.apply();
            }
        }

    }
}
