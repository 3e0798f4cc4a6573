/*
 * Checks that the user-details form refuses a blank first name and a short QQ number, and accepts
 * the corrected entry. The test submits the same activity several times in a row. Once a
 * submission is accepted, it checks that the activity finishes with RESULT_OK and that the first
 * name is kept in the app's shared preferences.
 */
package bradafen.android.appointmentmanager;

import android.app.Activity;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GetUserInfoActivityTest {

    /**
     * JUnit makes a new test-class instance for each test method, so each test gets a freshly
     * created, started and resumed activity.
     */
    private GetUserInfoActivity mActivity = Robolectric.buildActivity(GetUserInfoActivity.class).setup().get();

    /**
     * Only the first name and QQ number vary; the other three fields get fixed valid values. The
     * final click makes each call one submission attempt against the same activity.
     */
    private void fill(String firstName, String qqNumber) {
        ((EditText) mActivity.findViewById(R.id.edittext_first_name)).setText(firstName);
        ((EditText) mActivity.findViewById(R.id.edittext_last_name)).setText("Lee");
        ((EditText) mActivity.findViewById(R.id.edittext_qq_number)).setText(qqNumber);
        ((EditText) mActivity.findViewById(R.id.edittext_email)).setText("ann@example.com");
        ((EditText) mActivity.findViewById(R.id.edittext_company_name)).setText("Ann's Salon");
        mActivity.findViewById(R.id.button_proceed).performClick();
    }

    @Test
    public void refusesAMissingFirstNameAndAShortQQNumber() {
        // A first name of a single space is refused with the first-name alert.
        fill(" ", "123456");
        assertEquals(mActivity.getString(R.string.alert_first_name), ShadowToast.getTextOfLatestToast());
        // Four QQ digits are refused with the QQ alert, while five are accepted below.
        fill("Ann", "1234");
        assertEquals(mActivity.getString(R.string.alert_enter_qq), ShadowToast.getTextOfLatestToast());
        assertFalse(mActivity.isFinishing());

        fill("Ann", "12345");
        assertTrue(mActivity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(mActivity).getResultCode());
        // The accepted first name is stored in the app's preferences under "user_first_name".
        assertEquals("Ann", AppController.getInstance().getPrefsManager().getString("user_first_name", ""));
    }
}
