/*
 * Lets the user create a new appointment, or edit, complete or cancel an existing one, with
 * optional repeated dates and an optional follow-up ("next") appointment. onCreate wires the views
 * and reads settings, then either loads the row for a positive appointment id from the intent or
 * fills the form from the intent's extras. Picker screens report back through onActivityResult by
 * request code, and each result rewrites the single shared mAppointmentToSave. Choosing a repeat
 * criteria and a count starts a background task that steps the date forward, checks each date
 * against working hours, breaks and booked slots, and adds one tagged row per date. Saving writes
 * the appointment, its repeats, client links, calendar-sync rows and SMS alarms, starts the SMS
 * services, then stores the next appointment the same way; static fields let the static dialog
 * fragments reach the live activity.
 */
package bradafen.android.appointmentmanager;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import bradafen.android.appointmentmanager.adapters.AppointmentManagerDatabase;
import bradafen.android.appointmentmanager.dialogs.SubscribeNowDialog;
import bradafen.android.appointmentmanager.models.AppConstants;
import bradafen.android.appointmentmanager.models.Appointment;
import bradafen.android.appointmentmanager.models.MessageHistory;
import bradafen.android.appointmentmanager.models.ReminderAlarm;
import bradafen.android.appointmentmanager.models.RepeatAppointment;
import bradafen.android.appointmentmanager.models.Slot;
import bradafen.android.appointmentmanager.models.Utilities;
import bradafen.android.appointmentmanager.models.WeekDay;
import bradafen.android.appointmentmanager.receivers.SMSAlarmReceiver;
import bradafen.android.appointmentmanager.services.SendCompletedOrCancelledSMSService;
import bradafen.android.appointmentmanager.services.SendConfirmationSMSService;

/**
 * Add or edit appointment details.
 */

public class AddEditAppointmentActivity extends AppCompatActivity implements RadioGroup.OnCheckedChangeListener, CompoundButton.OnCheckedChangeListener, View.OnClickListener, SubscribeNowDialog.SubscribeListener, AdapterView.OnItemSelectedListener
{
	/**
	 * Request code passed to ActivityCompat.requestPermissions in
	 * checkIsUserAllowedToModifySMSSetting and matched again in onRequestPermissionsResult, so
	 * both places must use this same value.
	 */
	private static final int REQUEST_ID_SEND_SMS = 1;
	/**
	 * Database adapter shared through AppController; every use is wrapped in open()/close(), and
	 * the repeat-date tasks keep it open from onPreExecute until onPostExecute.
	 */
	private AppointmentManagerDatabase mDbAdapter;
	/**
	 * The one model the whole screen edits: it holds the current appointment's fields and, in
	 * parallel, the "next" fields (next service id, name, duration, date and time) for the
	 * follow-up appointment. On save, the next values are copied over the current ones before the
	 * follow-up is inserted.
	 */
	private Appointment mAppointmentToSave;
	private TextView mServiceView;
	/**
	 * Rename link shown only when the service is the 'Other' service; tapping it opens
	 * ChangeServiceNameDialogFragment with isNext false. The next-appointment link opens the same
	 * dialog with isNext true.
	 */
	private TextView mChangeServiceNameView;
	private TextView mNextChangeServiceNameView;

	private TextView mNextServiceView;
	private TextView mCustomerNameView;
	private TextView mMobileNumberView;
	private TextView mAppointmentDateView;
	private TextView mAppointmentTimeView;
	private TextView mNextAppointmentDateView;
	private TextView mNextAppointmentTimeView;
	private EditText mNoteBox;
	private EditText mNextNoteBox;
	private RadioGroup mStatusRadioGroup;
	private RelativeLayout mStatusLayout;
	private EditText mCompletedNoteBox;
	private EditText mBillAmountBox;
	private LinearLayout mBillingLayout;
	private LinearLayout mNextAppointmentLayout;
	private CheckBox mNextAppointmentCheckBox;
	private CheckBox mRepeatCheckbox;
	private CheckBox mNextRepeatCheckbox;
	private LinearLayout mRepeatCriteriaLayout;
	private LinearLayout mNextRepeatCriteriaLayout;
	/**
	 * Holds one inflated row per generated repeat date, each row tagged with its
	 * RepeatAppointment; the save path reads these tags. Static so the static
	 * DeleteRepeatedDateDialogFragment can remove rows from it.
	 */
	private static ViewGroup mRepeatedDatesContainer;
	private static ViewGroup mNextRepeatedDatesContainer;
	// The searches for repeat dates that are running, so that a new choice can cancel them.
	private GenerateRepeatAppointmentsAsync mRepeatTask;
	private GenerateNextRepeatAppointmentsAsync mNextRepeatTask;
	/**
	 * Repeat spinners: position 0 is a placeholder; positions above 0 are passed straight to the
	 * repeat task as criteria code and as repeat count. Static so the delete dialog can reset them
	 * to 0 when the last row is removed.
	 */
	private static Spinner mRepeatCriteriaSpinner;
	private static Spinner mNextRepeatCriteriaSpinner;
	private static Spinner mRepeatCountSpinner;
	private static Spinner mNextRepeatCountSpinner;
	private SharedPreferences mSharedPrefs;
	/**
	 * mDayDateFormatter and mTimeFormatter parse and build the date and time strings exchanged
	 * with the picker screens; the mUser formatters are used only for what the user sees;
	 * mRepeatDateTimeFormatter labels repeat rows and is also the basis of the duplicate-date
	 * check.
	 */
	private SimpleDateFormat mDayDateFormatter;
	private SimpleDateFormat mTimeFormatter;
	private SimpleDateFormat mDateFormatter;
	private SimpleDateFormat mRepeatDateTimeFormatter;
	private SimpleDateFormat mDayNameFormatter;
	/**
	 * The repeat row the user last tapped, either to pick a new date for it (results 401 and 402)
	 * or to delete it. Set in the row's click handlers and cleared once the result is handled or
	 * the delete dialog is dismissed.
	 */
	private static View mRepeatedAppointmentView;
	/**
	 * The current activity instance, stored in onCreate so the static
	 * ChangeServiceNameDialogFragment can read and update mAppointmentToSave and the service
	 * views.
	 */
	private static AddEditAppointmentActivity mThisObject;
	private CheckBox mSMSConfirmation_checkbox;
	private CheckBox mSMS_alarm_1_checkbox;
	private CheckBox mSMS_alarm_2_checkbox;
	private CheckBox mSMS_alarm_3_checkbox;

	private CheckBox mSMS_alarm_fixed_time_checkbox;
	private CheckBox mNextSMSConfirmation_checkbox;
	private CheckBox mNextSMS_alarm_1_checkbox;
	private CheckBox mNextSMS_alarm_2_checkbox;

	private CheckBox mNextSMS_alarm_3_checkbox;
	private CheckBox mNextSMS_alarm_fixed_time_checkbox;
	private CheckBox mCompletedOrCancelledSMSCheckBox;
	private CheckBox mInvoiceCheckBox;
	/**
	 * Code of the checkbox that started the last SMS permission check: 1 confirmation, 2
	 * fixed-time reminder, 3 to 5 reminders 1 to 3, 6 completed/cancelled SMS, 7 to 11 the same
	 * boxes for the next appointment. It lets a denied request uncheck exactly that box and a
	 * granted one re-check it.
	 */
	private int mCheckPermissionForConfirmationSMS = 0;
	/**
	 * A booked interval blocks a repeat date only when its bookedCount has reached this limit; the
	 * value is replaced from preferences in onCreate.
	 */
	private int mBookingLimitPerSlot = 1;
	/**
	 * Formatters for the dates and times shown to the user, distinct from the formatters used for
	 * the strings passed between screens.
	 */
	private SimpleDateFormat mUserDateFormatter;
	private SimpleDateFormat mUserTimeFormatter;


	/**
	 * Builds the form in a fixed order: find the views and attach listeners, read preferences to
	 * decide which SMS options appear, then load the appointment. The next-appointment repeat
	 * views are wired only in update mode.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_add_edit_appointment);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// The static row reference can outlive an earlier instance of this screen, so it is reset
		// before any repeat row is created.
		mRepeatedAppointmentView = null;
		mThisObject = this;
		mServiceView = (TextView) findViewById(R.id.appointment_service);
		mServiceView.setOnClickListener(this);
		mChangeServiceNameView = (TextView) findViewById(R.id.change_service_name);
		mChangeServiceNameView.setOnClickListener(this);

		mCustomerNameView = (TextView) findViewById(R.id.customer_name);
		mCustomerNameView.setOnClickListener(this);

		mMobileNumberView = (TextView) findViewById(R.id.customer_mobile_number);
		mMobileNumberView.setOnClickListener(this);

		mAppointmentDateView = (TextView) findViewById(R.id.appointment_date);
		mAppointmentDateView.setOnClickListener(this);
		mAppointmentTimeView = (TextView) findViewById(R.id.appointment_time);
		mAppointmentTimeView.setOnClickListener(this);
		mNoteBox = (EditText) findViewById(R.id.note);
		mStatusLayout = (RelativeLayout) findViewById(R.id.status_layout);
		mStatusRadioGroup = (RadioGroup) findViewById(R.id.status_radio_group);
		mCompletedNoteBox = (EditText) findViewById(R.id.completed_note);
		mBillingLayout = (LinearLayout) findViewById(R.id.billing_layout);
		mBillAmountBox = (EditText) findViewById(R.id.bill_amount);
		mRepeatCheckbox = (CheckBox) findViewById(R.id.repeat_check);
		mRepeatCriteriaLayout = (LinearLayout) findViewById(R.id.repeat_criteria_layout);
		mRepeatCriteriaSpinner = (Spinner) findViewById(R.id.repeat_criteria_spinner);
		mRepeatCountSpinner = (Spinner) findViewById(R.id.repeat_count_spinner);
		mRepeatedDatesContainer = (ViewGroup) findViewById(R.id.repeat_dates_container);

		// The same criteria and count adapters are reused for the next-appointment spinners in
		// update mode, so both pairs show the same item lists.
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,R.array.repeat_criteria_items, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_list_item_single_choice);
		mRepeatCriteriaSpinner.setAdapter(adapter);

		ArrayAdapter<CharSequence> countAdapter = ArrayAdapter.createFromResource(this, R.array.repeat_count_items, android.R.layout.simple_spinner_item);
		countAdapter.setDropDownViewResource(android.R.layout.simple_list_item_single_choice);
		mRepeatCountSpinner.setAdapter(countAdapter);

		mSMSConfirmation_checkbox = (CheckBox) findViewById(R.id.confirmation_sms_check);
		mSMS_alarm_1_checkbox = (CheckBox) findViewById(R.id.reminder_1);
		mSMS_alarm_2_checkbox = (CheckBox) findViewById(R.id.reminder_2);
		mSMS_alarm_3_checkbox = (CheckBox) findViewById(R.id.reminder_3);

		mSMS_alarm_fixed_time_checkbox = (CheckBox) findViewById(R.id.reminder_fixed_time);

		mCompletedOrCancelledSMSCheckBox = (CheckBox) findViewById(R.id.completed_or_cancelled_sms_check);


		mInvoiceCheckBox = (CheckBox) findViewById(R.id.send_invoice_check);


		// Clicks on these views all go to the onClick switch; spinner changes go to
		// onItemSelected.
		mRepeatCheckbox.setOnClickListener(this);
		mRepeatCriteriaSpinner.setOnItemSelectedListener(this);
		mRepeatCountSpinner.setOnItemSelectedListener(this);
		mSMSConfirmation_checkbox.setOnClickListener(this);
		mSMS_alarm_1_checkbox.setOnClickListener(this);
		mSMS_alarm_2_checkbox.setOnClickListener(this);
		mSMS_alarm_3_checkbox.setOnClickListener(this);

		mSMS_alarm_fixed_time_checkbox.setOnClickListener(this);
		mCompletedOrCancelledSMSCheckBox.setOnClickListener(this);
		mInvoiceCheckBox.setOnClickListener(this);
			// The next-appointment views are looked up in both add and edit mode. Their checkbox
			// uses the CompoundButton listener, which only shows or hides the next-appointment
			// layout.
			mNextAppointmentLayout = (LinearLayout) findViewById(R.id.next_appointment_view);
			mNextAppointmentCheckBox = (CheckBox) findViewById(R.id.next_appointment_checkbox);
			mNextAppointmentCheckBox.setOnCheckedChangeListener(this);
			mNextServiceView = (TextView) findViewById(R.id.next_appointment_service);
			mNextChangeServiceNameView = (TextView) findViewById(R.id.next_change_service_name);
			mNextAppointmentDateView = (TextView) findViewById(R.id.next_appointment_date);
			mNextAppointmentDateView.setOnClickListener(this);
			mNextAppointmentTimeView = (TextView) findViewById(R.id.next_appointment_time);
			mNextAppointmentTimeView.setOnClickListener(this);
			mNextNoteBox = (EditText) findViewById(R.id.next_note);

			mNextSMSConfirmation_checkbox = (CheckBox) findViewById(R.id.next_confirmation_sms_check);
			mNextSMS_alarm_1_checkbox = (CheckBox) findViewById(R.id.next_reminder_1);
			mNextSMS_alarm_2_checkbox = (CheckBox) findViewById(R.id.next_reminder_2);
			mNextSMS_alarm_3_checkbox = (CheckBox) findViewById(R.id.next_reminder_3);
			mNextSMS_alarm_fixed_time_checkbox = (CheckBox) findViewById(R.id.next_reminder_fixed_time);
			mNextServiceView.setOnClickListener(this);
			mNextChangeServiceNameView.setOnClickListener(this);
			mNextSMSConfirmation_checkbox.setOnClickListener(this);
			mNextSMS_alarm_1_checkbox.setOnClickListener(this);
			mNextSMS_alarm_2_checkbox.setOnClickListener(this);
			mNextSMS_alarm_3_checkbox.setOnClickListener(this);
			mNextSMS_alarm_fixed_time_checkbox.setOnClickListener(this);

		// Preferences and date/time formatters all come from the AppController singleton, so
		// parsing and formatting here match the picker screens.
		mSharedPrefs = AppController.getInstance().getPrefsManager();
		mDayDateFormatter = AppController.getInstance().getDayDateFormatter();
		mTimeFormatter = AppController.getInstance().getTimeFormatter();
		mRepeatDateTimeFormatter = AppController.getInstance().getUserDateTimeFormatter();
		mDayNameFormatter = AppController.getInstance().getDayNameFormatter();
		mDateFormatter = AppController.getInstance().getDateFormatter();
		mUserDateFormatter = AppController.getInstance().getUserDateFormatter();
		mUserTimeFormatter = AppController.getInstance().getUserTimeFormatter();


		// Read once here and used later by getBookedAppointments while repeat dates are generated.
		mBookingLimitPerSlot = mSharedPrefs.getInt(AppConstants.BOOKING_LIMIT_PER_SLOT, AppConstants.DEFAULT_BOOKING_LIMIT_PER_SLOT);

		// if confirmation SMS is not on.. then don't show
		if (!mSharedPrefs.getBoolean("is_confirmation_sms_on", true))
		{

			// Both the current and next confirmation boxes are hidden, so they cannot be checked
			// and no confirmation SMS is sent.
			mSMSConfirmation_checkbox.setVisibility(View.GONE);
			mNextSMSConfirmation_checkbox.setVisibility(View.GONE);
		}

			// if a fixed reminder time is set, only offer the fixed-time reminder
			if (mSharedPrefs.getLong("fixed_reminder_time", 0) > 0)
			{
				// The fixed reminder is stored as milliseconds, but only its time of day is shown.
				// A stored value above 0 means a fixed time is set, and then only the fixed-time
				// boxes appear, never reminders 1 to 3.
				String reminderTime = mUserTimeFormatter.format(mSharedPrefs.getLong("fixed_reminder_time", 0));
				String textToSet = String.format(getString(R.string.fixed_reminder_before_text_2), reminderTime);
				// Position 1 uses the first label text and any other value uses the second;
				// setFixedTimeReminderSMSForCustomer moves the reminder to the day before only
				// when this position is 2, the default.
				if (mSharedPrefs.getInt("position_fixed_time", 2) == 1)
				{
					textToSet = String.format(getString(R.string.fixed_reminder_before_text_1), reminderTime);
				}

				mSMS_alarm_fixed_time_checkbox.setText(textToSet);
				mSMS_alarm_fixed_time_checkbox.setVisibility(View.VISIBLE);

				mNextSMS_alarm_fixed_time_checkbox.setText(textToSet);
				mNextSMS_alarm_fixed_time_checkbox.setVisibility(View.VISIBLE);
			} else
			{
				// Saved reminder positions index this label array; position 0 means the reminder
				// is off. Reminder 1 defaults to position 3 and reminders 2 and 3 to 0, so only
				// reminder 1 shows unless the settings change. The same positions later index
				// R.array.reminder_minutes, so the two arrays must stay aligned.
				String[] reminderArray = getResources().getStringArray(R.array.reminder_items);

				// Show reminder 1 if it is configured
				if (mSharedPrefs.getInt("position_sms_reminder_1", 3) > 0)
				{
				// The label is built from the label array at the saved position and is shared by
				// the current and the next reminder box.
				String	textToSet = String.format(getString(R.string.reminder_before_text), reminderArray[mSharedPrefs.getInt("position_sms_reminder_1", 3)]);
					mSMS_alarm_1_checkbox.setText(textToSet);
					mSMS_alarm_1_checkbox.setVisibility(View.VISIBLE);

					mNextSMS_alarm_1_checkbox.setText(textToSet);
					mNextSMS_alarm_1_checkbox.setVisibility(View.VISIBLE);
				}


				// Show reminder 2 if it is configured
				if (mSharedPrefs.getInt("position_sms_reminder_2", 0) > 0)
				{
					String	textToSet = String.format(getString(R.string.reminder_before_text), reminderArray[mSharedPrefs.getInt("position_sms_reminder_2", 0)]);
					mSMS_alarm_2_checkbox.setText(textToSet);
					mSMS_alarm_2_checkbox.setVisibility(View.VISIBLE);

					mNextSMS_alarm_2_checkbox.setText(textToSet);
					mNextSMS_alarm_2_checkbox.setVisibility(View.VISIBLE);
				}

				// Show reminder 3 if it is configured
				if (mSharedPrefs.getInt("position_sms_reminder_3", 0) > 0)
				{
					String	textToSet = String.format(getString(R.string.reminder_before_text), reminderArray[mSharedPrefs.getInt("position_sms_reminder_3", 0)]);
					mSMS_alarm_3_checkbox.setText(textToSet);
					mSMS_alarm_3_checkbox.setVisibility(View.VISIBLE);

					mNextSMS_alarm_3_checkbox.setText(textToSet);
					mNextSMS_alarm_3_checkbox.setVisibility(View.VISIBLE);
				}
			}

			TextView amountLabel = (TextView) findViewById(R.id.amount_label);
			// The amount label shows the currency symbol saved in preferences, with a built-in
			// default when none is set.
			amountLabel.setText(getString(R.string.label_amount) + " ( " + mSharedPrefs.getString(AppConstants.CURRENCY_SYMBOL, "\u00a5") + " )");

			mDbAdapter = AppController.getInstance().getDbAdapter();
		// Without extras nothing is loaded and mAppointmentToSave stays null.
		Bundle bundle = getIntent().getExtras();
		if (bundle != null)
		{
			mAppointmentToSave = new Appointment();
			// A missing id reads as 0 and selects add mode.
			mAppointmentToSave.setAppointmentId(bundle.getInt(AppConstants.APPOINTMENT_ID, 0));
			/**
			 * If appointment id > 0 : Update else add
			 */
			if (mAppointmentToSave.getAppointmentId() > 0)
			{
				// SETS title, populates all values
				setTitle(getString(R.string.title_update_appointment));
				// STARTED_FOR_COMPLETE opens the screen already set to Completed, with the
				// appointment's own details locked.
				populateViewsForUpdateAppointment(bundle.getBoolean(AppConstants.STARTED_FOR_COMPLETE, false));

				// Next appointment repeat views are only set up when updating
				mNextRepeatCheckbox = (CheckBox) findViewById(R.id.next_repeat_check);
				mNextRepeatCriteriaLayout = (LinearLayout) findViewById(R.id.next_repeat_criteria_layout);
				mNextRepeatCriteriaSpinner = (Spinner) findViewById(R.id.next_repeat_criteria_spinner);
				mNextRepeatCountSpinner = (Spinner) findViewById(R.id.next_repeat_count_spinner);
				mNextRepeatedDatesContainer = (ViewGroup) findViewById(R.id.next_repeat_dates_container);

				// The next repeat spinners and checkbox exist only in update mode; add mode leaves
				// these fields unset.
				mNextRepeatCriteriaSpinner.setAdapter(adapter);
				mNextRepeatCountSpinner.setAdapter(countAdapter);

				mNextRepeatCheckbox.setOnClickListener(this);
				mNextRepeatCriteriaSpinner.setOnItemSelectedListener(this);
				mNextRepeatCountSpinner.setOnItemSelectedListener(this);
			} else
			{
				initiateViewsForAddAppointment(bundle);
			}
		}
	}

	/**
	 * Fills the form and mAppointmentToSave from the caller's extras: service id, name and
	 * duration, client name and number, and date and time strings in the mDayDateFormatter and
	 * mTimeFormatter formats. The repeat checkbox appears only through this method, so repeats can
	 * be chosen only when adding.
	 */
	private void initiateViewsForAddAppointment(Bundle bundle)
	{
		mRepeatCheckbox.setVisibility(View.VISIBLE);

		/**
		 * If appointment id <= 0 : Add New Appointment
		 */
		mAppointmentToSave.setServiceId(bundle.getInt(AppConstants.SERVICE_ID, 0));
		mAppointmentToSave.setClientId(bundle.getInt(AppConstants.CLIENT_ID, 0));

		// The 'Other' service is matched by name, ignoring case; it gets the localized label and
		// can be renamed, and mAppointmentToSave remembers it so the date pickers choose a free
		// start time rather than a fixed slot.
		String name = bundle.getString(AppConstants.SERVICE_NAME, "");
		// 'Other' service: show localized name and allow renaming
		if (name.equalsIgnoreCase("Other"))
		{
			name = getString(R.string.label_other);
			mAppointmentToSave.setOtherService(true);
			mChangeServiceNameView.setVisibility(View.VISIBLE);
		}

		mAppointmentToSave.setServiceName(name);

		mAppointmentToSave.setCustomerFirstName(bundle.getString(AppConstants.CLIENT_FIRST_NAME, ""));
		mAppointmentToSave.setCustomerLastName(bundle.getString(AppConstants.CLIENT_LAST_NAME, ""));
		mAppointmentToSave.setMobileNumber(bundle.getString(AppConstants.CLIENT_MOBILE_NUMBER, ""));

		// Duration in minutes; it sets the end time shown below and is stored with the
		// appointment.
		int duration = bundle.getInt(AppConstants.SERVICE_DURATION, 0);
		mAppointmentToSave.setServiceDuration(duration);
		String finalDuration = Utilities.getFormatterDuration(duration, this);
		mServiceView.setText(mAppointmentToSave.getServiceName() + " (" + finalDuration + ")");

		mCustomerNameView.setText(mAppointmentToSave.getCustomerFirstName() + " " + mAppointmentToSave.getCustomerLastName());
		// The number view is cleared rather than left at its layout text when no number was
		// passed.
		if (mAppointmentToSave.getMobileNumber().length() > 0)
		{
			mMobileNumberView.setText(mAppointmentToSave.getMobileNumber());
		} else
		{
			mMobileNumberView.setText("");
		}

		String dateToPass = bundle.getString(AppConstants.APPOINTMENT_DATE, "");
		String timeToPass = bundle.getString(AppConstants.APPOINTMENT_TIME, "");

		// Parse the passed date and time strings into calendars
		Calendar appointmentCalendar = Calendar.getInstance();
		Calendar timeCalendar = Calendar.getInstance();
		// The time string parses to a time of day only, so year, month and date are copied from
		// the parsed date. For example, a date parsed as the 12th and a time parsed as 10:30
		// become 10:30 on the 12th. If either parse fails, the calendars keep the current moment.
		try
		{
			appointmentCalendar.setTime(mDayDateFormatter.parse(dateToPass));
			timeCalendar.setTime(mTimeFormatter.parse(timeToPass));
			timeCalendar.set(appointmentCalendar.get(Calendar.YEAR), appointmentCalendar.get(Calendar.MONTH), appointmentCalendar.get(Calendar.DATE));
		} catch (ParseException e)
		{
		}
		mAppointmentDateView.setText(mUserDateFormatter.format(appointmentCalendar.getTime()));


		// The end time is only displayed and is never stored. For example, a start of 10:30 plus a
		// 45-minute service shows "10:30 to 11:15".
		Calendar endCal = Calendar.getInstance();
		// Sets end time to the appointment time which is the start time
		endCal.setTime(timeCalendar.getTime());
		// Add duration to end calendar from start so it calculates end time
		endCal.add(Calendar.MINUTE, duration);

		mAppointmentTimeView.setText(mUserTimeFormatter.format(timeCalendar.getTime())+ "  " + getString(R.string.label_to) + "  " + mUserTimeFormatter.format(endCal.getTime()));

		// Date and time are stored as separate millisecond values, each passed through the
		// Utilities normalizers so that later comparisons with other stored values line up.
		appointmentCalendar = Utilities.getNormalizedDate(appointmentCalendar);
		timeCalendar = Utilities.getNormalizedTime(timeCalendar);

		mAppointmentToSave.setAppointmentDate(appointmentCalendar.getTimeInMillis());
		mAppointmentToSave.setAppointmentTime(timeCalendar.getTimeInMillis());

	}

	/************************* Update Appointment *********************/

	private void populateViewsForUpdateAppointment(boolean isCompleted)
	{
		// The database is opened for the two queries only and closed before the views are filled.
		mDbAdapter.open();
		// Retrieve table rows from the Appointment Table
		// Id row in the database is used here to view service
		Cursor cursor = mDbAdapter.getAppointmentById(mAppointmentToSave.getAppointmentId());
		// Cost of the service, kept as text; when the screen is opened to complete the appointment
		// it pre-fills the bill box, and "0" remains if no row is found.
		String serviceCost = "0";

	/**
	 * checks all records for the selected service and its customers before putting on screen
	 */

		if (cursor != null)
		{
			if (cursor.moveToFirst())
			{
				// The next-appointment date starts as this appointment's date, so the next date
				// picker opens on the same day.
				mAppointmentToSave.setAppointmentDate(cursor.getLong(cursor.getColumnIndex("appointmentDate")));
				mAppointmentToSave.setNextAppointmentDate(mAppointmentToSave.getAppointmentDate());

				mAppointmentToSave.setAppointmentTime(cursor.getLong(cursor.getColumnIndex("appointmentTime")));

				// For this service, retrieving values in Appointment Table
				int duration = cursor.getInt(cursor.getColumnIndex("otherServiceDuration"));
				String name = cursor.getString(cursor.getColumnIndex("otherServiceLabel"));
				mAppointmentToSave.setOtherService(true);
				mAppointmentToSave.setNextOtherService(true);
				if (duration == 0)
				{
					// not an 'other' service, use the regular service values
					duration = cursor.getInt(cursor.getColumnIndex("duration"));
					name = cursor.getString(cursor.getColumnIndex("serviceName"));
					mAppointmentToSave.setOtherService(false);
					mAppointmentToSave.setNextOtherService(false);
				}

				mAppointmentToSave.setServiceName(name);
				mAppointmentToSave.setServiceDuration(duration);
				// The next service name, id and duration copy the current ones, so a follow-up
				// defaults to the same service.
				mAppointmentToSave.setNextServiceName(mAppointmentToSave.getServiceName());

				// Every service has a unique key identifier (id column)
				// work off values of row for selected service
				mAppointmentToSave.setServiceId(cursor.getInt(cursor.getColumnIndex("serviceId")));
				mAppointmentToSave.setNextServiceId(mAppointmentToSave.getServiceId());
				mAppointmentToSave.setNextServiceDuration(mAppointmentToSave.getServiceDuration());
				serviceCost = cursor.getString(cursor.getColumnIndex("cost"));



				// Handle getting records from Clients Table for every service (and customers)
				// Get cursor for customers of this selected service
				Cursor cursorCustomer = mDbAdapter.getClientsByAppointment(mAppointmentToSave.getAppointmentId());
				if (cursorCustomer != null)
				{
					// For this service, retrieving values in client table
					if (cursorCustomer.moveToFirst())
					{
						do
						{
							mAppointmentToSave.setCustomerFirstName(cursorCustomer.getString(cursorCustomer.getColumnIndex("firstName")));

							mAppointmentToSave.setCustomerLastName(cursorCustomer.getString(cursorCustomer.getColumnIndex("lastName")));
							mAppointmentToSave.setClientId(cursorCustomer.getInt(cursorCustomer.getColumnIndex("clientId")));
							mAppointmentToSave.setMobileNumber(cursorCustomer.getString(cursorCustomer.getColumnIndex("mobileNumber")));
						} while (cursorCustomer.moveToNext());
					}
					if (!cursorCustomer.isClosed())
					{

						cursorCustomer.close();
					}
				}
				mAppointmentToSave.setNote(cursor.getString(cursor.getColumnIndex("note")));

				mAppointmentToSave.setBillAmount(cursor.getString(cursor.getColumnIndex("billAmount")));


				mAppointmentToSave.setAppointmentStatus(cursor.getInt(cursor.getColumnIndex("status")));

				mAppointmentToSave.setCompletedNote(cursor.getString(cursor.getColumnIndex("completedNote")));

			}
			if (!cursor.isClosed())
			{
				cursor.close();
			}
		}

		mDbAdapter.close();

		// The duration text is shared by the current and the next service views, since both start
		// with the same duration.
		String finalDuration = Utilities.getFormatterDuration(mAppointmentToSave.getServiceDuration(), this);
		mServiceView.setText(mAppointmentToSave.getServiceName() + " (" + finalDuration + ")");
		// The rename link is shown for both the current and the next service when the loaded
		// service is 'Other'.
		if (mAppointmentToSave.isOtherService())
		{
			mChangeServiceNameView.setVisibility(View.VISIBLE);
			mNextChangeServiceNameView.setVisibility(View.VISIBLE);
		}
		mNextServiceView.setText(mAppointmentToSave.getServiceName() + " (" + finalDuration + ")");

		mCustomerNameView.setText(mAppointmentToSave.getCustomerFirstName() + " " + mAppointmentToSave.getCustomerLastName());

		if (mAppointmentToSave.getMobileNumber().length() > 0)
		{
			mMobileNumberView.setText(mAppointmentToSave.getMobileNumber());
		} else
		{
			mMobileNumberView.setText("");
		}

		// The end time shown is the stored start time plus the service duration in minutes.
		Calendar endCal = Calendar.getInstance();
		endCal.setTimeInMillis(mAppointmentToSave.getAppointmentTime());
		// add duration to endcal
		endCal.add(Calendar.MINUTE, mAppointmentToSave.getServiceDuration());

		mAppointmentDateView.setText(mUserDateFormatter.format(mAppointmentToSave.getAppointmentDate()));
		// start time "to" end time
		mAppointmentTimeView.setText(mUserTimeFormatter.format(mAppointmentToSave.getAppointmentTime())+ "  " + getString(R.string.label_to) + "  " + mUserTimeFormatter.format(endCal.getTime()));


		mNoteBox.setText(mAppointmentToSave.getNote());
		mCompletedNoteBox.setText(mAppointmentToSave.getCompletedNote());
		// The status choice exists only when updating an appointment.
		mStatusLayout.setVisibility(View.VISIBLE);
		// The listener is attached before check() is called below, so each check() runs
		// onCheckedChanged, which sets the status and shows or hides the billing, SMS and
		// next-appointment options.
		mStatusRadioGroup.setOnCheckedChangeListener(this);

		/**
		 * If started to complete the appointment, hide service date time customer
		 */
		if (isCompleted)
		{
			setTitle(getString(R.string.title_complete_appointment));
			// Checking Completed runs onCheckedChanged first, which shows billing and clears and
			// disables the reminder boxes; the bill box is then filled with the service cost.
			mStatusRadioGroup.check(R.id.complete);
			mBillAmountBox.requestFocus();
			mBillAmountBox.setText(serviceCost);
			mServiceView.setEnabled(false);
			mCustomerNameView.setEnabled(false);
			mMobileNumberView.setEnabled(false);
			mServiceView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			mMobileNumberView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			// When completing, the date, time, reminder and confirmation options, the note and the
			// status group are all hidden, leaving only the billing and completion fields.
			mAppointmentDateView.setVisibility(View.GONE);
			mAppointmentTimeView.setVisibility(View.GONE);

			mSMS_alarm_fixed_time_checkbox.setVisibility(View.GONE);
			mSMSConfirmation_checkbox.setVisibility(View.GONE);
			mSMS_alarm_1_checkbox.setVisibility(View.GONE);
			mSMS_alarm_2_checkbox.setVisibility(View.GONE);
			mSMS_alarm_3_checkbox.setVisibility(View.GONE);
			mNoteBox.setVisibility(View.GONE);
			mStatusLayout.setVisibility(View.GONE);
		} else
		{
			// Stored status 1 is pending and 2 is completed, which also restores the saved bill;
			// any other value is shown as cancelled.
			if (mAppointmentToSave.getAppointmentStatus() == 1)
			{
				mStatusRadioGroup.check(R.id.pending);
			} else if (mAppointmentToSave.getAppointmentStatus() == 2)
			{
				mStatusRadioGroup.check(R.id.complete);
				mBillAmountBox.setText(mAppointmentToSave.getBillAmount());
			} else
			{
				mStatusRadioGroup.check(R.id.cancel);
			}
		}
	}

	/**
	 * onClick of Pending (1), Completed (2), and Cancelled (3)
	 */
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId)
	{

		// Pending re-enables the reminder and confirmation boxes but does not re-check them, and
		// hides the completed/cancelled SMS, invoice and next-appointment options.
		if (checkedId == R.id.pending)
		{
			mAppointmentToSave.setAppointmentStatus(1);
			mBillingLayout.setVisibility(View.GONE);
			mCompletedNoteBox.setVisibility(View.GONE);

			mSMS_alarm_fixed_time_checkbox.setEnabled(true);
			mSMSConfirmation_checkbox.setEnabled(true);
			mSMS_alarm_1_checkbox.setEnabled(true);
			mSMS_alarm_2_checkbox.setEnabled(true);
			mSMS_alarm_3_checkbox.setEnabled(true);

			mCompletedOrCancelledSMSCheckBox.setChecked(false);
			mCompletedOrCancelledSMSCheckBox.setVisibility(View.GONE);
			mInvoiceCheckBox.setChecked(false);
			mInvoiceCheckBox.setVisibility(View.GONE);

			// Unchecking fires the CompoundButton listener, which hides the next-appointment
			// layout as well.
			mNextAppointmentCheckBox.setChecked(false);
			mNextAppointmentCheckBox.setVisibility(View.GONE);
		} else if (checkedId == R.id.complete)
		{
			// Completed clears and disables every reminder and confirmation box, so saving a
			// completed appointment schedules no reminders for it.
			mAppointmentToSave.setAppointmentStatus(2);
			mBillingLayout.setVisibility(View.VISIBLE);
			mCompletedNoteBox.setVisibility(View.VISIBLE);

			mSMS_alarm_fixed_time_checkbox.setChecked(false);
			mSMSConfirmation_checkbox.setChecked(false);
			mSMS_alarm_1_checkbox.setChecked(false);
			mSMS_alarm_2_checkbox.setChecked(false);
			mSMS_alarm_3_checkbox.setChecked(false);

			mSMS_alarm_fixed_time_checkbox.setEnabled(false);
			mSMSConfirmation_checkbox.setEnabled(false);
			mSMS_alarm_1_checkbox.setEnabled(false);
			mSMS_alarm_2_checkbox.setEnabled(false);
			mSMS_alarm_3_checkbox.setEnabled(false);

			// The completed SMS option appears only when its setting is on, which is the default.
			if (mSharedPrefs.getBoolean("is_completed_sms_on", true))
			{


				mCompletedOrCancelledSMSCheckBox.setText(getString(R.string.label_completed_sms));
				mCompletedOrCancelledSMSCheckBox.setVisibility(View.VISIBLE);


			}

				// The invoice box is offered for every completed appointment; the cancelled branch
				// unchecks and hides it again.
				mInvoiceCheckBox.setVisibility(View.VISIBLE);

			// The next-appointment option is offered but starts unchecked, so a follow-up is saved
			// only if the user ticks it and picks a time.
			mNextAppointmentCheckBox.setChecked(false);
			mNextAppointmentCheckBox.setVisibility(View.VISIBLE);

		} else
		{
			// Cancelled clears and disables reminders like Completed but shows no billing; the SMS
			// box is relabelled for a cancellation message.
			mAppointmentToSave.setAppointmentStatus(3);
			mBillingLayout.setVisibility(View.GONE);
			mCompletedNoteBox.setVisibility(View.GONE);
			mSMS_alarm_fixed_time_checkbox.setChecked(false);
			mSMSConfirmation_checkbox.setChecked(false);
			mSMS_alarm_1_checkbox.setChecked(false);
			mSMS_alarm_2_checkbox.setChecked(false);
			mSMS_alarm_3_checkbox.setChecked(false);
			mSMS_alarm_fixed_time_checkbox.setEnabled(false);
			mSMSConfirmation_checkbox.setEnabled(false);
			mSMS_alarm_1_checkbox.setEnabled(false);
			mSMS_alarm_2_checkbox.setEnabled(false);
			mSMS_alarm_3_checkbox.setEnabled(false);
			
			if (mSharedPrefs.getBoolean("is_cancelled_sms_on", true))
			{
				mCompletedOrCancelledSMSCheckBox.setText(getString(R.string.label_cancellation_sms));
				mCompletedOrCancelledSMSCheckBox.setVisibility(View.VISIBLE);
			}
			mInvoiceCheckBox.setChecked(false);
			mInvoiceCheckBox.setVisibility(View.GONE);
			
			mNextAppointmentCheckBox.setChecked(false);
			mNextAppointmentCheckBox.setVisibility(View.VISIBLE);
		}
	}
	/**
	 * Adds the save action to the action bar.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.save_menu, menu);
		return true;
	}

	/**
	 * Save stores the appointment, its repeats and its reminders, sends the chosen SMS messages,
	 * then stores the optional follow-up the same way. Home closes the screen without saving.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();

		if (id == R.id.action_save)
		{
			// The soft keyboard is hidden before the screen closes, when an input manager and a
			// focused view exist.
			InputMethodManager inputManager = AppController.getInstance().getInputManager();

			View v = getCurrentFocus();
			if (inputManager != null && v != null)
			{
				inputManager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}

			// Text typed into the note boxes is copied into the model only here, at save time.
			mAppointmentToSave.setNote(mNoteBox.getText().toString().trim());
			mAppointmentToSave.setCompletedNote(mCompletedNoteBox.getText().toString().trim());
			boolean isCompletedStatus = false;
			// Status is read from the radio group's current choice, which matches what
			// onCheckedChanged last set.
			if (mStatusRadioGroup.getCheckedRadioButtonId() == R.id.pending)
			{
				mAppointmentToSave.setAppointmentStatus(1);
			} else if (mStatusRadioGroup.getCheckedRadioButtonId() == R.id.complete)
			{
				mAppointmentToSave.setAppointmentStatus(2);
				isCompletedStatus = true;
			} else
			{
				mAppointmentToSave.setAppointmentStatus(3);
			}
			// The bill is read only while the billing layout is visible, that is for Completed.
			// Long.parseLong turns "150" into 150, while empty or non-integer text such as "12.50"
			// throws and leaves 0.
			long bill = 0;
			if (mBillingLayout.getVisibility() == View.VISIBLE)
			{
				try
				{
					bill = Long.parseLong(mBillAmountBox.getText().toString());
				} catch (NumberFormatException e)
				{
				}
			}
			// The received amount is recorded equal to the bill.
			mAppointmentToSave.setBillAmount(String.valueOf(bill));
			mAppointmentToSave.setReceivedAmount(String.valueOf(bill));
			// Parent id 0 marks a top-level appointment; repeats inserted below carry this
			// appointment's id as their parent.
			mAppointmentToSave.setParentId(0);
			mAppointmentToSave.setPayModeId(0);
			mAppointmentToSave.setCreatedUpdatedDate(AppController.getInstance().getCurrentDateTime());

			// One open covers the edit or insert, the client link, the repeats and the count
			// update; it is closed before alarms are scheduled.
			mDbAdapter.open();
			int appointmentId;
			if (mAppointmentToSave.getAppointmentId() > 0)
			{
				appointmentId = mDbAdapter.editAppointment(mAppointmentToSave);
			
				// For a cancelled appointment the calendar-sync row is updated for deletion,
				// otherwise for an update. When no row was changed (count 0), a new sync row is
				// inserted instead.
				if (mAppointmentToSave.getAppointmentStatus() == 3)
				{	
					int count = mDbAdapter.updateCalendarSyncForDelete(appointmentId);
					if (count == 0)
					{
						mDbAdapter.addCalendarSync(appointmentId);
					}
				} else
				{
					int count = mDbAdapter.updateCalendarSync(appointmentId);
					if (count == 0)
					{
						mDbAdapter.addCalendarSync(appointmentId);
					}
				}


				// delete all entries in client AppointmentTable for this selected appointment
				mDbAdapter.deleteAllClientsByAppointment(appointmentId);

				// Each alarm already scheduled for this appointment is cancelled by its code
				// before the alarm rows and scheduled message history are deleted. The reminders
				// are then rebuilt below from the current checkboxes.
				ArrayList<Integer> alarmCodesList = mDbAdapter.getSMSAlarmsCodesOfAppointment(appointmentId);

				for (int alarmCode : alarmCodesList)
				{
					Utilities.deactivateReminder(this, alarmCode, SMSAlarmReceiver.class);
				}
				mDbAdapter.deleteAppointmentAlarms(appointmentId);
				mDbAdapter.deleteScheduledMessageHistory(appointmentId);
			} else
			{
				// A new appointment gets a single new calendar-sync row.
				appointmentId = (int) mDbAdapter.addAppointment(mAppointmentToSave);
				mDbAdapter.addCalendarSync(appointmentId);
			}


			// Link the client to this appointment
			int clientAppointmentId = (int) mDbAdapter.addClientAppointments(mAppointmentToSave.getClientId(), appointmentId);

			// The returned list starts with this appointment itself, followed by each available
			// repeat that was inserted, so the reminder loops below cover every date.
			ArrayList<RepeatAppointment> repeatedDatesList = addRepeatedAppointmentsAndCustomer(appointmentId, mRepeatedDatesContainer);
			// The total appointment count is stored in preferences after the inserts.
			int appointmentCount = mDbAdapter.getAppointmentCount();
			SharedPreferences.Editor editor = mSharedPrefs.edit();
			editor.putInt(AppConstants.APPOINTMENT_COUNT, appointmentCount);
			editor.apply();
			mDbAdapter.close();


			if (clientAppointmentId > 0)
			{
				// Fixed-time reminder replaces the regular reminders 1, 2 and 3
				if (mSMS_alarm_fixed_time_checkbox.isChecked())
				{
					// A fixed-time reminder is scheduled only while a fixed time is set; the box
					// is checked but nothing is scheduled otherwise.
					if (mSharedPrefs.getLong("fixed_reminder_time", 0) > 0)
					{
						mDbAdapter.open();
						// One alarm per date: the original and every inserted repeat. The database
						// is reopened because the alarm and history rows are written inside.
						for (RepeatAppointment repeatAppointment : repeatedDatesList)
						{
							setFixedTimeReminderSMSForCustomer(repeatAppointment.getAppointmentId(), repeatAppointment.getRepeatedTime());
						}
						mDbAdapter.close();
					}
				} else
				{
					// With a saved position p, each reminder fires minutesArray[p] minutes before
					// each date. Each checked box adds its own set of alarms, so up to three
					// alarms per date are possible.
					int[] minutesArray = getResources().getIntArray(R.array.reminder_minutes);
					if (mSMS_alarm_1_checkbox.isChecked())
					{

						// Set each repeat time based on hours/days configured
						mDbAdapter.open();
						for (RepeatAppointment repeatAppointment : repeatedDatesList)
						{
							setReminderSMSForCustomer(repeatAppointment.getAppointmentId(), repeatAppointment.getRepeatedTime(), minutesArray[mSharedPrefs.getInt("position_sms_reminder_1", 3)]);
						}
						mDbAdapter.close();
					}
					if (mSMS_alarm_2_checkbox.isChecked())
					{
						mDbAdapter.open();
						for (RepeatAppointment repeatAppointment : repeatedDatesList)
						{
							setReminderSMSForCustomer(repeatAppointment.getAppointmentId(), repeatAppointment.getRepeatedTime(), minutesArray[mSharedPrefs.getInt("position_sms_reminder_2", 0)]);
						}
						mDbAdapter.close();
					}
					if (mSMS_alarm_3_checkbox.isChecked())
					{
						mDbAdapter.open();
						for (RepeatAppointment repeatAppointment : repeatedDatesList)
						{
							setReminderSMSForCustomer(repeatAppointment.getAppointmentId(), repeatAppointment.getRepeatedTime(), minutesArray[mSharedPrefs.getInt("position_sms_reminder_3", 0)]);
						}
						mDbAdapter.close();
					}
				}

				// Start Service by appoint Id and attributes
				if (mSMSConfirmation_checkbox.isChecked() && mAppointmentToSave.getMobileNumber().length() > 0)
				{
					if (repeatedDatesList != null)
					{
						// Orders the date list containing orig and repeated dates
						Collections.sort(repeatedDatesList);
						String dateText = "";
						String comma = ", ";
						// The labels are joined with ", ", with no separator after the last, so
						// three dates A, B, C become "A, B, C".
						for (int i = 0; i < repeatedDatesList.size(); i++)
						{
							RepeatAppointment repeatAppointment = repeatedDatesList.get(i);
							if (repeatedDatesList.size() == (i + 1))
							{
								// no comma if end of repeated dates list
								comma = "";
							}
							dateText += repeatAppointment.getRepeatedDateTimeFormatted() + comma;
						}

						// Send the confirmation SMS through the service
						Intent intent = new Intent(this, SendConfirmationSMSService.class);
						intent.putExtra(AppConstants.CLIENT_MOBILE_NUMBER, mAppointmentToSave.getMobileNumber());
						intent.putExtra(AppConstants.CLIENT_FIRST_NAME, mAppointmentToSave.getCustomerFirstName());
						intent.putExtra(AppConstants.CLIENT_LAST_NAME, mAppointmentToSave.getCustomerLastName());
						intent.putExtra(AppConstants.APPOINTMENT_TIME, dateText);
						intent.putExtra(AppConstants.SERVICE_NAME, mAppointmentToSave.getServiceName());
						intent.putExtra(AppConstants.APPOINTMENT_DATE, mAppointmentToSave.getAppointmentTime());
						intent.putExtra(AppConstants.CLIENT_ID, mAppointmentToSave.getClientId());
						intent.putExtra(AppConstants.APPOINTMENT_ID, appointmentId);
						startService(intent);

					}
				}
				
				
				// Send completed or cancelled SMS
				
				if (mCompletedOrCancelledSMSCheckBox.isChecked() && mAppointmentToSave.getMobileNumber().length() > 0)
				{
						
						// The completed or cancelled message names only this appointment's own
						// start time, not its repeats. The status is passed along with it.
						SimpleDateFormat formatter = AppController.getInstance().getUserDateTimeFormatter();
						String dateText = formatter.format(mAppointmentToSave.getAppointmentTime());
						Intent intent = new Intent(this, SendCompletedOrCancelledSMSService.class);
						intent.putExtra(AppConstants.APPOINTMENT_STATUS, mAppointmentToSave.getAppointmentStatus());
						intent.putExtra(AppConstants.CLIENT_MOBILE_NUMBER, mAppointmentToSave.getMobileNumber());
						intent.putExtra(AppConstants.CLIENT_FIRST_NAME, mAppointmentToSave.getCustomerFirstName());
						intent.putExtra(AppConstants.CLIENT_LAST_NAME, mAppointmentToSave.getCustomerLastName());
						intent.putExtra(AppConstants.APPOINTMENT_TIME, dateText);
						intent.putExtra(AppConstants.SERVICE_NAME, mAppointmentToSave.getServiceName());
						intent.putExtra(AppConstants.APPOINTMENT_DATE, mAppointmentToSave.getAppointmentTime());
						intent.putExtra(AppConstants.CLIENT_ID, mAppointmentToSave.getClientId());
						intent.putExtra(AppConstants.APPOINTMENT_ID, appointmentId);
						startService(intent);
						
				}
				

				
				// Set only when the follow-up time is not after the current one; it keeps the
				// screen open so the user can correct the date.
				boolean isNextError = false;
				// A follow-up is saved only when its box is checked and its time view no longer
				// shows the placeholder label, meaning a date and time were picked through result
				// 500.
				if ((mNextAppointmentCheckBox.isChecked()) && (!mNextAppointmentTimeView.getText().toString().equalsIgnoreCase(getString(R.string.label_next_appointment_time))))

				{
					// The follow-up must start strictly after the current appointment's start
					// time.
					if (mAppointmentToSave.getNextAppointmentTime() > mAppointmentToSave.getAppointmentTime())
					{
						  // The same model is reused: the current fields are overwritten with the
						  // next values and reset to a pending, unbilled appointment. After this,
						  // getAppointmentDate returns the follow-up's date. The appointment id is
						  // never changed, so getAppointmentId still returns the id read from the
						  // intent.
						  mAppointmentToSave.setNote(mNextNoteBox.getText().toString().trim());
						  mAppointmentToSave.setAppointmentStatus(1);
						  mAppointmentToSave.setBillAmount("0");
						  mAppointmentToSave.setReceivedAmount("0");
						  mAppointmentToSave.setParentId(0);
						  mAppointmentToSave.setPayModeId(0);
						  mAppointmentToSave.setCreatedUpdatedDate(AppController.getInstance().getCurrentDateTime());

					    mAppointmentToSave.setServiceId(mAppointmentToSave.getNextServiceId());
					    mAppointmentToSave.setServiceName(mAppointmentToSave.getNextServiceName());
					    mAppointmentToSave.setOtherService(mAppointmentToSave.isNextOtherService());

					    mAppointmentToSave.setServiceDuration(mAppointmentToSave.getNextServiceDuration());
					    mAppointmentToSave.setAppointmentDate(mAppointmentToSave.getNextAppointmentDate());
					    mAppointmentToSave.setAppointmentTime(mAppointmentToSave.getNextAppointmentTime());
						mDbAdapter.open();
						// appointmentId now holds the follow-up's new row id, which its repeats,
						// alarms and confirmation use.
						appointmentId = (int) mDbAdapter.addAppointment(mAppointmentToSave);
						mDbAdapter.addCalendarSync(appointmentId);
						int nextClientAppointmentId = (int) mDbAdapter.addClientAppointments(mAppointmentToSave.getClientId(), appointmentId);

						// The follow-up's repeats come from the next container and take the new
						// row as their parent.
						repeatedDatesList = addRepeatedAppointmentsAndCustomer(appointmentId, mNextRepeatedDatesContainer);
						int nextAppointmentCount = mDbAdapter.getAppointmentCount();
						SharedPreferences.Editor nextEditor = mSharedPrefs.edit();
						nextEditor.putInt(AppConstants.APPOINTMENT_COUNT, nextAppointmentCount);
						nextEditor.apply();
						mDbAdapter.close();
						// The follow-up's reminders mirror the ones above but use the
						// next-appointment checkboxes and the same saved positions.
						if (nextClientAppointmentId > 0)
						{
							if (mNextSMS_alarm_fixed_time_checkbox.isChecked())
							{
								if (mSharedPrefs.getLong("fixed_reminder_time", 0) > 0)
								{
									mDbAdapter.open();
									for (RepeatAppointment repeatAppointment : repeatedDatesList)
									{
										setFixedTimeReminderSMSForCustomer(repeatAppointment.getAppointmentId(), repeatAppointment.getRepeatedTime());
									}
									mDbAdapter.close();
								}
							} else
							{
								 int[] minutesArray = getResources().getIntArray(R.array.reminder_minutes);
									if (mNextSMS_alarm_1_checkbox.isChecked())
									{
										mDbAdapter.open();
										for (RepeatAppointment repeatAppointment : repeatedDatesList)
										{
											setReminderSMSForCustomer(repeatAppointment.getAppointmentId(), repeatAppointment.getRepeatedTime(), minutesArray[mSharedPrefs.getInt("position_sms_reminder_1", 3)]);
										}
										mDbAdapter.close();
									}
									 if (mNextSMS_alarm_2_checkbox.isChecked())
									{
										mDbAdapter.open();
										for (RepeatAppointment repeatAppointment : repeatedDatesList)
										{
											setReminderSMSForCustomer(repeatAppointment.getAppointmentId(), repeatAppointment.getRepeatedTime(), minutesArray[mSharedPrefs.getInt("position_sms_reminder_2", 0)]);
										}
										mDbAdapter.close();
									}
									 if (mNextSMS_alarm_3_checkbox.isChecked())
									{
										mDbAdapter.open();
										for (RepeatAppointment repeatAppointment : repeatedDatesList)
										{
											setReminderSMSForCustomer(repeatAppointment.getAppointmentId(), repeatAppointment.getRepeatedTime(), minutesArray[mSharedPrefs.getInt("position_sms_reminder_3", 0)]);
										}
										mDbAdapter.close();
									}
							}
							// The follow-up confirmation lists the follow-up date and its repeats,
							// sorted and joined the same way as the first confirmation.
							if (mNextSMSConfirmation_checkbox.isChecked() && mAppointmentToSave.getMobileNumber().length() > 0)
							{
								if (repeatedDatesList != null)
								{
									Collections.sort(repeatedDatesList);
									String dateText = "";
									String comma = ", ";
									for (int i = 0; i < repeatedDatesList.size(); i++)
									{
										RepeatAppointment repeatAppointment = repeatedDatesList.get(i);
										if (repeatedDatesList.size() == (i + 1))
										{
											comma = "";
										}
										dateText += repeatAppointment.getRepeatedDateTimeFormatted() + comma;
									}
									Intent intent = new Intent(this, SendConfirmationSMSService.class);
									intent.putExtra(AppConstants.CLIENT_MOBILE_NUMBER, mAppointmentToSave.getMobileNumber());
									intent.putExtra(AppConstants.CLIENT_FIRST_NAME, mAppointmentToSave.getCustomerFirstName());
									intent.putExtra(AppConstants.CLIENT_LAST_NAME, mAppointmentToSave.getCustomerLastName());
									intent.putExtra(AppConstants.APPOINTMENT_TIME, dateText);
									intent.putExtra(AppConstants.SERVICE_NAME, mAppointmentToSave.getServiceName());
									intent.putExtra(AppConstants.APPOINTMENT_DATE, mAppointmentToSave.getAppointmentTime());
									intent.putExtra(AppConstants.CLIENT_ID, mAppointmentToSave.getClientId());
									intent.putExtra(AppConstants.APPOINTMENT_ID, appointmentId);
									startService(intent);
								}
							}
						} else
						{
							// Shown when the follow-up's client link was not created; the main
							// appointment has already been saved by then.
							Toast.makeText(this, "Failed, next customer is not saved. Try again!", Toast.LENGTH_LONG).show();
						}
					} else
					{
						isNextError = true;
						Toast.makeText(this, getString(R.string.alert_next_date_not_greater), Toast.LENGTH_LONG).show();
					}
				}

				// none of it error
				if (!isNextError)

				{
					/**
					 * Tell the main screen to reload its contents
					 */
					MainActivity.sIsReloadContents = true;
					// These static flags on MainActivity are how the result reaches the main
					// screen; no result intent is returned.
					MainActivity.mIsAddedNewAppointment = true;
					// Because of the overwrite above, this filter date is the follow-up's date
					// whenever a follow-up was saved.
					MainActivity.setFilterDate(mAppointmentToSave.getAppointmentDate());

					// finish() does not stop this method, so the invoice screen is still started
					// after it.
					finish();
					if (isCompletedStatus && mInvoiceCheckBox.isChecked())
					{
						Intent intent = new Intent(this, InvoiceReviewActivity.class);
						// Passes the id held in mAppointmentToSave, which the save path leaves
						// unchanged.
						intent.putExtra(AppConstants.APPOINTMENT_ID, mAppointmentToSave.getAppointmentId());
						startActivity(intent);
					}

				}
			} else
			{
				Toast.makeText(this, "Failed, customer is not saved. Try again!", Toast.LENGTH_LONG).show();
			}
			return true;
		} else if (id == android.R.id.home)
		{
			// Leaves without saving; nothing entered on the screen is written.
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Inserts every available repeat from the given container as its own appointment row, and
	 * returns them with the original first. The database must already be open. Repeats copy
	 * status, note, bill and received amount from the form, take their duration and 'Other' flag
	 * from the repeat entry, and carry parentAppointmentId as their parent id.
	 */
	private ArrayList<RepeatAppointment> addRepeatedAppointmentsAndCustomer(int parentAppointmentId, ViewGroup repeatDatesContainer)
	{
		// The first entry is the parent itself, so the callers' reminder and confirmation loops
		// treat the original and its repeats the same way.
		ArrayList<RepeatAppointment> repeatAppointmentList = new ArrayList<RepeatAppointment>();

		// start with original date and time
		RepeatAppointment repeatAppointment = new RepeatAppointment();
		repeatAppointment.setAppointmentId(parentAppointmentId);
		repeatAppointment.setRepeatedDate(mAppointmentToSave.getAppointmentDate());

		repeatAppointment.setRepeatedTime(mAppointmentToSave.getAppointmentTime());
		repeatAppointment.setRepeatedDateTimeFormatted(mRepeatDateTimeFormatter.format(mAppointmentToSave.getAppointmentTime()));
		// The start time is also stored through an int cast, which keeps only the low 32 bits of
		// the millisecond value.
		repeatAppointment.setIntRepeatedTime((int) mAppointmentToSave.getAppointmentTime());
		repeatAppointment.setAvailable(true);
		repeatAppointmentList.add(repeatAppointment);

		// An empty container gives a one-entry list. Rows marked unavailable are skipped and never
		// inserted.
		int repeatCount = repeatDatesContainer.getChildCount();
		if (repeatCount > 0)
		{
			RepeatAppointment repeatEntry;
			Appointment repeatedAppointment;
			View childView;
			int appointId;

			// each date/time in the repeated list
			for (int i = 0; i < repeatCount; i++)
			{
				childView = repeatDatesContainer.getChildAt(i);
				// Each row's tag is the RepeatAppointment set by addRepeatedDateToContainer and
				// changed by the 401 and 402 results.
				repeatEntry = (RepeatAppointment) childView.getTag();
				// Rows count as available when the generator found the date free, or when a new
				// date was picked for them.
				if (repeatEntry.isAvailable())
				{
					// The label is rebuilt from the row's stored time, so the confirmation text
					// shows the time that is actually saved.
					repeatEntry.setRepeatedDateTimeFormatted(mRepeatDateTimeFormatter.format(repeatEntry.getRepeatedTime()));
					repeatedAppointment = new Appointment();
					repeatedAppointment.setServiceName(mAppointmentToSave.getServiceName());
					// Duration and the 'Other' flag come from the row, which the picker may have
					// changed; the service id and name, client, status, note and amounts come from
					// the form.
					repeatedAppointment.setServiceDuration(repeatEntry.getServiceDuration());
					repeatedAppointment.setOtherService(repeatEntry.isOtherService());
					repeatedAppointment.setAppointmentDate(repeatEntry.getRepeatedDate());
					repeatedAppointment.setAppointmentTime(repeatEntry.getRepeatedTime());
					repeatedAppointment.setClientId(mAppointmentToSave.getClientId());
					repeatedAppointment.setServiceId(mAppointmentToSave.getServiceId());

					repeatedAppointment.setAppointmentStatus(mAppointmentToSave.getAppointmentStatus());
					repeatedAppointment.setNote(mAppointmentToSave.getNote());
					repeatedAppointment.setPayModeId(mAppointmentToSave.getPayModeId());
					repeatedAppointment.setBillAmount(mAppointmentToSave.getBillAmount());
                    repeatedAppointment.setReceivedAmount(mAppointmentToSave.getReceivedAmount());
					repeatedAppointment.setParentId(parentAppointmentId);
					repeatedAppointment.setCreatedUpdatedDate(mAppointmentToSave.getCreatedUpdatedDate());
					// Each repeat becomes its own appointment row with the original as parent.
					appointId = (int) mDbAdapter.addAppointment(repeatedAppointment);



					// The row is listed even when the insert returned 0 or less, but it gets a
					// client link and a calendar-sync row only when the id is positive.
					repeatEntry.setAppointmentId(appointId);
					repeatAppointmentList.add(repeatEntry);
					if (appointId > 0)
					{
						mDbAdapter.addClientAppointments(repeatedAppointment.getClientId(), appointId);
						mDbAdapter.addCalendarSync(appointId);
					}
				}
			}
		}
		return repeatAppointmentList;
	}

	/**
	 * Returns true only for times after the normalized current time, so reminders that would
	 * already be past are never scheduled.
	 */
	private boolean isValidReminderTime(long timeInMillis)
	{
		Calendar setCalendar = Utilities.getNormalizedTime();
		return timeInMillis > setCalendar.getTimeInMillis();
	}

	// This sets the SMS schedule for a certain number of minutes prior to appointment
	private void setReminderSMSForCustomer(int parentId, long appointmentTime, int minutesBefore)
	{
		Calendar appointCal = Calendar.getInstance();
		appointCal.setTimeInMillis(appointmentTime);
		appointCal.add(Calendar.MINUTE, -minutesBefore);
		appointCal = Utilities.getNormalizedTime(appointCal);

		// this function checks time is more than current time
		if (isValidReminderTime(appointCal.getTimeInMillis()))
		{
			// The alarm code comes from Utilities.newAlarmCode; editing the appointment later
			// reads these codes back to cancel the alarms before rebuilding them.
			ReminderAlarm alarm = new ReminderAlarm();
			alarm.setAppointmentId(parentId);
			alarm.setAlarmTime(appointCal.getTimeInMillis());
			alarm.setAlarmCode(Utilities.newAlarmCode());
			mDbAdapter.addSMSAlarm(alarm);

			// sets alarm for a reminder
			Utilities.setCustomerSMSReminder(this, alarm);
			// A message-history row with an empty body is stored alongside each alarm and linked
			// by the same alarm code and appointment id.
			MessageHistory history = new MessageHistory();
			history.setAlarmCode(alarm.getAlarmCode());
			history.setAlarmTime(alarm.getAlarmTime());
			history.setClientId(mAppointmentToSave.getClientId());
			history.setAppointmentOrEventTime(appointmentTime);
			history.setMessageType(2);
			history.setMessageStatus(2);
			history.setStatusCause("");
			history.setAppointmentId(parentId);
			history.setSmsBody("");
			mDbAdapter.addMessageHistory(history);


		}
	}

	/**
	 * Schedules one reminder at the fixed time of day set in preferences, either on the
	 * appointment's day or, when position_fixed_time is 2, on the day before. Needs an open
	 * database, and stores the same alarm and history rows as setReminderSMSForCustomer.
	 */
	private void setFixedTimeReminderSMSForCustomer(int parentId, long appointmentTime)
	{
		Calendar fixedCal = Calendar.getInstance();
		fixedCal.setTimeInMillis(mSharedPrefs.getLong("fixed_reminder_time", 0));

		Calendar appointCal = Calendar.getInstance();
		appointCal.setTimeInMillis(appointmentTime);
		// Only the hour and minute come from the fixed setting; the date, seconds and milliseconds
		// stay those of the appointment until normalized.
		appointCal.set(Calendar.HOUR_OF_DAY, fixedCal.get(Calendar.HOUR_OF_DAY));
		appointCal.set(Calendar.MINUTE, fixedCal.get(Calendar.MINUTE));

		// Example: a fixed time of 18:00 with an appointment on a Tuesday at 10:00. Position 2
		// gives Monday 18:00; position 1 gives Tuesday 18:00, which is after the appointment and
		// fails the check below.
		if (mSharedPrefs.getInt("position_fixed_time", 2) == 2)
		{
			// one day 24 hrs = 1440 minutes
			appointCal.add(Calendar.MINUTE, -1440);
		}
		appointCal = Utilities.getNormalizedTime(appointCal);

		// The reminder must be in the future and strictly before the appointment itself.
		if (isValidReminderTime(appointCal.getTimeInMillis()) && appointmentTime > appointCal.getTimeInMillis())
		{
			ReminderAlarm alarm = new ReminderAlarm();
			alarm.setAppointmentId(parentId);
			alarm.setAlarmTime(appointCal.getTimeInMillis());
			alarm.setAlarmCode(Utilities.newAlarmCode());
			mDbAdapter.addSMSAlarm(alarm);
			Utilities.setCustomerSMSReminder(this, alarm);
			MessageHistory history = new MessageHistory();
			history.setAlarmCode(alarm.getAlarmCode());
			history.setAlarmTime(alarm.getAlarmTime());
			history.setClientId(mAppointmentToSave.getClientId());
			history.setAppointmentOrEventTime(appointmentTime);
			history.setMessageType(2);
			history.setMessageStatus(2);
			history.setStatusCause("");
			history.setAppointmentId(parentId);
			history.setSmsBody("");
			mDbAdapter.addMessageHistory(history);


		}
	}

	/**
	 * Dispatches every click by view id. Picker screens are opened with request codes that
	 * onActivityResult matches: 200 service, 300 client, 400 date and time, 500 next date and
	 * time, 600 next service.
	 */
	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{

			case R.id.appointment_service:
				Intent intent = new Intent(this, ServicesListActivity.class);
				intent.putExtra(AppConstants.STARTER_SCREEN, "APPOINTMENT");
				// The service list is told it was opened from the calendar flow and given the
				// current date, so its result includes a date and time as well.
				intent.putExtra("from_calendar", true);
				intent.putExtra(AppConstants.APPOINTMENT_DATE, mAppointmentToSave.getAppointmentDate());
				startActivityForResult(intent, 200);
				break;
			case R.id.change_service_name:
				ChangeServiceNameDialogFragment fragment = new ChangeServiceNameDialogFragment();
				Bundle bundle = new Bundle();
				bundle.putBoolean("isNext", false);
				fragment.setArguments(bundle);
				fragment.show(getSupportFragmentManager(), "change_name");
				break;
			case R.id.customer_name:
				// Tapping the name or the number opens the same client list with the same extras;
				// both results arrive as 300.
				intent = new Intent(this, ClientsListActivity.class);
				intent.putExtra(AppConstants.SERVICE_ID, mAppointmentToSave.getServiceId());
				intent.putExtra(AppConstants.SERVICE_DURATION, mAppointmentToSave.getServiceDuration());
				intent.putExtra(AppConstants.APPOINTMENT_DATE, mDayDateFormatter.format(mAppointmentToSave.getAppointmentDate()));
				intent.putExtra(AppConstants.APPOINTMENT_TIME, mTimeFormatter.format(mAppointmentToSave.getAppointmentTime()));
				intent.putExtra(AppConstants.SERVICE_NAME, mAppointmentToSave.getServiceName());
				intent.putExtra(AppConstants.STARTER_SCREEN, "APPOINTMENT");
				startActivityForResult(intent, 300);
				break;
			case R.id.customer_mobile_number:
				intent = new Intent(this, ClientsListActivity.class);
				intent.putExtra(AppConstants.SERVICE_ID, mAppointmentToSave.getServiceId());
				intent.putExtra(AppConstants.SERVICE_DURATION, mAppointmentToSave.getServiceDuration());
				intent.putExtra(AppConstants.APPOINTMENT_DATE, mDayDateFormatter.format(mAppointmentToSave.getAppointmentDate()));
				intent.putExtra(AppConstants.APPOINTMENT_TIME, mTimeFormatter.format(mAppointmentToSave.getAppointmentTime()));
				intent.putExtra(AppConstants.SERVICE_NAME, mAppointmentToSave.getServiceName());
				intent.putExtra(AppConstants.STARTER_SCREEN, "APPOINTMENT");
				startActivityForResult(intent, 300);
				break;
			// An 'Other' service picks any free start time, other services pick from fixed slots;
			// both return 400 with a date, a time and a duration.
			case R.id.appointment_date:
				if (mAppointmentToSave.isOtherService())
				{
					intent = new Intent(this, PickStartTimeSlotActivity.class);
					intent.putExtra(AppConstants.SERVICE_ID, mAppointmentToSave.getServiceId());
					intent.putExtra(AppConstants.SERVICE_NAME, mAppointmentToSave.getServiceName());
					intent.putExtra(AppConstants.SERVICE_DURATION, mAppointmentToSave.getServiceDuration());
					intent.putExtra(AppConstants.APPOINTMENT_DATE, mAppointmentToSave.getAppointmentDate());
					intent.putExtra(AppConstants.STARTER_SCREEN, "APPOINTMENT");
					startActivityForResult(intent, 400);
				} else
				{
					intent = new Intent(this, PickAppointmentSlotActivity.class);
					intent.putExtra(AppConstants.SERVICE_ID, mAppointmentToSave.getServiceId());
					intent.putExtra(AppConstants.SERVICE_NAME, mAppointmentToSave.getServiceName());
					intent.putExtra(AppConstants.SERVICE_DURATION, mAppointmentToSave.getServiceDuration());
					intent.putExtra(AppConstants.APPOINTMENT_DATE, mAppointmentToSave.getAppointmentDate());
					intent.putExtra(AppConstants.STARTER_SCREEN, "APPOINTMENT");
					startActivityForResult(intent, 400);
				}
				break;

			case R.id.appointment_time:
				if (mAppointmentToSave.isOtherService())
				{
					intent = new Intent(this, PickStartTimeSlotActivity.class);
					intent.putExtra(AppConstants.SERVICE_ID, mAppointmentToSave.getServiceId());
					intent.putExtra(AppConstants.SERVICE_NAME, mAppointmentToSave.getServiceName());
					intent.putExtra(AppConstants.SERVICE_DURATION, mAppointmentToSave.getServiceDuration());
					intent.putExtra(AppConstants.APPOINTMENT_DATE, mAppointmentToSave.getAppointmentDate());
					intent.putExtra(AppConstants.STARTER_SCREEN, "APPOINTMENT");
					startActivityForResult(intent, 400);
				} else
				{
					intent = new Intent(this, PickAppointmentSlotActivity.class);
					intent.putExtra(AppConstants.SERVICE_ID, mAppointmentToSave.getServiceId());
					intent.putExtra(AppConstants.SERVICE_NAME, mAppointmentToSave.getServiceName());
					intent.putExtra(AppConstants.SERVICE_DURATION, mAppointmentToSave.getServiceDuration());
					intent.putExtra(AppConstants.APPOINTMENT_DATE, mAppointmentToSave.getAppointmentDate());
					intent.putExtra(AppConstants.STARTER_SCREEN, "APPOINTMENT");
					startActivityForResult(intent, 400);
				}
				break;
			case R.id.repeat_check:
				// Repeating appointments requires a subscription
				if (Utilities.isUserInSubscription())
				{
					// Unchecking resets both spinners to the placeholder; through onItemSelected
					// this cancels any running search and clears the generated rows.
					if (mRepeatCheckbox.isChecked())
					{
						mRepeatCriteriaLayout.setVisibility(View.VISIBLE);
					} else
					{
						mRepeatCriteriaLayout.setVisibility(View.GONE);
						mRepeatCriteriaSpinner.setSelection(0, true);
						mRepeatCountSpinner.setSelection(0, true);
					}
				}else
				{
					// Without a subscription the box is unchecked at once and the subscribe dialog
					// is shown; its callback is onTapSubscribeNow.
					mRepeatCheckbox.setChecked(false);
					SubscribeNowDialog dialog = new SubscribeNowDialog();
					dialog.show(getSupportFragmentManager(), "sub_dialog");
				}
				break;
			case R.id.confirmation_sms_check:
				// Each SMS box records its code before the permission check, and only when it is
				// being checked; unchecking needs no permission.
				if (mSMSConfirmation_checkbox.isChecked())
				{
					mCheckPermissionForConfirmationSMS = 1;
					checkIsUserAllowedToModifySMSSetting();
				}
				break;
			case R.id.reminder_fixed_time:
				if (mSMS_alarm_fixed_time_checkbox.isChecked())
				{
					mCheckPermissionForConfirmationSMS = 2;
					checkIsUserAllowedToModifySMSSetting();
				}
				break;
			case R.id.reminder_1:
				if (mSMS_alarm_1_checkbox.isChecked())
				{
					mCheckPermissionForConfirmationSMS = 3;
					checkIsUserAllowedToModifySMSSetting();
				}
				break;
			case R.id.reminder_2:
				if (mSMS_alarm_2_checkbox.isChecked())
				{
					mCheckPermissionForConfirmationSMS = 4;
					checkIsUserAllowedToModifySMSSetting();
				}
				break;
			case R.id.reminder_3:
				if (mSMS_alarm_3_checkbox.isChecked())
				{
					mCheckPermissionForConfirmationSMS = 5;
					checkIsUserAllowedToModifySMSSetting();
				}
				break;
				
			case R.id.completed_or_cancelled_sms_check:
				// The completed/cancelled SMS needs a subscription as well as the SMS permissions.
				if (Utilities.isUserInSubscription())
				{
				if (mCompletedOrCancelledSMSCheckBox.isChecked())
				{
				mCheckPermissionForConfirmationSMS = 6;
				checkIsUserAllowedToModifySMSSetting();
				}
				}else
				{
					mCompletedOrCancelledSMSCheckBox.setChecked(false);
					SubscribeNowDialog dialog = new SubscribeNowDialog();
					dialog.show(getSupportFragmentManager(), "sub_dialog");
				}
				break;
				
			case R.id.send_invoice_check:
				// Ticking the invoice box is undone at once and a "coming soon" toast is shown.
				if (mInvoiceCheckBox.isChecked())
				{
				mInvoiceCheckBox.setChecked(false);
				Toast.makeText(this, getString(R.string.label_coming_soon), Toast.LENGTH_LONG).show();
				}
				break;
				
			// The next-appointment pickers mirror the ones above but use the next fields, with
			// request codes 600 and 500.
			case R.id.next_appointment_service:
				intent = new Intent(this, ServicesListActivity.class);
				intent.putExtra(AppConstants.STARTER_SCREEN, "APPOINTMENT");
				intent.putExtra("from_calendar", true);
				intent.putExtra(AppConstants.APPOINTMENT_DATE, mAppointmentToSave.getNextAppointmentDate());
				startActivityForResult(intent, 600);
				break;
			case R.id.next_change_service_name:
				ChangeServiceNameDialogFragment nextFragment = new ChangeServiceNameDialogFragment();
				Bundle nextBundle = new Bundle();
				nextBundle.putBoolean("isNext", true);
				nextFragment.setArguments(nextBundle);
				nextFragment.show(getSupportFragmentManager(), "change_name");
				break;
			case R.id.next_appointment_date:
				if (mAppointmentToSave.isNextOtherService())
				{
					intent = new Intent(this, PickStartTimeSlotActivity.class);
					intent.putExtra(AppConstants.SERVICE_ID, mAppointmentToSave.getNextServiceId());
					intent.putExtra(AppConstants.SERVICE_NAME, mAppointmentToSave.getNextServiceName());
					intent.putExtra(AppConstants.SERVICE_DURATION, mAppointmentToSave.getNextServiceDuration());
					intent.putExtra(AppConstants.APPOINTMENT_DATE, mAppointmentToSave.getNextAppointmentDate());
					intent.putExtra(AppConstants.STARTER_SCREEN, "APPOINTMENT");
					startActivityForResult(intent, 500);
				} else
				{
					intent = new Intent(this, PickAppointmentSlotActivity.class);
					intent.putExtra(AppConstants.SERVICE_ID, mAppointmentToSave.getNextServiceId());
					intent.putExtra(AppConstants.SERVICE_NAME, mAppointmentToSave.getNextServiceName());
					intent.putExtra(AppConstants.SERVICE_DURATION, mAppointmentToSave.getNextServiceDuration());
					intent.putExtra(AppConstants.APPOINTMENT_DATE, mAppointmentToSave.getNextAppointmentDate());
					intent.putExtra(AppConstants.STARTER_SCREEN, "APPOINTMENT");
					startActivityForResult(intent, 500);
				}
				break;
			case R.id.next_appointment_time:
				if (mAppointmentToSave.isNextOtherService())
				{
					intent = new Intent(this, PickStartTimeSlotActivity.class);
					intent.putExtra(AppConstants.SERVICE_ID, mAppointmentToSave.getNextServiceId());
					intent.putExtra(AppConstants.SERVICE_NAME, mAppointmentToSave.getNextServiceName());
					intent.putExtra(AppConstants.SERVICE_DURATION, mAppointmentToSave.getNextServiceDuration());
					intent.putExtra(AppConstants.APPOINTMENT_DATE, mAppointmentToSave.getNextAppointmentDate());
					intent.putExtra(AppConstants.STARTER_SCREEN, "APPOINTMENT");
					startActivityForResult(intent, 500);
				} else
				{
					intent = new Intent(this, PickAppointmentSlotActivity.class);
					intent.putExtra(AppConstants.SERVICE_ID, mAppointmentToSave.getNextServiceId());
					intent.putExtra(AppConstants.SERVICE_NAME, mAppointmentToSave.getNextServiceName());
					intent.putExtra(AppConstants.SERVICE_DURATION, mAppointmentToSave.getNextServiceDuration());
					intent.putExtra(AppConstants.APPOINTMENT_DATE, mAppointmentToSave.getNextAppointmentDate());
					intent.putExtra(AppConstants.STARTER_SCREEN, "APPOINTMENT");
					startActivityForResult(intent, 500);
				}
				break;

			case R.id.next_repeat_check:
				// Repeating appointments requires a subscription
				if (Utilities.isUserInSubscription())
				{
					if (mNextRepeatCheckbox.isChecked())
					{
						// A follow-up can repeat only when its time is not earlier than the
						// current appointment's; equal times pass here, although saving needs a
						// strictly later time.
						if (mAppointmentToSave.getNextAppointmentTime() < mAppointmentToSave.getAppointmentTime())
						{
							mNextRepeatCheckbox.setChecked(false);
							Toast.makeText(this, getString(R.string.alert_valid_date_time), Toast.LENGTH_SHORT).show();
						} else
						{
							mNextRepeatCriteriaLayout.setVisibility(View.VISIBLE);
						}
					} else
					{
						mNextRepeatCriteriaLayout.setVisibility(View.GONE);
						mNextRepeatCriteriaSpinner.setSelection(0, true);
						mNextRepeatCountSpinner.setSelection(0, true);
					}
				}else
				{
					mNextRepeatCheckbox.setChecked(false);
					SubscribeNowDialog dialog = new SubscribeNowDialog();
					dialog.show(getSupportFragmentManager(), "sub_dialog");
				}
				break;

			case R.id.next_confirmation_sms_check:
				// Codes 7 to 11 are the next-appointment versions of codes 1 and 2 to 5.
				if (mNextSMSConfirmation_checkbox.isChecked())
				{
					mCheckPermissionForConfirmationSMS = 7;
					checkIsUserAllowedToModifySMSSetting();
				}
				break;
			case R.id.next_reminder_fixed_time:
				if (mNextSMS_alarm_fixed_time_checkbox.isChecked())
				{
					mCheckPermissionForConfirmationSMS = 8;
					checkIsUserAllowedToModifySMSSetting();
				}
				break;
			case R.id.next_reminder_1:
				if (mNextSMS_alarm_1_checkbox.isChecked())
				{
					mCheckPermissionForConfirmationSMS = 9;
					checkIsUserAllowedToModifySMSSetting();
				}
				break;
			case R.id.next_reminder_2:
				if (mNextSMS_alarm_2_checkbox.isChecked())
				{
					mCheckPermissionForConfirmationSMS = 10;
					checkIsUserAllowedToModifySMSSetting();
				}
				break;
			case R.id.next_reminder_3:
				if (mNextSMS_alarm_3_checkbox.isChecked())
				{
					mCheckPermissionForConfirmationSMS = 11;
					checkIsUserAllowedToModifySMSSetting();
				}
				break;
			default:
				break;
		}
	}
	
	
	
	
	/**
	 * Check SMS permission first
	 */
	private void checkIsUserAllowedToModifySMSSetting()
	{
		if (Build.VERSION.SDK_INT >= 23)
		{
			int hasSMSPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.SEND_SMS);
			int hasPhoneStatePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE);
			List<String> permissions = new ArrayList<>();
			if (hasSMSPermission != PackageManager.PERMISSION_GRANTED)
			{
				permissions.add(Manifest.permission.SEND_SMS);
			}
			if (hasPhoneStatePermission != PackageManager.PERMISSION_GRANTED)
			{
				permissions.add(Manifest.permission.READ_PHONE_STATE);
			}

			// While permission is missing, the box that started the check is unchecked, so it
			// cannot stay checked without permission; onRequestPermissionsResult checks it again
			// if the user grants.
			if (!permissions.isEmpty())
			{
				switch (mCheckPermissionForConfirmationSMS)
				{
					case 1:
						mSMSConfirmation_checkbox.setChecked(false);
						break;
					case 2:
						mSMS_alarm_fixed_time_checkbox.setChecked(false);
						break;
					case 3:
						mSMS_alarm_1_checkbox.setChecked(false);
						break;
					case 4:
						mSMS_alarm_2_checkbox.setChecked(false);
						break;
					case 5:
						mSMS_alarm_3_checkbox.setChecked(false);
						break;
						
					case 6:
						mCompletedOrCancelledSMSCheckBox.setChecked(false);
						break;
				

					case 7:
						mNextSMSConfirmation_checkbox.setChecked(false);
						break;
					case 8:
						mNextSMS_alarm_fixed_time_checkbox.setChecked(false);
						break;
					case 9:
						mNextSMS_alarm_1_checkbox.setChecked(false);
						break;
					case 10:
						mNextSMS_alarm_2_checkbox.setChecked(false);
						break;
					case 11:
						mNextSMS_alarm_3_checkbox.setChecked(false);
						break;
					default:
						break;
				}

				ActivityCompat.requestPermissions(this, permissions.toArray(new String[permissions.size()]), REQUEST_ID_SEND_SMS);
			}
			// 1- checked confirmation SMS, 2- Fixed reminder, 3,4,5 are reminders
		}
	}

	/**
	 * Handles the answer to the SMS permission request. The box that asked is re-checked only when
	 * both permissions end up granted; otherwise the user is sent to the app settings or asked
	 * again.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		switch (requestCode)
		{
			case REQUEST_ID_SEND_SMS:
			{
				// Both entries start as granted, so a permission left out of the request because
				// it was already granted still counts as granted.
				Map<String, Integer> perms = new HashMap<>();
				perms.put(Manifest.permission.SEND_SMS, PackageManager.PERMISSION_GRANTED);
				perms.put(Manifest.permission.READ_PHONE_STATE, PackageManager.PERMISSION_GRANTED);
				// An empty result array means the request ended with no answer; nothing changes
				// and the box stays unchecked.
				if (grantResults.length > 0)
				{
					for (int i = 0; i < permissions.length; i++)
					{
						perms.put(permissions[i], grantResults[i]);
					}
					if (perms.get(Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED
							&& perms.get(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)
					{
						Toast.makeText(this, getString(R.string.alert_permission_granted), Toast.LENGTH_SHORT).show();
						switch (mCheckPermissionForConfirmationSMS)
						{
							case 1:
								mSMSConfirmation_checkbox.setChecked(true);
								break;
							case 2:
								mSMS_alarm_fixed_time_checkbox.setChecked(true);
								break;
							case 3:
								mSMS_alarm_1_checkbox.setChecked(true);
								break;
							case 4:
								mSMS_alarm_2_checkbox.setChecked(true);
								break;
							case 5:
								mSMS_alarm_3_checkbox.setChecked(true);
								break;
								
							case 6:
								mCompletedOrCancelledSMSCheckBox.setChecked(true);
								break;
						

							case 7:
								mNextSMSConfirmation_checkbox.setChecked(true);
								break;
							case 8:
								mNextSMS_alarm_fixed_time_checkbox.setChecked(true);
								break;
							case 9:
								mNextSMS_alarm_1_checkbox.setChecked(true);
								break;
							case 10:
								mNextSMS_alarm_2_checkbox.setChecked(true);
								break;
							case 11:
								mNextSMS_alarm_3_checkbox.setChecked(true);
								break;
							default:
								break;
						}
					} else
					{
						// When neither permission would show a rationale, a toast is shown and the
						// app's system settings page is opened so the user can grant the
						// permissions there.
						if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.SEND_SMS)
								&& !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_PHONE_STATE))
						{
							Toast.makeText(this, getString(R.string.alert_sms_permission_required), Toast.LENGTH_LONG).show();
							Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", getPackageName(), null));
							intent.addCategory(Intent.CATEGORY_DEFAULT);
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(intent);
						} else
						{
							// Otherwise a dialog explains the need; OK runs the check again with
							// the same stored code, and Cancel leaves the box unchecked.
							showDialogOK(getString(R.string.alert_sms_permission_required),
									new DialogInterface.OnClickListener()
									{
										@Override
										public void onClick(DialogInterface dialog, int which)
										{
											switch (which)
											{
												case DialogInterface.BUTTON_POSITIVE:
													checkIsUserAllowedToModifySMSSetting();
													break;
												case DialogInterface.BUTTON_NEGATIVE:
													break;
											}
										}
									});
						}
					}
				}
			}
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which value it receives.
	 */
	private void showDialogOK(String message, DialogInterface.OnClickListener okListener)
	{
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(getString(R.string.label_action_ok), okListener)
				.setNegativeButton(getString(R.string.label_action_cancel), okListener)
				.create()
				.show();
	}

	/**
	 * Applies each picker's result to mAppointmentToSave and the views, keyed by request code.
	 * Results that change a date, time or service also drop any repeat selection, because its rows
	 * were built for the old values.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// changing service
		if (resultCode == RESULT_OK && requestCode == 200)
		{
			// Result 200: the service list returns the service id, name and duration, plus date
			// and time strings in the same formats as the intent extras read by
			// initiateViewsForAddAppointment.
			Bundle bundle = data.getExtras();
			mAppointmentToSave.setServiceId(bundle.getInt(AppConstants.SERVICE_ID, 0));
			mAppointmentToSave.setServiceName(bundle.getString(AppConstants.SERVICE_NAME, ""));

			// Same check made above and service name changed
			if (mAppointmentToSave.getServiceName().equalsIgnoreCase("Other"))
			{
				// Picking 'Other' again shows the localized label and the rename link; any other
				// service hides the link and clears the 'Other' flag.
				mAppointmentToSave.setServiceName(getString(R.string.label_other));
				mAppointmentToSave.setOtherService(true);
				mChangeServiceNameView.setVisibility(View.VISIBLE);
			} else
			{
				mAppointmentToSave.setOtherService(false);
				mChangeServiceNameView.setVisibility(View.GONE);
			}

			int duration = bundle.getInt(AppConstants.SERVICE_DURATION, 0);
			mAppointmentToSave.setServiceDuration(duration);

			String finalDuration = Utilities.getFormatterDuration(duration, this);
			mServiceView.setText(mAppointmentToSave.getServiceName() + " (" + finalDuration + ")");

			String dateToPass = bundle.getString(AppConstants.APPOINTMENT_DATE, "");
			String timeToPass = bundle.getString(AppConstants.APPOINTMENT_TIME, "");
			Calendar appointmentCalendar = Calendar.getInstance();
			Calendar timeCalendar = Calendar.getInstance();
			try
			{
				appointmentCalendar.setTime(mDayDateFormatter.parse(dateToPass));
				timeCalendar.setTime(mTimeFormatter.parse(timeToPass));
				timeCalendar.set(appointmentCalendar.get(Calendar.YEAR), appointmentCalendar.get(Calendar.MONTH), appointmentCalendar.get(Calendar.DATE));
			} catch (ParseException e)
			{
			}
			mAppointmentDateView.setText(mUserDateFormatter.format(appointmentCalendar.getTime()));

			Calendar endCal = Calendar.getInstance();
			endCal.setTime(timeCalendar.getTime());
			endCal.add(Calendar.MINUTE, duration);

			mAppointmentTimeView.setText(mUserTimeFormatter.format(timeCalendar.getTime()) + "  " + getString(R.string.label_to) + "  " + mUserTimeFormatter.format(endCal.getTime()));

			appointmentCalendar = Utilities.getNormalizedDate(appointmentCalendar);
			timeCalendar = Utilities.getNormalizedTime(timeCalendar);
			mAppointmentToSave.setAppointmentDate(appointmentCalendar.getTimeInMillis());
			mAppointmentToSave.setAppointmentTime(timeCalendar.getTimeInMillis());

			// The repeat checkbox and spinners are reset because the generated rows were checked
			// against the old service and time.
			if (mRepeatCheckbox.isChecked())
			{
				mRepeatCheckbox.setChecked(false);
				mRepeatCriteriaLayout.setVisibility(View.GONE);
				mRepeatCriteriaSpinner.setSelection(0, true);
				mRepeatCountSpinner.setSelection(0, true);
			}

			// changing customer
		} else if (resultCode == RESULT_OK && requestCode == 300)
		{
			// Result 300: only the client fields change; the service, date and time stay as they
			// were.
			Bundle bundle = data.getExtras();
			mAppointmentToSave.setClientId(bundle.getInt(AppConstants.CLIENT_ID, 0));
			mAppointmentToSave.setCustomerFirstName(bundle.getString(AppConstants.CLIENT_FIRST_NAME, ""));
			mAppointmentToSave.setCustomerLastName(bundle.getString(AppConstants.CLIENT_LAST_NAME, ""));
			mAppointmentToSave.setMobileNumber(bundle.getString(AppConstants.CLIENT_MOBILE_NUMBER, ""));

			mCustomerNameView.setText(mAppointmentToSave.getCustomerFirstName() + " " + mAppointmentToSave.getCustomerLastName());

			if (mAppointmentToSave.getMobileNumber().length() > 0)
			{
				mMobileNumberView.setText(mAppointmentToSave.getMobileNumber());
			} else
			{
				mMobileNumberView.setText("");
			}

			// changing appointment date and time
		} else if (resultCode == RESULT_OK && requestCode == 400)
		{
			// Result 400: the duration returned by the picker replaces the stored one, so a start
			// time picked for an 'Other' service can carry its own duration.
			Bundle bundle = data.getExtras();
			String dateToPass = bundle.getString(AppConstants.APPOINTMENT_DATE, "");
			String timeToPass = bundle.getString(AppConstants.APPOINTMENT_TIME, "");

			int duration = bundle.getInt(AppConstants.SERVICE_DURATION, 0);
			mAppointmentToSave.setServiceDuration(duration);

			String finalDuration = Utilities.getFormatterDuration(duration, this);
			mServiceView.setText(mAppointmentToSave.getServiceName() + " (" + finalDuration + ")");

			Calendar appointmentCalendar = Calendar.getInstance();
			Calendar timeCalendar = Calendar.getInstance();
			try
			{
				appointmentCalendar.setTime(mDayDateFormatter.parse(dateToPass));
				timeCalendar.setTime(mTimeFormatter.parse(timeToPass));
				timeCalendar.set(appointmentCalendar.get(Calendar.YEAR), appointmentCalendar.get(Calendar.MONTH), appointmentCalendar.get(Calendar.DATE));
			} catch (ParseException e)
			{
			}
			mAppointmentDateView.setText(mUserDateFormatter.format(appointmentCalendar.getTime()));

			Calendar endCal = Calendar.getInstance();
			endCal.setTime(timeCalendar.getTime());
			endCal.add(Calendar.MINUTE, duration);

			mAppointmentTimeView.setText(mUserTimeFormatter.format(timeCalendar.getTime()) + "  " + getString(R.string.label_to) + "  " + mUserTimeFormatter.format(endCal.getTime()));

			appointmentCalendar = Utilities.getNormalizedDate(appointmentCalendar);
			timeCalendar = Utilities.getNormalizedTime(timeCalendar);
			mAppointmentToSave.setAppointmentDate(appointmentCalendar.getTimeInMillis());
			mAppointmentToSave.setAppointmentTime(timeCalendar.getTimeInMillis());

			if (mRepeatCheckbox.isChecked())
			{
				mRepeatCheckbox.setChecked(false);
				mRepeatCriteriaLayout.setVisibility(View.GONE);
				mRepeatCriteriaSpinner.setSelection(0, true);
				mRepeatCountSpinner.setSelection(0, true);
			}

			// changing next appointment date and time
		} else if (resultCode == RESULT_OK && requestCode == 500)
		{
			// Result 500: only the next date, time and duration change; the next service name is
			// kept.
			Bundle bundle = data.getExtras();
			String dateToPass = bundle.getString(AppConstants.APPOINTMENT_DATE, "");
			String timeToPass = bundle.getString(AppConstants.APPOINTMENT_TIME, "");
			int duration = bundle.getInt(AppConstants.SERVICE_DURATION, 0);
			mAppointmentToSave.setNextServiceDuration(duration);
			String finalDuration = Utilities.getFormatterDuration(duration, this);
			mNextServiceView.setText(mAppointmentToSave.getNextServiceName() + " (" + finalDuration + ")");
			Calendar appointmentCalendar = Calendar.getInstance();
			Calendar timeCalendar = Calendar.getInstance();
			try
			{
				appointmentCalendar.setTime(mDayDateFormatter.parse(dateToPass));
				timeCalendar.setTime(mTimeFormatter.parse(timeToPass));
				timeCalendar.set(appointmentCalendar.get(Calendar.YEAR), appointmentCalendar.get(Calendar.MONTH), appointmentCalendar.get(Calendar.DATE));
			} catch (ParseException e)
			{
			}
			mNextAppointmentDateView.setText(mUserDateFormatter.format(appointmentCalendar.getTime()));

			Calendar endCal = Calendar.getInstance();
			endCal.setTime(timeCalendar.getTime());
			endCal.add(Calendar.MINUTE, duration);

			mNextAppointmentTimeView.setText(mUserTimeFormatter.format(timeCalendar.getTime()) + "  " + getString(R.string.label_to) + "  " + mUserTimeFormatter.format(endCal.getTime()));

			appointmentCalendar = Utilities.getNormalizedDate(appointmentCalendar);
			timeCalendar = Utilities.getNormalizedTime(timeCalendar);
			mAppointmentToSave.setNextAppointmentDate(appointmentCalendar.getTimeInMillis());
			mAppointmentToSave.setNextAppointmentTime(timeCalendar.getTimeInMillis());

			if (mNextRepeatCheckbox.isChecked())
			{
				mNextRepeatCheckbox.setChecked(false);
				mNextRepeatCriteriaLayout.setVisibility(View.GONE);
				mNextRepeatCriteriaSpinner.setSelection(0, true);
				mNextRepeatCountSpinner.setSelection(0, true);
			}

			// changing next service
		} else if (resultCode == RESULT_OK && requestCode == 600)

		{

			// Result 600: the next-service result, handled like result 200 but on the next fields
			// and the next repeat views.
			Bundle bundle = data.getExtras();
			mAppointmentToSave.setNextServiceId(bundle.getInt(AppConstants.SERVICE_ID, 0));
			mAppointmentToSave.setNextServiceName(bundle.getString(AppConstants.SERVICE_NAME, ""));

			// Same check made above and service name changed
			if (mAppointmentToSave.getNextServiceName().equalsIgnoreCase("Other"))
			{
				mAppointmentToSave.setNextServiceName(getString(R.string.label_other));
				mAppointmentToSave.setNextOtherService(true);
				mNextChangeServiceNameView.setVisibility(View.VISIBLE);
			} else
			{
				mAppointmentToSave.setNextOtherService(false);
				mNextChangeServiceNameView.setVisibility(View.GONE);
			}
			int duration = bundle.getInt(AppConstants.SERVICE_DURATION, 0);
			mAppointmentToSave.setNextServiceDuration(duration);
			String finalDuration = Utilities.getFormatterDuration(duration, this);
			mNextServiceView.setText(mAppointmentToSave.getNextServiceName() + " (" + finalDuration + ")");

			String dateToPass = bundle.getString(AppConstants.APPOINTMENT_DATE, "");
			String timeToPass = bundle.getString(AppConstants.APPOINTMENT_TIME, "");
			Calendar appointmentCalendar = Calendar.getInstance();
			Calendar timeCalendar = Calendar.getInstance();
			try
			{
				appointmentCalendar.setTime(mDayDateFormatter.parse(dateToPass));
				timeCalendar.setTime(mTimeFormatter.parse(timeToPass));
				timeCalendar.set(appointmentCalendar.get(Calendar.YEAR), appointmentCalendar.get(Calendar.MONTH), appointmentCalendar.get(Calendar.DATE));
			} catch (ParseException e)
			{
			}
			mNextAppointmentDateView.setText(mUserDateFormatter.format(appointmentCalendar.getTime()));

			Calendar endCal = Calendar.getInstance();
			endCal.setTime(timeCalendar.getTime());
			endCal.add(Calendar.MINUTE, duration);

			mNextAppointmentTimeView.setText(mUserTimeFormatter.format(timeCalendar.getTime()) + "  " + getString(R.string.label_to) + "  " + mUserTimeFormatter.format(endCal.getTime()));

			appointmentCalendar = Utilities.getNormalizedDate(appointmentCalendar);
			timeCalendar = Utilities.getNormalizedTime(timeCalendar);
			mAppointmentToSave.setNextAppointmentDate(appointmentCalendar.getTimeInMillis());
			mAppointmentToSave.setNextAppointmentTime(timeCalendar.getTimeInMillis());

			// clear next repeats
			if (mNextRepeatCheckbox.isChecked())
			{
				mNextRepeatCheckbox.setChecked(false);
				mNextRepeatCriteriaLayout.setVisibility(View.GONE);
				mNextRepeatCriteriaSpinner.setSelection(0, true);
				mNextRepeatCountSpinner.setSelection(0, true);
			}

		} else if (resultCode == RESULT_OK && requestCode == 401)
		{

			// Result 401: a new date and time for the single repeat row held in
			// mRepeatedAppointmentView.
			Bundle bundle = data.getExtras();
			String dateToPass = bundle.getString(AppConstants.APPOINTMENT_DATE, "");
			String timeToPass = bundle.getString(AppConstants.APPOINTMENT_TIME, "");
			Calendar appointmentCalendar = Calendar.getInstance();
			Calendar timeCalendar = Calendar.getInstance();
			try
			{
				appointmentCalendar.setTime(mDayDateFormatter.parse(dateToPass));
				timeCalendar.setTime(mTimeFormatter.parse(timeToPass));
				timeCalendar.set(appointmentCalendar.get(Calendar.YEAR), appointmentCalendar.get(Calendar.MONTH), appointmentCalendar.get(Calendar.DATE));
			} catch (ParseException e)
			{
			}

			// Duplicates are found by comparing labels made with mRepeatDateTimeFormatter, first
			// against the original appointment and then against every row. Two times that give the
			// same label count as the same time.
			boolean isDuplicate = false;
			String originalDateTimeString = mRepeatDateTimeFormatter.format(mAppointmentToSave.getAppointmentTime());

			if (originalDateTimeString.equals(mRepeatDateTimeFormatter.format(timeCalendar.getTime())))
			{
				isDuplicate = true;
			}
			if (!isDuplicate)
			{
				RepeatAppointment repeatAppointment;
				View childView;
				for (int i = 0; i < mRepeatedDatesContainer.getChildCount(); i++)
				{
					childView = mRepeatedDatesContainer.getChildAt(i);
					repeatAppointment = (RepeatAppointment) childView.getTag();
					if (repeatAppointment.getRepeatedDateTimeFormatted().equals(mRepeatDateTimeFormatter.format(timeCalendar.getTime())))
					{
						// If any two (above list +original), dont save
						isDuplicate = true;
						break;
					}
				}
			}

			// Only save if not a duplicate and a repeat date was clicked
			if (isDuplicate)
			{
				Toast.makeText(this, getString(R.string.alert_time_already_selected), Toast.LENGTH_LONG).show();
			} else if (mRepeatedAppointmentView != null)
			{

				// The row's existing RepeatAppointment is updated in place and marked available,
				// so the save path will insert it.
				appointmentCalendar = Utilities.getNormalizedDate(appointmentCalendar);
				timeCalendar = Utilities.getNormalizedTime(timeCalendar);

				RepeatAppointment repeatAppointment = (RepeatAppointment) mRepeatedAppointmentView.getTag();
				repeatAppointment.setAvailable(true);
				// The picker's duration replaces the row's duration and is what the inserted
				// repeat stores.
				repeatAppointment.setServiceDuration(bundle.getInt(AppConstants.SERVICE_DURATION, 0));
				repeatAppointment.setRepeatedDate(appointmentCalendar.getTimeInMillis());
				repeatAppointment.setRepeatedTime(timeCalendar.getTimeInMillis());
				repeatAppointment.setIntRepeatedTime((int) timeCalendar.getTimeInMillis());
				repeatAppointment.setRepeatedDateTimeFormatted(mRepeatDateTimeFormatter.format(timeCalendar.getTime()));
				TextView dateTimeView = (TextView) mRepeatedAppointmentView.findViewById(R.id.date_time_view);
				
				dateTimeView.setText(repeatAppointment.getRepeatedDateTimeFormatted());
				// The label switches from the red used for unavailable dates to a fixed colour.
				dateTimeView.setTextColor(Color.parseColor("#303F9F"));

				mRepeatedAppointmentView.setTag(repeatAppointment);
				mRepeatedDatesContainer.updateViewLayout(mRepeatedAppointmentView, mRepeatedAppointmentView.getLayoutParams());
			} else
			{
				Toast.makeText(this, getString(R.string.alert_contact_to_dev), Toast.LENGTH_LONG).show();
			}
			// The stored row is cleared whatever the outcome, so a later result cannot change it
			// by mistake.
			mRepeatedAppointmentView = null;
		} else if (resultCode == RESULT_OK && requestCode == 402)

		{

			// Result 402: the same as 401, but for rows of the next-appointment container, and the
			// duplicate check compares against the next appointment's time.
			Bundle bundle = data.getExtras();
			String dateToPass = bundle.getString(AppConstants.APPOINTMENT_DATE, "");
			String timeToPass = bundle.getString(AppConstants.APPOINTMENT_TIME, "");
			Calendar appointmentCalendar = Calendar.getInstance();
			Calendar timeCalendar = Calendar.getInstance();
			try
			{
				appointmentCalendar.setTime(mDayDateFormatter.parse(dateToPass));
				timeCalendar.setTime(mTimeFormatter.parse(timeToPass));
				timeCalendar.set(appointmentCalendar.get(Calendar.YEAR), appointmentCalendar.get(Calendar.MONTH), appointmentCalendar.get(Calendar.DATE));
			} catch (ParseException e)
			{
			}

			boolean isDuplicate = false;
			String originalDateTimeString = mRepeatDateTimeFormatter.format(mAppointmentToSave.getNextAppointmentTime());
			if (originalDateTimeString.equals(mRepeatDateTimeFormatter.format(timeCalendar.getTime())))
			{
				isDuplicate = true;
			}
			if (!isDuplicate)
			{
				RepeatAppointment repeatAppointment;
				View childView;
				for (int i = 0; i < mNextRepeatedDatesContainer.getChildCount(); i++)
				{
					childView = mNextRepeatedDatesContainer.getChildAt(i);
					repeatAppointment = (RepeatAppointment) childView.getTag();
					if (repeatAppointment.getRepeatedDateTimeFormatted().equals(mRepeatDateTimeFormatter.format(timeCalendar.getTime())))
					{
						isDuplicate = true;
						break;
					}
				}
			}
			if (isDuplicate)
			{
				Toast.makeText(this, getString(R.string.alert_time_already_selected), Toast.LENGTH_LONG).show();
			} else if (mRepeatedAppointmentView != null)
			{
				appointmentCalendar = Utilities.getNormalizedDate(appointmentCalendar);
				timeCalendar = Utilities.getNormalizedTime(timeCalendar);
				RepeatAppointment repeatAppointment = (RepeatAppointment) mRepeatedAppointmentView.getTag();
				repeatAppointment.setAvailable(true);
				repeatAppointment.setServiceDuration(bundle.getInt(AppConstants.SERVICE_DURATION, 0));
				repeatAppointment.setRepeatedDate(appointmentCalendar.getTimeInMillis());
				repeatAppointment.setRepeatedTime(timeCalendar.getTimeInMillis());
				repeatAppointment.setIntRepeatedTime((int) timeCalendar.getTimeInMillis());
				repeatAppointment.setRepeatedDateTimeFormatted(mRepeatDateTimeFormatter.format(timeCalendar.getTime()));
				TextView dateTimeView = (TextView) mRepeatedAppointmentView.findViewById(R.id.date_time_view);
				dateTimeView.setText(repeatAppointment.getRepeatedDateTimeFormatted());
				dateTimeView.setTextColor(Color.parseColor("#303F9F"));

				mRepeatedAppointmentView.setTag(repeatAppointment);
				mNextRepeatedDatesContainer.updateViewLayout(mRepeatedAppointmentView, mRepeatedAppointmentView.getLayoutParams());
			} else
			{
				Toast.makeText(this, R.string.alert_contact_to_dev, Toast.LENGTH_LONG).show();
			}
			mRepeatedAppointmentView = null;
		}

	}

	/**
	 * Registered only on the next-appointment checkbox; it shows or hides the next-appointment
	 * layout and nothing else.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
	{
		if (isChecked)
		{
			mNextAppointmentLayout.setVisibility(View.VISIBLE);
		} else
		{
			mNextAppointmentLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Static dialog for renaming the 'Other' service. It works only through mThisObject, so it
	 * acts on whichever activity instance onCreate stored last.
	 */
	public static class ChangeServiceNameDialogFragment extends DialogFragment
	{
		private boolean mIsNextService;
		private AlertDialog mMainDialog;
		private EditText mServiceNameEditText;
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			LayoutInflater inflater = getActivity().getLayoutInflater();
			builder.setTitle(getString(R.string.title_change_name));
			View rootView = inflater.inflate(R.layout.change_service_name_layout, null);
			// The isNext argument chooses whether the current or the next service name is edited.
			mIsNextService = getArguments().getBoolean("isNext");
			mServiceNameEditText = (EditText) rootView.findViewById(R.id.service_name);
			if (mIsNextService)
			{
				mServiceNameEditText.setText(mThisObject.mAppointmentToSave.getNextServiceName());
			} else
			{
				mServiceNameEditText.setText(mThisObject.mAppointmentToSave.getServiceName());
			}
			builder.setView(rootView);
			// The cursor is placed at the end of the pre-filled name.
			mServiceNameEditText.setSelection(mServiceNameEditText.getText().length());

			InputMethodManager inputManager = AppController.getInstance().getInputManager();
			if (inputManager != null)
			{
				// The keyboard is forced open so the name can be typed at once.
				inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.SHOW_IMPLICIT);
			}
			// The Set button is created with no listener and given one in onStart; that handler
			// can reject an empty name without the dialog closing.
			builder.setPositiveButton(R.string.label_set, null);
			builder.setNegativeButton(R.string.label_cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
			});
			// Create the AlertDialog object and return it
			return builder.create();
		}

		@Override
		public void onStart() {
			super.onStart();
			// The AlertDialog and its buttons exist only once the dialog has started, which is why
			// the handler is attached here rather than in onCreateDialog.
			mMainDialog = (AlertDialog) getDialog();
			if (mMainDialog != null)
			{
				Button positiveButton = mMainDialog.getButton(DialogInterface.BUTTON_POSITIVE);
				positiveButton.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// A blank or whitespace-only name keeps the dialog open and shows a toast.
						// Otherwise the trimmed name is stored and the service view updated, with
						// its duration text kept.
						if (mServiceNameEditText.getText().toString().trim().length() > 0)
						{
							mMainDialog.dismiss();
							if (mIsNextService)
							{
								String finalDuration = Utilities.getFormatterDuration(mThisObject.mAppointmentToSave.getNextServiceDuration(), getActivity());
								mThisObject.mAppointmentToSave.setNextServiceName(mServiceNameEditText.getText().toString().trim());
								mThisObject.mNextServiceView.setText(mThisObject.mAppointmentToSave.getNextServiceName() + " (" + finalDuration + ")");
							} else
							{
								String finalDuration = Utilities.getFormatterDuration(mThisObject.mAppointmentToSave.getServiceDuration(), getActivity());
								mThisObject.mAppointmentToSave.setServiceName(mServiceNameEditText.getText().toString().trim());
								mThisObject.mServiceView.setText(mThisObject.mAppointmentToSave.getServiceName() + " (" + finalDuration + ")");
							}
						} else
						{
							Toast.makeText(getActivity(), getString(R.string.alert_enter_service_name), Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
		}
	}

	/**
	 * Called by SubscribeNowDialog and opens the premium details screen.
	 */
	@Override
	public void onTapSubscribeNow()
	{
		Intent intent = new Intent(this, PremiumDetailsActivity.class);
		startActivity(intent);
	}

	/**
	 * Handles all four repeat spinners, matched by id. The position is passed as the criteria code
	 * or the repeat count: for example, criteria position 2 with count position 3 gives three
	 * dates, each 7 days after the one before.
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
	{
		// Any change in either spinner cancels the search still running and clears the generated
		// rows. Rows are generated again only when both criteria and count are past position 0.
		// Position 0 is the placeholder, so the resets elsewhere only clear the list.
		if (parent.getId() == R.id.repeat_criteria_spinner)
		{
			if (mRepeatTask != null)
			{
				mRepeatTask.cancel(false);
			}
			mRepeatedDatesContainer.setVisibility(View.GONE);
			mRepeatedDatesContainer.removeAllViews();

			if (position > 0 && mRepeatCountSpinner.getSelectedItemPosition() > 0)
			{
				mRepeatedDatesContainer.setVisibility(View.VISIBLE);
				mRepeatTask = new GenerateRepeatAppointmentsAsync(position, mRepeatCountSpinner.getSelectedItemPosition());
				mRepeatTask.execute();
			} else if (position > 0 && mRepeatCountSpinner.getSelectedItemPosition() == 0)
			{
				// A criteria without a count, or a count without a criteria, only shows a hint.
				Toast.makeText(this, R.string.alert_select_count, Toast.LENGTH_SHORT).show();
			}
		} else if (parent.getId() == R.id.repeat_count_spinner)
		{
			if (mRepeatTask != null)
			{
				mRepeatTask.cancel(false);
			}
			mRepeatedDatesContainer.setVisibility(View.GONE);
			mRepeatedDatesContainer.removeAllViews();

			if (position > 0 && mRepeatCriteriaSpinner.getSelectedItemPosition() > 0)
			{
				mRepeatedDatesContainer.setVisibility(View.VISIBLE);
				mRepeatTask = new GenerateRepeatAppointmentsAsync(mRepeatCriteriaSpinner.getSelectedItemPosition(), position);
				mRepeatTask.execute();
			} else if (position > 0 && mRepeatCriteriaSpinner.getSelectedItemPosition() == 0)
			{
				Toast.makeText(this, R.string.alert_select_criteria, Toast.LENGTH_SHORT).show();
			}
		} else if (parent.getId() == R.id.next_repeat_criteria_spinner)
		{
			if (mNextRepeatTask != null)
			{
				mNextRepeatTask.cancel(false);
			}
			mNextRepeatedDatesContainer.setVisibility(View.GONE);
			mNextRepeatedDatesContainer.removeAllViews();

			if (position > 0 && mNextRepeatCountSpinner.getSelectedItemPosition() > 0)
			{
				mNextRepeatedDatesContainer.setVisibility(View.VISIBLE);
				mNextRepeatTask = new GenerateNextRepeatAppointmentsAsync(position, mNextRepeatCountSpinner.getSelectedItemPosition());
				mNextRepeatTask.execute();
			} else if (position > 0 && mNextRepeatCountSpinner.getSelectedItemPosition() == 0)
			{
				Toast.makeText(this, R.string.alert_select_count, Toast.LENGTH_SHORT).show();
			}
		} else if (parent.getId() == R.id.next_repeat_count_spinner)
		{
			if (mNextRepeatTask != null)
			{
				mNextRepeatTask.cancel(false);
			}
			mNextRepeatedDatesContainer.setVisibility(View.GONE);
			mNextRepeatedDatesContainer.removeAllViews();

			if (position > 0 && mNextRepeatCriteriaSpinner.getSelectedItemPosition() > 0)
			{
				mNextRepeatedDatesContainer.setVisibility(View.VISIBLE);
				mNextRepeatTask = new GenerateNextRepeatAppointmentsAsync(mNextRepeatCriteriaSpinner.getSelectedItemPosition(), position);
				mNextRepeatTask.execute();
			} else if (position > 0 && mNextRepeatCriteriaSpinner.getSelectedItemPosition() == 0)
			{
				Toast.makeText(this, R.string.alert_select_criteria, Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent)
	{

	}

	/**
	 * Builds the repeat rows for the current appointment. doInBackground steps the date by the
	 * chosen criteria, checks each date against the day's settings and bookings, and publishes one
	 * RepeatAppointment per step; onProgressUpdate adds each as a row on the UI thread.
	 */
	public class GenerateRepeatAppointmentsAsync extends AsyncTask<Void, RepeatAppointment, Void>
	{
		/**
		 * Criteria codes: 1 adds one day, 2 seven days, 3 fourteen days, 4 one month, 5 three
		 * months. Any other code adds nothing.
		 */
		private int mRepeatCriteria;
		private int mRepeatCount;

		public GenerateRepeatAppointmentsAsync(int criteria, int count)
		{
			super();
			this.mRepeatCriteria = criteria;
			this.mRepeatCount = count;
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			// The database is opened on the UI thread before the background work, which queries it
			// for every date, and is closed in onPostExecute.
			mDbAdapter.open();
		}

		@Override
		protected Void doInBackground(Void... voids)
		{
			// The date and the start time are stepped together, so both fields of each repeat move
			// by the same amount.
			Calendar repeatedCalendar = Calendar.getInstance();
			repeatedCalendar.setTimeInMillis(mAppointmentToSave.getAppointmentDate());
			Calendar repeatedTimeCalendar = Calendar.getInstance();
			repeatedTimeCalendar.setTimeInMillis(mAppointmentToSave.getAppointmentTime());

			int slotDuration = mSharedPrefs.getInt(AppConstants.SLOT_DURATION, AppConstants.DEFAULT_SLOT_DURATION);
			// Steps add up: weekly from Monday 10:00 with count 3 gives Mondays one, two and three
			// weeks later. Calendar.add clamps the day of month, so January 31 plus one month is
			// the last day of February, and the next step continues from that day.
			for (int i = 0; i < mRepeatCount; i++)
			{

				if (mRepeatCriteria == 1)
				{
					repeatedTimeCalendar.add(Calendar.DATE, 1); // tomorrow
					repeatedCalendar.add(Calendar.DATE, 1);
				} else if (mRepeatCriteria == 2)
				{
					repeatedTimeCalendar.add(Calendar.DATE, 7);  //week
					repeatedCalendar.add(Calendar.DATE, 7);
				} else if (mRepeatCriteria == 3)
				{
					repeatedTimeCalendar.add(Calendar.DATE, 14);  //2 weeks
					repeatedCalendar.add(Calendar.DATE, 14);
				} else if (mRepeatCriteria == 4)
				{
					repeatedTimeCalendar.add(Calendar.MONTH, 1);  // 1 month
					repeatedCalendar.add(Calendar.MONTH, 1);
				} else if (mRepeatCriteria == 5)
				{
					repeatedTimeCalendar.add(Calendar.MONTH, 3);  // 3 months
					repeatedCalendar.add(Calendar.MONTH, 3);
				}

				// Each repeat starts as unavailable and is marked available only after every check
				// below passes.
				RepeatAppointment repeatAppointment = new RepeatAppointment();
				repeatAppointment.setRepeatedDateTimeFormatted(mRepeatDateTimeFormatter.format(repeatedTimeCalendar.getTime()));
				repeatAppointment.setRepeatedDate(repeatedCalendar.getTimeInMillis());
				repeatAppointment.setRepeatedTime(repeatedTimeCalendar.getTimeInMillis());
				repeatAppointment.setIntRepeatedTime((int) repeatedTimeCalendar.getTimeInMillis());
				// The step index is the row's position in the container.
				repeatAppointment.setCurrentPosition(i);
				repeatAppointment.setAvailable(false);
				repeatAppointment.setOtherService(mAppointmentToSave.isOtherService());
				repeatAppointment.setServiceDuration(mAppointmentToSave.getServiceDuration());

				//Now check after each repeat criteria above if that repeat date is available or not
				String dayName = mDayNameFormatter.format(repeatedTimeCalendar.getTime());
				int availabilityCount = 1;
				ArrayList<String> specialSlotsStringsList = new ArrayList<>();
				//check if any special hours set for this date
				ArrayList<Slot> specialSlotsList = mDbAdapter.getSpecialSlotsByDayForBook(mDateFormatter.format(repeatedTimeCalendar.getTime()), mAppointmentToSave.getServiceDuration());
				WeekDay weekDaySettings = mDbAdapter.getWeekDaySettings(dayName, mAppointmentToSave.getServiceDuration());
				ArrayList<String> breakSlotStringsList = null;
				// Booked intervals for this date, as "start-end" time strings.
				ArrayList<String> appointmentStringsList = getBookedAppointments(repeatedCalendar.getTimeInMillis());
				if (specialSlotsList.size() > 0)
				{
					for (Slot slot : specialSlotsList)
					{
						// is it day off?
						if (slot.getDayWorkingStatus() == 0)
						{
							availabilityCount = 0;
							break;
						}
						// check if it's a closed break time
						// add to closed time List
						if (slot.getSlotStatus() == 0)
						{
							// Closed special slots are collected as "start-end" strings, in the
							// same form as the week-day break times.
							specialSlotsStringsList.add(slot.getSlotTime());
						}
					}
				} else
				{
					// Without special hours, the week-day settings decide: only a value of 1 keeps
					// the date possible, and their break times are treated as closed intervals.
					availabilityCount = weekDaySettings.getIsWorking();
					breakSlotStringsList = weekDaySettings.getBreakTimes();
					specialSlotsStringsList.addAll(breakSlotStringsList);
				}
				if (availabilityCount == 1)
				{
					Calendar startTimeCalendar = Calendar.getInstance();
					Calendar endTimeCalendar = Calendar.getInstance();
					try
					{
						// The day's slot grid is always built from the week-day start and end
						// times, even when special hours exist.
						startTimeCalendar.setTime(mTimeFormatter.parse(weekDaySettings.getStartTime()));
						endTimeCalendar.setTime(mTimeFormatter.parse(weekDaySettings.getEndTime()));
					} catch (ParseException e)
					{
						e.printStackTrace();
					}
					// Both ends are moved back one slot, and the loop adds one slot before each
					// entry. For example, 09:00 to 12:00 with 30-minute slots gives 09:00, 09:30
					// and so on up to 11:30, the last slot that starts before closing.
					startTimeCalendar.add(Calendar.MINUTE, -slotDuration);
					endTimeCalendar.add(Calendar.MINUTE, -slotDuration);

					ArrayList<Slot> slotsList = new ArrayList<>();

					while (startTimeCalendar.getTimeInMillis() < endTimeCalendar.getTimeInMillis())
					{
						startTimeCalendar.add(Calendar.MINUTE, slotDuration);    //next slot
						Slot slot = new Slot();
						slot.setSlotTime(mTimeFormatter.format(startTimeCalendar.getTime()));
						slot.setSlotStatus(1);  //default open
						slotsList.add(slot);
					}

					String slot;
					String[] splitArray;
					String startTime;
					String endTime;
					Calendar startTimeCal;
					Calendar endTimeCal;
					Slot slotAt;
					Calendar slotCal;

					// A closed interval closes every slot that starts at or after its start and
					// before its end; for example, 10:00-11:00 closes 10:00 and 10:30 but leaves
					// 11:00 open.
					for (int j1 = 0; j1 < specialSlotsStringsList.size(); j1++)
					{
						slot = specialSlotsStringsList.get(j1);
						splitArray = slot.split("-");
						startTime = splitArray[0];
						endTime = splitArray[1];
						startTimeCal = Calendar.getInstance();
						endTimeCal = Calendar.getInstance();
						try
						{
							startTimeCal.setTime(mTimeFormatter.parse(startTime));
							endTimeCal.setTime(mTimeFormatter.parse(endTime));
						} catch (ParseException e)
						{
							e.printStackTrace();
						}
						for (int i1 = 0; i1 < slotsList.size(); i1++)
						{
							slotAt = slotsList.get(i1);
							slotCal = Calendar.getInstance();
							try
							{
								slotCal.setTime(mTimeFormatter.parse(slotAt.getSlotTime()));
							} catch (ParseException e)
							{
								e.printStackTrace();
							}
							if (slotCal.getTimeInMillis() >= startTimeCal.getTimeInMillis() && slotCal.getTimeInMillis() < endTimeCal.getTimeInMillis())
							{
								slotAt.setSlotStatus(0);
								slotsList.set(i1, slotAt);
							}
						}
					}

					// The repeat's own start time, written with the same formatter as the slot
					// strings so the two can be compared.
					String slotToLookFor = mTimeFormatter.format(repeatedTimeCalendar.getTime());
					// Booked intervals close their slots the same way; if the repeat's own start
					// falls inside one, the date is unavailable.
					for (int j = 0; j < appointmentStringsList.size(); j++)
					{
						slot = appointmentStringsList.get(j);
						splitArray = slot.split("-");
						startTime = splitArray[0];
						endTime = splitArray[1];
						startTimeCal = Calendar.getInstance();
						endTimeCal = Calendar.getInstance();
						try
						{
							startTimeCal.setTime(mTimeFormatter.parse(startTime));
							endTimeCal.setTime(mTimeFormatter.parse(endTime));
						} catch (ParseException e)
						{
							e.printStackTrace();
						}

						for (int k = 0; k < slotsList.size(); k++)
						{
							slotAt = slotsList.get(k);
							slotCal = Calendar.getInstance();
							try
							{
								slotCal.setTime(mTimeFormatter.parse(slotAt.getSlotTime()));
							} catch (ParseException e)
							{
								e.printStackTrace();
							}

							if (slotCal.getTimeInMillis() >= startTimeCal.getTimeInMillis() && slotCal.getTimeInMillis() < endTimeCal.getTimeInMillis())
							{
								slotAt.setSlotStatus(0);
								slotsList.set(k, slotAt);
								if (slotAt.getSlotTime().equals(slotToLookFor))
								{
									availabilityCount = 0;
								}
							}
						}
					}

					// Open slots are written followed by "-" and each closed slot as ",";
					// splitting on "," leaves runs of consecutive open slots. For example, open
					// 09:00 and 09:30, closed 10:00, open 10:30 gives "09:00-09:30-,10:30-".
					String finalString = "";
					for (int l = 0; l < slotsList.size(); l++)
					{
						slotAt = slotsList.get(l);
						if (slotAt.getSlotStatus() == 1)
						{
							finalString += slotAt.getSlotTime() + "-";
						} else
						{
							finalString += ",";
						}
					}

					String[] splitWithComma;
					ArrayList<String> availListWithDash = new ArrayList<>();
					splitWithComma = finalString.split(",");

					for (int i1 = 0; i1 < splitWithComma.length; i1++)
					{
						finalString = splitWithComma[i1];
						// Empty pieces from neighbouring closed slots are dropped and the trailing
						// dash is removed, leaving for example "09:00-09:30".
						if (finalString != null && finalString.trim().length() > 0)
						{
							// remove last dash
							if (finalString.endsWith("-"))
							{
								finalString = finalString.substring(0, finalString.length() - 1);
							}
							availListWithDash.add(finalString);
						}
					}
					String valueAtVal;
					String[] splitWithDash;
					ArrayList<String> disableItems = new ArrayList<>();
					String lastValueString;
					Calendar lastValueCalendar;
					Calendar disTime;
					// A run ends one slot after its last start. Any start whose start plus the
					// service duration passes that end cannot fit: in the run 09:00-09:30 with
					// 30-minute slots (ending 10:00), a 60-minute service fits at 09:00 but is
					// disabled at 09:30.
					for (int m = 0; m < availListWithDash.size(); m++)
					{
						valueAtVal = availListWithDash.get(m);
						splitWithDash = valueAtVal.split("-");
						lastValueString = splitWithDash[splitWithDash.length - 1];
						lastValueCalendar = Calendar.getInstance();
						try
						{
							lastValueCalendar.setTime(mTimeFormatter.parse(lastValueString));
							lastValueCalendar.add(Calendar.MINUTE, slotDuration);
						} catch (ParseException e)
						{
							e.printStackTrace();
						}

						for (int p = 0; p < splitWithDash.length; p++)
						{
							disTime = Calendar.getInstance();
							try
							{
								disTime.setTime(mTimeFormatter.parse(splitWithDash[p]));
								disTime.add(Calendar.MINUTE, mAppointmentToSave.getServiceDuration());
							} catch (ParseException e)
							{
								e.printStackTrace();
							}

							if (disTime.getTimeInMillis() > lastValueCalendar.getTimeInMillis())
							{
								disableItems.add(splitWithDash[p]);
							}
						}
					}
					// A start that cannot fit makes the date unavailable.
					if (disableItems.contains(slotToLookFor))
					{
						availabilityCount = 0;
					}
					//finally we ready to go..
					if (availabilityCount == 1)
					{
						repeatAppointment.setAvailable(true);
					}
				}
				// Every date is published, available or not, so the count of rows always matches
				// the chosen count; unavailable rows are drawn in red.
				publishProgress(repeatAppointment);
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(RepeatAppointment... values)
		{
			super.onProgressUpdate(values);
			// A cancelled search may still have dates on their way, which belong to a list
			// already cleared.
			if (!isCancelled())
			{
				addRepeatedDateToContainer(values[0]);
			}
		}

		/**
		 * Returns the "start-end" interval of each appointment on the given date that is not
		 * cancelled (status 3) and whose bookedCount has reached the per-slot limit. With a limit
		 * of 2, a slot holding one booking stays open.
		 */
		private ArrayList<String> getBookedAppointments(long date)
		{
			ArrayList<String> appointsList = new ArrayList<>();
			Cursor cursor = mDbAdapter.getDateWiseBookedAppointments(date);
			if (cursor != null)
			{
				if (cursor.moveToFirst())
				{
					String formattedStartTime;
					String formattedEndTime;
					Calendar timeCalendar;
					int otherDuration;
					int duration;
					do
					{
						// store each time interval with start-end
						timeCalendar = Calendar.getInstance();
						timeCalendar.setTimeInMillis(cursor.getLong(cursor.getColumnIndex("appointmentTime")));
						formattedStartTime = mTimeFormatter.format(timeCalendar.getTime());
						// The end time uses the 'Other' duration when it is non-zero, otherwise
						// the service's own duration.
						otherDuration = cursor.getInt(cursor.getColumnIndex("otherServiceDuration"));
						duration = otherDuration;
						if (duration == 0)
						{
							duration = cursor.getInt(cursor.getColumnIndex("duration"));
						}
						timeCalendar.add(Calendar.MINUTE, duration);
						formattedEndTime = mTimeFormatter.format(timeCalendar.getTime());

						// not a cancelled appointment
						if (cursor.getInt(cursor.getColumnIndex("status")) != 3)
						{

							int bookingCount = cursor.getInt(cursor.getColumnIndex("bookedCount"));
							if (bookingCount >= mBookingLimitPerSlot)
							{

								appointsList.add(formattedStartTime + "-" + formattedEndTime);
							}
						}
					} while (cursor.moveToNext());
				}
				if (!cursor.isClosed())
				{
					cursor.close();
				}
			}
			return appointsList;
		}

		/**
		 * Inflates one row for a repeat date and inserts it at the row's step index. The row is
		 * inflated without being attached, and addView attaches it.
		 */
		private void addRepeatedDateToContainer(RepeatAppointment repeatAppointment)
		{
			// Inflate a repeat date item into the repeat dates container
			final ViewGroup newView = (ViewGroup) LayoutInflater.from(AddEditAppointmentActivity.this).inflate(R.layout.repeat_date_item, mRepeatedDatesContainer, false);

			LinearLayout linearLayout = (LinearLayout) newView.findViewById(R.id.item_layout);

			TextView dateTimeView = (TextView) newView.findViewById(R.id.date_time_view);

			ImageButton deleteView = (ImageButton) newView.findViewById(R.id.delete_button);

			dateTimeView.setText(repeatAppointment.getRepeatedDateTimeFormatted());
			if (!repeatAppointment.isAvailable())
			{
				dateTimeView.setTextColor(Color.RED);
			}
			// The tag carries the RepeatAppointment that the save path and the 401 result read and
			// update.
			newView.setTag(repeatAppointment);

			linearLayout.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					RepeatAppointment repeatAppointment = (RepeatAppointment) newView.getTag();
					// The tapped row is remembered so the 401 result knows which row to update;
					// the picker opens on the row's own date with the row's duration.
					mRepeatedAppointmentView = newView;
					Intent intent = null;

					// pick a new date and time for this repeated appointment
					if (repeatAppointment.isOtherService())
					{
						intent = new Intent(AddEditAppointmentActivity.this, PickStartTimeSlotActivity.class);
						intent.putExtra(AppConstants.SERVICE_ID, mAppointmentToSave.getServiceId());
						intent.putExtra(AppConstants.SERVICE_NAME, mAppointmentToSave.getServiceName());
						intent.putExtra(AppConstants.SERVICE_DURATION, repeatAppointment.getServiceDuration());
						intent.putExtra(AppConstants.APPOINTMENT_DATE, repeatAppointment.getRepeatedDate());
						intent.putExtra(AppConstants.STARTER_SCREEN, "APPOINTMENT");
						startActivityForResult(intent, 401);
					} else
					{
						intent = new Intent(AddEditAppointmentActivity.this, PickAppointmentSlotActivity.class);
						intent.putExtra(AppConstants.SERVICE_ID, mAppointmentToSave.getServiceId());
						intent.putExtra(AppConstants.SERVICE_NAME, mAppointmentToSave.getServiceName());
						intent.putExtra(AppConstants.SERVICE_DURATION, repeatAppointment.getServiceDuration());
						intent.putExtra(AppConstants.APPOINTMENT_DATE, repeatAppointment.getRepeatedDate());
						intent.putExtra(AppConstants.STARTER_SCREEN, "APPOINTMENT");
						startActivityForResult(intent, 401);
					}
				}
			});

			deleteView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// The row is remembered for the delete dialog; is_next false makes the dialog
					// remove it from the current appointment's container.
					mRepeatedAppointmentView = newView;
					DeleteRepeatedDateDialogFragment dialogFragment = new DeleteRepeatedDateDialogFragment();
					Bundle bundle = new Bundle();
					bundle.putBoolean("is_next", false);
					dialogFragment.setArguments(bundle);
					dialogFragment.show(getSupportFragmentManager(), "delete_dialog");
				}
			});

			// Rows arrive in step order, so each index equals the current child count.
			mRepeatedDatesContainer.addView(newView, repeatAppointment.getCurrentPosition());
		}

		@Override
		protected void onPostExecute(Void aVoid)
		{
			super.onPostExecute(aVoid);
			// Closes the database opened in onPreExecute once every date has been published.
			mDbAdapter.close();
		}
	}
	/**
	 * The next-appointment version of GenerateRepeatAppointmentsAsync: the same stepping and
	 * availability checks, but starting from the next date and time, using the next service's
	 * duration and 'Other' flag, filling the next container, and answering row taps with request
	 * code 402.
	 */
	public class GenerateNextRepeatAppointmentsAsync extends AsyncTask<Void, RepeatAppointment, Void>
	{
		private int mRepeatCriteria;
		private int mRepeatCount;

		public GenerateNextRepeatAppointmentsAsync(int criteria, int count)
		{
			super();
			this.mRepeatCriteria = criteria;
			this.mRepeatCount = count;
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			mDbAdapter.open();
		}

		@Override
		protected Void doInBackground(Void... voids)
		{
			Calendar repeatedCalendar = Calendar.getInstance();
			// Stepping starts from the follow-up's date and time, not the current appointment's.
			repeatedCalendar.setTimeInMillis(mAppointmentToSave.getNextAppointmentDate());
			Calendar repeatedTimeCalendar = Calendar.getInstance();
			repeatedTimeCalendar.setTimeInMillis(mAppointmentToSave.getNextAppointmentTime());

			int slotDuration = mSharedPrefs.getInt(AppConstants.SLOT_DURATION, AppConstants.DEFAULT_SLOT_DURATION);
			for (int i = 0; i < mRepeatCount; i++)
			{

				if (mRepeatCriteria == 1)
				{
					repeatedTimeCalendar.add(Calendar.DATE, 1);
					repeatedCalendar.add(Calendar.DATE, 1);
				} else if (mRepeatCriteria == 2)
				{
					repeatedTimeCalendar.add(Calendar.DATE, 7);
					repeatedCalendar.add(Calendar.DATE, 7);
				} else if (mRepeatCriteria == 3)
				{
					repeatedTimeCalendar.add(Calendar.DATE, 14);
					repeatedCalendar.add(Calendar.DATE, 14);
				} else if (mRepeatCriteria == 4)
				{
					repeatedTimeCalendar.add(Calendar.MONTH, 1);
					repeatedCalendar.add(Calendar.MONTH, 1);
				} else if (mRepeatCriteria == 5)
				{
					repeatedTimeCalendar.add(Calendar.MONTH, 3);
					repeatedCalendar.add(Calendar.MONTH, 3);
				}

				RepeatAppointment repeatAppointment = new RepeatAppointment();
				repeatAppointment.setRepeatedDateTimeFormatted(mRepeatDateTimeFormatter.format(repeatedTimeCalendar.getTime()));
				repeatAppointment.setRepeatedDate(repeatedCalendar.getTimeInMillis());
				repeatAppointment.setRepeatedTime(repeatedTimeCalendar.getTimeInMillis());
				repeatAppointment.setIntRepeatedTime((int) repeatedTimeCalendar.getTimeInMillis());
				repeatAppointment.setCurrentPosition(i);
				repeatAppointment.setAvailable(false);
				repeatAppointment.setOtherService(mAppointmentToSave.isNextOtherService());
				// Each row takes the next service's duration and 'Other' flag, which decide the
				// picker opened when it is tapped.
				repeatAppointment.setServiceDuration(mAppointmentToSave.getNextServiceDuration());

				//Now check after each repeat criteria above if that repeat date is available or not
				String dayName = mDayNameFormatter.format(repeatedTimeCalendar.getTime());
				int availabilityCount = 1;
				ArrayList<String> specialSlotsStringsList = new ArrayList<>();
				//check if any special hours set for this date
				ArrayList<Slot> specialSlotsList = mDbAdapter.getSpecialSlotsByDayForBook(mDateFormatter.format(repeatedTimeCalendar.getTime()), mAppointmentToSave.getNextServiceDuration());
				WeekDay weekDaySettings = mDbAdapter.getWeekDaySettings(dayName, mAppointmentToSave.getNextServiceDuration());
				ArrayList<String> breakSlotStringsList = null;
				ArrayList<String> appointmentStringsList = getBookedAppointments(repeatedCalendar.getTimeInMillis());
				if (specialSlotsList.size() > 0)
				{
					for (Slot slot : specialSlotsList)
					{
						// is it day off?
						if (slot.getDayWorkingStatus() == 0)
						{
							availabilityCount = 0;
							break;
						}
						// check if it's a closed break time
						// add to closed time List
						if (slot.getSlotStatus() == 0)
						{
							specialSlotsStringsList.add(slot.getSlotTime());
						}
					}
				} else
				{
					availabilityCount = weekDaySettings.getIsWorking();
					breakSlotStringsList = weekDaySettings.getBreakTimes();
					specialSlotsStringsList.addAll(breakSlotStringsList);
				}
				if (availabilityCount == 1)
				{
					Calendar startTimeCalendar = Calendar.getInstance();
					Calendar endTimeCalendar = Calendar.getInstance();
					try
					{
						startTimeCalendar.setTime(mTimeFormatter.parse(weekDaySettings.getStartTime()));
						endTimeCalendar.setTime(mTimeFormatter.parse(weekDaySettings.getEndTime()));
					} catch (ParseException e)
					{
						e.printStackTrace();
					}
					// The grid is built the same way: both ends are moved back one slot so the
					// loop produces slot starts from opening time up to one slot before closing.
					startTimeCalendar.add(Calendar.MINUTE, -slotDuration);
					endTimeCalendar.add(Calendar.MINUTE, -slotDuration);

					ArrayList<Slot> slotsList = new ArrayList<>();

					while (startTimeCalendar.getTimeInMillis() < endTimeCalendar.getTimeInMillis())
					{
						startTimeCalendar.add(Calendar.MINUTE, slotDuration);
						Slot slot = new Slot();
						slot.setSlotTime(mTimeFormatter.format(startTimeCalendar.getTime()));
						slot.setSlotStatus(1);  //default open
						slotsList.add(slot);
					}

					String slot;
					String[] splitArray;
					String startTime;
					String endTime;
					Calendar startTimeCal;
					Calendar endTimeCal;
					Slot slotAt;
					Calendar slotCal;

					for (int j1 = 0; j1 < specialSlotsStringsList.size(); j1++)
					{
						slot = specialSlotsStringsList.get(j1);
						splitArray = slot.split("-");
						startTime = splitArray[0];
						endTime = splitArray[1];
						startTimeCal = Calendar.getInstance();
						endTimeCal = Calendar.getInstance();
						try
						{
							startTimeCal.setTime(mTimeFormatter.parse(startTime));
							endTimeCal.setTime(mTimeFormatter.parse(endTime));
						} catch (ParseException e)
						{
							e.printStackTrace();
						}
						for (int i1 = 0; i1 < slotsList.size(); i1++)
						{
							slotAt = slotsList.get(i1);
							slotCal = Calendar.getInstance();
							try
							{
								slotCal.setTime(mTimeFormatter.parse(slotAt.getSlotTime()));
							} catch (ParseException e)
							{
								e.printStackTrace();
							}
							if (slotCal.getTimeInMillis() >= startTimeCal.getTimeInMillis() && slotCal.getTimeInMillis() < endTimeCal.getTimeInMillis())
							{
								slotAt.setSlotStatus(0);
								slotsList.set(i1, slotAt);
							}
						}
					}

					// The follow-up repeat's own start time, compared against booked intervals and
					// the slots that cannot fit.
					String slotToLookFor = mTimeFormatter.format(repeatedTimeCalendar.getTime());
					for (int j = 0; j < appointmentStringsList.size(); j++)
					{
						slot = appointmentStringsList.get(j);
						splitArray = slot.split("-");
						startTime = splitArray[0];
						endTime = splitArray[1];
						startTimeCal = Calendar.getInstance();
						endTimeCal = Calendar.getInstance();
						try
						{
							startTimeCal.setTime(mTimeFormatter.parse(startTime));
							endTimeCal.setTime(mTimeFormatter.parse(endTime));
						} catch (ParseException e)
						{
							e.printStackTrace();
						}

						for (int k = 0; k < slotsList.size(); k++)
						{
							slotAt = slotsList.get(k);
							slotCal = Calendar.getInstance();
							try
							{
								slotCal.setTime(mTimeFormatter.parse(slotAt.getSlotTime()));
							} catch (ParseException e)
							{
								e.printStackTrace();
							}

							if (slotCal.getTimeInMillis() >= startTimeCal.getTimeInMillis() && slotCal.getTimeInMillis() < endTimeCal.getTimeInMillis())
							{
								slotAt.setSlotStatus(0);
								slotsList.set(k, slotAt);
								if (slotAt.getSlotTime().equals(slotToLookFor))
								{
									availabilityCount = 0;
								}
							}
						}
					}

					String finalString = "";
					for (int l = 0; l < slotsList.size(); l++)
					{
						slotAt = slotsList.get(l);
						if (slotAt.getSlotStatus() == 1)
						{
							finalString += slotAt.getSlotTime() + "-";
						} else
						{
							finalString += ",";
						}
					}

					String[] splitWithComma;
					ArrayList<String> availListWithDash = new ArrayList<>();
					splitWithComma = finalString.split(",");

					for (int i1 = 0; i1 < splitWithComma.length; i1++)
					{
						finalString = splitWithComma[i1];
						if (finalString != null && finalString.trim().length() > 0)
						{
							// remove last dash
							if (finalString.endsWith("-"))
							{
								finalString = finalString.substring(0, finalString.length() - 1);
							}
							availListWithDash.add(finalString);
						}
					}
					String valueAtVal;
					String[] splitWithDash;
					ArrayList<String> disableItems = new ArrayList<>();
					String lastValueString;
					Calendar lastValueCalendar;
					Calendar disTime;
					for (int m = 0; m < availListWithDash.size(); m++)
					{
						valueAtVal = availListWithDash.get(m);
						splitWithDash = valueAtVal.split("-");
						lastValueString = splitWithDash[splitWithDash.length - 1];
						lastValueCalendar = Calendar.getInstance();
						try
						{
							lastValueCalendar.setTime(mTimeFormatter.parse(lastValueString));
							lastValueCalendar.add(Calendar.MINUTE, slotDuration);
						} catch (ParseException e)
						{
							e.printStackTrace();
						}

						for (int p = 0; p < splitWithDash.length; p++)
						{
							disTime = Calendar.getInstance();
							try
							{
								disTime.setTime(mTimeFormatter.parse(splitWithDash[p]));
								// The fit check uses the next service's duration.
								disTime.add(Calendar.MINUTE, mAppointmentToSave.getNextServiceDuration());
							} catch (ParseException e)
							{
								e.printStackTrace();
							}

							if (disTime.getTimeInMillis() > lastValueCalendar.getTimeInMillis())
							{
								disableItems.add(splitWithDash[p]);
							}
						}
					}
					if (disableItems.contains(slotToLookFor))
					{
						availabilityCount = 0;
					}
					//finally we ready to go..
					if (availabilityCount == 1)
					{
						repeatAppointment.setAvailable(true);
					}
				}
				// Every step is published; the next container shows unavailable dates in red.
				publishProgress(repeatAppointment);
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(RepeatAppointment... values)
		{
			super.onProgressUpdate(values);
			// A cancelled search may still have dates on their way, which belong to a list
			// already cleared.
			if (!isCancelled())
			{
				addRepeatedDateToContainer(values[0]);
			}
		}

		/**
		 * The same booked-interval query as the other task, using the same per-slot limit.
		 */
		private ArrayList<String> getBookedAppointments(long date)
		{
			ArrayList<String> appointsList = new ArrayList<>();
			Cursor cursor = mDbAdapter.getDateWiseBookedAppointments(date);
			if (cursor != null)
			{
				if (cursor.moveToFirst())
				{
					String formattedStartTime;
					String formattedEndTime;
					Calendar timeCalendar;
					int otherDuration;
					int duration;
					do
					{
						// store each time interval with start-end
						timeCalendar = Calendar.getInstance();
						timeCalendar.setTimeInMillis(cursor.getLong(cursor.getColumnIndex("appointmentTime")));
						formattedStartTime = mTimeFormatter.format(timeCalendar.getTime());
						otherDuration = cursor.getInt(cursor.getColumnIndex("otherServiceDuration"));
						duration = otherDuration;
						if (duration == 0)
						{
							duration = cursor.getInt(cursor.getColumnIndex("duration"));
						}
						timeCalendar.add(Calendar.MINUTE, duration);
						formattedEndTime = mTimeFormatter.format(timeCalendar.getTime());

						// not a cancelled appointment
						if (cursor.getInt(cursor.getColumnIndex("status")) != 3)
						{

							int bookingCount = cursor.getInt(cursor.getColumnIndex("bookedCount"));
							if (bookingCount >= mBookingLimitPerSlot)
							{
								appointsList.add(formattedStartTime + "-" + formattedEndTime);
							}
						}
					} while (cursor.moveToNext());
				}
				if (!cursor.isClosed())
				{
					cursor.close();
				}
			}
			return appointsList;
		}

		/**
		 * Builds the same kind of row, but in the next container; tapping it opens a picker that
		 * reports back as 402.
		 */
		private void addRepeatedDateToContainer(RepeatAppointment repeatAppointment)
		{
			// Inflate a repeat date item into the next appointment's repeat dates container
			final ViewGroup newView = (ViewGroup) LayoutInflater.from(AddEditAppointmentActivity.this).inflate(R.layout.repeat_date_item, mNextRepeatedDatesContainer, false);
			LinearLayout linearLayout = (LinearLayout) newView.findViewById(R.id.item_layout);
			TextView dateTimeView = (TextView) newView.findViewById(R.id.date_time_view);
			ImageButton deleteView = (ImageButton) newView.findViewById(R.id.delete_button);
			dateTimeView.setText(repeatAppointment.getRepeatedDateTimeFormatted());
			if (!repeatAppointment.isAvailable())
			{
				dateTimeView.setTextColor(Color.RED);
			}
			newView.setTag(repeatAppointment);
			linearLayout.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					RepeatAppointment repeatAppointment = (RepeatAppointment) newView.getTag();
					mRepeatedAppointmentView = newView;
					Intent intent = null;
					if (repeatAppointment.isOtherService())
					{
						intent = new Intent(AddEditAppointmentActivity.this, PickStartTimeSlotActivity.class);
						intent.putExtra(AppConstants.SERVICE_ID, mAppointmentToSave.getNextServiceId());
						intent.putExtra(AppConstants.SERVICE_NAME, mAppointmentToSave.getNextServiceName());
						intent.putExtra(AppConstants.SERVICE_DURATION, repeatAppointment.getServiceDuration());
						intent.putExtra(AppConstants.APPOINTMENT_DATE, repeatAppointment.getRepeatedDate());
						intent.putExtra(AppConstants.STARTER_SCREEN, "APPOINTMENT");
						startActivityForResult(intent, 402);
					} else
					{
						intent = new Intent(AddEditAppointmentActivity.this, PickAppointmentSlotActivity.class);
						intent.putExtra(AppConstants.SERVICE_ID, mAppointmentToSave.getNextServiceId());
						intent.putExtra(AppConstants.SERVICE_NAME, mAppointmentToSave.getNextServiceName());
						intent.putExtra(AppConstants.SERVICE_DURATION, repeatAppointment.getServiceDuration());
						intent.putExtra(AppConstants.APPOINTMENT_DATE, repeatAppointment.getRepeatedDate());
						intent.putExtra(AppConstants.STARTER_SCREEN, "APPOINTMENT");
						startActivityForResult(intent, 402);
					}
				}
			});

			deleteView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					mRepeatedAppointmentView = newView;
					DeleteRepeatedDateDialogFragment dialogFragment = new DeleteRepeatedDateDialogFragment();
					Bundle bundle = new Bundle();
					// is_next true makes the delete dialog remove the row from the next container.
					bundle.putBoolean("is_next", true);
					dialogFragment.setArguments(bundle);
					dialogFragment.show(getSupportFragmentManager(), "delete_dialog");
				}
			});

			mNextRepeatedDatesContainer.addView(newView, repeatAppointment.getCurrentPosition());
		}

		@Override
		protected void onPostExecute(Void aVoid)
		{
			super.onPostExecute(aVoid);
			mDbAdapter.close();
		}

	}
	/**
	 * Static confirmation dialog that deletes the row held in mRepeatedAppointmentView. The
	 * is_next argument picks the container; when the last row goes, both spinners return to the
	 * placeholder.
	 */
	public static class DeleteRepeatedDateDialogFragment extends DialogFragment
	{
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			final boolean isNext = getArguments().getBoolean("is_next", false);
			// The message is padded with a blank line above and below.
			builder.setMessage("\n" + getString(R.string.title_delete) + "\n");
			builder.setPositiveButton(R.string.label_yes, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int id)
				{
					if (mRepeatedAppointmentView != null)
					{
						if (isNext)
						{
							mNextRepeatedDatesContainer.removeView(mRepeatedAppointmentView);
							// Resetting the spinners when the container is empty runs
							// onItemSelected, which hides the container and clears the repeat
							// choice.
							if (mNextRepeatedDatesContainer.getChildCount() == 0)
							{
								mNextRepeatCriteriaSpinner.setSelection(0, true);
								mNextRepeatCountSpinner.setSelection(0, true);
							}
						} else
						{
							mRepeatedDatesContainer.removeView(mRepeatedAppointmentView);
							if (mRepeatedDatesContainer.getChildCount() == 0)
							{
								mRepeatCriteriaSpinner.setSelection(0, true);
								mRepeatCountSpinner.setSelection(0, true);
							}
						}
					} else
					{
						// Shown when no row is held, so nothing is removed.
						Toast.makeText(getActivity(), R.string.alert_contact_to_dev, Toast.LENGTH_LONG).show();
					}
				}
			});
			builder.setNegativeButton(R.string.label_no, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int id)
				{
					dialog.dismiss();
				}
			});
			// Create the AlertDialog object and return it
			return builder.create();
		}

		/**
		 * Runs for Yes, No and outside taps alike, after a button's handler, so the stored row is
		 * always cleared once the dialog closes.
		 */
		@Override
		public void onDismiss(DialogInterface dialog)
		{
			super.onDismiss(dialog);
			mRepeatedAppointmentView = null;
		}
	}
}
