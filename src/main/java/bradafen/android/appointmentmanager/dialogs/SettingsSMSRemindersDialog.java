/*
 * Lets the user set three reminder spinner positions or one fixed reminder time, and saves the
 * choice to shared preferences. onCreateDialog restores the saved spinner positions and fixed-time
 * state. Clicking the checkbox toggles between the two modes, and tapping the time opens
 * TimePickerFragment, which writes into the static calendar and label it shares with the enclosing
 * dialog. The Set button is wired in onStart. It saves only when Utilities.isUserInSubscription()
 * returns true, and in both cases it dismisses and reports the outcome through
 * OnReminderSettingsListener.
 */
package bradafen.android.appointmentmanager.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.Calendar;

import bradafen.android.appointmentmanager.AppController;
import bradafen.android.appointmentmanager.R;
import bradafen.android.appointmentmanager.models.AppConstants;
import bradafen.android.appointmentmanager.models.Utilities;

public class SettingsSMSRemindersDialog extends DialogFragment  implements
        View.OnClickListener{

    private Spinner mReminderSpinner1;
    private Spinner mReminderSpinner2;
    private Spinner mReminderSpinner3;
    private ImageView mReminderNumber1;
    private ImageView mReminderNumber2;
    private ImageView mReminderNumber3;
    private CheckBox mFixedTimeCheckBox;
    private RadioGroup mFixedTimeRadioGroup;
    /**
     * These are static so the nested static TimePickerFragment can reach the label, the calendar
     * and the 12/24-hour flag. They are assigned in onCreateDialog, which must run before the
     * picker is shown, and each new dialog instance overwrites them.
     */
    private static TextView mFixedTimeTextView;
    private static Calendar mFixedTimeCalendar;
    private static boolean mIs24HourFormat;
    private AlertDialog mainDialog;
    private SharedPreferences mSharedPrefs;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            onReminderSettingsListener = (OnReminderSettingsListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnReminderSettingsListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View rootView = inflater.inflate(R.layout.settings_reminder_sms_layout, null);
        builder.setTitle(R.string.label_sms_reminders);

        mReminderSpinner1 = rootView.findViewById(R.id.reminder_1_spinner);
        mReminderSpinner2 = rootView.findViewById(R.id.reminder_2_spinner);
        mReminderSpinner3 = rootView.findViewById(R.id.reminder_3_spinner);
        mReminderNumber1 = rootView.findViewById(R.id.reminder_num_1);
        mReminderNumber2 = rootView.findViewById(R.id.reminder_num_2);
        mReminderNumber3 = rootView.findViewById(R.id.reminder_num_3);
        mSharedPrefs = AppController.getInstance().getPrefsManager();
        // A time pattern containing the AM/PM letter "a" means a 12-hour clock, so the default
        // "hh:mm a" gives false and "HH:mm" gives true. This flag sets the time picker's mode.
        if (mSharedPrefs.getString(AppConstants.TIME_FORMAT, "hh:mm a").contains("a")) {
            mIs24HourFormat = false;
        } else {
            mIs24HourFormat = true;
        }
        mFixedTimeCheckBox = rootView.findViewById(R.id.fixed_time_check);
        mFixedTimeCheckBox.setOnClickListener(this);
        mFixedTimeTextView = rootView.findViewById(R.id.fixed_time);
        mFixedTimeTextView.setOnClickListener(this);
        mFixedTimeRadioGroup = rootView.findViewById(R.id.fixed_time_radio_group);
        mFixedTimeCalendar = Calendar.getInstance();
        // When nothing has been stored, the saved spinner positions default to 3 for the first
        // reminder and 0 for the other two.
        mReminderSpinner1.setSelection(mSharedPrefs.getInt("position_sms_reminder_1", 3), true);
        mReminderSpinner2.setSelection(mSharedPrefs.getInt("position_sms_reminder_2", 0), true);
        mReminderSpinner3.setSelection(mSharedPrefs.getInt("position_sms_reminder_3", 0), true);
        // A stored fixed time above 0 means fixed mode is on. The spinners and their number badges
        // are then dimmed and disabled, the calendar takes the stored time, and the radio choice
        // is restored: 1 selects on_day, and any other value, including the default 2, selects
        // one_day_before.
        if (mSharedPrefs.getLong("fixed_reminder_time", 0) > 0) {
            mReminderNumber1.setAlpha(0.2f);
            mReminderNumber2.setAlpha(0.2f);
            mReminderNumber3.setAlpha(0.2f);
            mReminderSpinner1.setEnabled(false);
            mReminderSpinner2.setEnabled(false);
            mReminderSpinner3.setEnabled(false);
            mFixedTimeCalendar.setTimeInMillis(mSharedPrefs.getLong("fixed_reminder_time", 0));
            mFixedTimeCheckBox.setChecked(true);
            mFixedTimeCheckBox.setVisibility(View.VISIBLE);
            mFixedTimeTextView.setText(AppController.getInstance().getUserTimeFormatter().format(mFixedTimeCalendar.getTime()));
            mFixedTimeTextView.setVisibility(View.VISIBLE);
            if (mSharedPrefs.getInt("position_fixed_time", 2) == 1) {
                mFixedTimeRadioGroup.check(R.id.on_day);
            } else {
                mFixedTimeRadioGroup.check(R.id.one_day_before);
            }
            mFixedTimeRadioGroup.setVisibility(View.VISIBLE);
        }
        builder.setView(rootView);

        // A null listener leaves this button to be wired in onStart. There, a listener set
        // directly on the Button replaces the AlertDialog default, which dismisses on every click.
        builder.setPositiveButton(R.string.label_set, null);
        builder.setNegativeButton(R.string.label_cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        return builder.create();
    }

    @Override
    public void onStart() {
        super.onStart();
        // getButton returns the buttons only after the dialog has been shown, which happens in
        // super.onStart. That is why the button is wired here rather than in onCreateDialog.
        mainDialog = (AlertDialog)getDialog();
        if(mainDialog !=null){
            Button positive = mainDialog.getButton(AlertDialog.BUTTON_POSITIVE);
            positive.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    boolean isUserAllowed = Utilities.isUserInSubscription();
                    if(isUserAllowed){
                        SharedPreferences.Editor edit = mSharedPrefs.edit();
                        edit.putInt("position_sms_reminder_1", mReminderSpinner1.getSelectedItemPosition());
                        edit.putInt("position_sms_reminder_2", mReminderSpinner2.getSelectedItemPosition());
                        edit.putInt("position_sms_reminder_3", mReminderSpinner3.getSelectedItemPosition());
                        // Turning fixed mode off stores 0, which the restore check reads as off,
                        // and resets the radio position to its default of 2. The spinner positions
                        // are saved in either mode.
                        if (mFixedTimeCheckBox.isChecked()) {
                            edit.putLong("fixed_reminder_time", mFixedTimeCalendar.getTimeInMillis());
                            if (mFixedTimeRadioGroup.getCheckedRadioButtonId() == R.id.on_day) {
                                edit.putInt("position_fixed_time", 1);
                            } else {
                                edit.putInt("position_fixed_time", 2);
                            }
                        } else {
                            edit.putLong("fixed_reminder_time", 0);
                            edit.putInt("position_fixed_time", 2);
                        }
                        edit.apply();
                        mainDialog.dismiss();
                        onReminderSettingsListener.onSetReminderOptions(true);
                    }else{
                        mainDialog.dismiss();
                        onReminderSettingsListener.onSetReminderOptions(false);
                    }

                }
            });
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.fixed_time_check:
                // Checking the box switches to fixed mode with defaults: one_day_before is
                // selected and the calendar is set to 09:00 on its current date. The time is
                // displayed through the user's time formatter.
                if (mFixedTimeCheckBox.isChecked()) {
                    mReminderNumber1.setAlpha(0.2f);
                    mReminderNumber2.setAlpha(0.2f);
                    mReminderNumber3.setAlpha(0.2f);
                    mFixedTimeTextView.setVisibility(View.VISIBLE);
                    mFixedTimeRadioGroup.setVisibility(View.VISIBLE);
                    mFixedTimeRadioGroup.check(R.id.one_day_before);
                    mReminderSpinner1.setEnabled(false);
                    mReminderSpinner2.setEnabled(false);
                    mReminderSpinner3.setEnabled(false);
                    mFixedTimeCalendar.set(Calendar.HOUR_OF_DAY, 9);
                    mFixedTimeCalendar.set(Calendar.MINUTE, 0);
                    mFixedTimeTextView.setText(AppController.getInstance().getUserTimeFormatter().format(mFixedTimeCalendar.getTime()));
                } else {
                    // Unchecking re-enables the spinners and badges and clears the radio choice.
                    // The calendar keeps its time, but saving while unchecked stores 0 anyway.
                    mReminderNumber1.setAlpha(1f);
                    mReminderNumber2.setAlpha(1f);
                    mReminderNumber3.setAlpha(1f);
                    mFixedTimeTextView.setVisibility(View.GONE);
                    mFixedTimeRadioGroup.setVisibility(View.GONE);
                    mFixedTimeRadioGroup.clearCheck();
                    mReminderSpinner1.setEnabled(true);
                    mReminderSpinner2.setEnabled(true);
                    mReminderSpinner3.setEnabled(true);
                    break;
                }
                break;

            case R.id.fixed_time:
                // The chosen time is not returned here. It goes into the shared static calendar
                // and label, which the Set button later reads.
                DialogFragment newFragment = new TimePickerFragment();
                newFragment.show(getFragmentManager(), "time_picker");
                break;
        }
    }

    public static class TimePickerFragment extends DialogFragment implements
            TimePickerDialog.OnTimeSetListener {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // The picker opens at the calendar's current hour and minute, in the 12- or 24-hour
            // mode worked out in onCreateDialog.
            return new TimePickerDialog(getActivity(), this,
                    mFixedTimeCalendar.get(Calendar.HOUR_OF_DAY),
                    mFixedTimeCalendar.get(Calendar.MINUTE),
                    mIs24HourFormat);
        }

        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int min) {
            // Only the hour and minute change. The calendar's date part is left as it was, and the
            // Set button saves it along with the time.
            mFixedTimeCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
            mFixedTimeCalendar.set(Calendar.MINUTE, min);
            mFixedTimeTextView.setText(AppController.getInstance().getUserTimeFormatter().format(mFixedTimeCalendar.getTime()));
        }
    }

    public interface OnReminderSettingsListener {
        void onSetReminderOptions(boolean isSubscribed);
    }

    /**
     * Set in onAttach from the host activity, which must implement the interface or attachment
     * fails with a ClassCastException.
     */
    public OnReminderSettingsListener onReminderSettingsListener;
}
