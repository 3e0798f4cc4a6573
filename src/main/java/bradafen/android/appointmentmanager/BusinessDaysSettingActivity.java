/*
 * Lets the user edit the opening hours of each week day and pick which fixed-length slots of that
 * day are breaks, then writes every day to the database when the save item is chosen. onCreate
 * loads the day list, from the saved state or from the database, into a RecyclerView adapter whose
 * callbacks open dialogs. The callbacks record the tapped day and its position in static fields,
 * which the two nested dialog fragments read and change before refreshing that row through the
 * static adapter. Changing a start or end time rebuilds the day's break slots from the new hours,
 * replacing the earlier list with new BreakTime objects. Edits stay in memory until save.
 */
package bradafen.android.appointmentmanager;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TimePicker;
import android.widget.Toast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import bradafen.android.appointmentmanager.adapters.AppointmentManagerDatabase;
import bradafen.android.appointmentmanager.adapters.WeekDaysRecyclerAdapter;
import bradafen.android.appointmentmanager.models.AppConstants;
import bradafen.android.appointmentmanager.models.BreakTime;
import bradafen.android.appointmentmanager.models.WeekDay;

/**
 * Activity class for configuring business days
 */
public class BusinessDaysSettingActivity extends AppCompatActivity implements
		WeekDaysRecyclerAdapter.OnWeekDayActionListener {

	/**
	 * Start and end of the day being edited, parsed from its stored time strings.
	 * TimePickerFragment reads them to seed its picker and to check the new time. Rebuilding slots
	 * moves both calendars, so every button tap parses them again from the day.
	 */
	private static Calendar        mStartTimeCalendar;
	private static Calendar        mEndTimeCalendar;
	/**
	 * Adapter position of the day last handed to a button callback. It is saved in the bundle so
	 * dialogs can find their day after the activity is recreated.
	 */
	private static int             mDayIndex;
	private static WeekDay         mSelectedWeekDay;
	/**
	 * True unless the chosen time pattern contains the SimpleDateFormat AM/PM letter "a". The
	 * default "hh:mm a" therefore gives a 12-hour picker.
	 */
	private static boolean         mIs24HourFormat;
	/**
	 * Slot length in minutes, used as the step when breaking a day's hours into break slots.
	 */
	private static int             mSlotDuration;
	private        ArrayList<WeekDay> mWeekDaysList;
	/**
	 * Static so that the static dialog fragments can refresh the row they changed.
	 */
	private static WeekDaysRecyclerAdapter mWeekDayAdapter;
	private RecyclerView mWeekDaysRecycler;
	private static SimpleDateFormat mTimeFormatter;
	private static SimpleDateFormat mUserTimeFormatter;

	private AppointmentManagerDatabase mDbAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_business_days_setting);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		mWeekDaysRecycler = (RecyclerView) findViewById(R.id.weekdays_recyclerView);
		mWeekDaysRecycler.setLayoutManager(new LinearLayoutManager(this));

		mStartTimeCalendar = Calendar.getInstance();
		mEndTimeCalendar = Calendar.getInstance();

		mDbAdapter = AppController.getInstance().getDbAdapter();
		mTimeFormatter = AppController.getInstance().getTimeFormatter();
		mUserTimeFormatter = AppController.getInstance().getUserTimeFormatter();
		mSlotDuration = AppController.getInstance().getPrefsManager().getInt
				(AppConstants.SLOT_DURATION, AppConstants
						.DEFAULT_SLOT_DURATION);
		SharedPreferences sharedPrefs =
				AppController.getInstance().getPrefsManager();

		String timeFormat = sharedPrefs.getString(AppConstants.TIME_FORMAT,
				"hh:mm a");
		if(timeFormat.contains("a")){
			mIs24HourFormat = false;
		}else{
			mIs24HourFormat = true;
		}

		// After a rotation or a restart of the process, the days come back with the edits not yet
		// saved, and with the day that an open dialog was showing.
		if (savedInstanceState != null) {
			mWeekDaysList = (ArrayList<WeekDay>) savedInstanceState.getSerializable("week_days");
			mDayIndex = savedInstanceState.getInt("day_index");
			// Points the shared selection at the restored list object, so a dialog that the
			// fragment manager shows again edits the same day that gets saved.
			mSelectedWeekDay = mWeekDaysList.get(mDayIndex);
			try {
				mStartTimeCalendar.setTime(mTimeFormatter.parse(mSelectedWeekDay.getStartTime()));
				mEndTimeCalendar.setTime(mTimeFormatter.parse(mSelectedWeekDay.getEndTime()));
			} catch (ParseException pe) {
				Toast.makeText(this, pe.toString(), Toast.LENGTH_SHORT).show();
			}
		}
		// Runs after the restore so the database read is skipped when a list came back from the
		// bundle.
		getAllWeekDaySettings();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Keeps edits that have not been saved yet. The WeekDay objects must be serializable for
		// this to succeed.
		outState.putSerializable("week_days", mWeekDaysList);
		outState.putInt("day_index", mDayIndex);
	}






	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.save_menu, menu);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean returnVal = true;
		int id = item.getItemId();

		if (id == R.id.action_save) {
			MainActivity.sIsReloadContents = true;
			int weekId = 0;
			mDbAdapter.open();
			for(WeekDay weekDay: mWeekDaysList){
				 // The returned id decides the next step: only a positive id leads to the day's
				 // breaks being rewritten.
				 weekId  = mDbAdapter.editBusinessDay(weekDay);
				if(weekId > 0){
					// Removes every stored break of the day first, then inserts only the selected
					// slots. Unselected slots are therefore never stored, and saving twice creates
					// no duplicates.
					mDbAdapter.deleteBreakTimeOfDay(weekId);
					for(BreakTime breakTime: weekDay.getBreakTimesList()){
						if(breakTime.isSelected()){
							// Links the break to the row id returned for its day before the
							// insert.
							breakTime.setDayId(weekId);
							mDbAdapter.addBreakTime(breakTime);
						}
					}
				}

			}
			mDbAdapter.close();
			Toast.makeText(this,R.string.alert_saved,Toast.LENGTH_SHORT).show();
			finish();

		} else if(id == android.R.id.home) {
			finish();
		} else {
			returnVal = super.onOptionsItemSelected(item);
		}

		return returnVal;
	}

	/**
	 * gets all week day settings from Database, unless they came back from a saved state
	 */
	private void getAllWeekDaySettings()
	{
		mDbAdapter.open();
		SharedPreferences sharedPrefs =
				AppController.getInstance().getPrefsManager();

		// Only null on a fresh start. A list restored in onCreate is kept, so edits are not
		// overwritten.
		if (mWeekDaysList == null) {
			mWeekDaysList =
				mDbAdapter.getAllWeekDaysSettings(mSlotDuration,sharedPrefs.getInt(AppConstants.FIRST_DAY_OF_WEEK,
						2));
		}
		mDbAdapter.close();

		// The activity is passed as the listener, so taps on rows come back to the button
		// callbacks below.
		mWeekDayAdapter = new WeekDaysRecyclerAdapter(mWeekDaysList, this);
		mWeekDaysRecycler.setAdapter(mWeekDayAdapter);
	}


	/***
	 * Method for handling start time button action when tapped in adapter
	 *
	 * @param position adapter view position
	 * @param view     adapter view
	 */
	@Override
	public void onStartTimeButtonTapped(int position, View view, WeekDay
			weekDay) {
		mSelectedWeekDay = weekDay;
		mDayIndex = position;
		try {
			// Both bounds are parsed, because onTimeSet checks the new start against the current
			// end. If parsing fails, a toast is shown and the calendars keep their earlier values.
			mStartTimeCalendar.setTime(mTimeFormatter.parse(weekDay
					.getStartTime()));
			mEndTimeCalendar.setTime(mTimeFormatter.parse(weekDay.getEndTime()));

		} catch (ParseException pe) {
			Toast.makeText(this, pe.toString(), Toast.LENGTH_SHORT).show();
		}
		/***
		 * Show the time picker for the start time
		 */
		DialogFragment newFragment = new TimePickerFragment();

		Bundle bundle = new Bundle();
		// A type of 1 tells TimePickerFragment to seed and validate the start time. Any other
		// value means the end time.
		bundle.putInt("time_type", 1);
		newFragment.setArguments(bundle);
		newFragment.show(getSupportFragmentManager(), "time_picker");

	}

	/***
	 * Method for handling end time button action when tapped in adapter
	 *
	 * @param position adapter view position
	 * @param view     adapter view
	 */
	@Override
	public void onEndTimeButtonTapped(int position, View view, WeekDay weekDay) {
		mSelectedWeekDay = weekDay;
		mDayIndex = position;
		try {
			mEndTimeCalendar.setTime(mTimeFormatter.parse(weekDay.getEndTime()));
			mStartTimeCalendar.setTime(mTimeFormatter.parse(weekDay.getStartTime
					()));
		}catch (ParseException pe){
			Toast.makeText(this, pe.toString(), Toast.LENGTH_SHORT).show();
		}

		/**
		 * Show the time picker for the end time
		 */
		DialogFragment newFragment = new TimePickerFragment();
		Bundle bundle = new Bundle();
		bundle.putInt("time_type", 2);
		newFragment.setArguments(bundle);
		newFragment.show(getSupportFragmentManager(), "time_picker");


	}

	/***
	 * Method for handling break time button action when tapped in adapter
	 *
	 * @param position adapter view position
	 * @param view     adapter view
	 */
	@Override
	public void onBreakTimeButtonTapped(int position, View view,
	                                    WeekDay weekDay) {

		mSelectedWeekDay = weekDay;
		mDayIndex = position;
		PickBreakTimesDialog newFragment = new PickBreakTimesDialog();

		// Not cancelable, so the dialog closes only through its Set or Cancel buttons.
		newFragment.setCancelable(false);

		newFragment.show(getSupportFragmentManager(), "break_time");

	}

	/***
	 * Method for handling Open close day button when tapped in adapter
	 *
	 * @param position adapter view position
	 */
	@Override
	public void onDayOpenCloseButtonTapped(int position, WeekDay weekDay) {
		// Unlike the other callbacks, this one leaves mSelectedWeekDay and mDayIndex unchanged and
		// updates the passed day directly.
		try {
			mEndTimeCalendar.setTime(mTimeFormatter.parse(weekDay.getEndTime()));
			mStartTimeCalendar.setTime(mTimeFormatter.parse(weekDay.getStartTime
					()));
		}catch (ParseException pe){
			Toast.makeText(this, pe.toString(), Toast.LENGTH_SHORT).show();
		}

		// Both calendars are moved back one slot so that the loop's first step lands on the start
		// time. The result is one slot for each time that begins strictly before the end. For
		// 09:00 to 10:00 with 30 minutes, the calendars become 08:30 and 09:30, and the slots are
		// 09:00 and 09:30. With an end of 10:15, a 10:00 slot is added too.
		mStartTimeCalendar.add(Calendar.MINUTE,-mSlotDuration);
		mEndTimeCalendar.add(Calendar.MINUTE,-mSlotDuration);
		ArrayList<BreakTime> breakTimesList = new ArrayList<>();
		while (mStartTimeCalendar.getTimeInMillis() < mEndTimeCalendar
				.getTimeInMillis()) {

			mStartTimeCalendar.add(Calendar.MINUTE, mSlotDuration);

			BreakTime breakTime = new BreakTime();
			breakTime
					.setBreakSlot(mTimeFormatter.format(mStartTimeCalendar.getTime()));
			breakTime.setUserBreakSlot
					(mUserTimeFormatter.format(mStartTimeCalendar.getTime()));

			breakTimesList.add(breakTime);
		}
		// Replaces the previous slots and their selections with the newly built list.
		weekDay.setBreakTimesList(breakTimesList);
		mWeekDayAdapter.updateItem(position,weekDay);
	}

	/**
	 * Inner class for time picker dialog box
	 */
	public static class TimePickerFragment extends DialogFragment implements
			TimePickerDialog.OnTimeSetListener {



		/**
		 * Read from the arguments in onCreateDialog, so it is still known when the fragment is
		 * recreated.
		 */
		private int mTimeType;

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {

			// 1 = start time, otherwise end time
			mTimeType = getArguments().getInt("time_type");
			Dialog returnDialog;

			if (mTimeType == 1) {

				returnDialog = new TimePickerDialog(getActivity(), this,
						mStartTimeCalendar.get(Calendar.HOUR_OF_DAY),
						mStartTimeCalendar.get(Calendar.MINUTE),
						mIs24HourFormat);
			}else{

				returnDialog = new TimePickerDialog(getActivity(), this,
						mEndTimeCalendar.get(Calendar.HOUR_OF_DAY),
						mEndTimeCalendar.get(Calendar.MINUTE),
						mIs24HourFormat);

			}

			return returnDialog;
		}



		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

			if (mTimeType == 1) {
				// The choice is tested on a copy, so a rejected time leaves the shared start
				// calendar as it was.
				Calendar tempCalendar = Calendar.getInstance();
				tempCalendar.setTimeInMillis(mStartTimeCalendar.getTimeInMillis
						());

				tempCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
				tempCalendar.set(Calendar.MINUTE, minute);

				// The start must be strictly before the end. A start equal to the end is also
				// rejected.
				if (tempCalendar.getTimeInMillis() >= mEndTimeCalendar
						.getTimeInMillis()) {
					Toast.makeText(getActivity(), R.string
							.alert_validation_start_time, Toast.LENGTH_LONG)
							.show();
				} else {

					mStartTimeCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
					mStartTimeCalendar.set(Calendar.MINUTE, minute);

					mSelectedWeekDay.setStartTime(mTimeFormatter.format
							(mStartTimeCalendar.getTime()));
					mSelectedWeekDay.setUserStartTime(mUserTimeFormatter
							.format(mStartTimeCalendar.getTime()));

					/**
					 * updating break times hours
					 */

					mStartTimeCalendar.add(Calendar.MINUTE, -mSlotDuration);
					mEndTimeCalendar.add(Calendar.MINUTE, -mSlotDuration);
					ArrayList<BreakTime> breakTimesList = new ArrayList<>();
					while (mStartTimeCalendar.getTimeInMillis()
							< mEndTimeCalendar.getTimeInMillis()) {

						mStartTimeCalendar.add(Calendar.MINUTE, mSlotDuration);

						BreakTime breakTime = new BreakTime();
						breakTime.setBreakSlot(mTimeFormatter.format(mStartTimeCalendar.getTime()));
						breakTime.setUserBreakSlot(mUserTimeFormatter.format(mStartTimeCalendar.getTime()));

						breakTimesList.add(breakTime);
					}
					mSelectedWeekDay.setBreakTimesList(breakTimesList);
					mWeekDayAdapter.updateItem(mDayIndex,
							mSelectedWeekDay);
				}


			} else {

				Calendar tempCalendar = Calendar.getInstance();
				tempCalendar.setTimeInMillis(mEndTimeCalendar.getTimeInMillis());
				tempCalendar.set(Calendar.HOUR_OF_DAY,hourOfDay);
				tempCalendar.set(Calendar.MINUTE,minute);

				// The end must be strictly after the start. Equal times are refused with a toast.
				if (tempCalendar.getTimeInMillis() <= mStartTimeCalendar
						.getTimeInMillis()) {
					Toast.makeText(getActivity(), R.string
							.alert_validation_end_time, Toast.LENGTH_LONG)
							.show();
				} else {

					mEndTimeCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
					mEndTimeCalendar.set(Calendar.MINUTE, minute);

					mSelectedWeekDay.setEndTime(mTimeFormatter.format
							(mEndTimeCalendar.getTime()));
					mSelectedWeekDay.setUserEndTime(mUserTimeFormatter
							.format(mEndTimeCalendar.getTime()));
					/**
					 * updating break times hours
					 */
					mStartTimeCalendar.add(Calendar.MINUTE, -mSlotDuration);
					mEndTimeCalendar.add(Calendar.MINUTE, -mSlotDuration);
					ArrayList<BreakTime> breakTimesList = new ArrayList<>();
					while (mStartTimeCalendar.getTimeInMillis()
							< mEndTimeCalendar.getTimeInMillis()) {

						mStartTimeCalendar.add(Calendar.MINUTE, mSlotDuration);

						BreakTime breakTime = new BreakTime();
						breakTime.setBreakSlot(mTimeFormatter.format(mStartTimeCalendar.getTime()));
						breakTime.setUserBreakSlot(mUserTimeFormatter.format(mStartTimeCalendar.getTime()));

						breakTimesList.add(breakTime);
					}
					mSelectedWeekDay.setBreakTimesList(breakTimesList);
					mWeekDayAdapter.updateItem(mDayIndex,
							mSelectedWeekDay);
				}
			}
		}
	}


	/***
	 * Inner class for custom dialog box for picking break times for a day
	 */
	public static class PickBreakTimesDialog extends DialogFragment {

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// Use the Builder class for convenient dialog construction
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(R.string.title_select_break_times);

			// Builds the choices from the selected day's current slots, shown in the user's time
			// format and pre-checked from their current selection.
			int size = mSelectedWeekDay.getBreakTimesList().size();
			CharSequence[] charSequences = new CharSequence[size];
			// Working copy of the check states. The BreakTime objects change only when Set is
			// pressed, so Cancel leaves the day unchanged.
			final boolean[] checkedSlots = new boolean[size];

			for(int i = 0; i < size; i++){
				BreakTime breakTime = mSelectedWeekDay.getBreakTimesList()
						.get(i);
				charSequences[i] =
						breakTime.getUserBreakSlot();
				checkedSlots[i] = breakTime.isSelected();
			}

			builder.setMultiChoiceItems(charSequences, checkedSlots,
					new DialogInterface.OnMultiChoiceClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which,
				                    boolean isChecked) {
					// The index matches the list position used to build the items.
					checkedSlots[which] = isChecked;

				}
			});
			builder.setPositiveButton(R.string.label_set, new
					DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {

							// Copies each check state back to the BreakTime at the same position.
							// This relies on the list keeping its order and size while the dialog
							// is open.
							for(int i = 0; i < checkedSlots.length; i++){
								boolean checked = checkedSlots[i];
								BreakTime breakTime = mSelectedWeekDay.getBreakTimesList()
										.get(i);
								breakTime.setSelected(checked);
							}
							// Redraws the row so its display reflects the new break selection.
							mWeekDayAdapter.updateItem(mDayIndex,
									mSelectedWeekDay);
						}
					});
			builder.setNegativeButton(R.string.label_cancel, new
					DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					PickBreakTimesDialog.this.dismiss();
				}
			});

			// Create the AlertDialog object and return it
			return builder.create();
		}

	}
}
