/*
 * Walks the booking flows end to end under Robolectric, from the home screen through the service
 * list, slot pickers and client list to the appointment form. It then edits, completes, cancels
 * and repeats appointments, and filters the home list by period or by date range. Fixtures are
 * written straight into the shared database by addClient and addAppointment, on the Monday chosen
 * in setUp. Results are read back through database cursors or the screens' views. Each activity is
 * built from the intent the previous screen started, and where a screen waits for a result, the
 * test hands it over with receiveResult.
 */
package bradafen.android.appointmentmanager;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import bradafen.android.appointmentmanager.adapters.AppointmentManagerDatabase;
import bradafen.android.appointmentmanager.models.AppConstants;
import bradafen.android.appointmentmanager.models.Appointment;
import bradafen.android.appointmentmanager.models.Client;
import bradafen.android.appointmentmanager.models.Utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BookingTest {

    /**
     * Shared database adapter from AppController. Each helper opens it before a call and closes it
     * after, except appointment, which leaves it open for the caller.
     */
    private AppointmentManagerDatabase mDb;
    /**
     * The booking day for every test, taken from TestData.nextMonday; helpers clone it rather than
     * change it.
     */
    private Calendar mMonday;

    @Before
    public void setUp() {
        mDb = AppController.getInstance().getDbAdapter();
        mMonday = TestData.nextMonday();
        // MainActivity keeps its filter date and its flags in static fields, which outlive any one
        // activity, so each test sets them to known values first.
        MainActivity.setFilterDate(mMonday.getTimeInMillis());
        MainActivity.sIsReloadContents = false;
        MainActivity.mIsAddedNewAppointment = false;
    }

    /**
     * Returns day at the given hour, keeping its date, minutes, seconds and milliseconds. The
     * clone leaves the caller's Calendar unchanged. For example, if mMonday's other time fields
     * are zero, at(mMonday, 14) is that Monday at 14:00.
     */
    private long at(Calendar day, int hour) {
        Calendar time = (Calendar) day.clone();
        time.set(Calendar.HOUR_OF_DAY, hour);
        return time.getTimeInMillis();
    }

    private int addClient(String firstName) {
        Client client = new Client();
        client.setFirstName(firstName);
        client.setLastName("Lee");
        // Derives a distinct mobile number from the name. hashCode modulo 1000000 lies between
        // -999999 and 999999, so abs makes it non-negative. Ann hashes to 65985, giving
        // 13800065985, and Bob hashes to 66965, giving 13800066965.
        client.setMobileNumber(String.valueOf(13800000000L + Math.abs(firstName.hashCode() % 1000000)));
        mDb.open();
        // The new row id comes back as a long and is narrowed to int for intent extras and cursor
        // comparisons.
        int id = (int) mDb.addClient(client);
        mDb.close();
        return id;
    }

    /**
     * An appointment of the consultation service on the given day and hour, for a client.
     */
    private int addAppointment(Calendar day, int hour, int clientId) {
        Appointment appointment = new Appointment();
        appointment.setServiceId(1);
        appointment.setAppointmentStatus(1);
        // The date is normalized on a clone, so nothing the normalizing call does to its argument
        // reaches the caller's day. The time takes the hour from at.
        appointment.setAppointmentDate(Utilities.getNormalizedDate((Calendar) day.clone()).getTimeInMillis());
        appointment.setAppointmentTime(at(day, hour));
        appointment.setBillAmount("0");
        appointment.setReceivedAmount("0");
        mDb.open();
        int id = (int) mDb.addAppointment(appointment);
        // The appointment is linked to the client in a separate call; getClientsByAppointment
        // later reads this link.
        mDb.addClientAppointments(clientId, id);
        mDb.close();
        return id;
    }

    /**
     * Opens the database and returns the cursor moved to its first row; the caller must close both
     * the cursor and mDb.
     */
    private Cursor appointment(int id) {
        mDb.open();
        Cursor cursor = mDb.getAppointmentById(id);
        cursor.moveToFirst();
        return cursor;
    }

    private PickAppointmentSlotActivity slotPicker(Intent intent) {
        return Robolectric.buildActivity(PickAppointmentSlotActivity.class, intent).setup().get();
    }

    /**
     * The extras a slot picker needs: service id 1, named Consultation, lasting 60 minutes, on the
     * given day in millis.
     */
    private Intent slotPickerIntent(Calendar day) {
        return new Intent().putExtra(AppConstants.SERVICE_ID, 1).putExtra(AppConstants.SERVICE_NAME, "Consultation")
                .putExtra(AppConstants.SERVICE_DURATION, 60).putExtra(AppConstants.APPOINTMENT_DATE, day.getTimeInMillis());
    }

    /**
     * The slots offered by a picker: those shown as open.
     */
    private List<String> openSlots(Activity picker) {
        // A slot counts as open only when its time text is drawn in black; any other colour counts
        // as taken.
        AdapterView<?> grid = (AdapterView<?>) picker.findViewById(R.id.slot_grid_view);
        List<String> open = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // getView with a null convertView builds a fresh cell for each position, so the grid
            // need not be laid out.
            TextView time = (TextView) grid.getAdapter().getView(i, null, (ViewGroup) grid).findViewById(R.id.slot_time);
            if (time.getCurrentTextColor() == Color.BLACK) {
                open.add(time.getText().toString());
            }
        }
        return open;
    }

    private void tapSlot(Activity picker, String time) {
        AdapterView<?> grid = (AdapterView<?>) picker.findViewById(R.id.slot_grid_view);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            View cell = grid.getAdapter().getView(i, null, (ViewGroup) grid);
            if (((TextView) cell.findViewById(R.id.slot_time)).getText().toString().equals(time)) {
                // performItemClick fires the grid's item click listener with the cell and its
                // position, as a tap would.
                grid.performItemClick(cell, i, 0);
                return;
            }
        }
        // Fails the test when no cell shows the wanted time text.
        throw new AssertionError("No slot " + time);
    }

    private List<String> homeRows(MainActivity main) {
        ViewGroup container = (ViewGroup) main.findViewById(R.id.appointments_container);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < container.getChildCount(); i++) {
            View row = container.getChildAt(i);
            // Each row reads as the client's name, a space, then the time text.
            rows.add(((TextView) row.findViewById(R.id.customer_name)).getText() + " "
                    + ((TextView) row.findViewById(R.id.from_time)).getText());
        }
        return rows;
    }

    @Test
    public void booksFromTheHomeScreenOnAFreeSlot() {
        addClient("Ann");
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        // The new appointment button is expected to start the service list with the from_calendar
        // flag set.
        home.get().findViewById(R.id.new_appointment_button).performClick();
        Intent toServices = shadowOf(home.get()).getNextStartedActivity();
        assertTrue(toServices.getBooleanExtra("from_calendar", false));

        ActivityController<ServicesListActivity> services = Robolectric.buildActivity(ServicesListActivity.class, toServices).setup();
        RecyclerView recycler = (RecyclerView) services.get().findViewById(R.id.services_recyclerView);
        // TestData.layOut is called with 2000 so the RecyclerView has child views to click; their
        // positions follow the order given in the comment below.
        TestData.layOut(recycler, 2000);
        // Newest first: Meeting, Consultation, Other.
        recycler.getChildAt(1).performClick();
        PickAppointmentSlotActivity picker = slotPicker(shadowOf(services.get()).getNextStartedActivity());
        // With the 60-minute consultation on a Monday with no bookings, the picker is expected to
        // offer 9 open slots.
        assertEquals(9, openSlots(picker).size());

        tapSlot(picker, "10:00 AM");
        // Tapping a slot finishes the picker and starts the client list, where the single client
        // is at position 0.
        assertTrue(picker.isFinishing());
        ActivityController<ClientsListActivity> clients = Robolectric.buildActivity(ClientsListActivity.class,
                shadowOf(picker).getNextStartedActivity()).setup();
        ((ListView) clients.get().findViewById(R.id.clients_listview)).performItemClick(null, 0, 0);

        AddEditAppointmentActivity form = Robolectric.buildActivity(AddEditAppointmentActivity.class,
                shadowOf(clients.get()).getNextStartedActivity()).setup().get();
        form.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));
        assertTrue(form.isFinishing());

        // Going back, the pickers close themselves and the home screen shows the booking.
        clients.pause().resume();
        services.pause().resume();
        assertTrue(clients.get().isFinishing());
        assertTrue(services.get().isFinishing());
        home.pause().resume();
        List<String> rows = homeRows(home.get());
        assertEquals(1, rows.size());
        // The row ends with the time span, whose end is the start plus the 60-minute duration:
        // 10:00 AM becomes 10:00 AM - 11:00 AM.
        assertTrue(rows.get(0), rows.get(0).startsWith("Ann Lee "));
        assertTrue(rows.get(0), rows.get(0).endsWith("10:00 AM - 11:00 AM"));
        // setUp cleared this flag, and it is expected to stay clear after the home screen shows
        // the new booking.
        assertFalse(MainActivity.sIsReloadContents);

        // A new booking is pending, so at the booking limit of one its slot is taken.
        ViewGroup container = (ViewGroup) home.get().findViewById(R.id.appointments_container);
        assertEquals(home.get().getString(R.string.label_pending),
                ((TextView) container.getChildAt(0).findViewById(R.id.appointment_status)).getText().toString());
        assertFalse(openSlots(slotPicker(slotPickerIntent(mMonday))).contains("10:00 AM"));
    }

    @Test
    public void otherServicePicksAStartAndAnEndSlot() {
        addClient("Ann");
        ServicesListActivity services = Robolectric.buildActivity(ServicesListActivity.class, new Intent()
                .putExtra("from_calendar", true).putExtra(AppConstants.APPOINTMENT_DATE, mMonday.getTimeInMillis())).setup().get();
        RecyclerView recycler = (RecyclerView) services.findViewById(R.id.services_recyclerView);
        TestData.layOut(recycler, 2000);
        // Child 2 is the Other service, which takes a start slot and then an end slot instead of
        // one fixed-length slot.
        recycler.getChildAt(2).performClick();
        PickStartTimeSlotActivity start = Robolectric.buildActivity(PickStartTimeSlotActivity.class,
                shadowOf(services).getNextStartedActivity()).setup().get();
        tapSlot(start, "10:00 AM");
        PickEndTimeSlotActivity end = Robolectric.buildActivity(PickEndTimeSlotActivity.class,
                shadowOf(start).getNextStartedActivity()).setup().get();
        // Picking 10:00 AM to 12:00 PM gives a stored duration of 120 minutes, checked below along
        // with the start time.
        tapSlot(end, "12:00 PM");
        ClientsListActivity clients = Robolectric.buildActivity(ClientsListActivity.class,
                shadowOf(end).getNextStartedActivity()).setup().get();
        ((ListView) clients.findViewById(R.id.clients_listview)).performItemClick(null, 0, 0);
        AddEditAppointmentActivity form = Robolectric.buildActivity(AddEditAppointmentActivity.class,
                shadowOf(clients).getNextStartedActivity()).setup().get();
        form.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));

        mDb.open();
        // Only the first row is read, since this Monday holds the one appointment just saved.
        Cursor cursor = mDb.getFilteredAppointments(mMonday.getTimeInMillis(), 0, 0);
        cursor.moveToFirst();
        assertEquals(at(mMonday, 10), cursor.getLong(cursor.getColumnIndex("appointmentTime")));
        assertEquals(120, cursor.getInt(cursor.getColumnIndex("otherServiceDuration")));
        // The label stored for this service is the label_other string resource.
        assertEquals(form.getString(R.string.label_other), cursor.getString(cursor.getColumnIndex("otherServiceLabel")));
        cursor.close();
        mDb.close();
    }

    @Test
    public void aSlotAtTheBookingLimitIsNotOffered() {
        // One booking at 10:00 already fills the slot under the default limit, and raising
        // BOOKING_LIMIT_PER_SLOT to 2 reopens it. commit writes the preference before the next
        // picker reads it.
        addAppointment(mMonday, 10, addClient("Ann"));
        assertFalse(openSlots(slotPicker(slotPickerIntent(mMonday))).contains("10:00 AM"));
        AppController.getInstance().getPrefsManager().edit().putInt(AppConstants.BOOKING_LIMIT_PER_SLOT, 2).commit();
        assertTrue(openSlots(slotPicker(slotPickerIntent(mMonday))).contains("10:00 AM"));
    }

    @Test
    public void editsTheTimeOfAnAppointment() {
        int id = addAppointment(mMonday, 10, addClient("Ann"));
        AddEditAppointmentActivity form = Robolectric.buildActivity(AddEditAppointmentActivity.class,
                new Intent().putExtra(AppConstants.APPOINTMENT_ID, id)).setup().get();
        form.findViewById(R.id.appointment_time).performClick();
        Intent toPicker = shadowOf(form).getNextStartedActivityForResult().intent;
        // The time field opens the slot picker for a result, tagged with the APPOINTMENT starter
        // screen.
        assertEquals("APPOINTMENT", toPicker.getStringExtra(AppConstants.STARTER_SCREEN));

        PickAppointmentSlotActivity picker = slotPicker(toPicker);
        tapSlot(picker, "02:00 PM");
        // The picker's result code and intent are passed back by hand, because separately built
        // activities do not receive each other's results.
        shadowOf(form).receiveResult(toPicker, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        form.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));

        Cursor cursor = appointment(id);
        // The new time is 14:00 on the same Monday, matching the 02:00 PM cell.
        assertEquals(at(mMonday, 14), cursor.getLong(cursor.getColumnIndex("appointmentTime")));
        cursor.close();
        mDb.close();
    }

    @Test
    public void changesTheServiceAndClientOfAnAppointment() {
        int id = addAppointment(mMonday, 10, addClient("Ann"));
        int bob = addClient("Bob");
        AddEditAppointmentActivity form = Robolectric.buildActivity(AddEditAppointmentActivity.class,
                new Intent().putExtra(AppConstants.APPOINTMENT_ID, id)).setup().get();

        form.findViewById(R.id.appointment_service).performClick();
        Intent toServices = shadowOf(form).getNextStartedActivityForResult().intent;
        ServicesListActivity services = Robolectric.buildActivity(ServicesListActivity.class, toServices).setup().get();
        RecyclerView recycler = (RecyclerView) services.findViewById(R.id.services_recyclerView);
        TestData.layOut(recycler, 2000);
        // Child 0 is Meeting, the newest service.
        recycler.getChildAt(0).performClick();
        Intent toPicker = shadowOf(services).getNextStartedActivityForResult().intent;
        PickAppointmentSlotActivity picker = slotPicker(toPicker);
        tapSlot(picker, "03:00 PM");
        // Results pass back in the order the screens were opened: first from the picker to the
        // service list, then from the service list to the form. The form therefore gets the
        // service's result only after the service list has received the new slot.
        shadowOf(services).receiveResult(toPicker, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        shadowOf(form).receiveResult(toServices, shadowOf(services).getResultCode(), shadowOf(services).getResultIntent());

        form.findViewById(R.id.customer_name).performClick();
        Intent toClients = shadowOf(form).getNextStartedActivityForResult().intent;
        ClientsListActivity clients = Robolectric.buildActivity(ClientsListActivity.class, toClients).setup().get();
        ((ListView) clients.findViewById(R.id.clients_listview)).performItemClick(null, 1, 0);
        shadowOf(form).receiveResult(toClients, shadowOf(clients).getResultCode(), shadowOf(clients).getResultIntent());
        form.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));

        Cursor cursor = appointment(id);
        assertEquals("Meeting", cursor.getString(cursor.getColumnIndex("serviceName")));
        // The saved appointment is expected to name Meeting, start at 15:00 and be linked to the
        // second client instead of the first.
        assertEquals(at(mMonday, 15), cursor.getLong(cursor.getColumnIndex("appointmentTime")));
        cursor.close();
        Cursor client = mDb.getClientsByAppointment(id);
        client.moveToFirst();
        assertEquals(bob, client.getInt(client.getColumnIndex("clientId")));
        client.close();
        mDb.close();
    }

    @Test
    public void completesAndCancelsAppointments() {
        int client = addClient("Ann");
        int first = addAppointment(mMonday, 10, client);
        int second = addAppointment(mMonday, 12, client);

        AddEditAppointmentActivity form = Robolectric.buildActivity(AddEditAppointmentActivity.class,
                new Intent().putExtra(AppConstants.APPOINTMENT_ID, first).putExtra(AppConstants.STARTED_FOR_COMPLETE, true)).setup().get();
        ((EditText) form.findViewById(R.id.bill_amount)).setText("80");
        form.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));
        Cursor cursor = appointment(first);
        assertEquals(2, cursor.getInt(cursor.getColumnIndex("status")));
        assertEquals("80", cursor.getString(cursor.getColumnIndex("billAmount")));
        cursor.close();
        mDb.close();

        form = Robolectric.buildActivity(AddEditAppointmentActivity.class,
                new Intent().putExtra(AppConstants.APPOINTMENT_ID, second)).setup().get();
        ((RadioGroup) form.findViewById(R.id.status_radio_group)).check(R.id.cancel);
        form.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));
        cursor = appointment(second);
        assertEquals(3, cursor.getInt(cursor.getColumnIndex("status")));
        cursor.close();
        mDb.close();
    }

    /**
     * A new appointment form for the Monday 10:00 consultation of a new client.
     */
    private AddEditAppointmentActivity newAppointmentForm() {
        // Unlike the picker intent, this form takes the date as text in the day date format, and
        // the time as the text 10:00 AM.
        Intent intent = new Intent().putExtra(AppConstants.SERVICE_ID, 1).putExtra(AppConstants.SERVICE_NAME, "Consultation")
                .putExtra(AppConstants.SERVICE_DURATION, 60).putExtra(AppConstants.CLIENT_ID, addClient("Ann"))
                .putExtra(AppConstants.APPOINTMENT_DATE, AppController.getInstance().getDayDateFormatter().format(mMonday.getTime()))
                .putExtra(AppConstants.APPOINTMENT_TIME, "10:00 AM");
        return Robolectric.buildActivity(AddEditAppointmentActivity.class, intent).setup().get();
    }

    @Test
    public void repeatsCreateTheSeriesForASubscriber() {
        TestData.subscribe();
        List<Runnable> searches = new ArrayList<>();
        // AsyncTasks submitted from here on are only queued in searches, not run, so the test
        // decides when the date searches finish.
        ShadowPausedAsyncTask.overrideExecutor(searches::add);
        AddEditAppointmentActivity form = newAppointmentForm();
        form.findViewById(R.id.repeat_check).performClick();
        ((Spinner) form.findViewById(R.id.repeat_count_spinner)).setSelection(2);
        ShadowLooper.idleMainLooper();
        // Daily is changed to weekly before the daily dates are found: only the weekly ones show.
        ((Spinner) form.findViewById(R.id.repeat_criteria_spinner)).setSelection(1);
        ShadowLooper.idleMainLooper();
        ((Spinner) form.findViewById(R.id.repeat_criteria_spinner)).setSelection(2);
        ShadowLooper.idleMainLooper();
        // Runs every queued search, stale and current, then idles so their results reach the form;
        // only two repeat rows may remain.
        searches.forEach(Runnable::run);
        ShadowLooper.idleMainLooper();
        ViewGroup repeats = (ViewGroup) form.findViewById(R.id.repeat_dates_container);
        assertEquals(2, repeats.getChildCount());
        form.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));

        mDb.open();
        // Weeks 0 to 2 are the original booking and its two weekly repeats, each expected alone on
        // its day at 10:00.
        for (int week = 0; week <= 2; week++) {
            Calendar day = (Calendar) mMonday.clone();
            day.add(Calendar.DATE, 7 * week);
            Cursor cursor = mDb.getFilteredAppointments(day.getTimeInMillis(), 0, 0);
            assertEquals(1, cursor.getCount());
            cursor.moveToFirst();
            assertEquals(at(day, 10), cursor.getLong(cursor.getColumnIndex("appointmentTime")));
            cursor.close();
        }
        mDb.close();
    }

    @Test
    public void repeatsAskANonSubscriberToSubscribe() {
        AddEditAppointmentActivity form = newAppointmentForm();
        form.findViewById(R.id.repeat_check).performClick();
        ShadowLooper.idleMainLooper();
        // Without a subscription, the repeat box is unchecked again and the sub_dialog fragment is
        // shown.
        assertFalse(((CheckBox) form.findViewById(R.id.repeat_check)).isChecked());
        assertNotNull(form.getSupportFragmentManager().findFragmentByTag("sub_dialog"));
    }

    @Test
    public void filtersAndRangesShowTheirAppointments() {
        int client = addClient("Ann");
        // Four bookings at 10:00, on Monday, Wednesday, the next Monday and a month later,
        // separate the day, week and month filters.
        Calendar wednesday = (Calendar) mMonday.clone();
        wednesday.add(Calendar.DATE, 2);
        Calendar nextWeek = (Calendar) mMonday.clone();
        nextWeek.add(Calendar.DATE, 7);
        Calendar nextMonth = (Calendar) mMonday.clone();
        nextMonth.add(Calendar.MONTH, 1);
        addAppointment(mMonday, 10, client);
        addAppointment(wednesday, 10, client);
        addAppointment(nextWeek, 10, client);
        addAppointment(nextMonth, 10, client);

        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        Spinner filter = (Spinner) home.findViewById(R.id.filter_spinner);
        // The default filter shows only the Monday booking; position 1 also shows Wednesday.
        assertEquals(1, homeRows(home).size());
        filter.setSelection(1);
        ShadowLooper.idleMainLooper();
        assertEquals(2, homeRows(home).size());
        filter.setSelection(2);
        ShadowLooper.idleMainLooper();
        // The month count is computed because Wednesday and next week can fall in the following
        // month. For example, if Monday is the 27th of a 31-day month, Wednesday is the 29th and
        // next week is the 3rd, so two rows show.
        int sameMonth = 0;
        for (Calendar day : new Calendar[]{mMonday, wednesday, nextWeek}) {
            sameMonth += day.get(Calendar.MONTH) == mMonday.get(Calendar.MONTH) ? 1 : 0;
        }
        assertEquals(sameMonth, homeRows(home).size());
        // Choosing the monthly filter is expected to store FILTER_MONTHLY under
        // KEY_CURRENT_FILTER.
        assertEquals(AppConstants.FILTER_MONTHLY, AppController.getInstance().getPrefsManager()
                .getString(AppConstants.KEY_CURRENT_FILTER, ""));

        // The range runs from Wednesday 15:00 to the next month's day at 08:00, yet 3 rows are
        // expected: Wednesday, next week and next month. So 10:00 bookings on the end days are
        // kept despite the range's hours.
        home.onSetDateRage(at(wednesday, 15), at(nextMonth, 8));
        assertEquals(3, homeRows(home).size());
        // A range of two zeros returns the list to the monthly filter's rows.
        home.onSetDateRage(0, 0);
        assertEquals(sameMonth, homeRows(home).size());
    }

    @Test
    public void theDateRangeRefusesAStartAfterItsEnd() {
        addAppointment(mMonday, 10, addClient("Ann"));
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        home.onOptionsItemSelected(new RoboMenuItem(R.id.action_date_range));
        ShadowLooper.idleMainLooper();
        // The date range dialog is the latest dialog shown; its date picker and From text are
        // found inside it.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        DatePicker picker = (DatePicker) dialog.findViewById(R.id.date_picker);
        TextView from = (TextView) dialog.findViewById(R.id.from_date);
        String fromText = from.getText().toString();

        // The picker starts on the From date; the To date is a month ahead.
        Calendar pick = Calendar.getInstance();
        pick.add(Calendar.MONTH, 2);
        picker.updateDate(pick.get(Calendar.YEAR), pick.get(Calendar.MONTH), pick.get(Calendar.DATE));
        // A From date two months ahead, after the To date, is refused with the alert_start_date
        // toast, and the From text keeps its old value.
        assertEquals(home.getString(R.string.alert_start_date), ShadowToast.getTextOfLatestToast());
        assertEquals(fromText, from.getText().toString());

        Calendar tuesday = (Calendar) mMonday.clone();
        tuesday.add(Calendar.DATE, 1);
        picker.updateDate(tuesday.get(Calendar.YEAR), tuesday.get(Calendar.MONTH), tuesday.get(Calendar.DATE));
        // Tuesday comes before the To date, so it is accepted and shown in the user date format.
        assertEquals(AppController.getInstance().getUserDateFormatter().format(tuesday.getTime()), from.getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // With the range starting on Tuesday, the Monday booking falls outside it and no rows
        // show.
        assertEquals(0, homeRows(home).size());
    }
}
