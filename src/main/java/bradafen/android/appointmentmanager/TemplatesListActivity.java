/*
 * Shows the stored SMS templates in a list and lets the user add, edit or delete them. onCreate
 * loads every template from the shared database adapter into a RecyclerView adapter. Tapping a row
 * or the add menu item opens AddEditTemplateDialog with a template id. Its callback either reloads
 * the list or, when the flag it passes is false, offers SubscribeNowDialog. Deletion goes through
 * the nested ShowDeletionAlert, which reaches the database and list adapter only through the two
 * static fields, so onCreate must have set them before a delete dialog is answered.
 */
package bradafen.android.appointmentmanager;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import java.util.ArrayList;

import bradafen.android.appointmentmanager.adapters.AppointmentManagerDatabase;
import bradafen.android.appointmentmanager.adapters.SMSTemplatesRecyclerAdapter;
import bradafen.android.appointmentmanager.dialogs.AddEditTemplateDialog;
import bradafen.android.appointmentmanager.dialogs.SubscribeNowDialog;
import bradafen.android.appointmentmanager.models.AppConstants;
import bradafen.android.appointmentmanager.models.SMSTemplate;

public class TemplatesListActivity extends AppCompatActivity implements SMSTemplatesRecyclerAdapter.OnTemplateActionListener,
                                                                        AddEditTemplateDialog.AddEditTemplateListener,
                                                                        SubscribeNowDialog.SubscribeListener {

    private RecyclerView mTemplatesRecyclerView;
    /**
     * Static so the static nested ShowDeletionAlert can remove a row; each reload replaces it with
     * a new adapter.
     */
    private static SMSTemplatesRecyclerAdapter mTemplateAdapter;

    /**
     * Also static for ShowDeletionAlert; every use here is wrapped in open and close.
     */
    private static AppointmentManagerDatabase mDbAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_templates_list);
        // Shows the up arrow, whose tap arrives in onOptionsItemSelected as android.R.id.home and
        // finishes the activity.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mTemplatesRecyclerView = (RecyclerView) findViewById(R.id.templates_recyclerView);
        mTemplatesRecyclerView.setLayoutManager(new LinearLayoutManager(this));

        // Must be assigned before populateAllSMSTemplates, which opens it straight away.
        mDbAdapter = AppController.getInstance().getDbAdapter();
        populateAllSMSTemplates();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.add_new_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_add_new) {
            AddEditTemplateDialog templateDialog = new AddEditTemplateDialog();
            Bundle bundle = new Bundle();
            // Passes 0 as the template id, where a tapped row passes that template's own id.
            bundle.putInt(AppConstants.TEMPLATE_ID, 0);
            templateDialog.setArguments(bundle);
            templateDialog.show(getSupportFragmentManager(), "template_dialog");
        } else if (id == android.R.id.home) {
            finish();
        } else {
            return super.onOptionsItemSelected(item);
        }

        // Both handled items report the event as consumed; anything else goes to the superclass.
        return true;
    }

    /**
     * Opens the database only around the query, then installs a new adapter with this activity as
     * its action listener. Calling it again discards the old adapter and its rows.
     */
    private void populateAllSMSTemplates() {
        mDbAdapter.open();
        ArrayList<SMSTemplate> templateList = mDbAdapter.getAllSMSTemplates();
        mDbAdapter.close();

        mTemplateAdapter = new SMSTemplatesRecyclerAdapter(templateList, this);
        mTemplatesRecyclerView.setAdapter(mTemplateAdapter);
    }

    @Override
    public void onTemplateItemTapped(SMSTemplate template) {

        AddEditTemplateDialog templateDialog = new AddEditTemplateDialog();
        Bundle bundle = new Bundle();
        bundle.putInt(AppConstants.TEMPLATE_ID, template.getTemplateId());
        templateDialog.setArguments(bundle);
        templateDialog.show(getSupportFragmentManager(), "template_dialog");
    }

    @Override
    public void onTemplateDeleteButtonTapped(int position, View view, SMSTemplate template) {
        ShowDeletionAlert deleteAlert = new ShowDeletionAlert();

        Bundle bundle = new Bundle();
        // ShowDeletionAlert reads these two keys back, so the names must match there.
        bundle.putInt("templateId", template.getTemplateId());
        bundle.putInt("index", position);
        deleteAlert.setArguments(bundle);

        deleteAlert.show(getSupportFragmentManager(), "delete_alert");
    }

    @Override
    public void onTemplateAddEdit(boolean isPremium) {
        // A true flag only reloads the list from the database; false shows the subscribe dialog
        // and leaves the list as it is.
        if (isPremium) {
            populateAllSMSTemplates();
        } else {
            SubscribeNowDialog subscribeNowDialog = new SubscribeNowDialog();
            subscribeNowDialog.show(getSupportFragmentManager(), "sub_dialog");
        }
    }

    @Override
    public void onTapSubscribeNow() {
        startActivity(new Intent(this, PremiumDetailsActivity.class));
    }

    /**
     * Static nested DialogFragment, so the fragment manager can recreate it from its arguments; it
     * holds no activity reference and works through the static fields.
     */
    public static class ShowDeletionAlert extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage("\n" + getString(R.string.title_delete) + "\n");
            builder.setPositiveButton(R.string.label_yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // The database row is deleted first. The list row is then removed at the
                    // position captured when the delete button was tapped.
                    mDbAdapter.open();
                    mDbAdapter.deleteSMSTemplate(getArguments().getInt("templateId"));
                    mDbAdapter.close();

                    mTemplateAdapter.deleteItem(getArguments().getInt("index"));
                }
            });

            builder.setNegativeButton(R.string.label_no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // User cancelled the dialog
                }
            });

            return builder.create();
        }

    }

}
