package bradafen.android.appointmentmanager;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import bradafen.android.appointmentmanager.adapters.AppointmentManagerDatabase;
import bradafen.android.appointmentmanager.dialogs.ChooseTemplateDialog;
import bradafen.android.appointmentmanager.dialogs.CustomDatePickerDialog;
import bradafen.android.appointmentmanager.dialogs.DateRangePickerDialog;
import bradafen.android.appointmentmanager.dialogs.UserNoticeDialog;
import bradafen.android.appointmentmanager.models.AppConstants;
import bradafen.android.appointmentmanager.models.Utilities;
import bradafen.android.appointmentmanager.receivers.FeedbackAlarmReceiver;
import bradafen.android.appointmentmanager.services.SendManualSMSService;

/**
 * Home screen: the appointments of the daily, weekly or monthly filter around the filter date, or
 * of a date range.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener,
        AdapterView.OnItemSelectedListener, CustomDatePickerDialog.DatePickerListener,
        DateRangePickerDialog.DateRangeListener, ChooseTemplateDialog.ChooseTemplateListener {

    private static final String[] FILTERS = {AppConstants.FILTER_DAILY, AppConstants.FILTER_WEEKLY,
            AppConstants.FILTER_MONTHLY};
    private static final long FEEDBACK_DELAY = 7L * 24 * 60 * 60 * 1000;

    public static boolean isHomeScreenActive = false;
    public static boolean sIsReloadContents = false;
    public static boolean mIsAddedNewAppointment = false;
    private static long sFilterDate = 0;
    private static MainActivity sInstance;

    private SharedPreferences mSharedPrefs;
    private AppointmentManagerDatabase mDbAdapter;
    private Spinner mFilterSpinner;
    private TextView mFilterDateView;
    private TextView mNoAppointmentsView;
    private ViewGroup mAppointmentsContainer;
    private long mRangeStart = 0;
    private long mRangeEnd = 0;
    private int mSmsAppointmentId;

    /**
     * The date the home screen shows once it is resumed.
     */
    public static void setFilterDate(long date) {
        sFilterDate = date;
    }

    public static void reloadContentsFromReceivers() {
        if (sInstance != null) {
            sInstance.loadAppointments();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        sInstance = this;
        mSharedPrefs = AppController.getInstance().getPrefsManager();
        mDbAdapter = AppController.getInstance().getDbAdapter();

        mFilterSpinner = (Spinner) findViewById(R.id.filter_spinner);
        mFilterDateView = (TextView) findViewById(R.id.filter_date);
        mNoAppointmentsView = (TextView) findViewById(R.id.not_found);
        mAppointmentsContainer = (ViewGroup) findViewById(R.id.appointments_container);
        mFilterDateView.setOnClickListener(this);
        findViewById(R.id.new_appointment_button).setOnClickListener(this);

        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                R.array.home_filter_items, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_list_item_single_choice);
        mFilterSpinner.setAdapter(adapter);
        String filter = mSharedPrefs.getString(AppConstants.KEY_CURRENT_FILTER, AppConstants.FILTER_DAILY);
        for (int i = 0; i < FILTERS.length; i++) {
            if (FILTERS[i].equals(filter)) {
                mFilterSpinner.setSelection(i, false);
            }
        }
        mFilterSpinner.setOnItemSelectedListener(this);

        if (sFilterDate == 0) {
            sFilterDate = Utilities.getNormalizedDate().getTimeInMillis();
        }
        scheduleFeedbackRequest();
        loadAppointments();
    }

    @Override
    protected void onResume() {
        super.onResume();
        isHomeScreenActive = true;
        if (sIsReloadContents || mIsAddedNewAppointment) {
            sIsReloadContents = false;
            mIsAddedNewAppointment = false;
            mRangeStart = 0;
            loadAppointments();
        }
        if (mSharedPrefs.getBoolean(AppConstants.SHOW_FEEDBACK_REQUEST, false)) {
            mSharedPrefs.edit().putBoolean(AppConstants.SHOW_FEEDBACK_REQUEST, false).apply();
            Bundle bundle = new Bundle();
            bundle.putString("message", getString(R.string.alert_feedback));
            UserNoticeDialog noticeDialog = new UserNoticeDialog();
            noticeDialog.setArguments(bundle);
            noticeDialog.show(getSupportFragmentManager(), "notice_dialog");
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        isHomeScreenActive = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (sInstance == this) {
            sInstance = null;
        }
    }

    /**
     * On the first start, asks FeedbackAlarmReceiver to raise the feedback request a week later.
     */
    private void scheduleFeedbackRequest() {
        if (!mSharedPrefs.contains(AppConstants.SHOW_FEEDBACK_REQUEST)) {
            mSharedPrefs.edit().putBoolean(AppConstants.SHOW_FEEDBACK_REQUEST, false).apply();
            PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0,
                    new Intent(this, FeedbackAlarmReceiver.class), PendingIntent.FLAG_ONE_SHOT);
            AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
            alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + FEEDBACK_DELAY, pendingIntent);
        }
    }

    /**
     * Lists the appointments of the date range, or else of the filter around the filter date.
     */
    private void loadAppointments() {
        SimpleDateFormat dateFormatter = AppController.getInstance().getUserDateFormatter();
        SimpleDateFormat timeFormatter = AppController.getInstance().getUserTimeFormatter();
        Calendar start = Calendar.getInstance();
        start.setTimeInMillis(sFilterDate);
        Calendar end = (Calendar) start.clone();
        long presentDate = 0;
        if (mRangeStart > 0) {
            start.setTimeInMillis(mRangeStart);
            end.setTimeInMillis(mRangeEnd);
        } else if (mFilterSpinner.getSelectedItemPosition() == 1) {
            start.set(Calendar.DAY_OF_WEEK, mSharedPrefs.getInt(AppConstants.FIRST_DAY_OF_WEEK, Calendar.MONDAY));
            if (start.getTimeInMillis() > sFilterDate) {
                start.add(Calendar.DATE, -7);
            }
            end.setTimeInMillis(start.getTimeInMillis());
            end.add(Calendar.DATE, 6);
        } else if (mFilterSpinner.getSelectedItemPosition() == 2) {
            start.set(Calendar.DAY_OF_MONTH, 1);
            end.set(Calendar.DAY_OF_MONTH, end.getActualMaximum(Calendar.DAY_OF_MONTH));
        } else {
            presentDate = sFilterDate;
        }
        start = Utilities.getNormalizedDate(start);
        end = Utilities.getNormalizedDate(end);
        if (presentDate > 0) {
            mFilterDateView.setText(dateFormatter.format(start.getTime()));
        } else {
            mFilterDateView.setText(dateFormatter.format(start.getTime()) + "  -  " + dateFormatter.format(end.getTime()));
        }

        mAppointmentsContainer.removeAllViews();
        mDbAdapter.open();
        Cursor cursor = mDbAdapter.getFilteredAppointments(presentDate, start.getTimeInMillis(), end.getTimeInMillis());
        if (cursor != null) {
            while (cursor.moveToNext()) {
                int appointmentId = cursor.getInt(cursor.getColumnIndex("appointmentId"));
                int duration = cursor.getInt(cursor.getColumnIndex("otherServiceDuration"));
                String serviceName = cursor.getString(cursor.getColumnIndex("otherServiceLabel"));
                if (duration == 0) {
                    duration = cursor.getInt(cursor.getColumnIndex("duration"));
                    serviceName = cursor.getString(cursor.getColumnIndex("serviceName"));
                }
                Calendar time = Calendar.getInstance();
                time.setTimeInMillis(cursor.getLong(cursor.getColumnIndex("appointmentTime")));
                String timeText = dateFormatter.format(time.getTime()) + "  " + timeFormatter.format(time.getTime());
                time.add(Calendar.MINUTE, duration);
                addAppointmentView(appointmentId, cursor.getInt(cursor.getColumnIndex("status")),
                        cursor.getString(cursor.getColumnIndex("color")),
                        timeText + " - " + timeFormatter.format(time.getTime()),
                        mDbAdapter.getAppointmentWiseClients(appointmentId), serviceName);
            }
            cursor.close();
        }
        mDbAdapter.close();
        mNoAppointmentsView.setVisibility(mAppointmentsContainer.getChildCount() == 0 ? View.VISIBLE : View.GONE);
    }

    private void addAppointmentView(final int appointmentId, int status, String color, String time,
                                    String customerName, String serviceName) {
        View row = LayoutInflater.from(this).inflate(R.layout.appointment_item_2, mAppointmentsContainer, false);
        TextView statusView = (TextView) row.findViewById(R.id.appointment_status);
        if (status == 1) {
            statusView.setBackgroundResource(R.drawable.circle_blue);
            statusView.setText(R.string.label_pending);
        } else if (status == 2) {
            statusView.setBackgroundResource(R.drawable.circle_green);
            statusView.setText(R.string.label_complete);
        } else {
            statusView.setBackgroundResource(R.drawable.circle_red);
            statusView.setText(R.string.label_cancelled);
        }
        row.findViewById(R.id.service_color).setBackgroundColor(Color.parseColor(color));
        ((TextView) row.findViewById(R.id.from_time)).setText(time);
        ((TextView) row.findViewById(R.id.customer_name)).setText(customerName);
        ((TextView) row.findViewById(R.id.appointment_service)).setText(serviceName);
        View itemLayout = row.findViewById(R.id.item_layout);
        itemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAppointment(appointmentId, false);
            }
        });
        itemLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showAppointmentActions(appointmentId);
                return true;
            }
        });
        mAppointmentsContainer.addView(row);
    }

    private void openAppointment(int appointmentId, boolean toComplete) {
        Intent intent = new Intent(this, AddEditAppointmentActivity.class);
        intent.putExtra(AppConstants.APPOINTMENT_ID, appointmentId);
        intent.putExtra(AppConstants.STARTED_FOR_COMPLETE, toComplete);
        startActivity(intent);
    }

    /**
     * Completes the appointment, or sends its client an SMS chosen from the templates.
     */
    private void showAppointmentActions(final int appointmentId) {
        new AlertDialog.Builder(this)
                .setItems(R.array.appointment_actions, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            openAppointment(appointmentId, true);
                        } else {
                            mSmsAppointmentId = appointmentId;
                            new ChooseTemplateDialog().show(getSupportFragmentManager(), "template_dialog");
                        }
                    }
                }).show();
    }

    @Override
    public void onTemplateChoosed(String templateBody) {
        mDbAdapter.open();
        Cursor appointment = mDbAdapter.getAppointmentById(mSmsAppointmentId);
        Cursor cursor = mDbAdapter.getClientsByAppointment(mSmsAppointmentId);
        if (cursor != null) {
            if (cursor.moveToFirst() && appointment.moveToFirst()) {
                long time = appointment.getLong(appointment.getColumnIndex("appointmentTime"));
                String service = appointment.getString(appointment.getColumnIndex("otherServiceLabel"));
                if (service == null || service.length() == 0) {
                    service = appointment.getString(appointment.getColumnIndex("serviceName"));
                }
                // Tags 1 to 6 of tag_items are filled as the sending services fill them.
                SharedPreferences prefs = AppController.getInstance().getPrefsManager();
                String[] tags = getResources().getStringArray(R.array.tag_items);
                String[] values = {cursor.getString(cursor.getColumnIndex("firstName")),
                        cursor.getString(cursor.getColumnIndex("lastName")),
                        AppController.getInstance().getUserDateTimeFormatter().format(time), service,
                        prefs.getString("user_company_name", ""),
                        prefs.getString("user_first_name", "") + " " + prefs.getString("user_last_name", "")};
                for (int i = 0; i < values.length; i++) {
                    templateBody = templateBody.replace(tags[i + 1], values[i]);
                }
                Intent intent = new Intent(this, SendManualSMSService.class);
                intent.putExtra(AppConstants.APPOINTMENT_DATE, time);
                intent.putExtra(AppConstants.CLIENT_MOBILE_NUMBER, cursor.getString(cursor.getColumnIndex("mobileNumber")));
                intent.putExtra(AppConstants.CLIENT_FIRST_NAME, values[0]);
                intent.putExtra(AppConstants.CLIENT_LAST_NAME, values[1]);
                intent.putExtra(AppConstants.CLIENT_ID, cursor.getInt(cursor.getColumnIndex("clientId")));
                intent.putExtra(AppConstants.APPOINTMENT_ID, mSmsAppointmentId);
                intent.putExtra(AppConstants.TEMPLATE_BODY, templateBody);
                startService(intent);
            }
            cursor.close();
        }
        appointment.close();
        mDbAdapter.close();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.filter_date) {
            CustomDatePickerDialog pickerDialog = new CustomDatePickerDialog();
            Bundle bundle = new Bundle();
            bundle.putString("current_filter", FILTERS[mFilterSpinner.getSelectedItemPosition()]);
            bundle.putLong(AppConstants.APPOINTMENT_DATE, sFilterDate);
            pickerDialog.setArguments(bundle);
            pickerDialog.show(getSupportFragmentManager(), "date_picker");
        } else {
            Intent intent = new Intent(this, ServicesListActivity.class);
            intent.putExtra("from_calendar", true);
            intent.putExtra(AppConstants.APPOINTMENT_DATE, sFilterDate);
            startActivity(intent);
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        mSharedPrefs.edit().putString(AppConstants.KEY_CURRENT_FILTER, FILTERS[position]).apply();
        mRangeStart = 0;
        loadAppointments();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    public void onDateSelected(boolean isNeutral, Calendar selectedDate) {
        // The neutral button goes back to today, this week or this month.
        sFilterDate = Utilities.getNormalizedDate(isNeutral ? Calendar.getInstance() : selectedDate).getTimeInMillis();
        mRangeStart = 0;
        loadAppointments();
    }

    @Override
    public void onSetDateRage(long fromDate, long toDate) {
        // Cancel sends 0 and 0, which returns to the filter.
        mRangeStart = fromDate;
        mRangeEnd = toDate;
        loadAppointments();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_date_range) {
            DateRangePickerDialog rangeDialog = new DateRangePickerDialog();
            Bundle bundle = new Bundle();
            bundle.putLong("from_date", mRangeStart);
            bundle.putLong("to_date", mRangeEnd);
            rangeDialog.setArguments(bundle);
            rangeDialog.show(getSupportFragmentManager(), "range_dialog");
        } else if (id == R.id.action_clients) {
            startActivity(new Intent(this, ClientsListActivity.class));
        } else if (id == R.id.action_messages) {
            startActivity(new Intent(this, MessageHistoryActivity.class));
        } else if (id == R.id.action_reports) {
            startActivity(new Intent(this, ReportsActivity.class));
        } else if (id == R.id.action_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }
}
