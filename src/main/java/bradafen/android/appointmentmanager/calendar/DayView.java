package bradafen.android.appointmentmanager.calendar;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Date;

/**
 * The cell of one day in SpecialDaysCalendarView.
 */
public class DayView extends TextView {

    private Date mDate;

    public DayView(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        setPadding(0, 24, 0, 24);
    }

    /**
     * Shows the day of the given date; a closed day is greyed out.
     */
    public void bind(Date date, boolean isClosed) {
        mDate = date;
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        setText(String.valueOf(calendar.get(Calendar.DAY_OF_MONTH)));
        setTextColor(isClosed ? Color.parseColor("#9E9E9E") : Color.parseColor("#212121"));
        setBackgroundColor(isClosed ? Color.parseColor("#EEEEEE") : Color.TRANSPARENT);
    }

    public Date getDate() {
        return mDate;
    }
}
