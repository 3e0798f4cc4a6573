/*
 * Edits the two count ranges behind a free/busy feature, stored in shared preferences as
 * "low-high" strings (defaults 1-5 and 6-10), and shows a third line built from the second range's
 * upper bound. onCreateDialog loads the stored ranges into four boxes and adds text watchers that
 * keep the second range's start one past the first range's end and refresh the third line. The
 * Save and Reset buttons get null listeners in the builder, and their real handlers are set in
 * onStart so that a click does not dismiss the dialog by itself. Save writes the ranges only for a
 * subscribed user with a valid pair, and the host activity learns the outcome through
 * CalendarFreeBusyListener.
 */
package bradafen.android.appointmentmanager.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import bradafen.android.appointmentmanager.AppController;
import bradafen.android.appointmentmanager.R;
import bradafen.android.appointmentmanager.models.AppConstants;
import bradafen.android.appointmentmanager.models.Utilities;

public class FreeBusyConditionDialog extends DialogFragment {

    /**
     * Set in onAttach; it is told true after a successful save and false when a non-subscribed
     * user presses Save.
     */
    public CalendarFreeBusyListener calendarFreeBusyListener;
    private EditText mCondition_1_box_1, mCondition_1_box_2;
    private EditText mCondition_2_box_1, mCondition_2_box_2;
    private TextView mCondition_3_view;
    private InputMethodManager mInputMethodManager;

    private SharedPreferences mSharedPrefs;
    /**
     * Taken from getDialog in onStart so the Save and Reset buttons can be reached.
     */
    private AlertDialog mMainDialog;

    public interface CalendarFreeBusyListener {
        public void onFreeBusyResponse(boolean isEnabled);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The cast fails unless the host activity implements CalendarFreeBusyListener, and the
            // rethrown exception names that activity.
            calendarFreeBusyListener = (CalendarFreeBusyListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement CalendarFreeBusyListener");
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View dialogLayout = getActivity().getLayoutInflater().inflate(R.layout.dialog_free_busy_layout, null);

        mSharedPrefs = AppController.getInstance().getPrefsManager();

        builder.setTitle(R.string.title_free_busy_feature);

        mCondition_1_box_1 = (EditText) dialogLayout.findViewById(R.id.condition_1_box_1);
        mCondition_1_box_2 = (EditText) dialogLayout.findViewById(R.id.condition_1_box_2);
        mCondition_2_box_1 = (EditText) dialogLayout.findViewById(R.id.condition_2_box_1);
        mCondition_2_box_2 = (EditText) dialogLayout.findViewById(R.id.condition_2_box_2);
        mCondition_3_view = (TextView) dialogLayout.findViewById(R.id.condition_3);

        builder.setView(dialogLayout);
        // Null listeners here leave the buttons without automatic dismissal; onStart attaches
        // handlers that decide whether to close.
        builder.setPositiveButton(R.string.label_save_capital, null);
        // Cancel keeps a builder listener, so it closes the dialog as usual without saving or
        // calling the listener.
        builder.setNeutralButton(R.string.label_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                //Don't do anything.
            }
        });
        builder.setNegativeButton(R.string.label_reset, null);

        // Splitting "1-5" gives "1" and "5"; each range is stored as two numbers joined by a
        // single hyphen, low first.
        String[] condition_1_array = mSharedPrefs.getString(AppConstants.CONDITION_1_RANGE, "1-5").split("-");
        String[] condition_2_array = mSharedPrefs.getString(AppConstants.CONDITION_2_RANGE, "6-10").split("-");

        mCondition_1_box_1.setText(condition_1_array[0]);
        mCondition_1_box_2.setText(condition_1_array[1]);
        mCondition_2_box_1.setText(condition_2_array[0]);
        mCondition_2_box_2.setText(condition_2_array[1]);
        // The third line shows the second range's upper bound, for example 10 with the defaults.
        mCondition_3_view.setText(getString(R.string.label_busy_count, condition_2_array[1]));

        mCondition_1_box_2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                //Do nothing
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Typing 5 in the first range's upper box sets the second range's lower box to 6;
                // an empty or non-numeric entry leaves 0 and writes "0", not 1.
                int condition_1_value_2 = 0;
                try {
                    condition_1_value_2 = Integer.parseInt(mCondition_1_box_2.getText().toString()) + 1;
                } catch (NumberFormatException e) {/*Do Nothing*/}

                mCondition_2_box_1.setText(String.valueOf(condition_1_value_2));
            }

            @Override
            public void afterTextChanged(Editable s) {
                //Do nothing
            }
        });

        mCondition_2_box_2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                //Do nothing
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // An empty or non-numeric upper bound makes the third line show 0.
                int condition_2_value_2 = 0;
                try {
                    condition_2_value_2 = Integer.parseInt(mCondition_2_box_2.getText().toString());
                } catch (NumberFormatException e) {/*Do Nothing*/}

                mCondition_3_view.setText(getString(R.string.label_busy_count, String.valueOf(condition_2_value_2)));
            }

            @Override
            public void afterTextChanged(Editable s) {
                //Do nothing
            }
        });

        mInputMethodManager = AppController.getInstance().getInputManager();
        // Forces the soft keyboard open and focuses the second range's upper bound, the value the
        // third line depends on.
        mInputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
        mCondition_2_box_2.requestFocus();

        return builder.create();
    }


    @Override
    public void onStart() {
        super.onStart();

        // The AlertDialog's buttons exist only after the dialog is created and shown, so their
        // handlers are attached here rather than in onCreateDialog.
        mMainDialog = (AlertDialog) getDialog();
        Button positive = mMainDialog.getButton(Dialog.BUTTON_POSITIVE);
        positive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // For a non-subscribed user nothing is saved; the dialog closes and the listener
                // receives false.
                if (Utilities.isUserInSubscription()) {
                    // Any box that does not parse counts as 0, so an emptied lower bound of the
                    // first range is checked and saved as 0.
                    int condition_1_value_1 = 0;
                    int condition_1_value_2 = 0;
                    int condition_2_value_1 = 0;
                    int condition_2_value_2 = 0;
                    try {
                        condition_1_value_1 = Integer.parseInt(mCondition_1_box_1.getText().toString());
                    } catch (NumberFormatException e) {/*Do Nothing*/}
                    try {
                        condition_1_value_2 = Integer.parseInt(mCondition_1_box_2.getText().toString());
                    } catch (NumberFormatException e) {/*Do Nothing*/}
                    try {
                        condition_2_value_1 = Integer.parseInt(mCondition_2_box_1.getText().toString());
                    } catch (NumberFormatException e) {/*Do Nothing*/}
                    try {
                        condition_2_value_2 = Integer.parseInt(mCondition_2_box_2.getText().toString());
                    } catch (NumberFormatException e) {/*Do Nothing*/}
                    // Each range must be ascending and the second must start right after the first
                    boolean isValid = true;
                    // 1-5 with 6-10 passes because 1 < 5, 6 < 10 and 6 is exactly 5 + 1; 1-5 with
                    // 8-10 fails because 8 is not 6, and so do ranges such as 5-5 or 3-1.
                    if (condition_1_value_1 >= condition_1_value_2) isValid = false;
                    else if (condition_2_value_1 >= condition_2_value_2) isValid = false;
                    else if (condition_2_value_1 > condition_1_value_2 && condition_2_value_1 <= condition_1_value_2 + 1) {
                        if (condition_2_value_1 <= condition_1_value_2) isValid = false;
                    }
                    else isValid = false;

                    if (isValid) {
                        SharedPreferences.Editor mEditor = mSharedPrefs.edit();
                        mEditor.putString(AppConstants.CONDITION_1_RANGE, condition_1_value_1 + "-" + condition_1_value_2);
                        mEditor.putString(AppConstants.CONDITION_2_RANGE, condition_2_value_1 + "-" + condition_2_value_2);
                        mEditor.apply();
                        // The dialog is dismissed before the listener runs, and the edits were
                        // already applied to the preferences, so the host can read the new ranges
                        // right away.
                        dismiss();
                        calendarFreeBusyListener.onFreeBusyResponse(true);
                    } else {
                        // An invalid pair keeps the dialog open with the entered values so the
                        // user can correct them.
                        Toast.makeText(getActivity(), R.string.label_valid_condition, Toast.LENGTH_LONG).show();
                    }
                } else {
                    dismiss();
                    calendarFreeBusyListener.onFreeBusyResponse(false);
                }
            }
        });
        Button negative = mMainDialog.getButton(Dialog.BUTTON_NEGATIVE);
        negative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reset only refills the boxes with the same defaults used at load; nothing
                // reaches preferences until Save. Each setText fires the watchers, so writing "5"
                // also puts 6 into the second range's lower box.
                mCondition_1_box_1.setText("1");
                mCondition_1_box_2.setText("5");
                mCondition_2_box_1.setText("6");
                mCondition_2_box_2.setText("10");
                mCondition_3_view.setText(getString(R.string.label_busy_count, mCondition_2_box_2.getText().toString()));
            }
        });

    }
}
