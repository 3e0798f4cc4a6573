/*
 * Covers the subscription screen. A subscribe dialog on the reports screen leads here, and
 * subscribing first asks for user details. A returned RESULT_OK then starts a user-info service
 * and a payment through PayssionService. Unpaid and paid outcomes are compared through what each
 * one leaves in shared preferences. Because the paid test swaps in a stub billing service through
 * a static setter, the default service is restored after every test.
 */
package bradafen.android.appointmentmanager;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.payssion.android.sdk.PayRequest;
import com.payssion.android.sdk.PayResponse;
import com.payssion.android.sdk.PayssionService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

import bradafen.android.appointmentmanager.models.AppConstants;
import bradafen.android.appointmentmanager.models.Utilities;
import bradafen.android.appointmentmanager.services.SaveUserInfoService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PremiumDetailsActivityTest {

    @After
    public void restoreBilling() {
        // The stub set in the paid test would otherwise stay in place for later tests, which would
        // then all see completed payments.
        PayssionService.setService(new PayssionService());
    }

    /**
     * Taps subscribe and comes back from the details screen with RESULT_OK.
     */
    private PremiumDetailsActivity subscribe() {
        // The screen must start GetUserInfoActivity for a result. Feeding RESULT_OK back with no
        // data is what triggers the payment step.
        PremiumDetailsActivity activity = Robolectric.buildActivity(PremiumDetailsActivity.class).setup().get();
        activity.findViewById(R.id.subscribe_button).performClick();
        Intent details = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(GetUserInfoActivity.class.getName(), details.getComponent().getClassName());
        shadowOf(activity).receiveResult(details, Activity.RESULT_OK, null);
        return activity;
    }

    @Test
    public void subscribeNowOfASubscribeDialogOpensThisScreen() {
        ReportsActivity reports = Robolectric.buildActivity(ReportsActivity.class).setup().get();
        // For a non-subscriber, the reports screen shows the dialog tagged "subscribe_dialog" as
        // soon as it is set up.
        DialogFragment dialog = (DialogFragment) reports.getSupportFragmentManager().findFragmentByTag("subscribe_dialog");
        ((AlertDialog) dialog.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The button's listener posts work to the main looper, so the looper is idled before the
        // started activity is checked.
        ShadowLooper.idleMainLooper();
        assertEquals(PremiumDetailsActivity.class.getName(),
                shadowOf(reports).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void unpaidAnswerRecordsNothing() {
        // With the default billing service, the payment comes back uncompleted.
        PremiumDetailsActivity activity = subscribe();

        // The user-info service is started even when the payment is not completed.
        assertEquals(SaveUserInfoService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
        assertEquals(activity.getString(R.string.alert_payment_not_completed), ShadowToast.getTextOfLatestToast());
        // Nothing is recorded on failure: the paid flag key is absent and the user is not counted
        // as subscribed.
        assertFalse(AppController.getInstance().getPrefsManager().contains(AppConstants.KEY_PAY_PAID));
        assertFalse(Utilities.isUserInSubscription());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void paidAnswerRecordsAYearOfSubscription() {
        // The stub answers every request as completed, with transaction id "T-1".
        PayssionService.setService(new PayssionService() {
            @Override
            protected PayResponse process(PayRequest request) {
                return new PayResponse(request, PayResponse.STATE_COMPLETED, "T-1");
            }
        });
        // The user's name and email are stored before subscribing.
        AppController.getInstance().getPrefsManager().edit()
                .putString(AppConstants.USER_FIRST_NAME, "Ann").putString(AppConstants.USER_EMAIL_ID, "ann@example.com").commit();
        PremiumDetailsActivity activity = subscribe();

        SharedPreferences prefs = AppController.getInstance().getPrefsManager();
        assertTrue(Utilities.isUserInSubscription());
        assertEquals("T-1", prefs.getString(AppConstants.KEY_PAY_TRANSACTION_ID, null));
        assertEquals(AppConstants.PAYSSION_PAYMENT_CURRENCY, prefs.getString(AppConstants.KEY_PAY_CURRENCY, null));
        assertEquals(String.valueOf(AppConstants.PAYSSION_YEARLY_PACK_PRICE), prefs.getString(AppConstants.KEY_PAY_AMOUNT, null));
        // The expiry must be the stored subscription date plus exactly one calendar year. For
        // example, a subscription on 10 March gives an expiry of 10 March the following year.
        Calendar expiry = Calendar.getInstance();
        expiry.setTimeInMillis(prefs.getLong(AppConstants.KEY_PAY_SUBSCRIPTION_DATE, 0));
        expiry.add(Calendar.YEAR, 1);
        assertEquals(expiry.getTimeInMillis(), prefs.getLong(AppConstants.KEY_PAY_EXPIRY_DATE, 0));
        assertTrue(activity.isFinishing());
    }
}
