/*
 * Lets the user pick a saved SMS template, adjust its text and hand the final body to the host
 * activity. onCreateDialog loads every template once into mSMSTemplatesList. It then builds a
 * title spinner whose position 0 is a prompt, so spinner position p maps to list index p-1.
 * Choosing a title copies that template's body into the editor, and the tag spinner inserts tags
 * at the cursor. onStart wires the send button to reject an empty body, then dismiss the dialog
 * and pass the text to onTemplateChoosed.
 */
package bradafen.android.appointmentmanager.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import bradafen.android.appointmentmanager.AppController;
import bradafen.android.appointmentmanager.R;
import bradafen.android.appointmentmanager.adapters.AppointmentManagerDatabase;
import bradafen.android.appointmentmanager.adapters.MySpinner;
import bradafen.android.appointmentmanager.models.SMSTemplate;

public class ChooseTemplateDialog extends DialogFragment {
    private AlertDialog mainDialog;
    private EditText mTemplateBodyEdiText;
    private AppointmentManagerDatabase mDbAdapter;
    private InputMethodManager mInputMethodManager;
    public ChooseTemplateListener chooseTemplateListener;
    private MySpinner mTemplateSpinner, mHashTagSpinner;
    /**
     * Its order matches the title spinner's entries, shifted by one for the prompt.
     */
    private ArrayList<SMSTemplate> mSMSTemplatesList;
    private List<String> mTagList;

    public ChooseTemplateDialog() {

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            chooseTemplateListener = (ChooseTemplateListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement ChooseTemplateListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.title_sms_template);
        LayoutInflater inflater = getActivity().getLayoutInflater();

        View rootView = inflater.inflate(R.layout.choose_template_layout, null);
        mTemplateSpinner = (MySpinner) rootView.findViewById(R.id.templates_spinner);
        mHashTagSpinner = (MySpinner) rootView.findViewById(R.id.tag_spinner);
        mTemplateBodyEdiText = (EditText) rootView.findViewById(R.id.template_body_edittext);
        mDbAdapter = AppController.getInstance().getDbAdapter();

        // The adapter is opened only long enough to fetch the list.
        mDbAdapter.open();
        mSMSTemplatesList = mDbAdapter.getAllSMSTemplates();
        mDbAdapter.close();

        ArrayList<String> templateTitles = new ArrayList<>();
        // This prompt occupies position 0, which is what creates the minus-one offset used when a
        // title is selected.
        templateTitles.add(getString(R.string.title_select_template));
        for (SMSTemplate template : mSMSTemplatesList) {
            templateTitles.add(template.getTemplateTitle());
        }
        ArrayAdapter<String> titleAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, templateTitles);
        titleAdapter.setDropDownViewResource(android.R.layout.simple_list_item_single_choice);
        mTemplateSpinner.setAdapter(titleAdapter);

        // Spinner positions index directly into this list, so the adapter and the list must stay
        // in the same order.
        mTagList = Arrays.asList(getResources().getStringArray(R.array.tag_items));
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, mTagList);
        adapter.setDropDownViewResource(android.R.layout.simple_list_item_single_choice);
        mHashTagSpinner.setAdapter(adapter);

        builder.setView(rootView);
        mInputMethodManager = AppController.getInstance().getInputManager();
        mInputMethodManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.SHOW_IMPLICIT);
        // A null listener avoids AlertDialog's automatic dismiss; the checked handler is installed
        // in onStart.
        builder.setPositiveButton(R.string.label_ok_send_sms, null);
        builder.setNegativeButton(R.string.label_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        mTemplateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                // Position 3, for example, reads list index 2. Choosing a title replaces the whole
                // body, discarding any edits, and moves the caret to the end.
                if (position > 0) {
                    SMSTemplate smsTemplate = mSMSTemplatesList.get(position - 1);
                    mTemplateBodyEdiText.setText(smsTemplate.getTemplateBody());
                    mTemplateBodyEdiText.requestFocus();
                    mTemplateBodyEdiText.setSelection(mTemplateBodyEdiText.getText().length());
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        mHashTagSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long l) {
                // Same insertion as in the add/edit dialog. Position 0 is ignored; with start and
                // end both at 7, the tag is inserted at offset 7 and nothing is removed.
                if (position > 0) {
                    mTemplateBodyEdiText.requestFocus();
                    int start = mTemplateBodyEdiText.getSelectionStart();
                    int end = mTemplateBodyEdiText.getSelectionEnd();
                    mTemplateBodyEdiText.getText().replace(Math.min(start, end), Math.max(start, end), mTagList.get(position), 0, mTagList.get(position).length());
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        return builder.create();

    }

    @Override
    public void onStart() {
        super.onStart();
        mainDialog = (AlertDialog) getDialog();
        if (mainDialog != null) {
            // Replacing the button's click handling keeps the dialog open when validation fails.
            Button positive = mainDialog.getButton(Dialog.BUTTON_POSITIVE);
            positive.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mTemplateBodyEdiText.getText().toString().trim().length() == 0) {
                        mTemplateBodyEdiText.requestFocus();
                        Toast.makeText(getActivity(), R.string.alert_enter_template_body, Toast.LENGTH_SHORT).show();
                    } else {
                        mainDialog.dismiss();
                        // The body is sent as typed; trimming is used only to decide whether it is
                        // empty.
                        chooseTemplateListener.onTemplateChoosed(mTemplateBodyEdiText.getText().toString());
                    }
                }
            });
        }
    }

    public interface ChooseTemplateListener {
        void onTemplateChoosed(String templateBody);
    }
}
