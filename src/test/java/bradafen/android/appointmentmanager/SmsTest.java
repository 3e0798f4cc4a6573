/*
 * Exercises the ways the app sends SMS, with Robolectric shadows standing in for the phone's SMS
 * service, alarms and notifications. Setup registers an ISms binder under the "isms" name so
 * SmsManager can be used, grants the send and phone-state permissions and takes the shared
 * database adapter. A test sets off a send from a form, an alarm, a receiver or a screen. The app
 * then starts a service, runStartedService runs it, the shadow SmsManager keeps the last multipart
 * message, and radioAnswers fires its sent intent with a result code so the outcome is written to
 * message history. history counts those rows by status: in these tests 1 follows a successful
 * send, 2 marks a scheduled reminder and 3 a failure.
 */
package bradafen.android.appointmentmanager;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.SmsManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.internal.telephony.ISms;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSmsManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import bradafen.android.appointmentmanager.adapters.AppointmentManagerDatabase;
import bradafen.android.appointmentmanager.models.AppConstants;
import bradafen.android.appointmentmanager.models.Appointment;
import bradafen.android.appointmentmanager.models.Client;
import bradafen.android.appointmentmanager.models.MessageHistory;
import bradafen.android.appointmentmanager.models.ReminderAlarm;
import bradafen.android.appointmentmanager.receivers.DeviceRebootReceiver;
import bradafen.android.appointmentmanager.receivers.EventSMSAlarmReceiver;
import bradafen.android.appointmentmanager.receivers.SMSAlarmReceiver;
import bradafen.android.appointmentmanager.services.SendCompletedOrCancelledSMSService;
import bradafen.android.appointmentmanager.services.SendManualSMSService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SmsTest {

    /**
     * The application Robolectric creates for the test; services, alarms, notifications and
     * permissions are read through its shadow.
     */
    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * Shared adapter from AppController; every helper opens it before use and closes it after, so
     * no test leaves it open.
     */
    private AppointmentManagerDatabase mDb;
    private Calendar mMonday;

    /**
     * The phone's SMS service, which the device would provide.
     */
    private static class PhoneSmsService extends ISms.Default {
        /**
         * ISms.Default answers its calls with defaults; asBinder is given a real Binder so the
         * service manager has an object to register.
         */
        @Override
        public IBinder asBinder() {
            return new Binder();
        }
    }

    @Before
    public void setUp() {
        // Runs before any SmsManager use in the test, since sending goes through the service
        // registered here.
        ShadowServiceManager.addBinderService("isms", ISms.class, new PhoneSmsService());
        // A home screen left open by another test is not this test's.
        MainActivity.isHomeScreenActive = false;
        mDb = AppController.getInstance().getDbAdapter();
        // Granted so that the app's permission checks pass and it sends instead of asking.
        shadowOf(mApp).grantPermissions(Manifest.permission.SEND_SMS, Manifest.permission.READ_PHONE_STATE);
        mMonday = TestData.nextMonday();
    }

    private ShadowSmsManager sms() {
        // The default manager's shadow records the last multipart send made through it.
        return Shadow.extract(SmsManager.getDefault());
    }

    private String sentText() {
        // Joins the parts in order, so a message split into several parts compares as one string.
        return String.join("", sms().getLastSentMultipartTextMessageParams().getParts());
    }

    private ShadowAlarmManager alarms() {
        // The shadow lists what was scheduled and lets a test fire an alarm's pending intent
        // itself.
        return shadowOf((AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE));
    }

    /**
     * Runs the service that the app started last, which stops itself once it has handed on its
     * SMS.
     */
    private void runStartedService() {
        // getNextStartedService removes the intent, so the next call finds the service started
        // after this one.
        Intent intent = shadowOf(mApp).getNextStartedService();
        assertNotNull(intent);
        Class<? extends Service> service;
        try {
            // The component names the service class; resolving it lets one helper run any of the
            // app's SMS services.
            service = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        } catch (ClassNotFoundException e) {
            // Rethrown as an AssertionError, so a missing class fails the test without a checked
            // exception on every caller.
            throw new AssertionError(e);
        }
        // create and then startCommand, with flags 0 and start id 1, run onStartCommand once; the
        // assertion requires that the service has called stopSelf by the time it returns.
        assertTrue(shadowOf(Robolectric.buildService(service, intent).create().startCommand(0, 1).get()).isStoppedBySelf());
    }

    /**
     * Answers the last SMS as the radio would.
     */
    private void radioAnswers(int resultCode) throws PendingIntent.CanceledException {
        // Only the first sent intent is fired, with the given code as its result.
        sms().getLastSentMultipartTextMessageParams().getSentIntents().get(0).send(resultCode);
        // Idling lets the receiver of the sent intent run and write history before the caller
        // checks it.
        ShadowLooper.idleMainLooper();
    }

    private int history(int status) {
        // Opens and closes the database around one count, so the result reflects every write made
        // so far.
        mDb.open();
        Cursor cursor = mDb.getMessageHistory(status);
        int count = cursor.getCount();
        cursor.close();
        mDb.close();
        return count;
    }

    private String latestNotification() {
        ShadowNotificationManager manager = shadowOf((NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE));
        // Returns the title of the first notification the manager holds.
        return shadowOf(manager.getAllNotifications().get(0)).getContentTitle().toString();
    }

    private int addClient() {
        Client client = new Client();
        client.setFirstName("Ann");
        client.setLastName("Lee");
        client.setMobileNumber("13800138000");
        mDb.open();
        // The new row id is narrowed to int to match the int client ids that the intent extras and
        // the client-appointment link take.
        int id = (int) mDb.addClient(client);
        mDb.close();
        return id;
    }

    private AddEditAppointmentActivity newAppointmentForm() {
        // Service 1 of 60 minutes for a fresh client, on the Monday formatted by the app's own day
        // formatter so the form can parse it back, at 10:00 AM.
        Intent intent = new Intent().putExtra(AppConstants.SERVICE_ID, 1).putExtra(AppConstants.SERVICE_NAME, "Consultation")
                .putExtra(AppConstants.SERVICE_DURATION, 60).putExtra(AppConstants.CLIENT_ID, addClient())
                .putExtra(AppConstants.CLIENT_FIRST_NAME, "Ann").putExtra(AppConstants.CLIENT_LAST_NAME, "Lee")
                .putExtra(AppConstants.CLIENT_MOBILE_NUMBER, "13800138000")
                .putExtra(AppConstants.APPOINTMENT_DATE, AppController.getInstance().getDayDateFormatter().format(mMonday.getTime()))
                .putExtra(AppConstants.APPOINTMENT_TIME, "10:00 AM");
        // setup runs the form through resume so its check boxes can be clicked.
        return Robolectric.buildActivity(AddEditAppointmentActivity.class, intent).setup().get();
    }

    @Test
    public void aConfirmationSendsOneFilledSmsAndItsResultIsRecorded() throws Exception {
        AddEditAppointmentActivity form = newAppointmentForm();
        // Ticking the confirmation box makes the save start the service that sends the
        // confirmation.
        form.findViewById(R.id.confirmation_sms_check).performClick();
        form.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));
        runStartedService();

        assertEquals("13800138000", sms().getLastSentMultipartTextMessageParams().getDestinationAddress());
        String text = sentText();
        // The template is filled with the client's names and the service name; the formatted date
        // that follows is not checked.
        assertTrue(text, text.startsWith("亲爱的Ann Lee，你的Consultation已确认为 "));
        // Without a subscription the trial notice is appended after a line break.
        assertTrue(text, text.endsWith("\n" + mApp.getString(R.string.sms_ad_for_trial_user)));
        radioAnswers(Activity.RESULT_OK);
        // A successful result records exactly one status-1 row and posts the sent notification.
        assertEquals(1, history(1));
        assertEquals(mApp.getString(R.string.label_sms_sent_to), latestNotification());
    }

    @Test
    public void eachReminderAlarmSendsItsReminderAtItsTime() throws Exception {
        // Stored before the form opens, so reminder 2 starts at position 6 of its choices.
        AppController.getInstance().getPrefsManager().edit().putInt("position_sms_reminder_2", 6).commit();
        AddEditAppointmentActivity form = newAppointmentForm();
        form.findViewById(R.id.reminder_1).performClick();
        form.findViewById(R.id.reminder_2).performClick();
        form.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));
        // Reminder 1 defaults to one hour before; reminder 2 is set to one day before.
        assertEquals(2, alarms().getScheduledAlarms().size());
        // Each scheduled reminder also has a status-2 history row waiting for its send.
        assertEquals(2, history(2));
        Calendar dayBefore = (Calendar) mMonday.clone();
        dayBefore.add(Calendar.DATE, -1);
        // Reminder 2's time: the day before, at the 10:00 appointment hour.
        dayBefore.set(Calendar.HOUR_OF_DAY, 10);
        Calendar hourBefore = (Calendar) mMonday.clone();
        // Reminder 1's time: one hour before the appointment, 09:00 on the Monday.
        hourBefore.set(Calendar.HOUR_OF_DAY, 9);
        long[] reminderTimes = {dayBefore.getTimeInMillis(), hourBefore.getTimeInMillis()};
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = new ArrayList<>(alarms().getScheduledAlarms());
        // Sorted by trigger time, so index 0 is the day-before alarm and index 1 the hour-before
        // one, matching reminderTimes.
        scheduled.sort((a, b) -> Long.compare(a.getTriggerAtMs(), b.getTriggerAtMs()));
        for (int sent = 1; sent <= 2; sent++) {
            ShadowAlarmManager.ScheduledAlarm alarm = scheduled.get(sent - 1);
            assertEquals(reminderTimes[sent - 1], alarm.getTriggerAtMs());
            // Sends the alarm's pending intent as AlarmManager would at that time; idling then
            // lets its receiver start the SMS service.
            alarm.operation.send();
            ShadowLooper.idleMainLooper();
            runStartedService();
            assertTrue(sentText(), sentText().startsWith("亲爱的Ann Lee，你的Consultation已确认为 "));
            radioAnswers(Activity.RESULT_OK);
            // Each send turns one waiting row into a sent row: after the first, one and one; after
            // the second, zero and two.
            assertEquals(2 - sent, history(2));
            assertEquals(sent, history(1));
        }
    }

    @Test
    public void anEventWishSendsAndSchedulesNextYear() throws Exception {
        int clientId = addClient();
        ReminderAlarm wish = new ReminderAlarm();
        wish.setClientId(clientId);
        wish.setEventId(1);
        wish.setAlarmCode(5);
        // The receiver is called directly with the client, event 1 and alarm code 5, as when the
        // yearly alarm goes off.
        new EventSMSAlarmReceiver().onReceive(mApp, new Intent(mApp, EventSMSAlarmReceiver.class)
                .putExtra(AppConstants.CLIENT_ID, clientId).putExtra(AppConstants.CLIENT_EVENT_ID, 1)
                .putExtra(AppConstants.ALARM_CODE, 5));

        ShadowAlarmManager.ScheduledAlarm next = alarms().peekNextScheduledAlarm();
        Calendar nextYear = Calendar.getInstance();
        nextYear.add(Calendar.YEAR, 1);
        // The next alarm falls a year from now; two minutes of slack covers the time between the
        // receiver's scheduling and this calendar.
        assertTrue(Math.abs(next.getTriggerAtMs() - nextYear.getTimeInMillis()) < 120000);
        // The rescheduled alarm targets the same receiver, so the wish repeats year after year.
        assertEquals(EventSMSAlarmReceiver.class.getName(), shadowOf(next.operation).getSavedIntent().getComponent().getClassName());

        // The receiver also started the sending service; running it sends the wish with the trial
        // notice appended.
        runStartedService();
        assertEquals("生日快乐！愿你度过一段愉快的时光，生日快乐！\n" + mApp.getString(R.string.sms_ad_for_trial_user), sentText());
    }

    @Test
    public void aFailedResultRecordsTheFailureAndStopsTheSendingService() throws Exception {
        // The service is built directly with status 3, for which it sends the
        // cancelled-appointment text naming the given time.
        Robolectric.buildService(SendCompletedOrCancelledSMSService.class, new Intent()
                .putExtra(AppConstants.APPOINTMENT_STATUS, 3).putExtra(AppConstants.CLIENT_MOBILE_NUMBER, "13800138000")
                .putExtra(AppConstants.CLIENT_FIRST_NAME, "Ann").putExtra(AppConstants.CLIENT_LAST_NAME, "Lee")
                .putExtra(AppConstants.CLIENT_ID, addClient()).putExtra(AppConstants.APPOINTMENT_TIME, "Monday 10:00")
                .putExtra(AppConstants.APPOINTMENT_ID, 1)).create().startCommand(0, 1);
        assertTrue(sentText(), sentText().startsWith("亲爱的Ann Lee，你在Monday 10:00上的预约已取消。"));
        // A generic failure from the radio drives the failure path.
        radioAnswers(SmsManager.RESULT_ERROR_GENERIC_FAILURE);

        // Exactly one status-3 row is written, with the generic-error text as its cause and
        // message type 4.
        assertEquals(1, history(3));
        mDb.open();
        Cursor cursor = mDb.getMessageHistory(3);
        cursor.moveToFirst();
        assertEquals(mApp.getString(R.string.label_error_generic), cursor.getString(cursor.getColumnIndex("statusCause")));
        assertEquals(4, cursor.getInt(cursor.getColumnIndex("messageType")));
        cursor.close();
        mDb.close();
        assertEquals(mApp.getString(R.string.label_sms_failed), latestNotification());
        // The sending service is stopped after a failed send too.
        assertEquals(SendCompletedOrCancelledSMSService.class.getName(),
                shadowOf(mApp).getNextStoppedService().getComponent().getClassName());
    }

    /**
     * Writes an alarm row and a matching status-2, type-2 history row for appointment 1 and client
     * 1, as a saved reminder leaves them.
     */
    private void addScheduledReminder(int code, long time) {
        ReminderAlarm alarm = new ReminderAlarm();
        alarm.setAppointmentId(1);
        alarm.setAlarmCode(code);
        alarm.setAlarmTime(time);
        MessageHistory history = new MessageHistory();
        history.setAlarmCode(code);
        history.setAlarmTime(time);
        history.setClientId(1);
        history.setAppointmentId(1);
        history.setMessageType(2);
        history.setMessageStatus(2);
        history.setStatusCause("");
        history.setSmsBody("");
        mDb.open();
        mDb.addSMSAlarm(alarm);
        mDb.addMessageHistory(history);
        mDb.close();
    }

    @Test
    public void aRebootReRegistersFutureAlarmsAndFailsPastMessages() {
        addClient();
        // One reminder is an hour ahead and so can still be scheduled; the other is an hour in the
        // past.
        long future = System.currentTimeMillis() + 3600000;
        addScheduledReminder(11, future);
        addScheduledReminder(12, System.currentTimeMillis() - 3600000);

        // On boot the receiver reads the stored alarms: only the future one is registered again,
        // at its exact time and aimed at SMSAlarmReceiver, and the past one's history row moves
        // from status 2 to 3.
        new DeviceRebootReceiver().onReceive(mApp, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(1, alarms().getScheduledAlarms().size());
        assertEquals(future, alarms().peekNextScheduledAlarm().getTriggerAtMs());
        assertEquals(SMSAlarmReceiver.class.getName(),
                shadowOf(alarms().peekNextScheduledAlarm().operation).getSavedIntent().getComponent().getClassName());
        assertEquals(1, history(2));
        assertEquals(1, history(3));
    }

    private View templateRow(TemplatesListActivity list, int index) {
        RecyclerView recycler = (RecyclerView) list.findViewById(R.id.templates_recyclerView);
        // 4000 pixels is enough for every template row to be bound before a child is taken.
        TestData.layOut(recycler, 4000);
        return recycler.getChildAt(index);
    }

    @Test
    public void aSubscriberAddsATemplateAndSystemTemplatesStay() {
        TestData.subscribe();
        TemplatesListActivity list = Robolectric.buildActivity(TemplatesListActivity.class).setup().get();
        // Even a subscriber cannot delete a system template: row 0 has its delete button hidden.
        assertEquals(View.GONE, templateRow(list, 0).findViewById(R.id.delete_button).getVisibility());

        shadowOf(list).clickMenuItem(R.id.action_add_new);
        // Idling lets the dialog fragment show, so its dialog can be reached.
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ((DialogFragment) list.getSupportFragmentManager().findFragmentByTag("template_dialog")).getDialog();
        ((EditText) dialog.findViewById(R.id.template_name_edittext)).setText("Today's offer");
        ((Spinner) dialog.findViewById(R.id.tag_spinner)).setSelection(1);
        ShadowLooper.idleMainLooper();
        // The positive button saves the new template.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        // The new template lands after the six existing ones, at row 6.
        View added = templateRow(list, 6);
        assertEquals("Today's offer", ((TextView) added.findViewById(R.id.template_title)).getText().toString());
        mDb.open();
        // The saved body is the placeholder for the tag chosen at spinner index 1.
        assertEquals("#客户_名_字#", mDb.getTemplateBody("Today's offer"));
        mDb.close();
        // Deleting the new row asks for confirmation; accepting removes it.
        added.findViewById(R.id.delete_button).performClick();
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // A tap on the row while it is being removed finds no template and does nothing.
        added.performClick();
        mDb.open();
        // The count is back to six, with the system templates untouched.
        assertEquals(6, mDb.getAllSMSTemplates().size());
        mDb.close();
    }

    /**
     * Adds a type-1 history row with the given status and body, timed a minute ago.
     */
    private void addHistory(int status, String body) {
        MessageHistory history = new MessageHistory();
        history.setAlarmTime(System.currentTimeMillis() - 60000);
        history.setClientId(1);
        history.setAppointmentId(1);
        history.setMessageType(1);
        history.setMessageStatus(status);
        history.setStatusCause("");
        history.setSmsBody(body);
        mDb.open();
        mDb.addMessageHistory(history);
        mDb.close();
    }

    @Test
    public void theHistoryFiltersDeletesAndResends() {
        addClient();
        addHistory(1, "sent");
        addHistory(3, "failed");
        addHistory(1, "sent too");
        MessageHistoryActivity history = Robolectric.buildActivity(MessageHistoryActivity.class).setup().get();
        ViewGroup rows = (ViewGroup) history.findViewById(R.id.history_container);
        // All three rows show at first; filter index 1 leaves only the two status-1 rows.
        assertEquals(3, rows.getChildCount());
        ((Spinner) history.findViewById(R.id.filter_items_spinner)).setSelection(1);
        ShadowLooper.idleMainLooper();
        assertEquals(2, rows.getChildCount());

        // A long press selects the row, so the delete button acts on it.
        rows.getChildAt(0).findViewById(R.id.history_item_layout).performLongClick();
        history.findViewById(R.id.delete_button).performClick();
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, rows.getChildCount());
        // The deletion reaches the database: one status-1 row remains there, not only on screen.
        assertEquals(1, history(1));

        ((Spinner) history.findViewById(R.id.filter_items_spinner)).setSelection(3);
        // Filter index 3 lists the failed message alone, as row 0.
        ShadowLooper.idleMainLooper();
        // Tapping the row shows its details dialog.
        rows.getChildAt(0).findViewById(R.id.history_item_layout).performClick();
        ShadowLooper.idleMainLooper();
        DialogFragment details = (DialogFragment) history.getSupportFragmentManager().findFragmentByTag("details_dialog");
        // Resend starts SendManualSMSService with the stored body and removes the failed row from
        // history.
        details.getDialog().findViewById(R.id.send_button).performClick();
        Intent resend = shadowOf(mApp).getNextStartedService();
        assertEquals(SendManualSMSService.class.getName(), resend.getComponent().getClassName());
        assertEquals("failed", resend.getStringExtra(AppConstants.TEMPLATE_BODY));
        assertEquals(0, history(3));
    }

    @Test
    public void aManualSmsFromTheHomeScreenFillsTheChosenTemplate() {
        int clientId = addClient();
        Appointment appointment = new Appointment();
        appointment.setServiceId(1);
        appointment.setAppointmentStatus(1);
        appointment.setAppointmentDate(mMonday.getTimeInMillis());
        // 36,000,000 ms is ten hours, so the status-1 appointment is at 10:00 on the Monday.
        appointment.setAppointmentTime(mMonday.getTimeInMillis() + 36000000L);
        mDb.open();
        int appointmentId = (int) mDb.addAppointment(appointment);
        mDb.addClientAppointments(clientId, appointmentId);
        mDb.close();
        // With the filter on the Monday, the home screen lists this appointment as row 0.
        MainActivity.setFilterDate(mMonday.getTimeInMillis());

        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup rows = (ViewGroup) home.findViewById(R.id.appointments_container);
        // A long press opens the action list; its item 1 then opens the template chooser.
        rows.getChildAt(0).findViewById(R.id.item_layout).performLongClick();
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        ShadowLooper.idleMainLooper();
        AlertDialog chooser = (AlertDialog) ((DialogFragment) home.getSupportFragmentManager()
                .findFragmentByTag("template_dialog")).getDialog();
        ((Spinner) chooser.findViewById(R.id.templates_spinner)).setSelection(1);
        ShadowLooper.idleMainLooper();
        // Template index 1 gives the text checked below.
        chooser.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // peekNextStartedService leaves the intent in place for runStartedService; its date extra
        // carries the appointment's time in milliseconds.
        assertEquals(appointment.getAppointmentTime(), shadowOf(mApp).peekNextStartedService().getLongExtra(AppConstants.APPOINTMENT_DATE, 0));
        runStartedService();
        assertEquals("13800138000", sms().getLastSentMultipartTextMessageParams().getDestinationAddress());
        // The full text uses the user's date-time format and ends with the trial notice.
        assertEquals("亲爱的Ann Lee，你的Consultation已确认为 " + AppController.getInstance().getUserDateTimeFormatter()
                .format(appointment.getAppointmentTime()) + "。谢谢！\n" + mApp.getString(R.string.sms_ad_for_trial_user), sentText());
    }
}
