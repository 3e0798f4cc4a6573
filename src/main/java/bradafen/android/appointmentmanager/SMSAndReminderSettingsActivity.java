/*
 * Shows SMS settings: four checkboxes each mirror a boolean preference that defaults to on, and a
 * reminders row opens a dialog. That dialog reports back through onSetReminderOptions, which for a
 * non-premium user opens a subscription dialog; its subscribe action then starts the premium
 * details screen. Checkbox changes are written to shared preferences as soon as they happen.
 */
package bradafen.android.appointmentmanager;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;

import bradafen.android.appointmentmanager.dialogs.SettingsSMSRemindersDialog;
import bradafen.android.appointmentmanager.dialogs.SubscribeNowDialog;

public class SMSAndReminderSettingsActivity extends AppCompatActivity implements View.OnClickListener,
        SettingsSMSRemindersDialog.OnReminderSettingsListener, CompoundButton.OnCheckedChangeListener,
        SubscribeNowDialog.SubscribeListener {

    private SharedPreferences mSharedPrefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_smsand_reminder_settings);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        RelativeLayout settingsSMSReminders = (RelativeLayout) findViewById(R.id.item_reminders_settings);
        settingsSMSReminders.setOnClickListener(this);

        CheckBox checkConfirmationSMS = (CheckBox) findViewById(R.id.confirmation_check);
        CheckBox checkCompletedSMS = (CheckBox) findViewById(R.id.completed_appt_check);
        CheckBox checkCancelledSMS = (CheckBox) findViewById(R.id.cancelled_appt_check);
        CheckBox checkNotificationSMS = (CheckBox) findViewById(R.id.notification_check);
        mSharedPrefs = AppController.getInstance().getPrefsManager();
        // Boxes are only unchecked here, when their stored value is false; a missing key reads as
        // true and leaves the box as the layout defines it.
        if(!mSharedPrefs.getBoolean("is_confirmation_sms_on", true)){
            checkConfirmationSMS.setChecked(false);
        }
        if(!mSharedPrefs.getBoolean("is_completed_sms_on", true)){
            checkCompletedSMS.setChecked(false);
        }
        if(!mSharedPrefs.getBoolean("is_cancelled_sms_on", true)){
            checkCancelledSMS.setChecked(false);
        }
        if(!mSharedPrefs.getBoolean("is_sms_notification_on", true)){
            checkNotificationSMS.setChecked(false);
        }
        // Listeners are attached after the initial state is set, so the setChecked calls above do
        // not write the values straight back.
        checkConfirmationSMS.setOnCheckedChangeListener(this);
        checkCompletedSMS.setOnCheckedChangeListener(this);
        checkCancelledSMS.setOnCheckedChangeListener(this);
        checkNotificationSMS.setOnCheckedChangeListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        int id = item.getItemId();
        // The action bar's up arrow just closes this screen.
        if (id == android.R.id.home) {
            finish();
            result = true;
        }else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            // Only the reminders row is registered with this listener.
            case R.id.item_reminders_settings:
                SettingsSMSRemindersDialog remindersDialog = new SettingsSMSRemindersDialog();
                remindersDialog.show(getSupportFragmentManager(), "rem_dialog");
                break;
        }
    }

    @Override
    public void onSetReminderOptions(boolean isPremium) {
        // Premium users get no further action here, while others are offered a subscription.
        if(!isPremium){
            SubscribeNowDialog subscribeNowDialog = new SubscribeNowDialog();
            subscribeNowDialog.show(getSupportFragmentManager(), "sub_dialog");
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        final SharedPreferences sharedPrefs = AppController.getInstance().getPrefsManager();
        final SharedPreferences.Editor editor = sharedPrefs.edit();

        // Each box writes the same key that onCreate reads for it; apply saves asynchronously
        // without blocking the UI thread.
        switch (compoundButton.getId()){
            case R.id.confirmation_check:
                editor.putBoolean("is_confirmation_sms_on", b);
                editor.apply();
                break;
            case R.id.completed_appt_check:
                editor.putBoolean("is_completed_sms_on", b);
                editor.apply();
                break;
            case R.id.cancelled_appt_check:
                editor.putBoolean("is_cancelled_sms_on", b);
                editor.apply();
                break;
            case R.id.notification_check:
                editor.putBoolean("is_sms_notification_on", b);
                editor.apply();
                break;
        }
    }

    @Override
    public void onTapSubscribeNow() {
        startActivity(new Intent(SMSAndReminderSettingsActivity.this, PremiumDetailsActivity.class));
    }
}
