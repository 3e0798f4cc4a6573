/*
 * Draws a month as a header with previous and next buttons, a row of week day names and a fixed
 * grid of day cells, all built once in the constructor. refreshCalendar fills the grid for a
 * month, walking a Calendar day by day from the week start on or before the 1st and asking
 * isClosedDay about each day. Button clicks shift the month and refresh it. Day clicks and month
 * changes go to the CalendarListener. The two setters only store values, so they show after the
 * next refreshCalendar.
 */
package bradafen.android.appointmentmanager.calendar;

import android.content.Context;
import android.database.Cursor;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Calendar;

import bradafen.android.appointmentmanager.AppController;
import bradafen.android.appointmentmanager.R;
import bradafen.android.appointmentmanager.adapters.AppointmentManagerDatabase;

/**
 * A month grid with its own previous and next month controls. Days closed by a special day or by
 * a closed week day are greyed out.
 */
public class SpecialDaysCalendarView extends LinearLayout implements View.OnClickListener {

    /**
     * Six rows of seven hold any month: a 31 day month whose 1st falls on the last column needs 6
     * + 31 = 37 cells, fewer than 42.
     */
    private static final int WEEKS = 6;

    private final TextView mMonthView;
    private final LinearLayout mWeekDaysRow;
    private final DayView[] mDayViews = new DayView[WEEKS * 7];
    /**
     * After refreshCalendar this is always the 1st of the shown month, so adding a month in
     * onClick never clamps a day such as the 31st.
     */
    private final Calendar mMonthCalendar = Calendar.getInstance();
    private int mFirstDayOfWeek = Calendar.MONDAY;
    /**
     * When false, cells outside the month become INVISIBLE rather than GONE, so the grid keeps its
     * shape.
     */
    private boolean mShowOverflowDate = true;
    private CalendarListener mCalendarListener;

    public SpecialDaysCalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);

        LinearLayout header = new LinearLayout(context);
        header.setGravity(Gravity.CENTER_VERTICAL);
        ImageButton previous = new ImageButton(context);
        previous.setImageResource(android.R.drawable.ic_media_previous);
        previous.setContentDescription(context.getString(R.string.label_previous));
        previous.setId(R.id.action_prev);
        previous.setOnClickListener(this);
        mMonthView = new TextView(context);
        mMonthView.setGravity(Gravity.CENTER);
        mMonthView.setTextSize(18);
        ImageButton next = new ImageButton(context);
        next.setImageResource(android.R.drawable.ic_media_next);
        next.setContentDescription(context.getString(R.string.label_next));
        next.setId(R.id.action_next);
        next.setOnClickListener(this);
        header.addView(previous);
        header.addView(mMonthView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        header.addView(next);
        addView(header);

        mWeekDaysRow = new LinearLayout(context);
        addView(mWeekDaysRow);
        for (int week = 0; week < WEEKS; week++) {
            LinearLayout row = new LinearLayout(context);
            for (int day = 0; day < 7; day++) {
                DayView dayView = new DayView(context);
                dayView.setOnClickListener(this);
                // Index week * 7 + day runs left to right, top to bottom, the order
                // refreshCalendar fills the cells in.
                mDayViews[week * 7 + day] = dayView;
                row.addView(dayView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            }
            addView(row);
        }
    }

    public void setFirstDayOfWeek(int firstDayOfWeek) {
        mFirstDayOfWeek = firstDayOfWeek;
    }

    public void setShowOverflowDate(boolean showOverflowDate) {
        mShowOverflowDate = showOverflowDate;
    }

    public void setCalendarListener(CalendarListener calendarListener) {
        mCalendarListener = calendarListener;
    }

    /**
     * Shows the month of the given date and reads the closed days again.
     */
    public void refreshCalendar(Calendar calendar) {
        // Copies the time rather than keeping the caller's Calendar; onClick passes mMonthCalendar
        // itself, which this copy leaves as it is.
        mMonthCalendar.setTimeInMillis(calendar.getTimeInMillis());
        mMonthCalendar.set(Calendar.DAY_OF_MONTH, 1);
        AppController controller = AppController.getInstance();
        mMonthView.setText(controller.getMonthYearFormatter().format(mMonthCalendar.getTime()));

        Calendar day = (Calendar) mMonthCalendar.clone();
        // The header is rebuilt on each refresh, so a new first day of week takes effect.
        mWeekDaysRow.removeAllViews();
        day.set(Calendar.DAY_OF_WEEK, mFirstDayOfWeek);
        for (int i = 0; i < 7; i++, day.add(Calendar.DATE, 1)) {
            TextView weekDayView = new TextView(getContext());
            weekDayView.setGravity(Gravity.CENTER);
            weekDayView.setText(controller.getDayNameFormatter().format(day.getTime()).substring(0, 3));
            mWeekDaysRow.addView(weekDayView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }

        // The grid starts on the first day of the week on or before the 1st of the month.
        day.setTimeInMillis(mMonthCalendar.getTimeInMillis());
        // Days back from the 1st to the week start: a 1st on Wednesday (4) with Monday (2) first
        // gives (4 - 2 + 7) % 7 = 2, and a 1st on Sunday (1) gives 6.
        day.add(Calendar.DATE, -((day.get(Calendar.DAY_OF_WEEK) - mFirstDayOfWeek + 7) % 7));
        AppointmentManagerDatabase dbAdapter = controller.getDbAdapter();
        dbAdapter.open();
        for (DayView dayView : mDayViews) {
            boolean inMonth = day.get(Calendar.MONTH) == mMonthCalendar.get(Calendar.MONTH);
            dayView.bind(day.getTime(), isClosedDay(dbAdapter, day));
            dayView.setVisibility(inMonth || mShowOverflowDate ? VISIBLE : INVISIBLE);
            // Disabled cells do not perform clicks, so only days of the shown month reach onClick.
            dayView.setEnabled(inMonth);
            day.add(Calendar.DATE, 1);
        }
        dbAdapter.close();
    }

    /**
     * A special day decides by its own working flag; other days follow their week day.
     */
    private boolean isClosedDay(AppointmentManagerDatabase dbAdapter, Calendar day) {
        AppController controller = AppController.getInstance();
        Cursor cursor = dbAdapter.getSpecialSlotsByDayForCalendar(controller.getDateFormatter().format(day.getTime()));
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    return cursor.getInt(cursor.getColumnIndex("isWorkingDay")) == 0;
                }
            } finally {
                // The cursor is closed both on the early return and when no row is found.
                cursor.close();
            }
        }
        // With no special day row, or a null cursor, the week day's status found by its day name
        // decides; 0 means closed.
        return dbAdapter.getWeekDayStatus(controller.getDayNameFormatter().format(day.getTime())) == 0;
    }

    @Override
    public void onClick(View view) {
        if (view instanceof DayView) {
            if (mCalendarListener != null) {
                mCalendarListener.onDateSelected(((DayView) view).getDate());
            }
        } else {
            // Any view other than a DayView is a header button; only the next button's id adds a
            // month, anything else goes back one.
            mMonthCalendar.add(Calendar.MONTH, view.getId() == R.id.action_next ? 1 : -1);
            refreshCalendar(mMonthCalendar);
            if (mCalendarListener != null) {
                mCalendarListener.onMonthChanged(mMonthCalendar.getTime());
            }
        }
    }
}
