/*
 * Exercises the client list's add, search, edit and import actions, each started from a menu item
 * on the list activity. saveClient fills and saves the form the list started, then hands its
 * result code back. rows reads what the list adapter holds after each step.
 */
package bradafen.android.appointmentmanager;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.util.ArrayList;
import java.util.List;

import bradafen.android.appointmentmanager.models.AppConstants;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ClientsListActivityTest {

    /**
     * Built as a field, so JUnit's new instance per test gives each test a fresh list.
     */
    private final ClientsListActivity mList = Robolectric.buildActivity(ClientsListActivity.class).setup().get();

    private List<String> rows() {
        ListView listView = (ListView) mList.findViewById(R.id.clients_listview);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < listView.getAdapter().getCount(); i++) {
            // Each item's toString is the full name, a newline and the mobile number, which is
            // empty for a client saved without one.
            rows.add(listView.getAdapter().getItem(i).toString());
        }
        return rows;
    }

    /**
     * Fills the client screen the list started and saves it.
     */
    private void saveClient(Intent started, String firstName, String lastName, String mobile) {
        AddEditClientActivity editor = Robolectric.buildActivity(AddEditClientActivity.class, started).setup().get();
        ((EditText) editor.findViewById(R.id.first_name)).setText(firstName);
        ((EditText) editor.findViewById(R.id.last_name)).setText(lastName);
        ((EditText) editor.findViewById(R.id.mobile)).setText(mobile);
        editor.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));
        assertTrue(editor.isFinishing());
        // The result goes back with no data intent; only the form's result code reaches the list.
        shadowOf(mList).receiveResult(started, shadowOf(editor).getResultCode(), null);
    }

    @Test
    public void addsFindsAndEditsClients() {
        shadowOf(mList).clickMenuItem(R.id.action_add_new);
        saveClient(shadowOf(mList).getNextStartedActivityForResult().intent, "Ann", "Lee", "13800138000");
        shadowOf(mList).clickMenuItem(R.id.action_add_new);
        saveClient(shadowOf(mList).getNextStartedActivityForResult().intent, "Bob", "Wu", "");
        assertEquals(2, rows().size());
        assertEquals("Ann Lee\n13800138000", rows().get(0));

        EditText search = (EditText) mList.findViewById(R.id.search_box);
        // Lowercase wu matches the last name Wu, so the search ignores case here.
        search.setText("wu");
        assertEquals(1, rows().size());
        assertEquals("Bob Wu\n", rows().get(0));

        ListView listView = (ListView) mList.findViewById(R.id.clients_listview);
        // Position 0 of the filtered list is its only match, so the edit starts with that client's
        // id.
        listView.performItemClick(null, 0, 0);
        Intent edit = shadowOf(mList).getNextStartedActivityForResult().intent;
        assertTrue(edit.getIntExtra(AppConstants.CLIENT_ID, 0) > 0);
        saveClient(edit, "Bobby", "Wu", "13900139000");
        // Clearing the search brings back both clients, with the edited one second.
        search.setText("");
        assertEquals("Bobby Wu\n13900139000", rows().get(1));
    }

    @Test
    public void importOpensTheClientScreenOnThePhoneBook() {
        // The phone book action opens the client form with pick_from_phonebook set.
        shadowOf(mList).clickMenuItem(R.id.action_phonebook);
        Intent started = shadowOf(mList).getNextStartedActivityForResult().intent;
        assertEquals(AddEditClientActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("pick_from_phonebook", false));
    }
}
