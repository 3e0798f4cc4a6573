/*
 * Works the services list and its editor. It adds, renames and deletes a service, checks that a
 * service in use and the catch-all row cannot be deleted, and checks that tapping favourite is
 * saved. It also checks that the editor refuses a duration shorter than the booking slot and a
 * name already taken. Each edit goes through the intent the list started, and the editor's result
 * code is fed back to the list so it reloads.
 */
package bradafen.android.appointmentmanager;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import bradafen.android.appointmentmanager.adapters.AppointmentManagerDatabase;
import bradafen.android.appointmentmanager.models.AppConstants;
import bradafen.android.appointmentmanager.models.Appointment;
import bradafen.android.appointmentmanager.models.AppointmentService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ServicesListActivityTest {

    /**
     * This is set by openList() and is used by row() and saveService().
     */
    private ServicesListActivity mList;

    private void openList() {
        // The list is opened with from_calendar set to false.
        mList = Robolectric.buildActivity(ServicesListActivity.class,
                new Intent().putExtra("from_calendar", false)).setup().get();
    }

    /**
     * The row of the list showing the service name, after a layout pass.
     */
    private View row(String name) {
        RecyclerView recycler = (RecyclerView) mList.findViewById(R.id.services_recyclerView);
        // A 4000 px tall layout lets every row be bound, so a missing name means the service is
        // not in the list, and the method returns null.
        TestData.layOut(recycler, 4000);
        for (int i = 0; i < recycler.getChildCount(); i++) {
            View child = recycler.getChildAt(i);
            if (((TextView) child.findViewById(R.id.appointment_service)).getText().toString().equals(name)) {
                return child;
            }
        }
        return null;
    }

    /**
     * Opens the service screen the list started, applies the change and saves.
     */
    private void saveService(Intent started, String name, int durationPosition) {
        // The editor is built from the intent the list started, so it gets the same extras, such
        // as the service id when editing.
        AddEditServiceActivity editor = Robolectric.buildActivity(AddEditServiceActivity.class, started).setup().get();
        ((EditText) editor.findViewById(R.id.service_name)).setText(name);
        ((Spinner) editor.findViewById(R.id.duration_spinner)).setSelection(durationPosition);
        // Idling lets the spinner's selection reach the screen before save is pressed.
        ShadowLooper.idleMainLooper();
        editor.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));
        assertTrue(editor.isFinishing());
        // The list only refreshes when it receives the editor's result.
        shadowOf(mList).receiveResult(started, shadowOf(editor).getResultCode(), null);
    }

    @Test
    public void addsEditsAndDeletesAService() {
        openList();
        shadowOf(mList).clickMenuItem(R.id.action_add_new);
        // Spinner position 2 is shown on the row as "2 hrs service".
        saveService(shadowOf(mList).getNextStartedActivityForResult().intent, "Massage", 2);
        View added = row("Massage");
        assertEquals("2 hrs service", ((TextView) added.findViewById(R.id.duration)).getText().toString());

        added.findViewById(R.id.edit_button).performClick();
        Intent edit = shadowOf(mList).getNextStartedActivityForResult().intent;
        // Editing passes the id of an existing service, which is always above zero.
        assertTrue(edit.getIntExtra(AppConstants.SERVICE_ID, 0) > 0);
        saveService(edit, "Deep massage", 1);
        // After the rename, no row shows the old name.
        assertNull(row("Massage"));

        row("Deep massage").findViewById(R.id.delete_button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertNull(row("Deep massage"));
    }

    @Test
    public void aServiceInUseCantBeDeletedAndFavouritesAreSaved() {
        // Books one appointment on service 2, which the list shows as "Meeting".
        AppointmentManagerDatabase db = AppController.getInstance().getDbAdapter().open();
        Appointment appointment = new Appointment();
        appointment.setServiceId(2);
        db.addAppointment(appointment);
        db.close();
        openList();

        assertEquals(View.GONE, row("Meeting").findViewById(R.id.delete_button).getVisibility());
        assertEquals(View.VISIBLE, row("Consultation").findViewById(R.id.delete_button).getVisibility());
        // The row named "\nOther\n", line breaks included, also has no delete button.
        assertEquals(View.GONE, row("\nOther\n").findViewById(R.id.delete_button).getVisibility());

        row("Consultation").findViewById(R.id.fav_button).performClick();
        db.open();
        for (AppointmentService service : db.getAllServices()) {
            // After one tap, only Consultation reads 0 and every other service reads 1.
            assertEquals(service.getServiceName().equals("Consultation") ? 0 : 1, service.getIsFavourite());
        }
        db.close();
    }

    @Test
    public void aDurationShorterThanTheSlotIsRefused() {
        // Sets a 30 minute booking slot for the editor to compare durations with.
        AppController.getInstance().getPrefsManager().edit().putInt(AppConstants.SLOT_DURATION, 30).commit();
        // There is no intent, so the editor is adding a new service.
        AddEditServiceActivity editor = Robolectric.buildActivity(AddEditServiceActivity.class).setup().get();
        ((EditText) editor.findViewById(R.id.service_name)).setText("Nails");
        editor.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));
        // With the default duration the save is refused, so the result stays RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(editor).getResultCode());
        ((EditText) editor.findViewById(R.id.service_name)).setText("Consultation");
        ((Spinner) editor.findViewById(R.id.duration_spinner)).setSelection(1);
        ShadowLooper.idleMainLooper();
        editor.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));
        // The name of an existing service is refused.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(editor).getResultCode());
    }
}
