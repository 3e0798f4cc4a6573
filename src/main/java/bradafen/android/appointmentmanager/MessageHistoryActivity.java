/*
 * Shows stored SMS history rows for the filter picked in the spinner, and lets the user select
 * rows by long press, delete them together with their pending alarms, or resend one through a
 * service. Views and data sit in static fields so the static loader, the row listeners and the
 * nested delete dialog all reach the same list, container and selection count, which means
 * onCreate must run before any of them. Each filter change reloads rows from the database into
 * mMessageHistoryList and inflates one row view per entry. Selection is tracked both on each
 * MessageHistory and in mSelectedPositionList, and mSelectedCount decides when the filter bar is
 * swapped for the quick-action bar.
 */
package bradafen.android.appointmentmanager;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import bradafen.android.appointmentmanager.adapters.AppointmentManagerDatabase;
import bradafen.android.appointmentmanager.dialogs.MessageHistoryDetailsDialog;
import bradafen.android.appointmentmanager.models.AppConstants;
import bradafen.android.appointmentmanager.models.MessageHistory;
import bradafen.android.appointmentmanager.models.Utilities;
import bradafen.android.appointmentmanager.receivers.EventSMSAlarmReceiver;
import bradafen.android.appointmentmanager.receivers.SMSAlarmReceiver;
import bradafen.android.appointmentmanager.services.SendManualSMSService;

public class MessageHistoryActivity extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemSelectedListener, MessageHistoryDetailsDialog.ResendFailedMessageListener {

    /**
     * Set true in onCreate and onStart and false in onStop, so it reads true only between this
     * screen's start and stop.
     */
    public static boolean isHistoryScreenActive;

    /**
     * Static handle on the most recently created instance; the static methods and the nested
     * dialog use it for context, strings, the fragment manager and the selection-mode flag.
     */
    private static MessageHistoryActivity sMessageHistoryActivity;

    private static AppointmentManagerDatabase mDbAdapter;

    /**
     * Selection-mode flag: while true, a tap toggles a row instead of opening its details dialog.
     * A long press sets it, and it is cleared when the count drops to zero or the selection is
     * cleared.
     */
    private boolean mIsStartedLongClick;

    /**
     * Loaded rows in the same order as the container's child views; the delete dialog removes
     * entries from it and clearAllSelectedViews redraws the screen from it.
     */
    private static ArrayList<MessageHistory> mMessageHistoryList;

    private static Spinner mFilterItemsSpinner;

    private static ViewGroup mSMSHistoryContainer;

    /**
     * Row views currently selected; each view's tag holds its MessageHistory, which is how the
     * delete dialog finds what to delete.
     */
    private static ArrayList<View> mSelectedPositionList;

    private static TextView mSelectedCountView;

    private static TextView mNoDataTextView;

    /**
     * Number of selected rows, kept in step with mSelectedPositionList by every toggle and shown
     * in mSelectedCountView.
     */
    private static int mSelectedCount;

    private static LinearLayout mQuickActionLayout;

    private static RelativeLayout mHistoryFilterLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_history);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        isHistoryScreenActive = true;
        mHistoryFilterLayout = (RelativeLayout) findViewById(R.id.history_filter_layout);
        mQuickActionLayout = (LinearLayout) findViewById(R.id.quick_action_layout);
        mFilterItemsSpinner = (Spinner) findViewById(R.id.filter_items_spinner);
        mSMSHistoryContainer = (ViewGroup) findViewById(R.id.history_container);
        mSelectedCountView = (TextView) findViewById(R.id.count);
        mNoDataTextView = (TextView) findViewById(R.id.not_found);

        ImageButton quickDoneButton = (ImageButton) findViewById(R.id.done_tick_button);
        ImageButton quickSelectAllButton = (ImageButton) findViewById(R.id.select_all_button);
        ImageButton quickDeleteButton = (ImageButton) findViewById(R.id.delete_button);

        quickDoneButton.setOnClickListener(this);
        quickSelectAllButton.setOnClickListener(this);
        quickDeleteButton.setOnClickListener(this);

        // Row inflation and string lookups in the static methods go through this reference, so it
        // must be set before any row is built.
        sMessageHistoryActivity = this;
        mSelectedCount = 0;
        mIsStartedLongClick = false;
        mDbAdapter = new AppointmentManagerDatabase(this);
        mSelectedPositionList = new ArrayList<>();
        mMessageHistoryList = new ArrayList<>();

        // Filter positions come from sms_history_filter_array and are passed unchanged to
        // getMessageHistory; the listener is attached only after all static state above exists,
        // because its callback reloads the list.
        ArrayAdapter<CharSequence> filterAdapter = ArrayAdapter.createFromResource(this, R.array.sms_history_filter_array, R.layout.custom_simple_spinner_item);
        filterAdapter.setDropDownViewResource(R.layout.custom_simple_spinner_dropdown_item);
        mFilterItemsSpinner.setAdapter(filterAdapter);
        mFilterItemsSpinner.setOnItemSelectedListener(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        isHistoryScreenActive = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        isHistoryScreenActive = false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow just finishes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.done_tick_button:
                // Done leaves selection mode and redraws every row unselected.
                clearAllSelectedViews();
                break;
            case R.id.select_all_button:
                // Select all rebuilds every row instead of recolouring existing ones, so the fresh
                // views are what go into mSelectedPositionList; with 4 loaded rows the count
                // becomes 4 and the list holds the 4 new views.
                mSMSHistoryContainer.removeAllViews();
                mSelectedPositionList.clear();
                mSelectedCount = 0;
                for (int i = 0; i < mMessageHistoryList.size(); i++) {
                    MessageHistory history = mMessageHistoryList.get(i);
                    history.setSelected(true);
                    mSelectedCount++;
                    View viewGroup = addItemToHistoryContainer(history, i);
                    mSelectedPositionList.add(viewGroup);
                }
                mSelectedCountView.setText(String.valueOf(mSelectedCount));
                break;
            case R.id.delete_button:
                // The dialog reads mSelectedPositionList when it builds, so its message shows the
                // current selection size.
                DeleteHistoryDialogFragment deleteDialog = new DeleteHistoryDialogFragment();
                deleteDialog.show(getSupportFragmentManager(), "delete_dialog");
                break;
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
        // The spinner position is used directly as the filter code for the database query.
        populateFilteredSMSHistory(position);
    }

    @Override
    public void onNothingSelected(AdapterView<?> arrayAdapter) {

    }

    /**
     * Clears the container, the selected-view list and the row list, then reloads rows for the
     * filter position from the database and inflates one view per row. Being static, it depends on
     * every static field having been set by onCreate.
     */
    public static void populateFilteredSMSHistory(int position) {
        mSMSHistoryContainer.removeAllViews();
        mSelectedPositionList.clear();
        mMessageHistoryList.clear();
        mDbAdapter.open();
        // A null cursor adds no rows, so the list stays empty and the no-data text is shown.
        Cursor cursor = mDbAdapter.getMessageHistory(position);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int i = 0;
                // Both formatters and the comparison time are created once per load rather than
                // once per row.
                SimpleDateFormat dateTimeFormatter = AppController.getInstance().getUserDateTimeFormatter();
                SimpleDateFormat dayFormatter = new SimpleDateFormat("MMM - dd", Locale.getDefault());
                long currentTime = Utilities.getNormalizedTime().getTimeInMillis();
                do {
                    MessageHistory history = new MessageHistory();
                    history.setHistoryId(cursor.getInt(cursor.getColumnIndex("historyId")));
                    history.setAppointmentOrEventTime(cursor.getLong(cursor.getColumnIndex("appointmentTime")));
                    history.setAlarmTime(cursor.getLong(cursor.getColumnIndex("alarmTime")));
                    history.setAlarmCode(cursor.getInt(cursor.getColumnIndex("alarmCode")));
                    history.setAppointmentId(cursor.getInt(cursor.getColumnIndex("appointmentId")));
                    history.setClientId(cursor.getInt(cursor.getColumnIndex("clientId")));
                    history.setStatusCause(cursor.getString(cursor.getColumnIndex("statusCause")));
                    history.setCustomerFirstName(cursor.getString(cursor.getColumnIndex("firstName")));
                    history.setCustomerLastName(cursor.getString(cursor.getColumnIndex("lastName")));
                    history.setMobileNumber(cursor.getString(cursor.getColumnIndex("mobileNumber")));
                    history.setMessageType(cursor.getInt(cursor.getColumnIndex("messageType")));
                    history.setMessageStatus(cursor.getInt(cursor.getColumnIndex("messageStatus")));
                    history.setSmsBody(cursor.getString(cursor.getColumnIndex("smsBody")));

                    // The alarm time is always formatted with the user's date-time format; the
                    // row's status line uses it.
                    history.setAlarmTimeFormatted(dateTimeFormatter.format(history.getAlarmTime()));

                    // A time of zero or less means no appointment or event date and gives an empty
                    // string. Types 5 and above format with the "MMM - dd" pattern, a date with no
                    // time of day, while a type 2 row uses the user's full date-time format.
                    if (history.getAppointmentOrEventTime() > 0) {
                        if (history.getMessageType() >= 5) {
                            history.setAppointmentOrEventFormattedTime(dayFormatter.format(history.getAppointmentOrEventTime()));
                        } else {
                            history.setAppointmentOrEventFormattedTime(dateTimeFormatter.format(history.getAppointmentOrEventTime()));
                        }
                    } else {
                        history.setAppointmentOrEventFormattedTime("");
                    }
                    // a failed message past its alarm time with no recorded cause
                    if (history.getMessageStatus() == 3 && history.getAlarmTime() < currentTime && history.getStatusCause().length() == 0) {
                        // Only the in-memory model changes here; the database row keeps its empty
                        // cause.
                        history.setStatusCause(sMessageHistoryActivity.getString(R.string.label_mobile_off));
                    }
                    mMessageHistoryList.add(history);
                    // i starts at 0 and rises by one per row, so each view is inserted at the
                    // index equal to its list position, keeping views and list in the same order.
                    addItemToHistoryContainer(history, i);
                    i++;
                } while (cursor.moveToNext());
            }
            // The cursor is closed before the database adapter is closed below.
            if (!cursor.isClosed()) {
                cursor.close();
            }
        }
        mDbAdapter.close();
        // Exactly one of the no-data text and the list container is visible after a load.
        if (mMessageHistoryList.size() > 0) {
            mNoDataTextView.setVisibility(View.GONE);
            mSMSHistoryContainer.setVisibility(View.VISIBLE);
        } else {
            mNoDataTextView.setVisibility(View.VISIBLE);
            mSMSHistoryContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Inflates one row for history, fills its name, event-date and status lines, wires tap and
     * long-press selection, inserts it at position in the container and returns it so callers can
     * track it as selected. The row colour reflects history.isSelected() at build time.
     */
    private static ViewGroup addItemToHistoryContainer(MessageHistory history, int position) {
        final ViewGroup newView = (ViewGroup) LayoutInflater.from(sMessageHistoryActivity).inflate(R.layout.message_history_item, mSMSHistoryContainer, false);
        final LinearLayout itemLayout = (LinearLayout) newView.findViewById(R.id.history_item_layout);
        TextView customerView = (TextView) newView.findViewById(R.id.customer_name);
        TextView eventDateView = (TextView) newView.findViewById(R.id.appointment_or_event_date);
        TextView statusDateView = (TextView) newView.findViewById(R.id.status_date);

        if (history.isSelected()) {
            itemLayout.setBackgroundColor(Color.parseColor("#40000000"));
        } else {
            itemLayout.setBackgroundColor(Color.parseColor("#FFFFFF"));
        }

        // For example first name "X", last name "Y" and number "123" give "X Y ( 123 )"; an empty
        // last name or number drops that part.
        String customerFullName = history.getCustomerFirstName();
        if (history.getCustomerLastName().length() > 0) {
            customerFullName += " " + history.getCustomerLastName();
        }
        if (history.getMobileNumber().length() > 0) {
            customerFullName += " ( " + history.getMobileNumber() + " )";
        }
        customerView.setText(customerFullName);

        // Type 5 gets the birthday prefix, type 6 the anniversary prefix, other positive types the
        // appointment prefix, and type 0 or less hides the date line.
        if (history.getMessageType() == 5) {
            eventDateView.setText(sMessageHistoryActivity.getString(R.string.label_birthday_on) + history.getAppointmentOrEventFormattedTime());
        } else if (history.getMessageType() == 6) {
            eventDateView.setText(sMessageHistoryActivity.getString(R.string.label_anniversary_on) + history.getAppointmentOrEventFormattedTime());
        } else if (history.getMessageType() > 0) {
            eventDateView.setText(sMessageHistoryActivity.getString(R.string.label_on_appointment) + history.getAppointmentOrEventFormattedTime());
        } else {
            eventDateView.setVisibility(View.GONE);
        }
        // Status 1 is shown as sent and 2 as scheduled; every other status is shown as not sent.
        // Each uses its own colour and icon, and all three show the alarm time.
        if (history.getMessageStatus() == 1) {
            statusDateView.setTextColor(Color.parseColor("#ff669900"));
            statusDateView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_sent, 0, 0, 0);
            statusDateView.setText(sMessageHistoryActivity.getString(R.string.label_sent_on) + history.getAlarmTimeFormatted());
        } else if (history.getMessageStatus() == 2) {
            statusDateView.setTextColor(Color.parseColor("#ff0099cc"));
            statusDateView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_scheduled, 0, 0, 0);
            statusDateView.setText(sMessageHistoryActivity.getString(R.string.label_scheduled_on) + history.getAlarmTimeFormatted());
        } else {
            statusDateView.setTextColor(Color.parseColor("#ffcc0000"));
            statusDateView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_not_sent, 0, 0, 0);
            statusDateView.setText(sMessageHistoryActivity.getString(R.string.label_not_sent_on) + history.getAlarmTimeFormatted());
        }
        // The tag carries the model so the listeners and the delete dialog can recover it from the
        // view alone.
        itemLayout.setTag(history);
        itemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // In selection mode a tap toggles the row exactly as a long press does; outside
                // it, a tap opens the details dialog.
                if (sMessageHistoryActivity.mIsStartedLongClick) {
                    MessageHistory history = (MessageHistory) itemLayout.getTag();
                    if (history.isSelected()) {
                        history.setSelected(false);
                        itemLayout.setBackgroundColor(Color.parseColor("#FFFFFF"));
                        // Dropping to zero leaves selection mode and restores the filter bar; with
                        // 2 rows selected, two deselecting taps take the count to 1 and then 0,
                        // and the bars swap back.
                        mSelectedCount--;
                        mSelectedPositionList.remove(newView);
                        if (mSelectedCount == 0) {
                            sMessageHistoryActivity.mIsStartedLongClick = false;
                            mHistoryFilterLayout.setVisibility(View.VISIBLE);
                            mQuickActionLayout.setVisibility(View.GONE);
                        }
                    } else {
                        history.setSelected(true);
                        itemLayout.setBackgroundColor(Color.parseColor("#40000000"));
                        mSelectedCount++;
                        mSelectedPositionList.add(newView);
                        // The first selection, from 0 to 1, swaps the filter bar for the
                        // quick-action bar.
                        if (mSelectedCount == 1) {
                            mHistoryFilterLayout.setVisibility(View.GONE);
                            mQuickActionLayout.setVisibility(View.VISIBLE);
                        }
                    }
                    itemLayout.setTag(history);
                    mSelectedCountView.setText(String.valueOf(mSelectedCount));
                } else {
                    MessageHistory history = (MessageHistory) itemLayout.getTag();
                    // The details dialog gets the model serialized under "history"; its resend
                    // button calls back into onTapedResendButton.
                    MessageHistoryDetailsDialog detailsDialog = new MessageHistoryDetailsDialog();
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("history", history);
                    detailsDialog.setArguments(bundle);
                    detailsDialog.show(sMessageHistoryActivity.getSupportFragmentManager(), "details_dialog");
                }
            }
        });

        itemLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // A long press enters selection mode before toggling, so long-pressing the only
                // selected row deselects it and leaves the mode again through the zero check.
                sMessageHistoryActivity.mIsStartedLongClick = true;
                MessageHistory history = (MessageHistory) itemLayout.getTag();
                if (history.isSelected()) {
                    history.setSelected(false);
                    itemLayout.setBackgroundColor(Color.parseColor("#FFFFFF"));
                    mSelectedCount--;
                    mSelectedPositionList.remove(newView);
                    if (mSelectedCount == 0) {
                        sMessageHistoryActivity.mIsStartedLongClick = false;
                        mHistoryFilterLayout.setVisibility(View.VISIBLE);
                        mQuickActionLayout.setVisibility(View.GONE);
                    }
                } else {
                    history.setSelected(true);
                    itemLayout.setBackgroundColor(Color.parseColor("#40000000"));
                    mSelectedCount++;
                    mSelectedPositionList.add(newView);
                    if (mSelectedCount == 1) {
                        mHistoryFilterLayout.setVisibility(View.GONE);
                        mQuickActionLayout.setVisibility(View.VISIBLE);
                    }
                }
                itemLayout.setTag(history);
                mSelectedCountView.setText(String.valueOf(mSelectedCount));
                // Returning true consumes the event, so the tap listener does not also run for the
                // same press.
                return true;
            }
        });
        // Index insertion needs position to be no greater than the current child count; every
        // caller adds rows in ascending order from 0.
        mSMSHistoryContainer.addView(newView, position);
        return newView;
    }

    /**
     * Marks every model unselected, rebuilds all rows from mMessageHistoryList, resets the count
     * and shows the filter bar again. It leaves the no-data text's visibility alone.
     */
    private void clearAllSelectedViews() {
        mSMSHistoryContainer.removeAllViews();
        mSelectedPositionList.clear();
        mSelectedCount = 0;
        mSelectedCountView.setText(String.valueOf(mSelectedCount));
        mQuickActionLayout.setVisibility(View.GONE);
        mHistoryFilterLayout.setVisibility(View.VISIBLE);
        for (int i = 0; i < mMessageHistoryList.size(); i++) {
            MessageHistory history = mMessageHistoryList.get(i);
            history.setSelected(false);
            addItemToHistoryContainer(history, i);
        }
        mIsStartedLongClick = false;
    }

    @Override
    public void onBackPressed() {
        // While rows are selected, the first back press only clears the selection and a second one
        // closes the screen.
        if (mSelectedCount > 0) {
            clearAllSelectedViews();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Called from the details dialog. The old history row is deleted only when the entry has a
     * mobile number, then the service is started with the client, template, type and appointment
     * fields it needs to send again. The list on screen is not reloaded here.
     */
    @Override
    public void onTapedResendButton(MessageHistory history) {
        if (history != null) {
            if (history.getMobileNumber().length() > 0) {
                mDbAdapter.open();
                mDbAdapter.deleteMessageHistory(history.getHistoryId());
                mDbAdapter.close();
            }
            Intent intent = new Intent(this, SendManualSMSService.class);
            intent.putExtra(AppConstants.CLIENT_MOBILE_NUMBER, history.getMobileNumber());
            intent.putExtra(AppConstants.CLIENT_FIRST_NAME, history.getCustomerFirstName());
            intent.putExtra(AppConstants.CLIENT_LAST_NAME, history.getCustomerLastName());
            intent.putExtra(AppConstants.TEMPLATE_BODY, history.getSmsBody());
            intent.putExtra(AppConstants.CLIENT_ID, history.getClientId());
            intent.putExtra(AppConstants.MESSAGE_TYPE, history.getMessageType());
            intent.putExtra(AppConstants.APPOINTMENT_DATE, history.getAppointmentOrEventTime());
            intent.putExtra(AppConstants.APPOINTMENT_ID, history.getAppointmentId());
            startService(intent);
        }
    }

    /**
     * Confirmation dialog for deleting the selected rows; it reaches the activity's data only
     * through the static fields.
     */
    public static class DeleteHistoryDialogFragment extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            // The selected-row count is inserted into the label_delete_sms_history format string.
            builder.setMessage("\n" + getString(R.string.label_delete_sms_history, String.valueOf(mSelectedPositionList.size()) + "\n"));
            builder.setPositiveButton(R.string.label_yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    mDbAdapter.open();
                    // For each selected row, the alarm is cancelled and its record deleted by
                    // alarm code, using the event receiver and event alarm table for types 5 and
                    // above and the SMS receiver and alarm table otherwise. The history row is
                    // then deleted and the entry removed from both the list and the container.
                    for (int i = 0; i < mSelectedPositionList.size(); i++) {
                        View viewGroup = mSelectedPositionList.get(i);
                        MessageHistory history = (MessageHistory) viewGroup.getTag();
                        if (history.getMessageType() >= 5) {
                            Utilities.deactivateReminder(sMessageHistoryActivity, history.getAlarmCode(), EventSMSAlarmReceiver.class);
                            mDbAdapter.deleteEventAlarmByCode(history.getAlarmCode());
                        } else {
                            Utilities.deactivateReminder(sMessageHistoryActivity, history.getAlarmCode(), SMSAlarmReceiver.class);
                            mDbAdapter.deleteAlarmByCode(history.getAlarmCode());
                        }
                        mDbAdapter.deleteMessageHistory(history.getHistoryId());
                        mMessageHistoryList.remove(history);
                        mSMSHistoryContainer.removeView(viewGroup);
                    }
                    mDbAdapter.close();
                    // Redraws the remaining rows unselected and resets the count and bars; since
                    // that does not touch the no-data text, the empty case is handled just after.
                    sMessageHistoryActivity.clearAllSelectedViews();
                    if (mMessageHistoryList.size() == 0) {
                        mSMSHistoryContainer.setVisibility(View.GONE);
                        mNoDataTextView.setVisibility(View.VISIBLE);
                    }
                }
            });
            builder.setNegativeButton(R.string.label_no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // Choosing no only closes the dialog and leaves the selection as it was.
                    dialog.dismiss();
                }
            });
            return builder.create();
        }
    }
}
