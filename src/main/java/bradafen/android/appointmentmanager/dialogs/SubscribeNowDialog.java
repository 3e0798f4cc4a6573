package bradafen.android.appointmentmanager.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import bradafen.android.appointmentmanager.R;
import bradafen.android.appointmentmanager.models.AppConstants;

/**
 * Confirmation dialog offering the yearly pack. The host activity must implement
 * SubscribeListener, or attaching the fragment throws.
 */
public class SubscribeNowDialog extends DialogFragment {

    public SubscribeListener subscribeListener;

    /**
     * This runs before onCreateDialog, so the listener is set before either button can be tapped.
     * The cast failure is rethrown with the activity's name so the crash shows which host lacks
     * the interface.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the SubscribeListener so we can send events to the host
            subscribeListener = (SubscribeListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString()
                    + " must implement SubscribeListener");
        }
    }

    /* The activity that creates an instance of this dialog fragment must
 * implement this interface in order to receive event callbacks. */
    public interface SubscribeListener {
        void onTapSubscribeNow();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(R.string.title_subscribe_now);

        // The currency code, a space, then the double's string form, for example "CNY 169.99".
        String pricePack =   AppConstants.PAYSSION_PAYMENT_CURRENCY + " " + AppConstants.PAYSSION_YEARLY_PACK_PRICE;
        builder.setMessage(getString(R.string.label_offered_packages,pricePack));

        // Only this button notifies the host. AlertDialog buttons close the dialog themselves
        // after onClick.
        builder.setPositiveButton(R.string.label_subscribe_now, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                // ok and subscribe now response
                subscribeListener.onTapSubscribeNow();
            }
        });

        // The empty listener still shows the button. Tapping it closes the dialog without telling
        // the host.
        builder.setNegativeButton(R.string.label_action_later, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                // cancel and subscribe later response
                // no functional interface required

            }
        });

        // Create the AlertDialog object and return it
        return builder.create();
    }


}
