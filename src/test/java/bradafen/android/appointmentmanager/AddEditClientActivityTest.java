/*
 * Drives the client form under Robolectric along two paths: importing a contact from a fake phone
 * book provider, and saving a client whose birthday and anniversary wishes should or should not
 * schedule alarms. The import test registers the provider for the contacts authority, starts the
 * form with the phone book extra and hands the pick result back by hand. The wish tests share
 * saveWithWishes, which fills the form through pickDate and the save menu item and returns the
 * alarm manager shadow, so each test can count what was scheduled.
 */
package bradafen.android.appointmentmanager;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;

import bradafen.android.appointmentmanager.models.AppConstants;
import bradafen.android.appointmentmanager.receivers.EventSMSAlarmReceiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AddEditClientActivityTest {

    /**
     * A phone book with one contact: a name, a number, an e-mail and an address.
     */
    public static class PhoneBook extends TestData.QueryOnlyProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Routes on the URI path. The contact lookup URI has a path beginning /contacts. The
            // standard phone and e-mail data URIs end in phones and emails. Any other path, such
            // as the postal one, gets the address row. The /contacts test comes first, so a
            // contact URI never reaches the suffix checks.
            String path = uri.getPath();
            MatrixCursor cursor;
            if (path.startsWith("/contacts")) {
                cursor = new MatrixCursor(new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME});
                cursor.addRow(new Object[]{"1", "Mei Chen"});
            } else if (path.endsWith("phones")) {
                cursor = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER});
                cursor.addRow(new Object[]{"138 0013 8000"});
            } else if (path.endsWith("emails")) {
                cursor = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Email.DATA});
                cursor.addRow(new Object[]{"mei@example.com"});
            } else {
                String[] columns = {ContactsContract.CommonDataKinds.StructuredPostal.STREET, ContactsContract.CommonDataKinds.StructuredPostal.CITY,
                        ContactsContract.CommonDataKinds.StructuredPostal.REGION, ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE,
                        ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY};
                cursor = new MatrixCursor(columns);
                // Region and country are null, so the form must skip missing address parts. The
                // expected text keeps only street, city and postcode, with a comma and a space
                // between each.
                cursor.addRow(new Object[]{"1 Long Road", "Shanghai", null, "200000", null});
            }
            return cursor;
        }
    }

    /**
     * Reads an EditText's current text by view id; a view of any other type would fail the cast.
     */
    private String text(Activity activity, int id) {
        return ((EditText) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void aContactPickedFromThePhoneBookFillsTheForm() {
        // The provider is registered and read access granted before the activity is built, because
        // with the phone book extra the form has already started its pick by the time setup
        // returns.
        Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        AddEditClientActivity activity = Robolectric.buildActivity(AddEditClientActivity.class,
                new Intent().putExtra("pick_from_phonebook", true)).setup().get();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());

        // Robolectric does not pass results between activities on its own, so the pick result is
        // handed in directly. Its data URI ends in contact id 1, which the provider answers like
        // any /contacts path.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "1")));
        // The display name is expected to be split at its space into first and last name, and the
        // spaced phone number is expected back with its spaces removed.
        assertEquals("Mei", text(activity, R.id.first_name));
        assertEquals("Chen", text(activity, R.id.last_name));
        assertEquals("13800138000", text(activity, R.id.mobile));
        assertEquals("mei@example.com", text(activity, R.id.email));
        assertEquals("1 Long Road, Shanghai, 200000", text(activity, R.id.address));
    }

    private void pickDate(AddEditClientActivity activity, int dateView, int year, int month, int day) {
        activity.findViewById(dateView).performClick();
        // Idling the main looper lets the click's posted work run, so the date picker fragment
        // exists under its tag before it is looked up.
        ShadowLooper.idleMainLooper();
        AddEditClientActivity.DatePickerFragment picker = (AddEditClientActivity.DatePickerFragment)
                activity.getSupportFragmentManager().findFragmentByTag("date_picker");
        // onDateSet is called directly with the dialog's own DatePicker, bypassing the dialog
        // buttons; the month is zero-based as in Calendar.
        picker.onDateSet(((DatePickerDialog) picker.getDialog()).getDatePicker(), year, month, day);
    }

    /**
     * Picks a birthday and an anniversary, asks for wishes and saves; returns the alarms then
     * scheduled.
     */
    private ShadowAlarmManager saveWithWishes(AddEditClientActivity activity) {
        ((EditText) activity.findViewById(R.id.first_name)).setText("Ann");
        pickDate(activity, R.id.birth_date, 1990, Calendar.MARCH, 14);
        pickDate(activity, R.id.anniversary_date, 2015, Calendar.JUNE, 20);
        activity.findViewById(R.id.wish_check).performClick();
        // Idling after the wish box click lets any work it posted finish before the save runs.
        ShadowLooper.idleMainLooper();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));
        return shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
    }

    @Test
    public void wishesAskANonSubscriberToSubscribeAndScheduleNothing() {
        AddEditClientActivity activity = Robolectric.buildActivity(AddEditClientActivity.class).setup().get();
        ShadowAlarmManager alarms = saveWithWishes(activity);
        // Without a subscription, the save is expected to show the subscribe dialog, still finish
        // the form, and leave the alarm list empty.
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("subscribe_dialog"));
        assertTrue(activity.isFinishing());
        assertEquals(0, alarms.getScheduledAlarms().size());
    }

    @Test
    public void wishesOfASubscriberScheduleTheBirthdayAndAnniversaryAlarms() {
        // TestData.subscribe() runs before the activity is built, so the form sees it from its
        // first lifecycle call.
        TestData.subscribe();
        AddEditClientActivity activity = Robolectric.buildActivity(AddEditClientActivity.class).setup().get();
        ShadowAlarmManager alarms = saveWithWishes(activity);

        assertEquals(2, alarms.getScheduledAlarms().size());
        // The alarm Robolectric reports next is expected to be the birthday at 09:00 on 14 March,
        // with a trigger time later than now.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        Calendar wish = Calendar.getInstance();
        wish.setTimeInMillis(alarm.getTriggerAtMs());
        assertEquals(Calendar.MARCH, wish.get(Calendar.MONTH));
        assertEquals(14, wish.get(Calendar.DAY_OF_MONTH));
        assertEquals(9, wish.get(Calendar.HOUR_OF_DAY));
        assertTrue(alarm.getTriggerAtMs() > System.currentTimeMillis());
        // getSavedIntent recovers the Intent wrapped in the PendingIntent, so its receiver class
        // and extras can be checked.
        Intent intent = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(EventSMSAlarmReceiver.class.getName(), intent.getComponent().getClassName());
        assertEquals(1, intent.getIntExtra(AppConstants.CLIENT_EVENT_ID, 0));
        // Summing the event id extras checks that ids 1 and 2 are both present without depending
        // on which alarm comes first. A missing extra adds 0 and breaks the total of 3.
        int events = 0;
        for (ShadowAlarmManager.ScheduledAlarm each : alarms.getScheduledAlarms()) {
            events += shadowOf(each.operation).getSavedIntent().getIntExtra(AppConstants.CLIENT_EVENT_ID, 0);
        }
        assertEquals(1 + 2, events);

        // Editing only the note of that first client keeps both wishes.
        AddEditClientActivity edit = Robolectric.buildActivity(AddEditClientActivity.class,
                new Intent().putExtra(AppConstants.CLIENT_ID, 1)).setup().get();
        ((EditText) edit.findViewById(R.id.note)).setText("Prefers mornings");
        // The count is read again on the shadow taken before the edit. A count of 2 therefore
        // means the edit neither added copies nor removed the earlier alarms.
        edit.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));
        assertEquals(2, alarms.getScheduledAlarms().size());
    }
}
