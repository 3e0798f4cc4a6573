/*
 * Dialog for creating a new SMS template or editing an existing one. onAttach binds the host
 * activity as the result listener, and onCreateDialog builds the form. When the arguments carry a
 * positive template id, onCreateDialog also fills the form from the database. The Save button is
 * created with no handler; onStart attaches one so that failed validation keeps the dialog open.
 * The tag spinner inserts the chosen tag into the body at the cursor. Results go back through
 * onTemplateAddEdit: true after a successful save, false when the subscription check fails.
 */
package bradafen.android.appointmentmanager.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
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

import java.util.Arrays;
import java.util.List;

import bradafen.android.appointmentmanager.AppController;
import bradafen.android.appointmentmanager.R;
import bradafen.android.appointmentmanager.adapters.AppointmentManagerDatabase;
import bradafen.android.appointmentmanager.adapters.MySpinner;
import bradafen.android.appointmentmanager.models.AppConstants;
import bradafen.android.appointmentmanager.models.SMSTemplate;
import bradafen.android.appointmentmanager.models.Utilities;

public class AddEditTemplateDialog extends DialogFragment implements AdapterView.OnItemSelectedListener {
    private AlertDialog mainDialog;
    private EditText mTemplateTitleEditText, mTemplateBodyEdiText;
    private AppointmentManagerDatabase mDbAdapter;
    private InputMethodManager mInputMethodManager;
    private MySpinner mHashTagSpinner;
    private List<String> mTagList;
    /**
     * Zero means add mode; a positive value means the dialog edits that stored template.
     */
    private int mTemplateId = 0;
    /**
     * Assigned in onAttach, so it is set before any button can be pressed.
     */
    public AddEditTemplateListener addEditTemplateListener;

    public AddEditTemplateDialog() {

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A host that does not implement the listener fails here at once rather than on the first
        // save.
        try {
            addEditTemplateListener = (AddEditTemplateListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement AddEditTemplateListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View rootView = inflater.inflate(R.layout.add_template_layout, null);
        mTemplateTitleEditText = (EditText) rootView.findViewById(R.id.template_name_edittext);
        mTemplateBodyEdiText = (EditText) rootView.findViewById(R.id.template_body_edittext);
        mHashTagSpinner = (MySpinner) rootView.findViewById(R.id.tag_spinner);
        mDbAdapter = AppController.getInstance().getDbAdapter();
        mTagList = Arrays.asList(getResources().getStringArray(R.array.tag_items));
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, mTagList);
        adapter.setDropDownViewResource(android.R.layout.simple_list_item_single_choice);
        mHashTagSpinner.setAdapter(adapter);
        mHashTagSpinner.setOnItemSelectedListener(this);

        builder.setView(rootView);
        mInputMethodManager = AppController.getInstance().getInputManager();
        // Toggles the soft keyboard while the dialog is being built, so the user can type without
        // first opening it.
        mInputMethodManager.toggleSoftInput(InputMethodManager.HIDE_NOT_ALWAYS, InputMethodManager.SHOW_IMPLICIT);
        Bundle bundle = getArguments();
        // Arguments must be set before the dialog is shown; a missing id defaults to 0, which
        // selects add mode.
        mTemplateId = bundle.getInt(AppConstants.TEMPLATE_ID, 0);
        if (mTemplateId > 0) {
            builder.setTitle(R.string.title_edit_template);
            // The database is opened only for this single read and closed again below.
            mDbAdapter.open();
            Cursor cursor = mDbAdapter.getTemplate(mTemplateId);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    mTemplateTitleEditText.setText(cursor.getString(cursor.getColumnIndex("templateTypeName")));
                    mTemplateBodyEdiText.setText(cursor.getString(cursor.getColumnIndex("templateBody")));
                    int systemTemplate = cursor.getInt(cursor.getColumnIndex("systemTemplate"));
                    // A system template keeps its title locked (disabled and dimmed), while its
                    // body stays editable.
                    if (systemTemplate > 0) {
                        mTemplateTitleEditText.setHintTextColor(Color.TRANSPARENT);
                        mTemplateTitleEditText.setEnabled(false);
                        mTemplateTitleEditText.setAlpha(0.8f);
                    }
                }
                // The cursor is closed before the adapter is closed, so no cursor outlives its
                // database connection.
                if (!cursor.isClosed()) {
                    cursor.close();
                }
            }

            mDbAdapter.close();
            mTemplateBodyEdiText.requestFocus();
        } else {
            builder.setTitle(R.string.title_add_template);
        }
        // A null listener here avoids AlertDialog's automatic dismiss; the real handler is
        // installed in onStart.
        builder.setPositiveButton(R.string.label_save_capital, null);
        builder.setNegativeButton(R.string.label_cancel_capital, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
            }
        });

        return builder.create();

    }

    @Override
    public void onStart() {
        super.onStart();
        // The buttons exist only once the dialog has been shown, which is why the handler is
        // attached here and not in onCreateDialog.
        mainDialog = (AlertDialog) getDialog();
        if (mainDialog != null) {
            Button positive = mainDialog.getButton(Dialog.BUTTON_POSITIVE);
            positive.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The title is checked before the body, and text made only of spaces counts as
                    // empty; either failure keeps the dialog open with a toast.
                    if (mTemplateTitleEditText.getText().toString().trim().length() == 0) {
                        mTemplateTitleEditText.requestFocus();
                        Toast.makeText(getActivity(), R.string.alert_enter_template_title, Toast.LENGTH_SHORT).show();
                    } else if (mTemplateBodyEdiText.getText().toString().trim().length() == 0) {
                        mTemplateBodyEdiText.requestFocus();
                        Toast.makeText(getActivity(), R.string.alert_enter_template_body, Toast.LENGTH_SHORT).show();
                    } else {
                        AppController.getInstance().getPrefsManager();
                        // Without a subscription nothing is written; the dialog closes and the
                        // listener receives false.
                        if (Utilities.isUserInSubscription()) {
                            SMSTemplate template = new SMSTemplate();
                            template.setTemplateTitle(mTemplateTitleEditText.getText().toString().trim());
                            template.setTemplateBody(mTemplateBodyEdiText.getText().toString().trim());
                            template.setDateTime(AppController.getInstance().getCurrentDateTime());
                            mDbAdapter.open();
                            int id;
                            // Edit keeps the existing id; a new template starts with its used flag
                            // at 0.
                            if (mTemplateId > 0) {
                                template.setTemplateId(mTemplateId);
                                id = mDbAdapter.editTemplate(template);
                            } else {
                                template.setIsUsed(0);
                                id = (int) mDbAdapter.addTemplate(template);
                            }
                            mDbAdapter.close();
                            // -2 signals that a template with this title already exists
                            if (id == -2) {
                                mTemplateTitleEditText.requestFocus();
                                Toast.makeText(getActivity(), R.string.alert_template_title_exist, Toast.LENGTH_LONG).show();
                            } else if (id > 0) {
                                mainDialog.dismiss();
                                addEditTemplateListener.onTemplateAddEdit(true);
                            }
                        } else {
                            mainDialog.dismiss();
                            addEditTemplateListener.onTemplateAddEdit(false);
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long l) {
        // Position 0 inserts nothing. Any other tag replaces the current selection, or is inserted
        // at the caret when nothing is selected. The min/max handles a backward selection: with
        // start 5 and end 2, the range 2..5 is replaced.
        if (position != 0) {
            mTemplateBodyEdiText.requestFocus();
            int start = mTemplateBodyEdiText.getSelectionStart();
            int end = mTemplateBodyEdiText.getSelectionEnd();
            mTemplateBodyEdiText.getText().replace(Math.min(start, end), Math.max(start, end), mTagList.get(position), 0, mTagList.get(position).length());
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    /**
     * Implemented by the hosting activity to learn whether a save happened.
     */
    public interface AddEditTemplateListener {
        void onTemplateAddEdit(boolean added);
    }
}
