/*
 * Shows a notice using a custom layout. Its title and message come from the fragment's arguments
 * under the keys "title" and "message", with resource strings used when a key is missing, and the
 * layout's OK button closes it.
 */
package bradafen.android.appointmentmanager.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import bradafen.android.appointmentmanager.R;

public class UserNoticeDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Translucent_NoTitleBar);

        View rootView = getActivity().getLayoutInflater().inflate(R.layout.user_alert_layout,null);

        // getArguments() is used without a null check, so the fragment must be given an arguments
        // Bundle before it is shown. A missing title key yields the alert title string wrapped in
        // "** " and " **".
        String title = getArguments().getString("title", "** "+getString(R.string.title_alert)+" **");
        String message = getArguments().getString("message", getString(R.string.app_name));

        final TextView userAlertTitle = (TextView) rootView.findViewById(R.id.title);

        TextView mDesc = (TextView) rootView.findViewById(R.id.message);

        Button okButton = (Button) rootView.findViewById(R.id.ok_button);

        userAlertTitle.setText(title);
        mDesc.setText(message);

        okButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The builder gets no buttons of its own, so this listener is what closes the
                // dialog from inside the layout.
                dismiss();

            }
        });

        builder.setView(rootView);

        // Create the AlertDialog object and return it
        return builder.create();
    }
}
