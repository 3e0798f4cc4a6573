/*
 * Date picker dialog that reports a chosen day to the host activity. The picker is preset from a
 * millisecond APPOINTMENT_DATE argument. The neutral button's label comes from the current_filter
 * argument. OK copies the picker's day into mSelectedDate and reports isNeutral false. The neutral
 * button reports true with mSelectedDate as preset or as captured at creation, ignoring the
 * picker. Cancel only closes the dialog.
 */
package bradafen.android.appointmentmanager.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;

import java.util.Calendar;

import bradafen.android.appointmentmanager.R;
import bradafen.android.appointmentmanager.models.AppConstants;

public class CustomDatePickerDialog extends DialogFragment {
    private DatePicker mDatePicker;
    public DatePickerListener datePickerListener;
    /**
     * Holds the creation time or the preset; OK overwrites only year, month and day, so the time
     * of day is kept.
     */
    private Calendar mSelectedDate;

    public interface DatePickerListener {
        public void onDateSelected(boolean isNeutral, Calendar selectedDate);
    }

    public CustomDatePickerDialog() {
        // Empty constructor is required for DialogFragment
        // Make sure not to add arguments to the constructor
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            datePickerListener = (DatePickerListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement DatePickerListener");
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View rootView = inflater.inflate(R.layout.custom_date_picker_layout, null);
        mDatePicker = (DatePicker) rootView.findViewById(R.id.date_picker);
        builder.setView(rootView);
        mSelectedDate = Calendar.getInstance();
        Bundle bundle = getArguments();
        // Only a positive millisecond value presets the picker; 0 or a missing key leaves it at
        // its default date.
        if (bundle.getLong(AppConstants.APPOINTMENT_DATE, 0) > 0) {
            mSelectedDate.setTimeInMillis(bundle.getLong(AppConstants.APPOINTMENT_DATE));
            mDatePicker.updateDate(mSelectedDate.get(Calendar.YEAR),
                    mSelectedDate.get(Calendar.MONTH), mSelectedDate.get(Calendar.DAY_OF_MONTH));
        }
        // An unknown or missing filter leaves an empty label, which AlertDialog treats as no
        // visible neutral button.
        String currentFilter = bundle.getString("current_filter", "");
        String neutralLabel = "";
        if (currentFilter.equals("filter_daily")) {
            neutralLabel = getString(R.string.label_today);
        } else if (currentFilter.equals("filter_weekly")) {
            neutralLabel = getString(R.string.label_this_week);
        } else if (currentFilter.equals("filter_monthly")) {
            neutralLabel = getString(R.string.label_this_month);
        }

        builder.setPositiveButton(R.string.label_action_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // set(year, month, day) keeps the hour and minute already in mSelectedDate.
                mSelectedDate.set(mDatePicker.getYear(), mDatePicker.getMonth(), mDatePicker.getDayOfMonth());
                datePickerListener.onDateSelected(false, mSelectedDate);
            }
        });
        builder.setNeutralButton(neutralLabel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // The picker's current value is not read here, so any unconfirmed change is
                // dropped.
                datePickerListener.onDateSelected(true, mSelectedDate);
            }
        });
        builder.setNegativeButton(R.string.label_action_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

            }
        });
        return builder.create();
    }
}
