/*
 * Screen for creating or editing a client: it checks the form, saves a Client through the database
 * adapter and, when wishes are enabled, schedules birthday and anniversary SMS reminders, each
 * with a matching alarm row and message history row. Form views, calendars and formatters live in
 * static fields set in onCreate, so the nested static dialog fragments for time, date and contact
 * choice can read and write them directly. Contact import runs from pickClientFromPhoneBook
 * through the permission check and picker to onActivityResult and contactPicked. contactPicked
 * fills the form itself or defers to ContactChoiceDialog when a contact has several numbers,
 * emails or addresses. A positive client id in the launch extras switches to edit mode, and saving
 * in that mode first tears down the client's existing event reminders.
 */
package bradafen.android.appointmentmanager;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import bradafen.android.appointmentmanager.adapters.AppointmentManagerDatabase;
import bradafen.android.appointmentmanager.dialogs.SubscribeNowDialog;
import bradafen.android.appointmentmanager.models.AppConstants;
import bradafen.android.appointmentmanager.models.Client;
import bradafen.android.appointmentmanager.models.ContactModel;
import bradafen.android.appointmentmanager.models.MessageHistory;
import bradafen.android.appointmentmanager.models.ReminderAlarm;
import bradafen.android.appointmentmanager.models.Utilities;
import bradafen.android.appointmentmanager.receivers.EventSMSAlarmReceiver;

public class AddEditClientActivity extends AppCompatActivity implements View.OnClickListener, SubscribeNowDialog.SubscribeListener {

    /**
     * Request code passed to startActivityForResult for the contact picker; onActivityResult only
     * acts on this code.
     */
    private static final int CONTACT_PICKER_RESULT = 1001;
    /**
     * Request code for the READ_CONTACTS runtime permission, matched in
     * onRequestPermissionsResult.
     */
    private static final int REQUEST_ID_READ_CONTACTS = 1;
    private static final int REQUEST_ID_SEND_SMS = 2;
    /**
     * Passed to TimePickerDialog as its 24-hour flag; onCreate derives it from the stored time
     * pattern.
     */
    private static boolean mIs24HourFormat;
    /**
     * Birthday picked in DatePickerFragment; the full millis is stored, but only its month and day
     * go into the wish reminder.
     */
    private static Calendar mBirthDayCalendar;
    private static Calendar mAnniversaryCalendar;
    /**
     * Shared clock time for both wishes; only hour and minute are used, and onCreate starts it at
     * 09:00.
     */
    private static Calendar mWishTimeCalendar;
    /**
     * Holds the wish check box and time, made visible once a birthday or anniversary date exists.
     */
    private static LinearLayout mWishLayout;
    private static CheckBox mWishCheckBox;
    private static TextView mWishTimeTextView;
    /**
     * Form fields are static so that setImportedContactInfo (also static) and the nested fragments
     * can write to them without an activity reference.
     */
    private static EditText mFirstNameBox;
    private static EditText mLastNameBox;
    private static EditText mMobileNumberBox;
    private static EditText mEmailBox;
    private static EditText mAddressBox;
    private static EditText mNoteBox;
    private static TextView mBirthdayTextView;
    private static TextView mAnniversaryTextView;
    /**
     * Builds the date labels from day and month only, e.g. "05 - March"; the year is not shown.
     */
    private static SimpleDateFormat mDayMonthFormatter;
    private static SimpleDateFormat mTimeFormatter;
    private static SharedPreferences mSharedPrefs;
    /**
     * Contact read from the phone book, shared with ContactChoiceDialog; reset to null before each
     * import and after the dialog applies a choice.
     */
    private static ContactModel mContactModel;
    private InputMethodManager mInputMethodManager;
    private AppointmentManagerDatabase mDbAdapter;
    /**
     * 0 means a new client; a positive id from the extras means the form edits that client.
     */
    private int mClientId = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_edit_client);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Static fields outlive the activity instance, so any contact left from an earlier screen
        // is dropped here.
        mContactModel = null;
        mSharedPrefs = AppController.getInstance().getPrefsManager();
        mInputMethodManager = AppController.getInstance().getInputManager();
        mDbAdapter = AppController.getInstance().getDbAdapter();

        // A pattern with the AM/PM marker 'a' means 12-hour display, e.g. the default "hh:mm a"
        // gives false; "HH:mm" gives true.
        String timeFormat = mSharedPrefs.getString(AppConstants.TIME_FORMAT, "hh:mm a");
        if (timeFormat.contains("a"))
            mIs24HourFormat = false;
        else
            mIs24HourFormat = true;

        mFirstNameBox = (EditText) findViewById(R.id.first_name);
        mLastNameBox = (EditText) findViewById(R.id.last_name);
        mMobileNumberBox = (EditText) findViewById(R.id.mobile);
        mEmailBox = (EditText) findViewById(R.id.email);
        mAddressBox = (EditText) findViewById(R.id.address);
        mNoteBox = (EditText) findViewById(R.id.note);

        mDayMonthFormatter = new SimpleDateFormat("dd - MMMM", Locale.getDefault());
        mTimeFormatter = AppController.getInstance().getUserTimeFormatter();

        // Starting dates for the pickers; the wish time is then pinned to 09:00 and shown through
        // the user's time formatter.
        mBirthDayCalendar = Utilities.getNormalizedDate();
        mAnniversaryCalendar = Utilities.getNormalizedDate();
        mWishTimeCalendar = Utilities.getNormalizedTime();
        mWishTimeCalendar.set(Calendar.HOUR_OF_DAY, 9);
        mWishTimeCalendar.set(Calendar.MINUTE, 0);

        mBirthdayTextView = (TextView) findViewById(R.id.birth_date);
        mAnniversaryTextView = (TextView) findViewById(R.id.anniversary_date);
        mWishLayout = (LinearLayout) findViewById(R.id.wishes_layout);
        mWishCheckBox = (CheckBox) findViewById(R.id.wish_check);
        mWishTimeTextView = (TextView) findViewById(R.id.wish_time);
        mWishTimeTextView.setText(mTimeFormatter.format(mWishTimeCalendar.getTime()));

        // All four views route to onClick, which switches on the view id.
        mBirthdayTextView.setOnClickListener(this);
        mAnniversaryTextView.setOnClickListener(this);
        mWishCheckBox.setOnClickListener(this);
        mWishTimeTextView.setOnClickListener(this);

        // Extras may carry a client id to edit and a flag asking to open the phone book straight
        // away.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            mClientId = bundle.getInt(AppConstants.CLIENT_ID, 0);

            if (bundle.getBoolean("pick_from_phonebook", false)) {
                pickClientFromPhoneBook();
            }
        }

        // Runs after any phone-book request has been started; a contact picked later arrives in
        // onActivityResult and overwrites name, number, email and address loaded here.
        if (mClientId > 0) {
            setTitle(R.string.title_edit_customer);
            getClientDetailsForEdit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.add_client_menu, menu);
        return true;
    }

    /**
     * Returns true for save, phone book and up navigation; any other item is left to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean returnVal = true;
        int id = item.getItemId();

        if (id == R.id.action_save) {
            validateAndSaveData();

        } else if (id == R.id.action_phonebook) {
            pickClientFromPhoneBook();

        } else if (id == android.R.id.home) {
            finish();

        } else {
            returnVal = super.onOptionsItemSelected(item);
        }
        return returnVal;
    }

    /**
     * Checks the form, builds a Client, adds or edits it, and on success replaces the client's
     * event reminders and finishes with RESULT_OK. On failure it stays open, with a field error or
     * a toast.
     */
    private void validateAndSaveData() {
        // hide the soft keyboard..
        View view = this.getCurrentFocus();
        if (view != null)
            mInputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);

        // Errors from an earlier attempt are cleared, so only the current first failure shows.
        mFirstNameBox.setError(null);
        mLastNameBox.setError(null);
        mMobileNumberBox.setError(null);
        mEmailBox.setError(null);

        boolean cancel = false;
        View focusView = null;

        // The checks form an else-if chain, so only the first failing field is flagged. For
        // example, an empty first name together with a bad email marks only the first name.
        if (TextUtils.isEmpty(mFirstNameBox.getText().toString().trim())) {
            mFirstNameBox.setError(getString(R.string.alert_first_name));
            focusView = mFirstNameBox;
            cancel = true;
        } else if (mMobileNumberBox.getText().toString().trim().length() > 0 && mMobileNumberBox.getText().toString().trim().length() < 8) {
            mMobileNumberBox.setError(getString(R.string.alert_mob_number));
            focusView = mMobileNumberBox;
            cancel = true;
        } else if (mEmailBox.getText().toString().trim().length() > 0 && !isEmailValid(mEmailBox.getText().toString().trim())) {
            mEmailBox.setError(getString(R.string.alert_email));
            focusView = mEmailBox;
            cancel = true;
        }

        // focusView is always set when cancel is true, so focus jumps to the flagged field.
        if (cancel) {
            focusView.requestFocus();
        } else {
            Client model = new Client();
            model.setFirstName(mFirstNameBox.getText().toString().trim());
            model.setLastName(mLastNameBox.getText().toString().trim());
            model.setMobileNumber(mMobileNumberBox.getText().toString().trim());
            model.setEmail(mEmailBox.getText().toString().trim());
            model.setAddress(mAddressBox.getText().toString().trim());
            model.setNote(mNoteBox.getText().toString().trim());
            model.setPhotoPath("");
            // 0 means no wish for that event; the reminder calls further down run only for
            // positive values.
            long birthDayWishTime = 0;
            long anniversaryWishTime = 0;

            // The label still holding the optional placeholder text means no date was picked, and
            // the date is stored as 0. getClientDetailsForEdit relies on the same rule, replacing
            // the label only for a non-zero date.
            if (!mBirthdayTextView.getText().toString().contains(getString(R.string.label_optional))) {
                model.setBirthDate(mBirthDayCalendar.getTimeInMillis());

                if (mWishCheckBox.isChecked()) {
                    // Set a reminder for this customer to send a birthday wish....
                    Calendar birthDayWishCal = Calendar.getInstance();
                    birthDayWishCal.setTimeInMillis(mWishTimeCalendar.getTimeInMillis());
                    birthDayWishCal.set(Calendar.MONTH, mBirthDayCalendar.get(Calendar.MONTH));
                    birthDayWishCal.set(Calendar.DAY_OF_MONTH, mBirthDayCalendar.get(Calendar.DAY_OF_MONTH));

                    // If the wish time has already passed this year,
                    // the reminder should be set for next year..
                    Calendar currentDateTime = Utilities.getNormalizedTime();

                    // The year comes from mWishTimeCalendar's millis. For example, with a 09:00
                    // wish, a 5 March birthday and now at 1 June of that year, the time is in the
                    // past, so the reminder moves to 5 March of the next year at 09:00.
                    if (birthDayWishCal.getTimeInMillis() < currentDateTime.getTimeInMillis())
                        birthDayWishCal.add(Calendar.YEAR, 1);

                    birthDayWishTime = birthDayWishCal.getTimeInMillis();
                }
            } else
                model.setBirthDate(0);

            if (!mAnniversaryTextView.getText().toString().contains(getString(R.string.label_optional))) {
                model.setAnniversaryDate(mAnniversaryCalendar.getTimeInMillis());

                if (mWishCheckBox.isChecked()) {
                    // Set a reminder for this customer to send an anniversary wish....
                    Calendar anniversaryWishCal = Calendar.getInstance();
                    anniversaryWishCal.setTimeInMillis(mWishTimeCalendar.getTimeInMillis());
                    anniversaryWishCal.set(Calendar.MONTH, mAnniversaryCalendar.get(Calendar.MONTH));
                    anniversaryWishCal.set(Calendar.DAY_OF_MONTH, mAnniversaryCalendar.get(Calendar.DAY_OF_MONTH));

                    // If the wish time has already passed this year,
                    // the reminder should be set for next year..
                    Calendar currentDateTime = Utilities.getNormalizedTime();

                    if (anniversaryWishCal.getTimeInMillis() < currentDateTime.getTimeInMillis())
                        anniversaryWishCal.add(Calendar.YEAR, 1);

                    anniversaryWishTime = anniversaryWishCal.getTimeInMillis();
                }
            } else
                model.setAnniversaryDate(0);

            // Same create/update stamp for both paths.
            model.setCreatedUpdatedDate(AppController.getInstance().getCurrentDateTime());

            // A positive value counts as success and is later cast to int and passed as the client
            // id for the reminders; -2 and -3 pick the duplicate messages below.
            long result;

            // Each write has its own open/close pair around the single adapter call.
            if (mClientId > 0) {
                model.setClientId(mClientId);
                mDbAdapter.open();
                result = mDbAdapter.editClient(model);
                mDbAdapter.close();

            } else {
                mDbAdapter.open();
                result = mDbAdapter.addClient(model);
                mDbAdapter.close();
            }

            // The adapter stays open through the cleanup and the reminder writes, since
            // setEventReminderSMSForCustomer uses it without opening it.
            if (result > 0) {
                mDbAdapter.open();

                // Editing removes every existing event SMS alarm of the client: each code's
                // message history row, then its scheduled reminder, then the alarm rows. Unticked
                // wishes are cleared this way, and saving again does not duplicate them. The codes
                // must be fetched before deleteClientEventAlarms runs.
                if (mClientId > 0) {
                    // Get all sms alarms for this client and deactivate them..
                    // and delete data from database..
                    ArrayList<Integer> smsAlarmCodes = mDbAdapter.getEventSMSAlarmsCodesOfClient(mClientId);

                    for (int code : smsAlarmCodes) {
                        mDbAdapter.deleteMessageHistoryByCode(code);
                        Utilities.deactivateReminder(this, code, EventSMSAlarmReceiver.class);
                    }

                    mDbAdapter.deleteClientEventAlarms(mClientId);
                }

                // Event id 1 marks a birthday and 2 an anniversary; setEventReminderSMSForCustomer
                // maps them to message types 5 and 6.
                if (birthDayWishTime > 0)
                    setEventReminderSMSForCustomer((int) result, birthDayWishTime, model.getBirthDate(), 1);

                if (anniversaryWishTime > 0)
                    setEventReminderSMSForCustomer((int) result, anniversaryWishTime, model.getAnniversaryDate(), 2);

                mDbAdapter.close();
                // Tells the caller that client data changed.
                setResult(Activity.RESULT_OK);
                finish();

            } else {
                if (result == -2)
                    Toast.makeText(this, R.string.alert_number_exist, Toast.LENGTH_LONG).show();

                else if (result == -3)
                    Toast.makeText(this, R.string.alert_name_exist, Toast.LENGTH_LONG).show();

                else
                    Toast.makeText(this, R.string.alert_failed, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Package-private; a partial match is not enough because matches() tests the whole string.
     */
    boolean isEmailValid(CharSequence email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Needs mDbAdapter already open. It writes the alarm row, schedules the reminder through
     * Utilities, then records a message history row under the same alarm code. Event reminders
     * carry appointment id 0, and the history row stores the event date next to the alarm time.
     */
    private void setEventReminderSMSForCustomer(int clientId, long eventReminderTime, long eventTime, int eventId) {
        ReminderAlarm reminderModel = new ReminderAlarm();
        reminderModel.setAppointmentId(0);
        reminderModel.setClientId(clientId);
        reminderModel.setAlarmTime(eventReminderTime);
        reminderModel.setEventId(eventId);
        // Each alarm gets a code of its own from Utilities.newAlarmCode(). The same code ties
        // together the alarm row, the scheduled reminder and the message history row,
        // and it is what the edit path uses to cancel them.
        reminderModel.setAlarmCode(Utilities.newAlarmCode());

        mDbAdapter.addEventSMSAlarm(reminderModel);
        Utilities.setCustomerEventSMSReminder(this, reminderModel);

        MessageHistory messageHistory = new MessageHistory();
        messageHistory.setAlarmCode(reminderModel.getAlarmCode());
        messageHistory.setAlarmTime(reminderModel.getAlarmTime());
        messageHistory.setClientId(clientId);
        messageHistory.setAppointmentOrEventTime(eventTime);

        // 5 = birthday wish, 6 = anniversary wish
        int messageType = 5;
        // Any event id above 1 counts as an anniversary, so 1 gives type 5 and 2 gives type 6.
        if (eventId > 1)
            messageType = 6;

        messageHistory.setMessageType(messageType);
        messageHistory.setMessageStatus(2);
        messageHistory.setStatusCause("");
        messageHistory.setAppointmentId(0);
        messageHistory.setSmsBody("");
        mDbAdapter.addMessageHistory(messageHistory);
    }

    // Pick up contact details from phone book..............
    private void pickClientFromPhoneBook() {
        // Drops any earlier import so a stale model never reaches ContactChoiceDialog.
        mContactModel = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int permissionReadContacts = ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_CONTACTS);

            if (permissionReadContacts != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.READ_CONTACTS)) {
                    // redirect to permission setting page..
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", getPackageName(), null));
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);

                } else {
                    ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.READ_CONTACTS}, REQUEST_ID_READ_CONTACTS);
                }

            } else {
                Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                startActivityForResult(intent, CONTACT_PICKER_RESULT);
            }

        } else {
            Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
            startActivityForResult(intent, CONTACT_PICKER_RESULT);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Only the contacts request is handled; an empty grantResults array, as on a cancelled
        // request, counts as denied.
        switch (requestCode) {
            case REQUEST_ID_READ_CONTACTS: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                    startActivityForResult(intent, CONTACT_PICKER_RESULT);

                } else {
                    Toast.makeText(this, R.string.alert_permission_not_granted, Toast.LENGTH_LONG).show();
                }
                break;
            }
        }
    }

    /**
     * Reads the picked contact's name, then its phone, email and postal rows by contact id,
     * collecting unique values into mContactModel. The locals end up holding the last row read.
     * They are used only when no list has more than one entry. An exception shows a toast, and the
     * method goes on with whatever was collected.
     */
    @SuppressLint("NewApi")
    private void contactPicked(Intent data) {
        String contactName = "";
        String contactNumber = "";
        String contactEmail = "";
        String contactAddress = "";
        mContactModel = new ContactModel();

        ContentResolver cr = getContentResolver();
        try {
            // getData() method will have the Content Uri of the selected contact
            Uri uri = data.getData();
            //Query the content uri
            Cursor cur = getContentResolver().query(uri, null, null, null, null);

            if (cur.moveToFirst()) {
                // retrieve the contact id
                String id = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));

                //Get contact name
                contactName = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                contactName = contactName.trim();
                mContactModel.setContactName(contactName);

                //Get contact number
                Cursor pCur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{id}, null);
                while (pCur.moveToNext()) {
                    contactNumber = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                    // Removing all whitespace lets "+1 555 0100" and "+15550100" count as the same
                    // number in the check below.
                    contactNumber = contactNumber.replaceAll("\\s+", "");

                    if (!mContactModel.getContactNumberList().contains(contactNumber))
                        mContactModel.setContactNumber(contactNumber);
                }
                pCur.close();

                //Get contact email
                Cursor emailCur = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null, ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", new String[]{id}, null);
                while (emailCur.moveToNext()) {
                    contactEmail = emailCur.getString(emailCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
                    contactEmail = contactEmail.trim();

                    if (!mContactModel.getEmailIdsList().contains(contactEmail))
                        mContactModel.setEmailId(contactEmail);
                }
                emailCur.close();

                //Get contact address
                Cursor addrCur = getContentResolver().query(ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_URI, null, ContactsContract.CommonDataKinds.StructuredPostal.CONTACT_ID + " = ?", new String[]{id}, null);
                while (addrCur.moveToNext()) {
                    // Address parts are joined with ", " in street, city, region, postcode,
                    // country order, skipping null parts. For example, "12 Main St, Springfield,
                    // 62701". Each row starts a new address.
                    contactAddress = "";
                    String tempAddress = addrCur.getString(addrCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.STREET));
                    if (tempAddress != null)
                        contactAddress = tempAddress;

                    tempAddress = addrCur.getString(addrCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.CITY));
                    if (tempAddress != null)
                        contactAddress += ", " + tempAddress;

                    tempAddress = addrCur.getString(addrCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.REGION));
                    if (tempAddress != null)
                        contactAddress += ", " + tempAddress;

                    tempAddress = addrCur.getString(addrCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE));
                    if (tempAddress != null)
                        contactAddress += ", " + tempAddress;

                    tempAddress = addrCur.getString(addrCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY));
                    if (tempAddress != null)
                        contactAddress += ", " + tempAddress;

                    contactAddress = contactAddress.trim();

                    if (!mContactModel.getAddressList().contains(contactAddress))
                        mContactModel.setAddress(contactAddress);
                }
                addrCur.close();
            }
            cur.close();
        } catch (Exception e) {
            Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
        }

        // With no more than one value in each list, the last values read fill the form directly,
        // an empty list leaving "". Otherwise the user chooses in ContactChoiceDialog, which reads
        // the static mContactModel.
        if (mContactModel.getContactNumberList().size() <= 1 && mContactModel.getEmailIdsList().size() <= 1
                && mContactModel.getAddressList().size() <= 1) {
            setImportedContactInfo(contactName, contactNumber, contactEmail, contactAddress);

        } else {
            ContactChoiceDialog mContactChoiceDialog = new ContactChoiceDialog();
            mContactChoiceDialog.show(getSupportFragmentManager(), "choose_info_dialog");
        }
    }

    /**
     * Static so ContactChoiceDialog can call it. Name, email and address are cleared first, while
     * the mobile field and the note are only overwritten or left alone. The name is split on
     * single spaces. Two parts give first and last name. Three or more put the first two words in
     * the first name and the last word in the last name, so "Mary Ann Lee Smith" gives "Mary Ann"
     * and "Smith". One part fills only the first name.
     */
    private static void setImportedContactInfo(String contactName, String contactNumber, String contactEmail, String contactAddress) {
        mFirstNameBox.setText("");
        mLastNameBox.setText("");
        mEmailBox.setText("");
        mAddressBox.setText("");

        String[] contactArray = contactName.split(" ");
        if (contactArray != null && contactArray.length > 0) {
            if (contactArray.length == 2) {
                mFirstNameBox.setText(contactArray[0]);
                mLastNameBox.setText(contactArray[1]);

            } else if (contactArray.length > 2) {
                mFirstNameBox.setText(contactArray[0] + " " + contactArray[1]);
                mLastNameBox.setText(contactArray[contactArray.length - 1]);

            } else {
                mFirstNameBox.setText(contactArray[0]);
            }
        }

        mMobileNumberBox.setText(contactNumber);
        mEmailBox.setText(contactEmail);
        mAddressBox.setText(contactAddress);
    }

    /**
     * Any non-OK result, whatever the request code, shows "Cancelled"; an OK result acts only for
     * the contact picker.
     */
    @Override
    @SuppressLint("NewApi")
    protected void onActivityResult(int reqCode, int resultCode, Intent data) {
        super.onActivityResult(reqCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK) {
            switch (reqCode) {
                case CONTACT_PICKER_RESULT:
                    if (data != null) {
                        contactPicked(data);

                    } else {
                        Toast.makeText(this, "Data is empty!", Toast.LENGTH_LONG).show();
                    }
                    break;
            }
        } else {
            Toast.makeText(this, "Cancelled", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Fills the form from the stored row by column name. Dates of 0 leave the optional placeholder
     * labels in place, which validateAndSaveData reads as no date.
     */
    private void getClientDetailsForEdit() {
        mDbAdapter.open();
        Cursor cursor = mDbAdapter.getClientDetails(mClientId);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                mFirstNameBox.setText(cursor.getString(cursor.getColumnIndex("firstName")));
                mLastNameBox.setText(cursor.getString(cursor.getColumnIndex("lastName")));
                mMobileNumberBox.setText(cursor.getString(cursor.getColumnIndex("mobileNumber")));
                mEmailBox.setText(cursor.getString(cursor.getColumnIndex("email")));
                mAddressBox.setText(cursor.getString(cursor.getColumnIndex("address")));
                mNoteBox.setText(cursor.getString(cursor.getColumnIndex("note")));

                long birthday = cursor.getLong(cursor.getColumnIndex("birthDate"));
                long anniversary = cursor.getLong(cursor.getColumnIndex("anniversaryDate"));

                if (birthday > 0) {
                    mBirthDayCalendar.setTimeInMillis(birthday);
                    mBirthdayTextView.setText(getString(R.string.label_birthday_on) + mDayMonthFormatter.format(birthday));
                }
                if (anniversary > 0) {
                    mAnniversaryCalendar.setTimeInMillis(anniversary);
                    mAnniversaryTextView.setText(getString(R.string.label_anniversary_on) + mDayMonthFormatter.format(anniversary));
                }
                // With a date stored, the wish options show. Wishes already set come back
                // checked at their clock time, so that saving schedules them again.
                if (birthday > 0 || anniversary > 0)
                    mWishLayout.setVisibility(View.VISIBLE);
                // Only the first alarm row is read, and just its hour and minute are copied,
                // because both wishes share one clock time.
                Cursor wishCursor = mDbAdapter.getEventSMSAlarmOfClient(mClientId);
                if (wishCursor != null) {
                    if (wishCursor.moveToFirst()) {
                        Calendar wishTime = Calendar.getInstance();
                        wishTime.setTimeInMillis(wishCursor.getLong(wishCursor.getColumnIndex("alarmTime")));
                        mWishTimeCalendar.set(Calendar.HOUR_OF_DAY, wishTime.get(Calendar.HOUR_OF_DAY));
                        mWishTimeCalendar.set(Calendar.MINUTE, wishTime.get(Calendar.MINUTE));
                        mWishTimeTextView.setText(mTimeFormatter.format(mWishTimeCalendar.getTime()));
                        mWishCheckBox.setChecked(true);
                    }
                    wishCursor.close();
                }
            }
            if (!cursor.isClosed())
                cursor.close();
        }
    }

    @Override
    public void onClick(View view) {
        // Both date labels open the same DatePickerFragment; the "birthday" argument picks which
        // calendar it edits.
        switch (view.getId()) {
            case R.id.birth_date:
                DatePickerFragment datePicker = new DatePickerFragment();
                Bundle bundleBirth = new Bundle();
                bundleBirth.putBoolean("birthday", true);
                datePicker.setArguments(bundleBirth);
                datePicker.show(getSupportFragmentManager(), "date_picker");
                break;

            case R.id.anniversary_date:
                DatePickerFragment timePicker = new DatePickerFragment();
                Bundle bundleAnni = new Bundle();
                bundleAnni.putBoolean("birthday", false);
                timePicker.setArguments(bundleAnni);
                timePicker.show(getSupportFragmentManager(), "date_picker");
                break;

            case R.id.wish_check:
                // Ticking without a subscription is undone at once and the subscribe dialog opens
                // instead; unticking is always allowed.
                if (mWishCheckBox.isChecked() && !Utilities.isUserInSubscription()) {
                    mWishCheckBox.setChecked(false);
                    SubscribeNowDialog subscribeNowDialog = new SubscribeNowDialog();
                    subscribeNowDialog.show(getSupportFragmentManager(), "subscribe_dialog");
                }
                break;

            case R.id.wish_time:
                TimePickerFragment pickerFragment = new TimePickerFragment();
                pickerFragment.show(getSupportFragmentManager(), "time_picker");
                break;
        }
    }

    /**
     * Called through SubscribeNowDialog.SubscribeListener when the user chooses to subscribe.
     */
    @Override
    public void onTapSubscribeNow() {
        startActivity(new Intent(this, PremiumDetailsActivity.class));
    }


    // Nested Custom TimePicker Class......................
    public static class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {

        /**
         * Opens at the current wish hour and minute, in 12- or 24-hour mode as set in onCreate.
         */
        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return new TimePickerDialog(getActivity(), this, mWishTimeCalendar.get(Calendar.HOUR_OF_DAY), mWishTimeCalendar.get(Calendar.MINUTE), mIs24HourFormat);
        }

        /**
         * Updates the shared wish time and its label. For a subscriber, picking a time also ticks
         * the wish box, so the choice takes effect on save.
         */
        @Override
        public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
            mWishTimeCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
            mWishTimeCalendar.set(Calendar.MINUTE, minute);
            mWishTimeTextView.setText(mTimeFormatter.format(mWishTimeCalendar.getTime()));

            if (Utilities.isUserInSubscription())
                mWishCheckBox.setChecked(true);
        }
    }


    // Nested Custom DatePicker Class......................
    public static class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

        // true when picking the birth date, false for the anniversary date
        private boolean mIsThisBirthDate;

        /**
         * The argument defaults to true, so a missing bundle value edits the birthday.
         * mIsThisBirthDate is set here and read in onDateSet.
         */
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            mIsThisBirthDate = getArguments().getBoolean("birthday", true);
            int year;
            int month;
            int day;

            if (mIsThisBirthDate) {
                year = mBirthDayCalendar.get(Calendar.YEAR);
                month = mBirthDayCalendar.get(Calendar.MONTH);
                day = mBirthDayCalendar.get(Calendar.DAY_OF_MONTH);

            } else {
                year = mAnniversaryCalendar.get(Calendar.YEAR);
                month = mAnniversaryCalendar.get(Calendar.MONTH);
                day = mAnniversaryCalendar.get(Calendar.DAY_OF_MONTH);
            }

            // Create a new instance of DatePickerDialog and return it
            return new DatePickerDialog(getActivity(), this, year, month, day);
        }

        /**
         * The month arrives 0-based, as Calendar.MONTH uses, so it is stored unchanged. Setting
         * any date shows the wish options.
         */
        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            if (mIsThisBirthDate) {
                mBirthDayCalendar.set(Calendar.DAY_OF_MONTH, day);
                mBirthDayCalendar.set(Calendar.MONTH, month);
                mBirthDayCalendar.set(Calendar.YEAR, year);
                mBirthdayTextView.setText(getString(R.string.label_birthday_on) + mDayMonthFormatter.format(mBirthDayCalendar.getTime()));

            } else {
                mAnniversaryCalendar.set(Calendar.DAY_OF_MONTH, day);
                mAnniversaryCalendar.set(Calendar.MONTH, month);
                mAnniversaryCalendar.set(Calendar.YEAR, year);
                mAnniversaryTextView.setText(getString(R.string.label_anniversary_on) + mDayMonthFormatter.format(mAnniversaryCalendar.getTime()));
            }
            mWishLayout.setVisibility(View.VISIBLE);
        }
    }


    // Pick up contact Info ......................
    public static class ContactChoiceDialog extends DialogFragment {
        /**
         * Kept as fields so the Ok handler in onStart can read each list's checked position.
         */
        private TextView mHeaderNumber;
        private TextView mHeaderEmail;
        private TextView mHeaderAddress;
        private ListView mNumberListView;
        private ListView mEmailListView;
        private ListView mAddressListView;

        @SuppressLint("InflateParams")
        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Each section appears only when its list is non-empty, and its first entry is
            // pre-checked so Ok always has a default.
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setIcon(R.mipmap.ic_launcher);

            LayoutInflater inflater = getActivity().getLayoutInflater();
            View rootView = inflater.inflate(R.layout.choose_contact_info_layout, null);

            builder.setTitle(mContactModel.getContactName());
            mNumberListView = (ListView) rootView.findViewById(R.id.listview_number);
            mEmailListView = (ListView) rootView.findViewById(R.id.listview_email);
            mAddressListView = (ListView) rootView.findViewById(R.id.listview_address);
            mHeaderNumber = (TextView) rootView.findViewById(R.id.header_number);
            mHeaderEmail = (TextView) rootView.findViewById(R.id.header_email);
            mHeaderAddress = (TextView) rootView.findViewById(R.id.header_address);

            if (mContactModel.getContactNumberList().size() > 0) {
                mHeaderNumber.setVisibility(View.VISIBLE);
                ArrayAdapter<String> adapter1 = new ArrayAdapter<>(getActivity(), R.layout.choose_list_item, R.id.text_item, mContactModel.getContactNumberList());
                mNumberListView.setAdapter(adapter1);
                mNumberListView.setItemChecked(0, true);
            }

            if (mContactModel.getEmailIdsList().size() > 0) {
                mHeaderEmail.setVisibility(View.VISIBLE);
                ArrayAdapter<String> adapter2 = new ArrayAdapter<>(getActivity(), R.layout.choose_list_item, R.id.text_item, mContactModel.getEmailIdsList());
                mEmailListView.setAdapter(adapter2);
                mEmailListView.setItemChecked(0, true);
            }

            if (mContactModel.getAddressList().size() > 0) {
                mHeaderAddress.setVisibility(View.VISIBLE);
                ArrayAdapter<String> adapter3 = new ArrayAdapter<>(getActivity(), R.layout.choose_list_item, R.id.text_item, mContactModel.getAddressList());
                mAddressListView.setAdapter(adapter3);
                mAddressListView.setItemChecked(0, true);
            }

            builder.setView(rootView);
            // The null listener is replaced in onStart, where the button exists.
            builder.setPositiveButton("Ok", null);
            return builder.create();
        }

        /**
         * AlertDialog buttons are only available once the dialog is shown, which is why the Ok
         * handler is attached here. The dialog cannot be cancelled, so Ok is the only way out, and
         * the handler dismisses it itself.
         */
        @Override
        public void onStart() {
            super.onStart();
            AlertDialog dialog = (AlertDialog) getDialog();
            dialog.setCancelable(false);
            if (dialog != null) {
                Button positive = dialog.getButton(Dialog.BUTTON_POSITIVE);
                positive.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String contactNumber = "";
                        String contactEmail = "";
                        String contactAddress = "";
                        // Lists left empty keep "" for their field, matching the direct path in
                        // contactPicked.
                        String contactName = mContactModel.getContactName();

                        if (mContactModel.getContactNumberList().size() > 0)
                            contactNumber = mContactModel.getContactNumberList().get(mNumberListView.getCheckedItemPosition());

                        if (mContactModel.getEmailIdsList().size() > 0)
                            contactEmail = mContactModel.getEmailIdsList().get(mEmailListView.getCheckedItemPosition());

                        if (mContactModel.getAddressList().size() > 0)
                            contactAddress = mContactModel.getAddressList().get(mAddressListView.getCheckedItemPosition());

                        setImportedContactInfo(contactName, contactNumber, contactEmail, contactAddress);
                        // The shared model is cleared once applied, so a later dialog cannot reuse
                        // it.
                        mContactModel = null;
                        ContactChoiceDialog.this.dismiss();
                    }
                });
            }
        }
    }
}
