/*
 * Robolectric tests of the app's database adapter, which is opened through the app controller
 * before each test and closed after it. One test checks the rows present on first open: three
 * services with "Other" last, seven weekday rows with Monday at status 1 and Sunday at 0, and six
 * SMS templates that can each be found by their title. The other test stores an appointment three
 * days ahead and reads it back by its date. It then checks that the following day returns nothing.
 */
package bradafen.android.appointmentmanager.adapters;

import android.database.Cursor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Calendar;

import bradafen.android.appointmentmanager.AppController;
import bradafen.android.appointmentmanager.R;
import bradafen.android.appointmentmanager.models.Appointment;
import bradafen.android.appointmentmanager.models.AppointmentService;
import bradafen.android.appointmentmanager.models.SMSTemplate;
import bradafen.android.appointmentmanager.models.Utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AppointmentManagerDatabaseTest {

    /**
     * Set in open() and closed in close(), so each test works on an open adapter and releases it
     * afterwards.
     */
    private AppointmentManagerDatabase mDb;

    @Before
    public void open() {
        // The open() call returns the adapter itself, so the chained call both opens the
        // connection and stores the handle.
        mDb = AppController.getInstance().getDbAdapter().open();
    }

    @After
    public void close() {
        mDb.close();
    }

    @Test
    public void firstOpenCreatesSchemaAndSeedRows() {
        ArrayList<AppointmentService> services = mDb.getAllServices();
        assertEquals(3, services.size());
        // "Other" comes after the real services.
        assertEquals("Other", services.get(2).getServiceName());
        // Seven rows are expected, one per day of the week.
        assertEquals(7, mDb.getAllWeekDaysSettings(60, Calendar.MONDAY).size());
        assertEquals(1, mDb.getWeekDayStatus("Monday"));
        assertEquals(0, mDb.getWeekDayStatus("Sunday"));

        ArrayList<SMSTemplate> templates = mDb.getAllSMSTemplates();
        assertEquals(6, templates.size());
        // Every template title the app looks up finds its seeded body.
        int[] titles = {R.string.title_confirmation_sms, R.string.title_reminder_sms, R.string.title_completed_sms,
                R.string.title_cancelled_sms, R.string.title_birthday_sms, R.string.title_anniversary_sms};
        for (int title : titles) {
            // Each title is resolved through the application's string resources, so the lookup key
            // is the resource text, not its id; a length above zero means the seeded body is not
            // empty.
            assertTrue(mDb.getTemplateBody(RuntimeEnvironment.getApplication().getString(title)).length() > 0);
        }
    }

    @Test
    public void readsAnAppointmentBackByItsDate() {
        // The normalized date is midnight of today, so moving three days ahead keeps the
        // appointment in the future. Date and time are stored as separate millisecond values: the
        // date at midnight, and the time at 10:00 on the same day.
        Calendar day = Utilities.getNormalizedDate();
        day.add(Calendar.DATE, 3);
        Calendar time = (Calendar) day.clone();
        time.set(Calendar.HOUR_OF_DAY, 10);
        Appointment appointment = new Appointment();
        appointment.setServiceId(1);
        appointment.setAppointmentStatus(1);
        appointment.setAppointmentDate(day.getTimeInMillis());
        appointment.setAppointmentTime(time.getTimeInMillis());
        appointment.setBillAmount("0");
        appointment.setReceivedAmount("0");
        long id = mDb.addAppointment(appointment);

        Cursor cursor = mDb.getFilteredAppointments(day.getTimeInMillis(), 0, 0);
        assertEquals(1, cursor.getCount());
        cursor.moveToFirst();
        assertEquals(id, cursor.getLong(cursor.getColumnIndex("appointmentId")));
        assertEquals(time.getTimeInMillis(), cursor.getLong(cursor.getColumnIndex("appointmentTime")));
        // Service id 1 comes back as "Consultation", so the cursor carries the service name joined
        // from the seeded services, not just the id.
        assertEquals("Consultation", cursor.getString(cursor.getColumnIndex("serviceName")));
        cursor.close();

        // One day later the filter finds nothing, so it does not return appointments from an
        // earlier day.
        day.add(Calendar.DATE, 1);
        cursor = mDb.getFilteredAppointments(day.getTimeInMillis(), 0, 0);
        assertEquals(0, cursor.getCount());
        cursor.close();
    }
}
