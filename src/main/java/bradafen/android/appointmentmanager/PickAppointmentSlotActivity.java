/*
 * Builds a grid of bookable time slots for one service on one day and routes a tapped free slot
 * back to the caller, to the appointment editor, or to the client list. onCreate reads shared
 * formatters, slot preferences and the intent extras, then calls getDayWiseUsersWorkingData, which
 * rebuilds mSlotListToShow for mCurrentlySelectedDateCalendar. That rebuild reads special-day
 * slots, weekday settings and booked appointments from the database, and getBookedAppointments
 * also fills the appointment list below the grid. The previous/next buttons, the date picker and
 * onDateSelected move the selected date and rebuild again, refusing any day before mCurrentDate.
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
 * Acts as the click listener for the date label and both arrow buttons, and as the listener that
 * receives the date picked in CustomDatePickerDialog.
 */
public class PickAppointmentSlotActivity extends AppCompatActivity implements View.OnClickListener, CustomDatePickerDialog.DatePickerListener {
    private ExpandableHeightGridView mSlotGridView;
    private TextView mNoSlotView;
    private CustomSlotsGridViewAdapter mSlotsAdapter;
    private TextView mServiceNameView, mDateView;
    private ImageButton mPreButton, mNextButton;
    private ViewGroup mAppointmentsContainer;
    /**
     * The day whose slots are shown. The arrow buttons and the picker mutate it in place, and
     * every refresh reads it.
     */
    private Calendar mCurrentlySelectedDateCalendar;
    /**
     * mTimeFormatter produces the time strings that serve as slot keys and are parsed back for
     * comparisons. The user formatters only produce display text.
     */
    private SimpleDateFormat mTimeFormatter, mDayDateFormatter, mDateFormatter, mDayNameFormatter, mUserDateFormatter, mUserTimeFormatter;
    private AppointmentManagerDatabase mDbAdapter;

    /**
     * mStarterScreen decides where a tapped slot goes: "APPOINTMENT" returns a result, and "NA"
     * (the default when the extra is absent) finishes this screen after forwarding.
     */
    private String mServiceName = "", mStarterScreen = "", mClientFirstName = "", mClientLastName = "", mClientMobileNumber = "";
    /**
     * mBookingLimitPerSlot is the bookedCount at which a booked range starts blocking slots.
     * mSlotDuration is the step between generated slot start times.
     */
    private int mServiceId = 0, mSlotDuration = 0, mServiceDurationInMinutes = 0, mClientId = 0, mBookingLimitPerSlot = 1;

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

        mDbAdapter = AppController.getInstance().getDbAdapter();
        // Today at its normalized start, kept as the earliest date the user may navigate to or
        // pick.
        mCurrentDate = Utilities.getNormalizedDate().getTimeInMillis();
        // Starts at today, but is overwritten from APPOINTMENT_DATE when extras exist. If that
        // extra is missing, the default 0 places it at epoch time 0.
        mCurrentlySelectedDateCalendar = Utilities.getNormalizedDate();
        mDateFormatter = AppController.getInstance().getDateFormatter();
        mDayDateFormatter = AppController.getInstance().getDayDateFormatter();
        mDayNameFormatter = AppController.getInstance().getDayNameFormatter();
        mTimeFormatter = AppController.getInstance().getTimeFormatter();
        mUserDateFormatter = AppController.getInstance().getUserDateFormatter();
        mUserTimeFormatter = AppController.getInstance().getUserTimeFormatter();

        SharedPreferences sharedPrefs = AppController.getInstance().getPrefsManager();
        mSlotDuration = sharedPrefs.getInt(AppConstants.SLOT_DURATION, AppConstants.DEFAULT_SLOT_DURATION);
        mBookingLimitPerSlot = sharedPrefs.getInt(AppConstants.BOOKING_LIMIT_PER_SLOT, AppConstants.DEFAULT_BOOKING_LIMIT_PER_SLOT);

        // Must exist before the item click listener and the first getDayWiseUsersWorkingData call,
        // since both read it.
        mSlotListToShow = new ArrayList<>();

        Bundle bundle = getIntent().getExtras();
        mServiceDurationInMinutes = 0;
        if (bundle != null) {
            mClientId = bundle.getInt(AppConstants.CLIENT_ID, 0);
            mClientFirstName = bundle.getString(AppConstants.CLIENT_FIRST_NAME, "");
            mClientLastName = bundle.getString(AppConstants.CLIENT_LAST_NAME, "");
            mClientMobileNumber = bundle.getString(AppConstants.CLIENT_MOBILE_NUMBER, "");
            mStarterScreen = bundle.getString(AppConstants.STARTER_SCREEN, "NA");

            mCurrentlySelectedDateCalendar.setTimeInMillis(bundle.getLong(AppConstants.APPOINTMENT_DATE, 0));
            mServiceDurationInMinutes = bundle.getInt(AppConstants.SERVICE_DURATION, 0);
            mServiceId = bundle.getInt(AppConstants.SERVICE_ID, 0);
            mServiceName = bundle.getString(AppConstants.SERVICE_NAME, "");
            // The header shows the service name followed by its duration, formatted by Utilities
            // in parentheses.
            mServiceNameView.setText(mServiceName + " ( " + Utilities.getFormatterDuration(mServiceDurationInMinutes, PickAppointmentSlotActivity.this) + " )");
        }

        mSlotGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The position indexes mSlotListToShow directly, because the same list is given to
                // the grid adapter, so grid order and list order match.
                Slot slot = mSlotListToShow.get(position);
                // Only available slots (status 1) react. Taps on slots with status 0 (breaks,
                // booked or too short for the service) do nothing.
                if (slot.getSlotStatus() == 1) {

                    // Started for a result: the chosen date, formatted by mDayDateFormatter, and
                    // the slot's key time are sent back through setResult, and the screen closes.
                    if (mStarterScreen.equalsIgnoreCase("APPOINTMENT")) {
                        Intent returnIntent = new Intent();
                        returnIntent.putExtra(AppConstants.SERVICE_ID, mServiceId);
                        returnIntent.putExtra(AppConstants.SERVICE_DURATION, mServiceDurationInMinutes);
                        returnIntent.putExtra(AppConstants.APPOINTMENT_DATE, mDayDateFormatter.format(mCurrentlySelectedDateCalendar.getTime()));
                        returnIntent.putExtra(AppConstants.APPOINTMENT_TIME, slot.getSlotTime());
                        returnIntent.putExtra(AppConstants.SERVICE_NAME, mServiceName);
                        setResult(RESULT_OK, returnIntent);
                        finish();
                    } else if (mClientId > 0) {
                        Intent intent = new Intent(PickAppointmentSlotActivity.this, AddEditAppointmentActivity.class);
                        intent.putExtra(AppConstants.SERVICE_ID, mServiceId);
                        intent.putExtra(AppConstants.CLIENT_ID, mClientId);
                        intent.putExtra(AppConstants.CLIENT_FIRST_NAME, mClientFirstName);
                        intent.putExtra(AppConstants.CLIENT_LAST_NAME, mClientLastName);
                        intent.putExtra(AppConstants.CLIENT_MOBILE_NUMBER, mClientMobileNumber);
                        intent.putExtra(AppConstants.SERVICE_DURATION, mServiceDurationInMinutes);
                        intent.putExtra(AppConstants.APPOINTMENT_DATE, mDayDateFormatter.format(mCurrentlySelectedDateCalendar.getTime()));
                        intent.putExtra(AppConstants.APPOINTMENT_TIME, slot.getSlotTime());
                        intent.putExtra(AppConstants.SERVICE_NAME, mServiceName);
                        startActivity(intent);

                        // This screen closes only when no starter screen was given. Otherwise it
                        // stays underneath the opened screen.
                        if (mStarterScreen.equalsIgnoreCase("NA")) {
                            finish();
                        }
                    } else {
                        // No client yet, so the client list opens, carrying the service and the
                        // slot so a client can be chosen next.
                        Intent intent = new Intent(PickAppointmentSlotActivity.this, ClientsListActivity.class);
                        intent.putExtra(AppConstants.SERVICE_ID, mServiceId);
                        intent.putExtra(AppConstants.SERVICE_DURATION, mServiceDurationInMinutes);
                        intent.putExtra(AppConstants.APPOINTMENT_DATE, mDayDateFormatter.format(mCurrentlySelectedDateCalendar.getTime()));
                        intent.putExtra(AppConstants.APPOINTMENT_TIME, slot.getSlotTime());
                        intent.putExtra(AppConstants.SERVICE_NAME, mServiceName);
                        startActivity(intent);

                        if (mStarterScreen.equalsIgnoreCase("NA")) {
                            finish();
                        }
                    }
                }
            }

        });
        // Initial load for the date taken from the extras.
        getDayWiseUsersWorkingData();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // When MainActivity has flagged a reload, this screen closes on return instead of showing
        // stale slots.
        if (MainActivity.sIsReloadContents) {
            finish();
        }
    }

    /**
     * Slots for the selected day in time order. Status 1 means selectable and 0 means unavailable.
     * The list is cleared and refilled on every refresh.
     */
    private ArrayList<Slot> mSlotListToShow;

    /**
     * Recomputes the day: it generates slots from the weekday start and end times, blocks break or
     * special-day ranges, blocks fully booked ranges, and then blocks slots whose service would
     * overrun their free block.
     */
    private void getDayWiseUsersWorkingData() {
        mDateView.setText(mUserDateFormatter.format(mCurrentlySelectedDateCalendar.getTime()));
        String currentDayName = mDayNameFormatter.format(mCurrentlySelectedDateCalendar.getTime());
        // Assume a working day unless special-day data or weekday settings say otherwise.
        int isThisWorkingDay = 1;
        //Contains Break or special day off slots
        ArrayList<String> breakOrSpecialDaysSlotList = new ArrayList<String>();
        // The three queries run between open and close. getBookedAppointments also uses
        // mDbAdapter, so it must run before close.
        mDbAdapter.open();
        ArrayList<Slot> specialDaysSlots = mDbAdapter.getSpecialSlotsByDayForBook(mDateFormatter.format(mCurrentlySelectedDateCalendar.getTime()), mServiceDurationInMinutes);
        WeekDay weekDay = mDbAdapter.getWeekDaySettings(currentDayName, mServiceDurationInMinutes);
        ArrayList<String> bookedSlots = getBookedAppointments(mCurrentlySelectedDateCalendar.getTimeInMillis());
        mDbAdapter.close();
        // Any special-day entries replace the weekday's break settings. One entry with day working
        // status 0 makes the whole day off, and entries with slot status 0 add their "from-to"
        // range to the blocked list.
        if (specialDaysSlots.size() > 0) {
            for (Slot slot : specialDaysSlots) {
                if (slot.getDayWorkingStatus() == 0) {
                    isThisWorkingDay = 0;
                    break;
                } else {
                    if (slot.getSlotStatus() == 0) {
                        breakOrSpecialDaysSlotList.add(slot.getSlotTime());
                    }
                }
            }

        } else {
            // With no special-day entries, the weekday settings decide both whether the day is
            // worked and which break ranges apply.
            isThisWorkingDay = weekDay.getIsWorking();
            breakOrSpecialDaysSlotList.addAll(weekDay.getBreakTimes());
        }
        // Cleared even for a day off, so the adapter set below receives an empty list.
        mSlotListToShow.clear();
        if (isThisWorkingDay == 1) {
            Calendar calendar = null;
            Calendar endCalendar = null;

            mNoSlotView.setVisibility(View.GONE);
            mSlotGridView.setVisibility(View.VISIBLE);

            // Slot hours always come from the weekday settings, including on special days.
            calendar = Calendar.getInstance();
            endCalendar = Calendar.getInstance();
            Slot slot;
            try {
                calendar.setTime(mTimeFormatter
                        .parse(weekDay.getStartTime()));
                endCalendar.setTime(mTimeFormatter.parse(weekDay.getEndTime()));
            } catch (ParseException e) {
                e.printStackTrace();
            }
            // Both bounds are moved back one slot because the loop advances before adding. For
            // example, with times 09:00 to 10:00 and 30-minute slots, the bounds become 08:30 and
            // 09:30. The loop then adds 09:00 and 09:30 and stops, so the last slot starts one
            // slot duration before the end time.
            calendar.add(Calendar.MINUTE, -mSlotDuration);
            endCalendar.add(Calendar.MINUTE, -mSlotDuration);
            while (calendar.getTimeInMillis() < endCalendar.getTimeInMillis()) {
                calendar.add(Calendar.MINUTE, mSlotDuration);

                slot = new Slot();
                slot.setSlotTime(mTimeFormatter.format(calendar.getTime()));
                slot.setUserSlotTime(mUserTimeFormatter.format(calendar.getTime()));
                slot.setSlotStatus(1);
                mSlotListToShow.add(slot);
            }

            // Each break entry is a "from-to" string. A slot is blocked when from ≤ slot start <
            // to. For example, a 12:00-13:00 break with 30-minute slots blocks 12:00 and 12:30 but
            // not 13:00.
            for (int breakIterator = 0; breakIterator < breakOrSpecialDaysSlotList.size(); breakIterator++) {
                String timeRange = breakOrSpecialDaysSlotList.get(breakIterator);
                // Relies on the time strings containing no "-". Otherwise the from and to parts
                // would be taken from the wrong pieces.
                String[] timeRangeArray = timeRange.split("-");
                String fromTime = timeRangeArray[0];
                String toTime = timeRangeArray[1];

                Calendar fromCal = Calendar.getInstance();
                Calendar toCal = Calendar.getInstance();

                try {
                    fromCal.setTime(mTimeFormatter.parse(fromTime));
                    toCal.setTime(mTimeFormatter.parse(toTime));
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                for (int l = 0; l < mSlotListToShow.size(); l++) {
                    Slot s = mSlotListToShow.get(l);
                    Calendar slotCalendar = Calendar.getInstance();
                    try {
                        slotCalendar.setTime(mTimeFormatter.parse(s.getSlotTime()));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    if (slotCalendar.getTimeInMillis() >= fromCal.getTimeInMillis() && slotCalendar.getTimeInMillis() < toCal.getTimeInMillis()) {
                        s.setSlotStatus(0);
                        mSlotListToShow.set(l, s);
                    }
                }
            }
            // Booked ranges use the same half-open test. They contain only appointments that are
            // not status 3 and whose bookedCount has reached the per-slot limit.
            for (int i = 0; i < bookedSlots.size(); i++) {
                String timeRange = bookedSlots.get(i);
                String[] timeRangeArray = timeRange.split("-");
                String fromTime = timeRangeArray[0];
                String toTime = timeRangeArray[1];

                Calendar fromCal = Calendar.getInstance();
                Calendar toCal = Calendar.getInstance();

                try {
                    fromCal.setTime(mTimeFormatter.parse(fromTime));
                    toCal.setTime(mTimeFormatter.parse(toTime));
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                for (int l = 0; l < mSlotListToShow.size(); l++) {
                    Slot s = mSlotListToShow.get(l);
                    Calendar slotCalendar = Calendar.getInstance();
                    try {
                        slotCalendar.setTime(mTimeFormatter.parse(s.getSlotTime()));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    if (slotCalendar.getTimeInMillis() >= fromCal.getTimeInMillis()
                            && slotCalendar.getTimeInMillis() < toCal.getTimeInMillis()) {
                        s.setSlotStatus(0);
                        mSlotListToShow.set(l, s);
                    }
                }
            }

            //Available slot times joined by "-", each unavailable slot adds a "," separator
            String slotCombinedString = "";

            // For example, with 09:00 and 09:30 free, 10:00 blocked and 10:30 free, the result is
            // "09:00-09:30-,10:30-". Each comma-separated piece is therefore one run of
            // consecutive free slots.
            for (int i = 0; i < mSlotListToShow.size(); i++) {
                Slot s = mSlotListToShow.get(i);
                if (s.getSlotStatus() == 1) {
                    slotCombinedString += s.getSlotTime() + "-";
                } else {
                    slotCombinedString += ",";
                }
            }


            ArrayList<String> availListWithDash = new ArrayList<>();
            // Adjacent blocked slots produce empty pieces such as ",,", which the length check
            // drops. The trailing "-" of each run is trimmed so that splitting on "-" yields only
            // times.
            String[] byCommaArray = slotCombinedString.split(",");
            for (String finalStringWithDash : byCommaArray) {
                if (finalStringWithDash != null && finalStringWithDash.trim().length() > 0) {
                    if (finalStringWithDash.endsWith("-")) {
                        finalStringWithDash = finalStringWithDash.substring(0, finalStringWithDash.length() - 1);
                    }
                    availListWithDash.add(finalStringWithDash);
                }
            }
            //Slots whose service would run past the end of their free block get turned off
            ArrayList<String> slotsToOff = new ArrayList<>();
            // A run's free time ends at its last slot start plus one slot duration. For example, a
            // run of 09:00 and 09:30 with 30-minute slots ends at 10:00. With a 45-minute service,
            // 09:00 ends at 09:45 and stays available, while 09:30 ends at 10:15 and is turned
            // off.
            for (int j = 0; j < availListWithDash.size(); j++) {
                String[] byDashArray = availListWithDash.get(j).split("-");
                Calendar tempLastSlotCal = Calendar.getInstance();
                try {
                    tempLastSlotCal.setTime(mTimeFormatter.parse(byDashArray[byDashArray.length - 1]));
                    tempLastSlotCal.add(Calendar.MINUTE, mSlotDuration);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                for (int k = 0; k < byDashArray.length; k++) {
                    Calendar currentSlotCal = Calendar.getInstance();
                    try {
                        currentSlotCal.setTime(mTimeFormatter.parse(byDashArray[k]));
                        currentSlotCal.add(Calendar.MINUTE, mServiceDurationInMinutes);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    // Strictly greater, so a service that ends exactly at the run's end still
                    // fits.
                    if (currentSlotCal.getTimeInMillis() > tempLastSlotCal.getTimeInMillis()) {
                        slotsToOff.add(byDashArray[k]);
                    }
                }
            }

            // Turned-off slots are matched by their exact key time string, so these strings must
            // come from the same mTimeFormatter used when the slots were generated.
            for (int i = 0; i < mSlotListToShow.size(); i++) {
                Slot s = mSlotListToShow.get(i);
                if (slotsToOff.contains(s.getSlotTime())) {
                    s.setSlotStatus(0);
                    mSlotListToShow.set(i, s);
                }
            }
        } else {
            // A day off hides the grid and shows the not-found text instead.
            mNoSlotView.setVisibility(View.VISIBLE);
            mSlotGridView.setVisibility(View.GONE);
        }
        // A new adapter is built on every refresh over the shared mSlotListToShow.
        mSlotsAdapter = new CustomSlotsGridViewAdapter(PickAppointmentSlotActivity.this, mSlotListToShow);
        mSlotGridView.setAdapter(mSlotsAdapter);
    }

    /**
     * Clears the appointment list views and then, for each appointment row on the date, adds a
     * display row and possibly a blocked "start-end" range in mTimeFormatter format. The database
     * must already be open.
     */
    private ArrayList<String> getBookedAppointments(long date) {
        ArrayList<String> bookedSlots = new ArrayList<>();
        mAppointmentsContainer.removeAllViews();
        Cursor cursor = mDbAdapter.getDateWiseBookedAppointments(date);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int i = 0;
                do {
                    Appointment appointment = new Appointment();
                    appointment.setAppointmentId(cursor.getInt(cursor
                            .getColumnIndex("appointmentId")));
                    Calendar c = Calendar.getInstance();
                    c.setTimeInMillis(cursor.getLong(cursor
                            .getColumnIndex("appointmentTime")));

                    String startTime = mTimeFormatter.format(c.getTime());
                    String userStartTime = mUserTimeFormatter.format(c.getTime());

                    // A nonzero otherServiceDuration overrides the service's own duration and
                    // name. At zero, both fall back to the service columns.
                    int duration = cursor.getInt(cursor
                            .getColumnIndex("otherServiceDuration"));
                    String serviceName = cursor.getString(cursor
                            .getColumnIndex("otherServiceLabel"));
                    if (duration == 0) {
                        duration = cursor.getInt(cursor
                                .getColumnIndex("duration"));
                        serviceName = cursor.getString(cursor
                                .getColumnIndex("serviceName"));
                    }
                    // c is advanced only after the start strings are taken, so the same Calendar
                    // yields start and end. For example, a 10:00 start with 45 minutes gives
                    // 10:00-10:45.
                    c.add(Calendar.MINUTE, duration);
                    String endTime = mTimeFormatter.format(c.getTime());
                    String userEndTime = mUserTimeFormatter.format(c.getTime());
                    appointment.setAppointmentStatus(cursor.getInt(cursor
                            .getColumnIndex("status")));

                    // Status 3, which addItemToAppointmentContainer labels as cancelled, never
                    // blocks slots. Every status is still listed in the container below.
                    if (appointment.getAppointmentStatus() != 3) {
                        int bookedCount = cursor.getInt(cursor.getColumnIndex("bookedCount"));
                        // For example, with a limit of 2, a range with bookedCount 1 stays
                        // bookable and one with bookedCount 2 is blocked.
                        if (bookedCount >= mBookingLimitPerSlot) {
                            bookedSlots.add(startTime + "-" + endTime);
                        }
                    }
                    appointment.setCustomerFirstName(mDbAdapter
                            .getAppointmentWiseClients(appointment
                                    .getAppointmentId()));
                    appointment.setTime(userStartTime + " - "
                            + userEndTime);
                    appointment.setServiceColorCode(cursor.getString(cursor
                            .getColumnIndex("color")));
                    appointment.setServiceName(serviceName);
                    // i is the insertion index, so rows appear in cursor order.
                    addItemToAppointmentContainer(appointment, i);
                    i++;
                } while (cursor.moveToNext());
            }
            // The cursor is closed after all rows are read, whether or not any rows were found.
            if (!cursor.isClosed()) {
                cursor.close();
            }
        }
        return bookedSlots;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Set in onCreate to today's normalized time. Earlier dates are rejected by both the previous
     * button and the picker.
     */
    private long mCurrentDate = 0;

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.action_prev:
                // A normalized copy is moved back first, so the selected date changes only if the
                // result is not before today. For example, when today is selected, going back
                // shows the toast and keeps today.
                Calendar tempCalendar = Utilities.getNormalizedDate();
                tempCalendar.setTimeInMillis(mCurrentlySelectedDateCalendar.getTimeInMillis());
                tempCalendar.add(Calendar.DAY_OF_MONTH, -1);
                if (tempCalendar.getTimeInMillis() >= mCurrentDate) {
                    mCurrentlySelectedDateCalendar.add(Calendar.DAY_OF_MONTH, -1);
                    getDayWiseUsersWorkingData();
                } else {
                    Toast.makeText(this, getString(R.string.alert_backdated_booking), Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.action_next:
                // Moving forward has no upper limit.
                mCurrentlySelectedDateCalendar.add(Calendar.DAY_OF_MONTH, 1);
                getDayWiseUsersWorkingData();
                break;
            case R.id.dateView:
                CustomDatePickerDialog pickerDialog = new CustomDatePickerDialog();
                Bundle bundle = new Bundle();
                // Hands the dialog a daily filter mode and the current selection as its starting
                // date.
                bundle.putString("current_filter", "filter_daily");
                bundle.putLong(AppConstants.APPOINTMENT_DATE, mCurrentlySelectedDateCalendar.getTimeInMillis());
                pickerDialog.setArguments(bundle);
                pickerDialog.show(getSupportFragmentManager(), "date_picker");
                break;
            default:
                break;
        }

    }

    @Override
    public void onDateSelected(boolean clearSelected, Calendar calendar) {
        // A cleared selection resets to today as a fresh normalized Calendar that replaces the
        // field.
        if (clearSelected) {
            mCurrentlySelectedDateCalendar = Utilities.getNormalizedDate();
            getDayWiseUsersWorkingData();
        } else {
            // The picked date is normalized before comparing it with mCurrentDate, so any time on
            // today's date is accepted.
            Calendar tmp = Calendar.getInstance();
            tmp.setTimeInMillis(calendar.getTimeInMillis());
            tmp = Utilities.getNormalizedDate(tmp);
            if (tmp.getTimeInMillis() >= mCurrentDate) {
                mCurrentlySelectedDateCalendar.setTimeInMillis(tmp.getTimeInMillis());
                getDayWiseUsersWorkingData();
            } else {
                Toast.makeText(this, getString(R.string.alert_backdated_booking), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Inflates one appointment row using the container for layout parameters without attaching it,
     * then inserts the row at index i.
     */
    private void addItemToAppointmentContainer(Appointment appointment, int i) {
        ViewGroup newView = (ViewGroup) LayoutInflater.from(this).inflate(
                R.layout.appointment_item_2, mAppointmentsContainer, false);
        LinearLayout mainLayout = (LinearLayout) newView
                .findViewById(R.id.item_layout);
        View serviceColorView = newView.findViewById(R.id.service_color);
        TextView appointmentStatus = (TextView) newView
                .findViewById(R.id.appointment_status);
        // Status 1 shows pending in blue and 2 shows complete in green. Every other status falls
        // through to the red cancelled label.
        if (appointment.getAppointmentStatus() == 1) {
            appointmentStatus.setBackgroundResource(R.drawable.circle_blue);
            appointmentStatus.setText(getString(R.string.label_pending));
        } else if (appointment.getAppointmentStatus() == 2) {
            appointmentStatus.setBackgroundResource(R.drawable.circle_green);
            appointmentStatus.setText(getString(R.string.label_complete));
        } else {
            appointmentStatus.setBackgroundResource(R.drawable.circle_red);
            appointmentStatus.setText(getString(R.string.label_cancelled));
        }

        // The stored color string must be parseable by Color.parseColor, which throws
        // IllegalArgumentException otherwise.
        serviceColorView
                .setBackgroundColor(Color.parseColor(appointment
                        .getServiceColorCode()));
        TextView appointmentTime = (TextView) newView
                .findViewById(R.id.from_time);
        TextView customerName = (TextView) newView
                .findViewById(R.id.customer_name);
        TextView appointmentService = (TextView) newView
                .findViewById(R.id.appointment_service);

        appointmentTime.setText(appointment.getTime());
        customerName.setText(appointment.getCustomerFirstName());
        appointmentService.setText(appointment.getServiceName());

        // The row keeps its Appointment as the tag.
        mainLayout.setTag(appointment);

        mainLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        mAppointmentsContainer.addView(newView, i);
    }
}
