/*
 * Lists candidate end times for an appointment whose date, start time and service arrive as intent
 * extras, stepping from the start time by the configured slot duration up to the weekday's closing
 * time, and lists that day's existing appointments beside the grid. onCreate reads preferences and
 * extras, wires the grid click handler, then calls getDayWiseUsersWorkingData. That method opens
 * the database, looks up the weekday and calls getBookedAppointments to fill the appointment list
 * before closing it. A tapped slot becomes a duration in minutes that is either returned to the
 * caller or passed on to the next booking screen.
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
import java.util.concurrent.TimeUnit;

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
 * Date changes arrive through onDateSelected, and each accepted date rebuilds both the slot grid
 * and the appointment list.
 */
public class PickEndTimeSlotActivity extends AppCompatActivity implements CustomDatePickerDialog.DatePickerListener{

    private AppointmentManagerDatabase mDbAdapter;
    private ImageButton mPreButton, mNextButton;
    private ViewGroup mAppointmentsContainer;
    private ExpandableHeightGridView mSlotGridView;
    private CustomSlotsGridViewAdapter mSlotsAdapter;
    /**
     * Backs the grid adapter and is indexed by the tapped position, so it must keep the order the
     * adapter shows; getDayWiseUsersWorkingData clears and refills it in place.
     */
    private ArrayList<Slot> mSlotListToShow;
    private Calendar mCurrentlySelectedDateCalendar;
    private TextView mNoSlotView, mServiceNameView;
    private TextView mDateView;
    private String mServiceName = "";
    /**
     * Names the opening screen: "APPOINTMENT" makes a slot tap return a result, and "NA", the
     * default when the extra is absent, makes this screen close after starting the next one.
     */
    private String mStarterScreen = "";
    /**
     * Held in mTimeFormatter's pattern, because both the slot loop and the duration calculation
     * parse it.
     */
    private String mStartTime = "";
    private String mClientFirstName = "";
    private String mClientLastName = "";
    private String mClientMobileNumber = "";
    private int mServiceId = 0;
    private int mSlotDuration = 0;
    /**
     * Equals the slot duration while the grid is built, and the chosen span in minutes after a
     * tap.
     */
    private int mServiceDurationInMinutes = 0;
    private int mClientId = 0;
    /**
     * An appointment whose bookedCount reaches this limit is recorded as full in
     * getBookedAppointments.
     */
    private int mBookingLimitPerSlot = 1;
    private SimpleDateFormat mDayDateFormatter;
    private SimpleDateFormat mDayNameFormatter;
    private SimpleDateFormat mTimeFormatter;
    private SimpleDateFormat mUserTimeFormatter;
    private SimpleDateFormat mUserDateFormatter;
    /**
     * Today's normalized date in milliseconds, fixed at creation; onDateSelected rejects any day
     * before it.
     */
    private long mCurrentDate = 0;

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
        mPreButton = (ImageButton) findViewById(R.id.action_prev);
        mNextButton = (ImageButton) findViewById(R.id.action_next);
        // The previous and next day buttons are hidden, so this screen offers no day stepping of
        // its own.
        mPreButton.setVisibility(View.GONE);
        mNextButton.setVisibility(View.GONE);

        mAppointmentsContainer = (ViewGroup) findViewById(R.id.appointments_container);

        mDbAdapter = AppController.getInstance().getDbAdapter();

        // Both start as today's normalized date; the date extra read below replaces the selected
        // day.
        mCurrentDate = Utilities.getNormalizedDate().getTimeInMillis();
        mCurrentlySelectedDateCalendar = Utilities.getNormalizedDate();
        mDayDateFormatter = AppController.getInstance().getDayDateFormatter();
        mDayNameFormatter = AppController.getInstance().getDayNameFormatter();
        mTimeFormatter = AppController.getInstance().getTimeFormatter();
        mUserDateFormatter = AppController.getInstance().getUserDateFormatter();
        mUserTimeFormatter = AppController.getInstance().getUserTimeFormatter();

        final SharedPreferences sharedPrefs = AppController.getInstance().getPrefsManager();
        // Slot length in minutes, which sets the step between the offered end times.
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

            mCurrentlySelectedDateCalendar.setTimeInMillis(bundle.getLong(AppConstants.APPOINTMENT_DATE, 0));
            mStartTime = bundle.getString(AppConstants.APPOINTMENT_TIME, "");
            mServiceDurationInMinutes = bundle.getInt(AppConstants.SERVICE_DURATION, 0);
            mServiceId = bundle.getInt(AppConstants.SERVICE_ID, 0);
            mServiceName = bundle.getString(AppConstants.SERVICE_NAME, "");

            // The start time is reformatted into the user-facing time format for the header; if it
            // fails to parse, the calendar keeps the current time and the header shows that
            // instead.
            Calendar userCalendar = Calendar.getInstance();
            try{
                userCalendar.setTime(mTimeFormatter.parse(mStartTime));
            }catch (ParseException e){
            }
            mServiceNameView.setText(getString(R.string.label_start_time) + " - " + mUserTimeFormatter.format(userCalendar.getTime()));

        }

        // The weekday lookup in getDayWiseUsersWorkingData reads this value, so it starts as the
        // slot duration; a slot tap replaces it with the picked span.
        mServiceDurationInMinutes = mSlotDuration;

        mSlotGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only slots with status 1 respond, and every slot built in
                // getDayWiseUsersWorkingData gets status 1.
                Slot slotItem = mSlotListToShow.get(position);
                if (slotItem.getSlotStatus() == 1) {
                    Calendar startCal = Calendar.getInstance();
                    try {
                        startCal.setTime(mTimeFormatter.parse(mStartTime));
                    } catch (ParseException e) {
                    }
                    Calendar endCal = Calendar.getInstance();
                    try {
                        endCal.setTime(mTimeFormatter.parse(slotItem.getSlotTime()));
                    } catch (ParseException e) {
                    }
                    // Both times are parsed with the same pattern, so their difference is the span
                    // between them: a start of 10:00 and a slot of 11:30 give 5,400,000 ms, which
                    // is 90 minutes.
                    long diff = endCal.getTimeInMillis() - startCal.getTimeInMillis();
                    mServiceDurationInMinutes = (int) TimeUnit.MILLISECONDS.toMinutes(diff);

                    // When opened from the appointment screen, the picked values go back as the
                    // activity result and this screen closes.
                    if(mStarterScreen.equalsIgnoreCase("APPOINTMENT")){
                        Intent intent = new Intent();
                        intent.putExtra(AppConstants.SERVICE_ID, mServiceId);
                        intent.putExtra(AppConstants.SERVICE_DURATION, mServiceDurationInMinutes);
                        intent.putExtra(AppConstants.APPOINTMENT_DATE, mDayDateFormatter.format(mCurrentlySelectedDateCalendar.getTime()));
                        intent.putExtra(AppConstants.APPOINTMENT_TIME, mStartTime);
                        intent.putExtra(AppConstants.SERVICE_NAME, mServiceName);
                        setResult(RESULT_OK, intent);
                        finish();
                    }else {
                        // With a client already chosen, booking goes straight to the appointment
                        // editor with that client's details; otherwise the client list opens so
                        // one can be picked. In both branches this screen closes only when the
                        // starter screen is "NA".
                        if (mClientId > 0) {
                            Intent intent = new Intent(PickEndTimeSlotActivity.this, AddEditAppointmentActivity.class);
                            intent.putExtra(AppConstants.SERVICE_ID, mServiceId);
                            intent.putExtra(AppConstants.CLIENT_ID, mClientId);
                            intent.putExtra(AppConstants.CLIENT_FIRST_NAME, mClientFirstName);
                            intent.putExtra(AppConstants.CLIENT_LAST_NAME, mClientLastName);
                            intent.putExtra(AppConstants.CLIENT_MOBILE_NUMBER, mClientMobileNumber);
                            intent.putExtra(AppConstants.SERVICE_DURATION, mServiceDurationInMinutes);
                            intent.putExtra(AppConstants.APPOINTMENT_DATE, mDayDateFormatter.format(mCurrentlySelectedDateCalendar.getTime()));
                            intent.putExtra(AppConstants.APPOINTMENT_TIME, mStartTime);
                            intent.putExtra(AppConstants.SERVICE_NAME, mServiceName);
                            startActivity(intent);
                            if (mStarterScreen.equalsIgnoreCase("NA")) {
                                finish();
                            }
                        } else {
                            Intent intent = new Intent(PickEndTimeSlotActivity.this, ClientsListActivity.class);
                            intent.putExtra(AppConstants.SERVICE_ID, mServiceId);
                            intent.putExtra(AppConstants.SERVICE_DURATION, mServiceDurationInMinutes);
                            intent.putExtra(AppConstants.APPOINTMENT_DATE, mDayDateFormatter.format(mCurrentlySelectedDateCalendar.getTime()));
                            intent.putExtra(AppConstants.APPOINTMENT_TIME, mStartTime);
                            intent.putExtra(AppConstants.SERVICE_NAME, mServiceName);
                            startActivity(intent);
                            if (mStarterScreen.equalsIgnoreCase("NA")) {
                                finish();
                            }
                        }
                    }
                }
            }
        });

        getDayWiseUsersWorkingData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Closes this screen whenever MainActivity's static reload flag is set, including on
        // return from the screens started above.
        if(MainActivity.sIsReloadContents){
            finish();
        }
    }

    /**
     * Needs mStartTime, the formatters and the selected date to be set first.
     * getBookedAppointments runs between open and close because it queries the adapter too.
     */
    private void getDayWiseUsersWorkingData(){
        mDateView.setText(mUserDateFormatter.format(mCurrentlySelectedDateCalendar.getTime()));
        String weekDayName = mDayNameFormatter.format(mCurrentlySelectedDateCalendar.getTime());

        int isThisWorkingDay = 1;

        mDbAdapter.open();

        // The weekday name formatted from the selected date selects the settings row, and its end
        // time bounds the slot list.
        WeekDay weekDay = mDbAdapter.getWeekDaySettings(weekDayName, mServiceDurationInMinutes);
        ArrayList<String> bookedSlots = getBookedAppointments(mCurrentlySelectedDateCalendar.getTimeInMillis());

        mDbAdapter.close();

        // Cleared in place because the grid's click listener indexes this same list.
        mSlotListToShow.clear();
        if(isThisWorkingDay == 1){
            mNoSlotView.setVisibility(View.GONE);
            mSlotGridView.setVisibility(View.VISIBLE);

            Calendar startCal = Calendar.getInstance();
            Calendar endCal = Calendar.getInstance();
            try{
                startCal.setTime(mTimeFormatter.parse(mStartTime));
                endCal.setTime(mTimeFormatter.parse(weekDay.getEndTime()));
            }catch (ParseException e){
                e.printStackTrace();
            }
            // Each slot is a possible end time after the chosen start time
            while (startCal.getTimeInMillis() < endCal.getTimeInMillis()){
                // The step comes before the add, so the start time itself is never offered: a
                // 10:00 start with 30-minute slots and a 12:00 end gives 10:30, 11:00, 11:30 and
                // 12:00.
                startCal.add(Calendar.MINUTE, mSlotDuration);
                Slot slot = new Slot();
                slot.setSlotTime(mTimeFormatter.format(startCal.getTime()));
                slot.setUserSlotTime(mUserTimeFormatter.format(startCal.getTime()));
                slot.setSlotStatus(1);

                mSlotListToShow.add(slot);
            }
        }else{
            mNoSlotView.setVisibility(View.VISIBLE);
            mSlotGridView.setVisibility(View.GONE);
        }

        mSlotsAdapter = new CustomSlotsGridViewAdapter(this, mSlotListToShow);
        mSlotGridView.setAdapter(mSlotsAdapter);
    }

    /**
     * Rebuilds the appointment rows for the given day from the database cursor and returns a
     * "start-end" string for each appointment that has reached the booking limit. The caller must
     * have the database adapter open.
     */
    private ArrayList<String> getBookedAppointments(long date) {
        ArrayList<String> bookedSlots = new ArrayList<>();

        // Clears earlier rows so that a date change does not stack two lists.
        mAppointmentsContainer.removeAllViews();

        Cursor cursor = mDbAdapter.getDateWiseBookedAppointments(date);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int i = 0;
                do {
                    Appointment appointment = new Appointment();
                    appointment.setAppointmentId(cursor.getInt(cursor.getColumnIndex("appointmentId")));
                    Calendar appointmentTime = Calendar.getInstance();
                    appointmentTime.setTimeInMillis(cursor.getLong(cursor.getColumnIndex("appointmentTime")));
                    String startTime = mTimeFormatter.format(appointmentTime.getTime());
                    String userStartTime = mUserTimeFormatter.format(appointmentTime.getTime());
                    // An appointment with a custom service carries its own duration and label; a
                    // zero duration means it has none, so the linked service's duration and name
                    // are used instead.
                    int duration = cursor.getInt(cursor.getColumnIndex("otherServiceDuration"));
                    String serviceName = cursor.getString(cursor.getColumnIndex("otherServiceLabel"));
                    if(duration == 0){
                        duration = cursor.getInt(cursor.getColumnIndex("duration"));
                        serviceName = cursor.getString(cursor.getColumnIndex("serviceName"));
                    }
                    // The end time is start plus duration: 09:00 with 45 minutes gives 09:45.
                    appointmentTime.add(Calendar.MINUTE, duration);
                    String endTime = mTimeFormatter.format(appointmentTime.getTime());
                    String userEndTime = mUserTimeFormatter.format(appointmentTime.getTime());
                    appointment.setAppointmentStatus(cursor.getInt(cursor.getColumnIndex("status")));
                    // Rows with status 3, which addItemToAppointmentContainer shows as cancelled,
                    // never count as full; others count once bookedCount is at or above the limit,
                    // so with a limit of 1 any count of 1 or more qualifies.
                    if(appointment.getAppointmentStatus() != 3){
                        int bookedCount = cursor.getInt(cursor.getColumnIndex("bookedCount"));
                        if(bookedCount >= mBookingLimitPerSlot){
                            bookedSlots.add(startTime + "-" + endTime);
                        }
                    }
                    appointment.setCustomerFirstName(mDbAdapter.getAppointmentWiseClients(appointment.getAppointmentId()));
                    appointment.setTime(userStartTime + " - " + userEndTime);
                    appointment.setServiceColorCode(cursor.getString(cursor.getColumnIndex("color")));
                    appointment.setServiceName(serviceName);

                    // Passing i inserts each row at its cursor position, which keeps the database
                    // order.
                    addItemToAppointmentContainer(appointment, i);
                    i++;
                } while (cursor.moveToNext());
            }
            // An empty cursor skips the loop but is still closed here.
            if (!cursor.isClosed()) {
                cursor.close();
            }
        }

        return bookedSlots;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        int id = item.getItemId();
        // The action bar's up arrow just closes this screen.
        if (id == android.R.id.home) {
            finish();
            result = true;
        }else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onDateSelected(boolean isNeutralButtonTapped, Calendar selectedDate) {
        // The neutral button resets the day to today's normalized date without the past-date
        // check.
        if (isNeutralButtonTapped) {
            mCurrentlySelectedDateCalendar = Utilities.getNormalizedDate();
            getDayWiseUsersWorkingData();
        }else {
            Calendar checkDateCal = Calendar.getInstance();
            checkDateCal.setTimeInMillis(selectedDate.getTimeInMillis());
            // Normalizing drops the time of day, so the comparison with mCurrentDate is by day:
            // any time today passes, while an earlier day shows the backdated-booking toast and
            // leaves the current grid as it is.
            checkDateCal = Utilities.getNormalizedDate(checkDateCal);

            if (checkDateCal.getTimeInMillis() >= mCurrentDate) {
                mCurrentlySelectedDateCalendar.setTimeInMillis(checkDateCal.getTimeInMillis());

                getDayWiseUsersWorkingData();
            }else {
                Toast.makeText(PickEndTimeSlotActivity.this, getString(R.string.alert_backdated_booking), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Inflates one appointment row, fills its status badge, color bar, time, customer and service,
     * and inserts it into the container at position. Inflating with attachToRoot false gives the
     * row the container's layout params while letting addView choose the index.
     */
    private void addItemToAppointmentContainer(Appointment appointment, int position){
        ViewGroup newView = (ViewGroup) LayoutInflater.from(this).inflate(
                R.layout.appointment_item_2, mAppointmentsContainer, false);

        LinearLayout itemLayout = (LinearLayout) newView.findViewById(R.id.item_layout);
        View serviceColorBar = newView.findViewById(R.id.service_color);
        TextView statusView = (TextView) newView.findViewById(R.id.appointment_status);
        // Status 1 shows pending, 2 shows complete, and any other value shows cancelled.
        if(appointment.getAppointmentStatus() == 1){
            statusView.setBackgroundResource(R.drawable.circle_blue);
            statusView.setText(getString(R.string.label_pending));
        }else if(appointment.getAppointmentStatus() == 2){
            statusView.setBackgroundResource(R.drawable.circle_green);
            statusView.setText(getString(R.string.label_complete));
        }else{
            statusView.setBackgroundResource(R.drawable.circle_red);
            statusView.setText(getString(R.string.label_cancelled));
        }
        // The stored color must be a string that Color.parseColor accepts, such as #RRGGBB;
        // otherwise this throws IllegalArgumentException.
        serviceColorBar.setBackgroundColor(Color.parseColor(appointment.getServiceColorCode()));
        TextView timeView = (TextView) newView.findViewById(R.id.from_time);
        TextView customerView = (TextView) newView.findViewById(R.id.customer_name);
        TextView serviceView = (TextView) newView.findViewById(R.id.appointment_service);

        timeView.setText(appointment.getTime());
        customerView.setText(appointment.getCustomerFirstName());
        serviceView.setText(appointment.getServiceName());
        itemLayout.setTag(appointment);
        itemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Appointment tag = (Appointment) itemLayout.getTag();
            }
        });

        mAppointmentsContainer.addView(newView, position);
    }
}
