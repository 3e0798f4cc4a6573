/*
 * Lets the user pick a from/to date range with one shared DatePicker and two buttons that choose
 * which end the picker edits. onCreateDialog seeds both calendars from the "from_date" and
 * "to_date" arguments, shows them on the buttons and starts the picker on the from date. onClick
 * switches the edited end and moves the picker to it, and the picker's change listener writes into
 * that end only when the range stays ordered. The host activity, cast to DateRangeListener in
 * onAttach, receives the final millisecond values on Set, or 0 and 0 on Cancel.
 */
package bradafen.android.appointmentmanager.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import bradafen.android.appointmentmanager.AppController;
import bradafen.android.appointmentmanager.R;

public class DateRangePickerDialog extends DialogFragment implements View.OnClickListener {

    /**
     * Set in onAttach from the host activity and called by both dialog buttons.
     */
    public DateRangeListener dateRangeListener;

    private Button mFromDateButton, mToDateButton;
    private DatePicker mDatePicker;
    /**
     * True while the picker edits the from date; it starts true because the picker is first
     * initialised to the from date, and onClick flips it.
     */
    private boolean mIsThisFromDate = true;
    /**
     * Hold the current range ends; the change listener keeps from no later than to, and the Set
     * button reads them.
     */
    private Calendar mFromDateCalendar, mToDateCalendar;

    private SimpleDateFormat mDateFormatter;

    /**
     * Callback the host activity must implement; onSetDateRage receives epoch milliseconds, and a
     * pair of zeros means the user cancelled.
     */
    public interface DateRangeListener {
        public void onSetDateRage(long mFromDate, long mToDate);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The cast fails for an activity that does not implement the interface, and the
            // rethrown exception names that activity.
            dateRangeListener = (DateRangeListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement DateRangeListener");
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View dialogLayout = getActivity().getLayoutInflater().inflate(R.layout.date_range_layout, null);

        mDatePicker = (DatePicker) dialogLayout.findViewById(R.id.date_picker);
        mFromDateButton = (Button) dialogLayout.findViewById(R.id.from_date);
        mToDateButton = (Button) dialogLayout.findViewById(R.id.to_date);
        mFromDateButton.setOnClickListener(this);
        mToDateButton.setOnClickListener(this);

        builder.setView(dialogLayout);

        mDateFormatter = AppController.getInstance().getUserDateFormatter();

        mFromDateCalendar = Calendar.getInstance();
        // The caller must set an arguments Bundle; a missing or non-positive "from_date" falls
        // back to now minus one month, so a dialog opened on 15 March with no dates starts on 15
        // February at the current time of day.
        if (getArguments().getLong("from_date", 0) > 0)
            mFromDateCalendar.setTimeInMillis(getArguments().getLong("from_date"));
        else
            mFromDateCalendar.add(Calendar.MONTH, -1);

        mToDateCalendar = Calendar.getInstance();
        // Likewise, a missing or non-positive "to_date" gives now plus one month, so the default
        // window spans about two months around today.
        if (getArguments().getLong("to_date", 0) > 0)
            mToDateCalendar.setTimeInMillis(getArguments().getLong("to_date"));
        else
            mToDateCalendar.add(Calendar.MONTH, 1);

        mFromDateButton.setText(mDateFormatter.format(mFromDateCalendar.getTimeInMillis()));
        mToDateButton.setText(mDateFormatter.format(mToDateCalendar.getTimeInMillis()));

        mDatePicker.init(mFromDateCalendar.get(Calendar.YEAR), mFromDateCalendar.get(Calendar.MONTH),
                mFromDateCalendar.get(Calendar.DATE), new DatePicker.OnDateChangedListener() {
                    @Override
                    public void onDateChanged(DatePicker view, int year, int monthOfYear,
                                              int dayOfMonth) {

                        // Each picker change goes to whichever end was last chosen with the
                        // from/to buttons, and is refused if it would pass the other end.
                        Calendar picked = (Calendar) (mIsThisFromDate ? mFromDateCalendar : mToDateCalendar).clone();
                        // The clone keeps the edited end's time of day, so the comparison below is
                        // between whole timestamps, not just calendar dates.
                        picked.set(year, monthOfYear, dayOfMonth);
                        if (mIsThisFromDate) {
                            // Equal timestamps pass, so from may equal to; a refused pick only
                            // shows a toast and leaves both calendars and button labels unchanged.
                            if (picked.getTimeInMillis() > mToDateCalendar.getTimeInMillis())
                                Toast.makeText(getActivity(), R.string.alert_start_date, Toast.LENGTH_LONG).show();
                            else {
                                mFromDateCalendar.set(year, monthOfYear, dayOfMonth);
                                mFromDateButton.setText(mDateFormatter.format(mFromDateCalendar.getTimeInMillis()));
                            }

                        } else {
                            if (picked.getTimeInMillis() < mFromDateCalendar.getTimeInMillis())
                                Toast.makeText(getActivity(), R.string.alert_start_date, Toast.LENGTH_LONG).show();
                            else {
                                mToDateCalendar.set(year, monthOfYear, dayOfMonth);
                                mToDateButton.setText(mDateFormatter.format(mToDateCalendar.getTimeInMillis()));
                            }
                        }
                    }
                });

        // Add action buttons
        builder.setPositiveButton(R.string.label_set, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int id) {
                // Sends the calendars as they stand, including any time of day carried over from
                // the arguments or from the moment the dialog was built.
                dateRangeListener.onSetDateRage(mFromDateCalendar.getTimeInMillis(), mToDateCalendar.getTimeInMillis());
            }
        });

        builder.setNegativeButton(R.string.label_action_cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int id) {
                // Cancel still calls the listener, with 0 and 0, so the host must treat that pair
                // as no selection.
                dateRangeListener.onSetDateRage(0, 0);
            }
        });
        return builder.create();
    }

    @Override
    public void onClick(View v) {
        // Marks the tapped button with one colour and the other with a second one, then moves the
        // picker to that end's stored date so later picker changes edit it.
        switch (v.getId()) {
            case R.id.from_date:
                mIsThisFromDate = true;
                mFromDateButton.setBackgroundColor(Color.parseColor("#99303F9F"));
                mToDateButton.setBackgroundColor(Color.parseColor("#99787878"));
                mDatePicker.updateDate(mFromDateCalendar.get(Calendar.YEAR),
                        mFromDateCalendar.get(Calendar.MONTH), mFromDateCalendar.get(Calendar.DATE));
                break;

            case R.id.to_date:
                mIsThisFromDate = false;
                mToDateButton.setBackgroundColor(Color.parseColor("#99303F9F"));
                mFromDateButton.setBackgroundColor(Color.parseColor("#99787878"));
                mDatePicker.updateDate(mToDateCalendar.get(Calendar.YEAR),
                        mToDateCalendar.get(Calendar.MONTH), mToDateCalendar.get(Calendar.DATE));
                break;
        }
    }
}
