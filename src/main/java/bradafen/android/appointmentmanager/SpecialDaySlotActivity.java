/*
 * Lets the user override the slot schedule of one date and save it as special slots for that date.
 * For the shown date, getSpecialDayData builds time slots from the weekday's start and end times
 * at the stored slot duration. It marks each slot from the special slots saved for that date or,
 * when there are none, from the weekday's working flag and break times. The slots fill a grid.
 * While "working" is checked, grid taps toggle single slots; "non-working" marks every slot
 * unavailable; prev and next move one day and rebuild. Saving needs a subscription: it replaces
 * all stored special slots of the date with the shown list and returns the date as the result.
 * mSlotListToShow is shared by the adapter, the handlers and the save code.
 */
package bradafen.android.appointmentmanager;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import bradafen.android.appointmentmanager.adapters.AppointmentManagerDatabase;
import bradafen.android.appointmentmanager.adapters.ExpandableHeightGridView;
import bradafen.android.appointmentmanager.adapters.SpecialDaySlotsGridViewAdapter;
import bradafen.android.appointmentmanager.dialogs.SubscribeNowDialog;
import bradafen.android.appointmentmanager.models.AppConstants;
import bradafen.android.appointmentmanager.models.Slot;
import bradafen.android.appointmentmanager.models.Utilities;
import bradafen.android.appointmentmanager.models.WeekDay;

public class SpecialDaySlotActivity extends AppCompatActivity implements View.OnClickListener,SubscribeNowDialog.SubscribeListener {

    private TextView mNoSlotView,mDateView;
    private ExpandableHeightGridView mSlotGridView;
    private RadioGroup mDayStatusRadioGroup;
    private ImageButton mNextButton,mPreButton;
    /**
     * The date being edited. It comes from the intent extra and is shifted by the prev and next
     * buttons.
     */
    private Calendar mCurrentlySelectedDateCalendar;
    /**
     * mDateFormatter gives the stored day key and mTimeFormatter the slot-time key used for
     * matching; mDayDateFormatter and mUserTimeFormatter give display text, and mDayNameFormatter
     * the weekday lookup key.
     */
    private SimpleDateFormat mDateFormatter,mDayDateFormatter,mTimeFormatter,mDayNameFormatter,mUserTimeFormatter;
    private AppointmentManagerDatabase mDbAdapter;
    /**
     * The same list instance is handed to every new adapter, so changing a Slot in it changes what
     * the grid shows.
     */
    private ArrayList<Slot> mSlotListToShow;
    private SpecialDaySlotsGridViewAdapter mSlotsAdapter;
    /**
     * The slot length in minutes, read once in onCreate; a later change in settings applies only
     * when this screen is opened again.
     */
    private int mSlotDuration = 0;
    private SharedPreferences mSharedPrefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_special_day_slot);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mSharedPrefs = AppController.getInstance().getPrefsManager();

        mDayStatusRadioGroup = (RadioGroup) findViewById(R.id.day_status_radio_group);
        RadioButton workingRadio = (RadioButton) findViewById(R.id.radio_working);
        RadioButton nonWorkingRadio = (RadioButton) findViewById(R.id.radio_non_working);

        workingRadio.setOnClickListener(this);
        nonWorkingRadio.setOnClickListener(this);

        //Initialize GridView

        mSlotGridView = (ExpandableHeightGridView) findViewById(R.id.slot_grid_view);
        mSlotGridView.setExpanded(true);

        mNoSlotView = (TextView) findViewById(R.id.not_found);
        mDateView = (TextView) findViewById(R.id.dateView);

        mPreButton = (ImageButton) findViewById(R.id.action_prev);
        mNextButton = (ImageButton) findViewById(R.id.action_next);
        mPreButton.setOnClickListener(this);
        mNextButton.setOnClickListener(this);

        mDbAdapter = AppController.getInstance().getDbAdapter();

        //Others initialization

        mCurrentlySelectedDateCalendar = Calendar.getInstance();
        mDayDateFormatter = AppController.getInstance().getUserDateFormatter();
        mDayNameFormatter = AppController.getInstance().getDayNameFormatter();
        mTimeFormatter = AppController.getInstance().getTimeFormatter();
        mUserTimeFormatter = AppController.getInstance().getUserTimeFormatter();
        mDateFormatter = AppController.getInstance().getDateFormatter();

        mSlotDuration = AppController.getInstance().getPrefsManager().getInt(AppConstants.SLOT_DURATION, AppConstants.DEFAULT_SLOT_DURATION);

        mSlotListToShow = new ArrayList<>();
        //Get passed data if any

        Bundle bundle = getIntent().getExtras();
        // With no extras the date stays at today. With extras that lack the key, getLong falls
        // back to 0, the epoch.
        if(bundle != null){
            mCurrentlySelectedDateCalendar.setTimeInMillis(bundle.getLong(AppConstants.APPOINTMENT_DATE,0));
        }

        //Add single click listener
        mSlotGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Toggling is ignored while "non-working" is checked, which keeps every slot of a
                // non-working day unavailable.
                if(mDayStatusRadioGroup.getCheckedRadioButtonId() == R.id.radio_working){ //only acts if working day
                    Slot slot = mSlotListToShow.get(position);
                    // A status of 1 becomes 0, and any other status becomes 1; for example, a 2
                    // turns into 1.
                    if(slot.getSlotStatus() == 1){
                        slot.setSlotStatus(0);
                    }else{
                        slot.setSlotStatus(1);
                    }
                    // Gives the changed slot and its position to the adapter so the cell redraws
                    // without building a new adapter.
                    mSlotsAdapter.updateSlot(slot,position);

                }
            }
        });

        // Passing false lets the stored data decide which radio button is checked.
        getSpecialDayData(false);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.action_prev:
                // Calendar.add carries over months and years; for example, going back one day from
                // 1 March gives the last day of February.
                mCurrentlySelectedDateCalendar.add(Calendar.DAY_OF_MONTH,-1);
                getSpecialDayData(false);
                break;
            case R.id.action_next:
                mCurrentlySelectedDateCalendar.add(Calendar.DAY_OF_MONTH,1);
                getSpecialDayData(false);
                break;
            case R.id.radio_working:
                // Rebuilds from stored data with fromRadio true, so the user's radio choice stands
                // and unsaved toggles are discarded. A date saved as non-working has only status-0
                // slots stored, so all its slots stay unavailable until tapped.
                getSpecialDayData(true);
                break;
            case R.id.radio_non_working:

                //Mark all slots as unavailable
                for (int i = 0; i < mSlotListToShow.size(); i++) {
                    Slot slot = mSlotListToShow.get(i);
                    slot.setSlotStatus(0);
                    mSlotListToShow.set(i,slot);
                }
                mSlotsAdapter = new SpecialDaySlotsGridViewAdapter(this,mSlotListToShow);
                mSlotGridView.setAdapter(mSlotsAdapter);
                break;
        }
    }

    /**
     * Rebuilds mSlotListToShow for the current date and resets the grid. fromRadio true keeps the
     * radio group as it is, while false sets it from the data and, for a non-working day, forces
     * every slot unavailable.
     */
    private void getSpecialDayData(boolean fromRadio){
        mDateView.setText(mDayDateFormatter.format(mCurrentlySelectedDateCalendar.getTime()));

        //Get weekday setting

        String weekDayName = mDayNameFormatter.format(mCurrentlySelectedDateCalendar.getTime());
        mDbAdapter.open();
        WeekDay weekDay = mDbAdapter.getWeekDaySettings(weekDayName);
        // Special slots are looked up by the day string from mDateFormatter, the same key that
        // onOptionsItemSelected writes.
        ArrayList<Slot> speciallyBlockedSlots =  mDbAdapter.getSpecialSlotsByDay(mDateFormatter.format(mCurrentlySelectedDateCalendar.getTime()));
        mDbAdapter.close();

        //Iterate Through slot times and calculate status
        ArrayList<String> specialSlotsList = new ArrayList<>();
        for(Slot slot: speciallyBlockedSlots){ //special slots set by user
            specialSlotsList.add(slot.getSlotTime());
        }

        // Starts true. It turns false when any matched special slot has working status 0, or when
        // the weekday is marked non-working.
        boolean isThisWorkingDay = true;

        // The list is cleared in place rather than replaced, because the field and the adapters
        // share this one instance.
        mSlotListToShow.clear();
        mNoSlotView.setVisibility(View.GONE);
        mSlotGridView.setVisibility(View.VISIBLE);
        Calendar startCal,endCal;
        startCal = Calendar.getInstance();
        endCal = Calendar.getInstance();
        // On a parse error the exception is only printed, and the calendar that failed keeps the
        // current time.
        try {
            startCal.setTime(mTimeFormatter.parse(weekDay.getStartTime()));
            endCal.setTime(mTimeFormatter.parse(weekDay.getEndTime()));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // Both bounds move back by one duration because the loop adds it before each slot.
        // Example: 09:00 to 11:00 at 30 minutes gives 08:30 and 10:30; the loop then makes 09:00,
        // 09:30, 10:00 and 10:30, and stops when 10:30 is no longer below 10:30.
        startCal.add(Calendar.MINUTE, -mSlotDuration);
        endCal.add(Calendar.MINUTE, -mSlotDuration);
        while (startCal.getTimeInMillis() < endCal.getTimeInMillis()) {
            startCal.add(Calendar.MINUTE, mSlotDuration);
            Slot slot = new Slot();
            slot.setSlotTime(mTimeFormatter.format(startCal.getTime()));
            slot.setUserSlotTime(mUserTimeFormatter.format(startCal.getTime()));
            // Once any special slot exists for the date, stored data alone decides; a generated
            // time with no stored match keeps whatever status a new Slot starts with.
            if(specialSlotsList.size() > 0){
                int index = specialSlotsList.indexOf(slot.getSlotTime());
                if (index >= 0) {
                    //Get this slot from special day list
                    Slot specialSlot = speciallyBlockedSlots.get(index);
                    // A single matched slot saved as non-working marks the whole day non-working.
                    if(specialSlot.getDayWorkingStatus() == 0){
                        isThisWorkingDay = false;
                    }
                    if(specialSlot.getSlotStatus() > 0){
                        slot.setSlotStatus(1); //available
                    }else{
                        slot.setSlotStatus(0); //unavailable
                    }

                }

            }else{ //if no special slots (first time) added, then derive from week settings
                if(weekDay.getIsWorking() > 0) { //working day ?

                    // Break times are compared as strings, so they must use the same format as
                    // mTimeFormatter.
                    int index = weekDay.getBreakTimes().indexOf(slot.getSlotTime());
                    if(index >= 0)slot.setSlotStatus(0);//unavailable
                    else{
                        slot.setSlotStatus(1); //available
                    }

                }else if(weekDay.getIsWorking() == 0){
                    slot.setSlotStatus(0);//unavailable
                    isThisWorkingDay = false;
                }

            }

            mSlotListToShow.add(slot);

        }

        // Skipped when the user has just picked "working", so the radio button they chose is not
        // overwritten by the stored status.
        if(!fromRadio){
            if(isThisWorkingDay){
                mDayStatusRadioGroup.check(R.id.radio_working);

            }else{
                mDayStatusRadioGroup.check(R.id.radio_non_working);

                //Mark all slots as unavailable
                for (int i = 0; i < mSlotListToShow.size(); i++) {
                    Slot slot = mSlotListToShow.get(i);
                    slot.setSlotStatus(0);
                    mSlotListToShow.set(i,slot);
                }
            }
        }


        //Set data to GridView
        mSlotsAdapter = new SpecialDaySlotsGridViewAdapter(this,mSlotListToShow);
        mSlotGridView.setAdapter(mSlotsAdapter);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.save_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_save) {

            //Check at least one slot is selected

            if(mDayStatusRadioGroup.getCheckedRadioButtonId() == R.id.radio_working){

                boolean activeSlotFound = false;
                for(Slot slot: mSlotListToShow){
                    if(slot.getSlotStatus() > 0){
                        activeSlotFound = true;
                        break;
                    }
                }
                if(activeSlotFound){
                    // Without a subscription nothing is written and the subscribe dialog is shown
                    // instead.
                    if(Utilities.isUserInSubscription()) {
                        mDbAdapter.open();
                        String day = mDateFormatter.format(mCurrentlySelectedDateCalendar.getTime());
                        // Deleting first makes the save a full replacement, so the date ends up
                        // with exactly the shown slots and no duplicates from earlier saves.
                        mDbAdapter.deleteAllSpecialSlotsOfDay(day);
                        for (Slot slot : mSlotListToShow) {
                            // Unavailable slots are stored as well. A reload then finds a stored
                            // entry for every generated time and skips the weekday rules.
                            slot.setSlotDay(day);
                            slot.setDayWorkingStatus(1); //working
                            mDbAdapter.addSpecialBusinessDay(slot);

                        }
                        mDbAdapter.close();

                        // The non-working branch below leaves this flag alone;
                        // SpecialDaysCalendarActivity sets it when it receives RESULT_OK.
                        MainActivity.sIsReloadContents = true; //reload all contents in main screen
                        Intent data = new Intent();
                        // Returns the edited date so the calling calendar can redraw around it.
                        data.putExtra(AppConstants.APPOINTMENT_DATE, mCurrentlySelectedDateCalendar.getTimeInMillis());
                        setResult(Activity.RESULT_OK, data);
                        finish();
                    }else{
                        SubscribeNowDialog subscribeNowDialog = new SubscribeNowDialog();
                        subscribeNowDialog.show(getSupportFragmentManager(), "sub_dialog");
                    }
                }else{
                    Toast.makeText(this,R.string.alert_select_slot,Toast.LENGTH_LONG).show();
                }

            }else{

                // Every slot is stored with status 0 and working status 0. A reload then sets
                // isThisWorkingDay to false and checks "non-working".
                if(Utilities.isUserInSubscription()) {
                    mDbAdapter.open();
                    String day = mDateFormatter.format(mCurrentlySelectedDateCalendar.getTime());
                    mDbAdapter.deleteAllSpecialSlotsOfDay(day);
                    for (Slot slot : mSlotListToShow) {
                        slot.setSlotDay(day);
                        slot.setSlotStatus(0); //unavailable
                        slot.setDayWorkingStatus(0); //non-working
                        mDbAdapter.addSpecialBusinessDay(slot);
                    }
                    mDbAdapter.close();

                    Intent data = new Intent();
                    data.putExtra(AppConstants.APPOINTMENT_DATE, mCurrentlySelectedDateCalendar.getTimeInMillis());
                    setResult(Activity.RESULT_OK, data);
                    finish();
                }else{
                    SubscribeNowDialog subscribeNowDialog = new SubscribeNowDialog();
                    subscribeNowDialog.show(getSupportFragmentManager(), "sub_dialog");
                }

            }

        }else if (id == android.R.id.home) {
            //Go back to home screen.
            finish();
            ret = true;
        } else{
            ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }

    @Override
    public void onTapSubscribeNow() {
        // Called through SubscribeListener when the user taps subscribe in the dialog shown above.
        startActivity(new Intent(this, PremiumDetailsActivity.class));
    }
}
