/*
 * Shows a month calendar where the user picks today or a later date to edit in
 * SpecialDaySlotActivity; past dates are refused with a toast. The chosen date goes to the editor
 * as milliseconds under APPOINTMENT_DATE with request code 100. On an OK result, the returned date
 * is written back into mSelectedDateOfCalendar, the main screen is flagged for reload and the
 * calendar is redrawn around that date.
 */
package bradafen.android.appointmentmanager;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.Calendar;
import java.util.Date;

import bradafen.android.appointmentmanager.calendar.CalendarListener;
import bradafen.android.appointmentmanager.calendar.SpecialDaysCalendarView;
import bradafen.android.appointmentmanager.models.AppConstants;

public class SpecialDaysCalendarActivity extends AppCompatActivity {
    private Calendar mSelectedDateOfCalendar;
    private SpecialDaysCalendarView mCalendarView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_special_days_calendar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mCalendarView = (SpecialDaysCalendarView) findViewById(R.id.calendar_view);
        // Midnight today; it is the starting month shown and holds each later selection.
        mSelectedDateOfCalendar = getNormalizedDate();

        LinearLayout legendLayout1 = (LinearLayout) findViewById(R.id.legend_1);
        LinearLayout legendLayout2 = (LinearLayout) findViewById(R.id.legend_2);
        LinearLayout legendLayout3 = (LinearLayout) findViewById(R.id.legend_3);

        // The legend rows are hidden on this screen.
        legendLayout1.setVisibility(View.INVISIBLE);
        legendLayout2.setVisibility(View.INVISIBLE);
        legendLayout3.setVisibility(View.INVISIBLE);

        SharedPreferences sharedPrefs = AppController.getInstance().getPrefsManager();
        // The default 2 equals Calendar.MONDAY, used when no first-day preference is stored.
        mCalendarView.setFirstDayOfWeek(sharedPrefs.getInt(AppConstants.FIRST_DAY_OF_WEEK, 2));
        mCalendarView.setShowOverflowDate(false);
        mCalendarView.refreshCalendar(mSelectedDateOfCalendar);

        //Set listener
        mCalendarView.setCalendarListener(new CalendarListener() {
            @Override
            public void onDateSelected(Date date) {
                // The selection is stored even when it is refused below.
                mSelectedDateOfCalendar.setTime(date);
                Calendar currentDate = getNormalizedDate();
                // Comparing with midnight today lets any time on today's date pass, while every
                // earlier day is refused.
                if (mSelectedDateOfCalendar.getTimeInMillis() >= currentDate.getTimeInMillis()) {
                    Intent intent = new Intent(SpecialDaysCalendarActivity.this, SpecialDaySlotActivity.class);
                    intent.putExtra(AppConstants.APPOINTMENT_DATE, mSelectedDateOfCalendar.getTimeInMillis());
                    // Request code 100 must match the check in onActivityResult, or the returned
                    // date is ignored.
                    startActivityForResult(intent, 100);
                } else {
                    Toast.makeText(SpecialDaysCalendarActivity.this, R.string.alert_past_date, Toast.LENGTH_SHORT).show();
                }

            }

            @Override
            public void onMonthChanged(Date date) {

            }
        });
    }

    /**
     * Builds a new Calendar on each call, so callers can change the result without affecting each
     * other.
     */
    private Calendar getNormalizedDate() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = false;
        if (item.getItemId() == android.R.id.home) {
            //Go back to home screen.
            finish();
            ret = true;
        } else {
            ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // SpecialDaySlotActivity always puts APPOINTMENT_DATE into its OK result, so the extras
        // read below are present.
        if (resultCode == RESULT_OK && requestCode == 100) {
            MainActivity.sIsReloadContents = true;
            Bundle bundle = data.getExtras();

            // Moves the calendar to the date that was saved, which the editor's prev and next
            // buttons may have changed.
            mSelectedDateOfCalendar.setTimeInMillis(bundle.getLong(AppConstants.APPOINTMENT_DATE, 0));
            mCalendarView.refreshCalendar(mSelectedDateOfCalendar);

        }
    }
}
