/*
 * Lets the user edit the appointment slot duration, the booking limit per slot, the first day of
 * the week and the currency, all held in the app's shared preferences. onCreate loads the saved
 * values into spinners and a radio group. Nothing is written until the save menu action, which
 * turns the spinner choices back into numbers, checks the duration against the database and then
 * stores every setting at once. Premium features are gated in onResume and onClick: without a
 * subscription, touching the booking-limit or currency spinner, or tapping a weekday button, shows
 * a subscribe dialog instead of changing the value.
 */
package bradafen.android.appointmentmanager;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;

import bradafen.android.appointmentmanager.adapters.AppointmentManagerDatabase;
import bradafen.android.appointmentmanager.dialogs.FreeBusyConditionDialog;
import bradafen.android.appointmentmanager.dialogs.SubscribeNowDialog;
import bradafen.android.appointmentmanager.models.AppConstants;
import bradafen.android.appointmentmanager.models.Currency;
import bradafen.android.appointmentmanager.models.Utilities;

public class AdvancedSettingsActivity extends AppCompatActivity implements View.OnClickListener,
		FreeBusyConditionDialog.CalendarFreeBusyListener, SubscribeNowDialog.SubscribeListener,
		AdapterView.OnItemSelectedListener, View.OnTouchListener {

	/**
	 * Slot length as total minutes, read from preferences in onCreate before
	 * populateHoursAndMinutes splits it across the two spinners.
	 */
	private int mSlotDurationInMinutes = 0;
	/**
	 * Localized unit suffixes added to every spinner entry and stripped again in
	 * validateAndSaveSettings, so they must be set before either list is built.
	 */
	private String mHourString = "", mMinutesString = "";
	private SharedPreferences mSharedPrefs;

	/**
	 * Spinner entries in display order; on save, the selected spinner position indexes directly
	 * into these lists.
	 */
	private ArrayList<String> mHoursList, mMinutesList;
	/**
	 * Kept in the same order as the currency spinner's rows, so a spinner position picks the
	 * Currency whose id and symbol get saved.
	 */
	private ArrayList<Currency> mCurrencyObjectsList;

	private Spinner mHoursSpinner, mMinutesSpinner, mCurrencySpinner, mBookingLimitCountSpinner;
	private RadioGroup mFirstDayRadioGroup;
	private TextView mAppointmentLimitLabel;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_advanced_settings);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		mHourString = getString(R.string.label_hours);
		mMinutesString = getString(R.string.label_minutes);

		mHoursSpinner = (Spinner) findViewById(R.id.hours_spinner);
		mMinutesSpinner = (Spinner) findViewById(R.id.minutes_spinner);
		mFirstDayRadioGroup = (RadioGroup) findViewById(R.id.first_day_group);
		mCurrencySpinner = (Spinner) findViewById(R.id.currency_spinner);
		mBookingLimitCountSpinner = (Spinner) findViewById(R.id.limit_count_spinner);
		mAppointmentLimitLabel = (TextView) findViewById(R.id.count_label);

		RelativeLayout settingsCalendarFreeBusy = (RelativeLayout) findViewById(R.id.item_calendar_free_busy);

		settingsCalendarFreeBusy.setOnClickListener(this);
		mSharedPrefs = AppController.getInstance().getPrefsManager();

		mSlotDurationInMinutes = mSharedPrefs.getInt(AppConstants.SLOT_DURATION, AppConstants.DEFAULT_SLOT_DURATION);

		populateHoursAndMinutes();

		ArrayAdapter<CharSequence> countAdapter = ArrayAdapter.createFromResource(this,
				R.array.allow_booking_count_items, android.R.layout.simple_spinner_item);
		countAdapter.setDropDownViewResource(android.R.layout.simple_list_item_single_choice);
		mBookingLimitCountSpinner.setAdapter(countAdapter);
		int count = mSharedPrefs.getInt(AppConstants.BOOKING_LIMIT_PER_SLOT, AppConstants.DEFAULT_BOOKING_LIMIT_PER_SLOT);
		// The limit is stored as spinner position plus one, so a saved limit of 3 selects position
		// 2.
		mBookingLimitCountSpinner.setSelection(count - 1, true);


		// The weekday is stored as a Calendar constant; 2 is Calendar.MONDAY, and any other value,
		// including Calendar.SUNDAY, checks Sunday.
		if (mSharedPrefs.getInt(AppConstants.FIRST_DAY_OF_WEEK, 2) == 2) {
			mFirstDayRadioGroup.check(R.id.monday);
		} else {
			mFirstDayRadioGroup.check(R.id.sunday);
		}

		RadioButton mondayRadio = (RadioButton) findViewById(R.id.monday);
		RadioButton sundayRadio = (RadioButton) findViewById(R.id.sunday);

		// Clicks go to onClick, which puts the previous choice back for non-subscribers.
		mondayRadio.setOnClickListener(this);
		sundayRadio.setOnClickListener(this);

		populateCurrencies();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Checked on every resume, so a change in subscription status made while this screen was
		// in the background takes effect when the user returns.
		if (Utilities.isUserInSubscription()) {
			mBookingLimitCountSpinner.setOnItemSelectedListener(this);
			mBookingLimitCountSpinner.setOnTouchListener(null);
			mCurrencySpinner.setOnTouchListener(null);
		} else {
			// Non-subscribers get onTouch, which consumes each touch and opens the subscribe
			// dialog; the item listener is removed, so the limit label is not updated.
			mBookingLimitCountSpinner.setOnItemSelectedListener(null);
			mBookingLimitCountSpinner.setOnTouchListener(this);
			mCurrencySpinner.setOnTouchListener(this);
		}
	}

	private void populateHoursAndMinutes() {
		mHoursList = new ArrayList<>();
		mMinutesList = new ArrayList<>();

		mHoursList.add("00 " + mHourString);
		mHoursList.add("01 " + mHourString);
		mHoursList.add("02 " + mHourString);
		mHoursList.add("03 " + mHourString);
		mHoursList.add("04 " + mHourString);
		mHoursList.add("05 " + mHourString);
		mHoursList.add("06 " + mHourString);
		mHoursList.add("07 " + mHourString);
		mHoursList.add("08 " + mHourString);
		mHoursList.add("09 " + mHourString);
		mHoursList.add("10 " + mHourString);
		mHoursList.add("11 " + mHourString);
		mHoursList.add("12 " + mHourString);
		mHoursList.add("13 " + mHourString);
		mHoursList.add("14 " + mHourString);
		mHoursList.add("15 " + mHourString);
		mHoursList.add("16 " + mHourString);
		mHoursList.add("17 " + mHourString);
		mHoursList.add("18 " + mHourString);
		mHoursList.add("19 " + mHourString);
		mHoursList.add("20 " + mHourString);
		mHoursList.add("21 " + mHourString);
		mHoursList.add("22 " + mHourString);
		mHoursList.add("23 " + mHourString);

		mMinutesList.add("00 " + mMinutesString);
		mMinutesList.add("05 " + mMinutesString);
		mMinutesList.add("10 " + mMinutesString);
		mMinutesList.add("15 " + mMinutesString);
		mMinutesList.add("20 " + mMinutesString);
		mMinutesList.add("25 " + mMinutesString);
		mMinutesList.add("30 " + mMinutesString);
		mMinutesList.add("35 " + mMinutesString);
		mMinutesList.add("40 " + mMinutesString);
		mMinutesList.add("45 " + mMinutesString);
		mMinutesList.add("50 " + mMinutesString);
		mMinutesList.add("55 " + mMinutesString);

		ArrayAdapter<String> hoursAdapter = new ArrayAdapter<>(this,
				android.R.layout.simple_spinner_item, mHoursList);
		hoursAdapter.setDropDownViewResource(android.R.layout.simple_list_item_single_choice);
		mHoursSpinner.setAdapter(hoursAdapter);

		ArrayAdapter<String> minutesAdapter = new ArrayAdapter<>(this,
				android.R.layout.simple_spinner_item, mMinutesList);
		minutesAdapter.setDropDownViewResource(android.R.layout.simple_list_item_single_choice);
		mMinutesSpinner.setAdapter(minutesAdapter);

		// Splits the total: 90 minutes gives hours 1 and minutes 30, which are padded to "01" and
		// "30" and given the unit suffix so they match list entries.
		int hours = (mSlotDurationInMinutes / 60);
		int minutes = mSlotDurationInMinutes - (hours * 60);

		String hoursString = String.valueOf(hours);
		String minutesString = String.valueOf(minutes);

		if (hoursString.length() == 1) {
			hoursString = "0" + hoursString;
		}
		hoursString = hoursString + " " + mHourString;

		if (minutesString.length() == 1) {
			minutesString = "0" + minutesString;
		}
		minutesString = minutesString + " " + mMinutesString;

		// A value with no matching entry, such as 7 minutes or 24 or more hours, leaves that
		// spinner on its first item.
		int selectionIndex = mHoursList.indexOf(hoursString);
		if (selectionIndex >= 0) {
			mHoursSpinner.setSelection(selectionIndex, true);
		}
		selectionIndex = mMinutesList.indexOf(minutesString);
		if (selectionIndex >= 0) {
			mMinutesSpinner.setSelection(selectionIndex, true);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.save_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		int id = item.getItemId();

		//noinspection SimplifiableIfStatement
		if (id == R.id.action_save) {
			validateAndSaveSettings();
		} else if (id == android.R.id.home) {
			finish();
		} else {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	private void validateAndSaveSettings() {
		String hoursString = mHoursList.get(mHoursSpinner.getSelectedItemPosition());
		// Removing the unit suffix leaves the number, e.g. "01" parses to 1; a string that fails
		// to parse leaves 0.
		hoursString = hoursString.replace(" " + mHourString, "");
		int hours = 0;
		try {
			hours = Integer.parseInt(hoursString);
		} catch (NumberFormatException e) {
		}
		String minString = mMinutesList.get(mMinutesSpinner.getSelectedItemPosition());
		minString = minString.replace(" " + mMinutesString, "");
		int minutes = 0;
		try {
			minutes = Integer.parseInt(minString);
		} catch (NumberFormatException e) {
		}

		// Total minutes: 1 hour and 15 minutes gives 75. A total of zero is rejected with the
		// toast in the last branch.
		minutes += (hours * 60);
		if (minutes > 0) {
			AppointmentManagerDatabase dbAdapter = AppController.getInstance().getDbAdapter();
			// The shared database adapter is opened only for this check and closed before either
			// branch runs.
			dbAdapter.open();
			boolean isValid = dbAdapter.isSlotDurationIsValid(minutes);
			dbAdapter.close();
			if (isValid) {
				// Static flags that MainActivity reads so it reloads its contents after the
				// settings change.
				MainActivity.sIsReloadContents = true;
				MainActivity.mIsAddedNewAppointment = true;
				Currency currency = mCurrencyObjectsList.get(mCurrencySpinner.getSelectedItemPosition());
				SharedPreferences.Editor edit = mSharedPrefs.edit();
				// Position plus one gives the limit, the inverse of the selection made in
				// onCreate.
				edit.putInt(AppConstants.SLOT_DURATION, minutes).putInt(AppConstants.BOOKING_LIMIT_PER_SLOT
						, (mBookingLimitCountSpinner.getSelectedItemPosition() + 1));

				// Sunday unless the Monday button is checked; the stored value is the Calendar
				// constant that onCreate and onClick read back.
				int firstDayOfWeek = Calendar.SUNDAY;

				if (mFirstDayRadioGroup.getCheckedRadioButtonId() == R.id.monday) {
					firstDayOfWeek = Calendar.MONDAY;
				}
				// apply updates the in-memory preferences at once and writes to disk in the
				// background; finish runs only on this valid path, so an invalid duration keeps
				// the screen open.
				edit.putInt(AppConstants.FIRST_DAY_OF_WEEK, firstDayOfWeek)
						.putInt(AppConstants.CURRENCY_ID, currency.getCurrencyId())
						.putString(AppConstants.CURRENCY_SYMBOL, currency.getCurrencySymbol()).apply();
				finish();
			} else {
				Toast.makeText(this, R.string.alert_greater_slot_duration, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.alert_valid_slot_duration, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.monday:
			case R.id.sunday:
				// For non-subscribers the radio group has already toggled, so the saved weekday
				// (default Monday) is checked again before the subscribe dialog opens; subscribers
				// keep the new choice until they save.
				if (!Utilities.isUserInSubscription()) {
					if (mSharedPrefs.getInt(AppConstants.FIRST_DAY_OF_WEEK, Calendar.MONDAY)
							== Calendar.MONDAY) {
						mFirstDayRadioGroup.check(R.id.monday);
					} else {
						mFirstDayRadioGroup.check(R.id.sunday);
					}

					SubscribeNowDialog subscribeNowDialog = new SubscribeNowDialog();
					subscribeNowDialog.show(getSupportFragmentManager(), "sub_dialog");
				}
				break;
			case R.id.item_calendar_free_busy:
				FreeBusyConditionDialog conditionDialog = new FreeBusyConditionDialog();
				conditionDialog.show(getSupportFragmentManager(), "condition_dialog");
				break;
		}
	}

	@Override
	public void onFreeBusyResponse(boolean isPremiumUser) {
		// A premium response only marks MainActivity for reload; otherwise the user is offered a
		// subscription.
		if (isPremiumUser) {
			MainActivity.sIsReloadContents = true;
		} else {
			SubscribeNowDialog subDialog = new SubscribeNowDialog();
			subDialog.show(getSupportFragmentManager(), "sub_dialog");
		}
	}

	private void populateCurrencies() {
		mCurrencyObjectsList = new ArrayList<>();
		ArrayList<String> currencyList = new ArrayList<>();

		String[] currencies = getResources().getStringArray(R.array.currencies_list);
		int defaultCurrencyIndexToSelect = 0;
		int savedCurrencyId = mSharedPrefs.getInt(AppConstants.CURRENCY_ID, 1);

		for (String currencyEntry : currencies) {
			// Each array entry is comma separated as id, name, symbol; an entry with fewer than
			// three parts or a non-numeric id throws.
			String[] separated = currencyEntry.split(",");
			Currency model = new Currency();
			int currencyId = Integer.parseInt(separated[0]);
			model.setCurrencyId(currencyId);
			model.setCurrencyName(separated[1]);
			model.setCurrencySymbol(separated[2]);
			mCurrencyObjectsList.add(model);
			currencyList.add(model.getCurrencyName() + "  -  " + model.getCurrencySymbol());
			// The saved id minus one becomes the spinner position, e.g. id 3 selects position 2;
			// if no entry has the saved id, position 0 stays selected.
			if (currencyId == savedCurrencyId) {
				defaultCurrencyIndexToSelect = savedCurrencyId - 1;
			}
		}

		ArrayAdapter<String> currencyAdapter = new ArrayAdapter<>(this,
				android.R.layout.simple_spinner_item, currencyList);
		currencyAdapter.setDropDownViewResource(android.R.layout.simple_list_item_single_choice);
		mCurrencySpinner.setAdapter(currencyAdapter);
		mCurrencySpinner.setSelection(defaultCurrencyIndexToSelect);
	}

	@Override
	public void onTapSubscribeNow() {
		// Called from SubscribeNowDialog when the user taps subscribe; opens the premium details
		// screen.
		startActivity(new Intent(this, PremiumDetailsActivity.class));
	}

	@Override
	public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
		// Position 0 means a limit of one; any larger limit gets the other label.
		if (position > 0) {
			mAppointmentLimitLabel.setText(getString(R.string.label_appointments_slot));
		} else {
			mAppointmentLimitLabel.setText(getString(R.string.label_appointment_slot));
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> adapterView) {
	}

	@Override
	public boolean onTouch(View view, MotionEvent motionEvent) {
		// Opens the dialog once per gesture, when the finger lifts, and returns true for every
		// event, so the spinner never receives the touch and its dropdown does not open.
		if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
			SubscribeNowDialog subscribeNowDialog = new SubscribeNowDialog();
			subscribeNowDialog.show(getSupportFragmentManager(), "sub_dialog");
		}
		return true;
	}
}
