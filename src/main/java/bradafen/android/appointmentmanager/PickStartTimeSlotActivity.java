/*
 * Lets the user pick a free start time for an appointment on a chosen day, then passes the booking
 * details on to PickEndTimeSlotActivity. The day comes from the launch extras and can be changed
 * with the previous and next buttons or a date picker dialog; dates before today are refused,
 * except that the next button has no check. Each change calls getDayWiseUsersWorkingData, which
 * reads special-day rows, week-day settings and booked appointments from the shared database
 * adapter. From these it builds mSlotListToShow, with status 1 for a bookable slot and 0 for a
 * blocked one, and lists the day's appointments below the grid. When the end-time screen returns a
 * result, this activity sends it back to its own caller and closes.
 */
package bradafen.android.appointmentmanager;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import bradafen.android.appointmentmanager.adapters.AppointmentManagerDatabase;
import bradafen.android.appointmentmanager.adapters.CustomSlotsGridViewAdapter;
import bradafen.android.appointmentmanager.adapters.ExpandableHeightGridView;
import bradafen.android.appointmentmanager.dialogs.CustomDatePickerDialog;
import bradafen.android.appointmentmanager.models.AppConstants;
import bradafen.android.appointmentmanager.models.Appointment;
import bradafen.android.appointmentmanager.models.Slot;
import bradafen.android.appointmentmanager.models.Utilities;
import bradafen.android.appointmentmanager.models.WeekDay;

/**
 * Acts as the click listener for the date label and both arrow buttons, and as the receiver of
 * CustomDatePickerDialog results.
 */
public class PickStartTimeSlotActivity extends AppCompatActivity implements View.OnClickListener, CustomDatePickerDialog.DatePickerListener {

    /**
     * Slot grid, set to expanded so it can sit inside a scrolling layout together with the
     * appointment list.
     */
    private ExpandableHeightGridView mSlotGridView;

    private TextView mNoSlotView;
    private TextView mServiceNameView;
    private TextView mDateView;
    private ImageButton mNextButton;
    private ImageButton mPreButton;
    private CustomSlotsGridViewAdapter mSlotsAdapter;
    /**
     * Holds one inflated card per appointment on the selected day; getBookedAppointments empties
     * it and fills it again on every refresh.
     */
    private ViewGroup mAppointmentsContainer;
    private SimpleDateFormat mDateFormatter;
    private SimpleDateFormat mUserDateFormatter;
    private SimpleDateFormat mDayNameFormatter;
    private SimpleDateFormat mDayDateFormatter;
    private SimpleDateFormat mTimeFormatter;
    private SimpleDateFormat mUserTimeFormatter;

    private AppointmentManagerDatabase mDbAdapter;
    /**
     * Day currently shown; every refresh, date check and outgoing intent reads it, so it must be
     * changed before getDayWiseUsersWorkingData is called.
     */
    private Calendar mCurrentlySelectedDateCalendar;

    /**
     * Backing list for the grid adapter, cleared and rebuilt on each refresh; grid positions index
     * into it directly.
     */
    private ArrayList<Slot> mSlotListToShow;
    private String mServiceName = "";
    /**
     * Decides in the slot click handler whether the end-time screen is started for a result or
     * this screen is replaced.
     */
    private String mStarterScreen = "";
    private String mClientFirstName = "";
    private String mClientLastName = "";
    private String mClientMobileNumber = "";
    /**
     * Today's normalized date in milliseconds, taken once in onCreate; it is the lower bound for
     * the previous button and the date picker.
     */
    private long mCurrentDate = 0;
    private int mServiceId = 0;
    private int mSlotDuration = 0;
    private int mServiceDurationInMinutes = 0;
    private int mClientId = 0;
    /**
     * Minimum booked count at which an appointment's time range counts as taken.
     */
    private int mBookingLimitPerSlot = 1;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pick_appointment_slot);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mSlotGridView = (ExpandableHeightGridView) findViewById(R.id.slot_grid_view);
        mSlotGridView.setExpanded(true);
        mNoSlotView = (TextView) findViewById(R.id.not_found);
        mServiceNameView = (TextView) findViewById(R.id.appointment_service);
        mDateView = (TextView) findViewById(R.id.dateView);
        mDateView.setOnClickListener(this);
        mPreButton = (ImageButton) findViewById(R.id.action_prev);
        mNextButton = (ImageButton) findViewById(R.id.action_next);
        mPreButton.setOnClickListener(this);
        mNextButton.setOnClickListener(this);


        mAppointmentsContainer = (ViewGroup) findViewById(R.id.appointments_container);
        // Both the database adapter and the formatters are shared through AppController, so they
        // come from the same source as the rest of the app.
        mDbAdapter = AppController.getInstance().getDbAdapter();
        mCurrentDate = Utilities.getNormalizedDate().getTimeInMillis();
        mCurrentlySelectedDateCalendar = Utilities.getNormalizedDate();
        mDateFormatter = AppController.getInstance().getDateFormatter();
        mDayDateFormatter = AppController.getInstance().getDayDateFormatter();
        mDayNameFormatter = AppController.getInstance().getDayNameFormatter();
        mTimeFormatter = AppController.getInstance().getTimeFormatter();
        mUserDateFormatter = AppController.getInstance().getUserDateFormatter();
        mUserTimeFormatter = AppController.getInstance().getUserTimeFormatter();

        // Slot length and per-slot booking limit come from preferences, with the AppConstants
        // defaults used when nothing is stored.
        SharedPreferences sharedPrefs = AppController.getInstance().getPrefsManager();
        mSlotDuration = sharedPrefs.getInt(AppConstants.SLOT_DURATION, AppConstants.DEFAULT_SLOT_DURATION);
        mBookingLimitPerSlot = sharedPrefs.getInt(AppConstants.BOOKING_LIMIT_PER_SLOT, AppConstants.DEFAULT_BOOKING_LIMIT_PER_SLOT);
        mSlotListToShow = new ArrayList<>();

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            mClientId = bundle.getInt(AppConstants.CLIENT_ID, 0);
            mClientFirstName = bundle.getString(AppConstants.CLIENT_FIRST_NAME, "");
            mClientLastName = bundle.getString(AppConstants.CLIENT_LAST_NAME, "");
            mClientMobileNumber = bundle.getString(AppConstants.CLIENT_MOBILE_NUMBER, "");
            mStarterScreen = bundle.getString(AppConstants.STARTER_SCREEN, "NA");
            // If the extras carry no APPOINTMENT_DATE, getLong returns 0 and the day is set to the
            // epoch.
            mCurrentlySelectedDateCalendar.setTimeInMillis(bundle.getLong(AppConstants.APPOINTMENT_DATE, 0));
            mServiceDurationInMinutes = bundle.getInt(AppConstants.SERVICE_DURATION, 0);
            mServiceId = bundle.getInt(AppConstants.SERVICE_ID, 0);
            mServiceName = bundle.getString(AppConstants.SERVICE_NAME, "");
            mServiceNameView.setText(mServiceName);
            // The service name is stored for the outgoing intent but kept hidden on this screen.
            mServiceNameView.setVisibility(View.GONE);
        }

        // This overwrites any SERVICE_DURATION from the extras, so the database queries, the
        // duration check and the outgoing intent all use the slot length.
        mServiceDurationInMinutes = mSlotDuration;

        // A tap only acts on slots with status 1; blocked slots ignore it.
        mSlotGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Slot slot = mSlotListToShow.get(position);
                if (slot.getSlotStatus() == 1) {
                    // With the APPOINTMENT starter the end-time screen is started with request
                    // code 200, so onActivityResult can pass its result back; any other starter,
                    // including the default "NA", starts the same screen with the same extras and
                    // finishes this one.
                    if (mStarterScreen.equalsIgnoreCase("APPOINTMENT")) {
                        Intent intent = new Intent(PickStartTimeSlotActivity.this, PickEndTimeSlotActivity.class);
                        intent.putExtra(AppConstants.SERVICE_ID, mServiceId);
                        intent.putExtra(AppConstants.CLIENT_ID, mClientId);
                        intent.putExtra(AppConstants.CLIENT_FIRST_NAME, mClientFirstName);
                        intent.putExtra(AppConstants.CLIENT_LAST_NAME, mClientLastName);
                        intent.putExtra(AppConstants.CLIENT_MOBILE_NUMBER, mClientMobileNumber);
                        intent.putExtra(AppConstants.SERVICE_DURATION, mServiceDurationInMinutes);
                        intent.putExtra(AppConstants.APPOINTMENT_DATE, mCurrentlySelectedDateCalendar.getTimeInMillis());
                        intent.putExtra(AppConstants.APPOINTMENT_TIME, slot.getSlotTime());
                        intent.putExtra(AppConstants.SERVICE_NAME, mServiceName);
                        intent.putExtra(AppConstants.STARTER_SCREEN, mStarterScreen);
                        startActivityForResult(intent, 200);
                    } else {
                        Intent intent = new Intent(PickStartTimeSlotActivity.this, PickEndTimeSlotActivity.class);
                        intent.putExtra(AppConstants.SERVICE_ID, mServiceId);
                        intent.putExtra(AppConstants.CLIENT_ID, mClientId);
                        intent.putExtra(AppConstants.CLIENT_FIRST_NAME, mClientFirstName);
                        intent.putExtra(AppConstants.CLIENT_LAST_NAME, mClientLastName);
                        intent.putExtra(AppConstants.CLIENT_MOBILE_NUMBER, mClientMobileNumber);
                        intent.putExtra(AppConstants.SERVICE_DURATION, mServiceDurationInMinutes);
                        intent.putExtra(AppConstants.APPOINTMENT_DATE, mCurrentlySelectedDateCalendar.getTimeInMillis());
                        intent.putExtra(AppConstants.APPOINTMENT_TIME, slot.getSlotTime());
                        intent.putExtra(AppConstants.SERVICE_NAME, mServiceName);
                        intent.putExtra(AppConstants.STARTER_SCREEN, mStarterScreen);
                        startActivity(intent);
                        finish();
                    }


                }

            }
        });

        // Fills the grid for the initial day once all fields are set.
        getDayWiseUsersWorkingData();

    }

    /**
     * Rebuilds the whole screen for mCurrentlySelectedDateCalendar. First it collects the day's
     * blocked time ranges and booked ranges. Then it makes evenly spaced slots between the
     * week-day start and end times and marks as unavailable the slots that fall in those ranges.
     * Next it groups the slots that are still free into runs and switches off any slot whose
     * service would run past the end of its run. Last it hands the list to a new adapter.
     */
    private void getDayWiseUsersWorkingData() {
        mDateView.setText(mUserDateFormatter.format(mCurrentlySelectedDateCalendar.getTime()));
        String weekDayName = mDayNameFormatter.format(mCurrentlySelectedDateCalendar.getTime());
        boolean isThisWorkingDay;
        ArrayList<String> breakOrSpecialDaysSlotList = new ArrayList<>();
        // All three queries run between open and close; getBookedAppointments also calls the
        // adapter for client names, so it has to stay inside this window.
        mDbAdapter.open();
        ArrayList<Slot> specialDaysList = mDbAdapter.getSpecialSlotsByDayForBook(mDateFormatter.format(mCurrentlySelectedDateCalendar.getTime()), mServiceDurationInMinutes);
        WeekDay weekDay = mDbAdapter.getWeekDaySettings(weekDayName, mServiceDurationInMinutes);
        ArrayList<String> bookedSlots = getBookedAppointments(mCurrentlySelectedDateCalendar.getTimeInMillis());
        mDbAdapter.close();


        // Special-day rows take precedence over the week-day settings: any row with working status
        // 0 closes the whole day, and otherwise each row with slot status 0 adds its time range as
        // blocked. The week-day break times are used only when there are no special rows.
        if (specialDaysList.size() > 0) {
            isThisWorkingDay = true;
            for (Slot slot : specialDaysList) {
                if (slot.getDayWorkingStatus() == 0) {
                    isThisWorkingDay = false;
                    break;
                } else {
                    if (slot.getSlotStatus() == 0) {
                        breakOrSpecialDaysSlotList.add(slot.getSlotTime());
                    }
                }
            }
        } else {
            // Opening and closing times always come from weekDay, even when special rows decide
            // whether the day is worked.
            isThisWorkingDay = weekDay.getIsWorking() == 1;
            breakOrSpecialDaysSlotList.addAll(weekDay.getBreakTimes());
        }

        // Cleared before the working-day check, so a closed day shows an empty grid.
        mSlotListToShow.clear();
        if (isThisWorkingDay) {
            mNoSlotView.setVisibility(View.GONE);
            mSlotGridView.setVisibility(View.VISIBLE);

            Calendar startCal = Calendar.getInstance();
            Calendar endCal = Calendar.getInstance();

            // If parsing fails, the trace is printed and the calendar keeps the current moment
            // from Calendar.getInstance.
            try {
                startCal.setTime(mTimeFormatter.parse(weekDay.getStartTime()));
                endCal.setTime(mTimeFormatter.parse(weekDay.getEndTime()));
            } catch (ParseException e) {
                e.printStackTrace();
            }

            // Both bounds are moved back one slot so the loop can add before it records. With a
            // start of 09:00, an end of 10:00 and 30-minute slots, the bounds become 08:30 and
            // 09:30, and the loop records 09:00 and 09:30 and then stops; the last slot starts one
            // slot length before closing.
            startCal.add(Calendar.MINUTE, -mSlotDuration);
            endCal.add(Calendar.MINUTE, -mSlotDuration);

            while (startCal.getTimeInMillis() < endCal.getTimeInMillis()) {
                startCal.add(Calendar.MINUTE, mSlotDuration);
                Slot slot = new Slot();
                slot.setSlotTime(mTimeFormatter.format(startCal.getTime()));
                slot.setUserSlotTime(mUserTimeFormatter.format(startCal.getTime()));
                slot.setSlotStatus(1);
                mSlotListToShow.add(slot);
            }

            //IF BREAK TIME/SPL DAY WITH BREAK FOUND
            for (int i = 0; i < breakOrSpecialDaysSlotList.size(); i++) {
                String timeArray[] = breakOrSpecialDaysSlotList.get(i).split("-");
                String startTime = timeArray[0];
                String endTime = timeArray[1];

                Calendar startTimeCal = Calendar.getInstance();
                Calendar endTimeCal = Calendar.getInstance();
                try {
                    startTimeCal.setTime(mTimeFormatter.parse(startTime));
                    endTimeCal.setTime(mTimeFormatter.parse(endTime));
                } catch (ParseException e) {
                    e.printStackTrace();
                }


                for (int j = 0; j < mSlotListToShow.size(); j++) {
                    Slot slot = mSlotListToShow.get(j);
                    Calendar slotCal = Calendar.getInstance();
                    try {
                        slotCal.setTime(mTimeFormatter.parse(slot.getSlotTime()));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    // The range is half-open: a 12:00-13:00 break with 30-minute slots blocks
                    // 12:00 and 12:30 but leaves 13:00 free.
                    if (slotCal.getTimeInMillis() >= startTimeCal.getTimeInMillis() && slotCal.getTimeInMillis() < endTimeCal.getTimeInMillis()) {
                        slot.setSlotStatus(0);
                        mSlotListToShow.set(j, slot);
                    }

                }
            }

            //BOOKED APPOINTMENTS
            for (int i = 0; i < bookedSlots.size(); i++) {
                String timeArray[] = bookedSlots.get(i).split("-");
                String startTime = timeArray[0];
                String endTime = timeArray[1];

                Calendar startTimeCal = Calendar.getInstance();
                Calendar endTimeCal = Calendar.getInstance();
                try {
                    startTimeCal.setTime(mTimeFormatter.parse(startTime));
                    endTimeCal.setTime(mTimeFormatter.parse(endTime));
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                for (int j = 0; j < mSlotListToShow.size(); j++) {
                    Slot slot = mSlotListToShow.get(j);
                    Calendar slotCal = Calendar.getInstance();
                    try {
                        slotCal.setTime(mTimeFormatter.parse(slot.getSlotTime()));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    if (slotCal.getTimeInMillis() >= startTimeCal.getTimeInMillis() && slotCal.getTimeInMillis() < endTimeCal.getTimeInMillis()) {
                        slot.setSlotStatus(0);
                        mSlotListToShow.set(j, slot);
                    }

                }
            }


            // Encodes the grid as text: a free slot adds its time and a "-", a blocked slot adds a
            // ",". Free A, free B, blocked, free D gives "A-B-,D-", so splitting on commas gives
            // one group per unbroken run of free slots.
            String slotCombinedString = "";
            for (int j = 0; j < mSlotListToShow.size(); j++) {
                Slot slot = mSlotListToShow.get(j);
                if (slot.getSlotStatus() == 1) {
                    slotCombinedString = slotCombinedString + slot.getSlotTime() + "-";
                } else {
                    slotCombinedString = slotCombinedString + ",";
                }

            }

            ArrayList<String> availListWithDash = new ArrayList<>();
            // Consecutive blocked slots produce empty pieces, and the length check drops them; the
            // trailing "-" is then cut off, so "A-B-" becomes the run "A-B".
            String byCommaArray[] = slotCombinedString.split(",");
            String finalStringWithDash;
            for (int i = 0; i < byCommaArray.length; i++) {
                finalStringWithDash = byCommaArray[i];
                if (finalStringWithDash != null && finalStringWithDash.trim().length() > 0) {
                    if (finalStringWithDash.endsWith("-")) {
                        finalStringWithDash = finalStringWithDash.substring(0, finalStringWithDash.length() - 1);
                    }
                    availListWithDash.add(finalStringWithDash);
                }

            }

            ArrayList<String> slotsToOff = new ArrayList<>();

            //CHECK SERVICE DURATION INSIDE SLOTS ALLOCATED
            for (int i = 0; i < availListWithDash.size(); i++) {
                String byDashArray[] = availListWithDash.get(i).split("-");
                Calendar tempLastSlotCal = Calendar.getInstance();
                try {
                    tempLastSlotCal.setTime(mTimeFormatter.parse(byDashArray[byDashArray.length - 1]));
                    tempLastSlotCal.add(Calendar.MINUTE, mSlotDuration);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                for (int j = 0; j < byDashArray.length; j++) {
                    Calendar currentSlotCal = Calendar.getInstance();
                    try {
                        currentSlotCal.setTime(mTimeFormatter.parse(byDashArray[j]));
                        currentSlotCal.add(Calendar.MINUTE, mServiceDurationInMinutes);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    if (currentSlotCal.getTimeInMillis() > tempLastSlotCal.getTimeInMillis()) {
                        slotsToOff.add(byDashArray[j]);

                    }

                }
            }

            // Slots are matched by their formatted time string, so this turns off every slot whose
            // time text is in slotsToOff.
            for (int i = 0; i < mSlotListToShow.size(); i++) {
                Slot slot = mSlotListToShow.get(i);
                if (slotsToOff.contains(slot.getSlotTime())) {
                    slot.setSlotStatus(0);
                    mSlotListToShow.set(i, slot);
                }
            }


        } else {
            // On a non-working day only the "not found" view shows, but the adapter is still
            // replaced below so the grid is reset to the empty list.
            mNoSlotView.setVisibility(View.VISIBLE);
            mSlotGridView.setVisibility(View.GONE);
        }

        // A new adapter is made on every refresh and does not reuse the previous one.
        mSlotsAdapter = new CustomSlotsGridViewAdapter(PickStartTimeSlotActivity.this, mSlotListToShow);
        mSlotGridView.setAdapter(mSlotsAdapter);

    }

    /**
     * Reads the day's appointments from an open database adapter and returns the "from-to" ranges
     * that count as fully booked. As a side effect it rebuilds mAppointmentsContainer with one
     * card per row, cancelled rows included, in cursor order.
     */
    private ArrayList<String> getBookedAppointments(long date) {
        ArrayList<String> bookedSlots = new ArrayList<>();
        mAppointmentsContainer.removeAllViews();
        Cursor appointmentCursor = mDbAdapter.getDateWiseBookedAppointments(date);
        if (appointmentCursor != null) {
            if (appointmentCursor.moveToFirst()) {
                int pos = 0;
                do {
                    Appointment appointment = new Appointment();
                    appointment.setAppointmentId(appointmentCursor.getInt(appointmentCursor.getColumnIndex("appointmentId")));
                    Calendar tempCal = Calendar.getInstance();
                    // The end time is the start plus the appointment's own duration, so the range
                    // reaches the true finish even when it is not a whole number of slots.
                    tempCal.setTimeInMillis(appointmentCursor.getLong(appointmentCursor.getColumnIndex("appointmentTime")));
                    String fromTime = mTimeFormatter.format(tempCal.getTime());
                    String userFromTime = mUserTimeFormatter.format(tempCal.getTime());
                    int serviceDuration = appointmentCursor.getInt(appointmentCursor.getColumnIndex("otherServiceDuration"));
                    String serviceName = appointmentCursor.getString(appointmentCursor.getColumnIndex("otherServiceLabel"));
                    // An otherServiceDuration of 0 means the row uses its regular service, so both
                    // the duration and the label are taken from the service columns.
                    if (serviceDuration == 0) {
                        serviceDuration = appointmentCursor.getInt(appointmentCursor.getColumnIndex("duration"));
                        serviceName = appointmentCursor.getString(appointmentCursor.getColumnIndex("serviceName"));
                    }

                    tempCal.add(Calendar.MINUTE, serviceDuration);
                    String toTime = mTimeFormatter.format(tempCal.getTime());
                    String userToTime = mUserTimeFormatter.format(tempCal.getTime());
                    appointment.setAppointmentStatus(appointmentCursor.getInt(appointmentCursor.getColumnIndex("status")));

                    // status 3 is a cancelled appointment
                    if (appointment.getAppointmentStatus() != 3) {
                        int bcount = appointmentCursor.getInt(appointmentCursor.getColumnIndex("bookedCount"));
                        if (bcount >= mBookingLimitPerSlot) {
                            bookedSlots.add(fromTime + "-" + toTime);
                        }
                    }

                    // Calls the database adapter again for each row, which is why this method has
                    // to run while the adapter is open.
                    appointment.setCustomerFirstName(mDbAdapter.getAppointmentWiseClients(appointment.getAppointmentId()));
                    appointment.setTime(userFromTime + " - " + userToTime);
                    appointment.setServiceColorCode(appointmentCursor.getString(appointmentCursor.getColumnIndex("color")));
                    appointment.setServiceName(serviceName);
                    // pos counts rows in cursor order, so each card is added at the end of the
                    // freshly emptied container.
                    addItemToAppointmentContainer(appointment, pos);
                    pos++;
                } while (appointmentCursor.moveToNext());
            }
            // The cursor is closed here after all rows are read; if moveToFirst fails, the loop is
            // skipped but this close still runs.
            if (!appointmentCursor.isClosed()) {
                appointmentCursor.close();
            }
        }

        return bookedSlots;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.action_prev:
                // The check runs on a copy, so the shown day changes only when the day before is
                // today or later. Moving back from today therefore shows the back-dated toast and
                // leaves the day as it is.
                Calendar checkDateCal = Utilities.getNormalizedDate();
                checkDateCal.setTimeInMillis(mCurrentlySelectedDateCalendar.getTimeInMillis());
                checkDateCal.add(Calendar.DAY_OF_MONTH, -1);
                if (checkDateCal.getTimeInMillis() >= mCurrentDate) {
                    mCurrentlySelectedDateCalendar.add(Calendar.DAY_OF_MONTH, -1);
                    getDayWiseUsersWorkingData();
                } else {
                    Toast.makeText(PickStartTimeSlotActivity.this, getString(R.string.alert_backdated_booking), Toast.LENGTH_SHORT).show();
                }


                break;
            case R.id.dateView:
                // The dialog receives the current day so it opens on it; its choice comes back
                // through onDateSelected.
                CustomDatePickerDialog datePickerDialog = new CustomDatePickerDialog();
                Bundle args = new Bundle();
                args.putString("current_filter", "filter_daily");
                args.putLong(AppConstants.APPOINTMENT_DATE, mCurrentlySelectedDateCalendar.getTimeInMillis());
                datePickerDialog.setArguments(args);
                datePickerDialog.show(getSupportFragmentManager(), "date_picker");
                break;
            case R.id.action_next:
                // Moving forward has no upper bound.
                mCurrentlySelectedDateCalendar.add(Calendar.DAY_OF_MONTH, 1);
                getDayWiseUsersWorkingData();
                break;
        }
    }

    @Override
    public void onDateSelected(boolean isNeutralButtonTapped, Calendar selectedDate) {
        if (isNeutralButtonTapped) {
            // This replaces the calendar object itself, while the other branches change the
            // existing one in place.
            mCurrentlySelectedDateCalendar = Utilities.getNormalizedDate();
            getDayWiseUsersWorkingData();
        } else {
            Calendar checkDateCal = Calendar.getInstance();
            checkDateCal.setTimeInMillis(selectedDate.getTimeInMillis());
            checkDateCal = Utilities.getNormalizedDate(checkDateCal);
            if (checkDateCal.getTimeInMillis() >= mCurrentDate) {
                mCurrentlySelectedDateCalendar.setTimeInMillis(checkDateCal.getTimeInMillis());
                getDayWiseUsersWorkingData();
            } else {
                Toast.makeText(PickStartTimeSlotActivity.this, getString(R.string.alert_backdated_booking), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Inflates one appointment card and inserts it at position. Status 1 shows as pending, status
     * 2 as complete, and every other value, including 3, as cancelled. The service color string
     * has to be in a form Color.parseColor accepts, or it throws IllegalArgumentException.
     */
    private void addItemToAppointmentContainer(Appointment appointment, int position) {
        ViewGroup newView = (ViewGroup) LayoutInflater.from(PickStartTimeSlotActivity.this).inflate(R.layout.appointment_item_2, mAppointmentsContainer, false);
        LinearLayout itemLayout = (LinearLayout) newView.findViewById(R.id.item_layout);
        View serviceColorBar = newView.findViewById(R.id.service_color);
        TextView statusView = (TextView) newView.findViewById(R.id.appointment_status);
        if (appointment.getAppointmentStatus() == 1) {
            statusView.setBackgroundResource(R.drawable.circle_blue);
            statusView.setText(getString(R.string.label_pending));
        } else if (appointment.getAppointmentStatus() == 2) {
            statusView.setBackgroundResource(R.drawable.circle_green);
            statusView.setText(getString(R.string.label_complete));
        } else {
            statusView.setBackgroundResource(R.drawable.circle_red);
            statusView.setText(getString(R.string.label_cancelled));
        }

        serviceColorBar.setBackgroundColor(Color.parseColor(appointment.getServiceColorCode()));
        TextView timeText = (TextView) newView.findViewById(R.id.from_time);
        TextView customerText = (TextView) newView.findViewById(R.id.customer_name);
        TextView serviceText = (TextView) newView.findViewById(R.id.appointment_service);

        timeText.setText(appointment.getTime());
        customerText.setText(appointment.getCustomerFirstName());
        serviceText.setText(appointment.getServiceName());
        // The Appointment is stored as the layout's tag, so a click handler can get it back from
        // the view.
        itemLayout.setTag(appointment);
        itemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        mAppointmentsContainer.addView(newView, position);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && requestCode == 200) {
            Bundle extras = data.getExtras();
            Intent intent = new Intent();
            intent.putExtra(AppConstants.SERVICE_ID, extras.getInt(AppConstants.SERVICE_ID));
            intent.putExtra(AppConstants.SERVICE_DURATION, extras.getInt(AppConstants.SERVICE_DURATION));
            intent.putExtra(AppConstants.APPOINTMENT_DATE, extras.getString(AppConstants.APPOINTMENT_DATE));
            intent.putExtra(AppConstants.APPOINTMENT_TIME, extras.getString(AppConstants.APPOINTMENT_TIME));
            intent.putExtra(AppConstants.SERVICE_NAME, extras.getString(AppConstants.SERVICE_NAME));
            setResult(RESULT_OK, intent);
            finish();
        }
    }
}
