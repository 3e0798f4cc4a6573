/*
 * Shows the settings menu, where each of eight row layouts opens its own settings screen when
 * tapped. The activity is the single click listener for all rows and picks the target screen by
 * view id in onClick. The action-bar up arrow closes the screen. A tap on subscribe in
 * SubscribeNowDialog reaches onTapSubscribeNow and opens the premium details screen.
 */
package bradafen.android.appointmentmanager;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;

import bradafen.android.appointmentmanager.dialogs.SubscribeNowDialog;

public class SettingsActivity extends AppCompatActivity implements View.OnClickListener, SubscribeNowDialog.SubscribeListener {
    private SharedPreferences mSharedPrefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        // Shows the up arrow; its taps arrive in onOptionsItemSelected with the id
        // android.R.id.home.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mSharedPrefs = AppController.getInstance().getPrefsManager();


        // Each of these ids must exist in activity_settings, because findViewById returns null for
        // an absent id and the setOnClickListener calls below would then throw.
        RelativeLayout settingsDateTime = (RelativeLayout) findViewById(R.id.item_date_time_settings);
        RelativeLayout settingsServices = (RelativeLayout) findViewById(R.id.item_services_settings);
        RelativeLayout settingsBusinessDays = (RelativeLayout) findViewById(R.id.item_business_days);
        RelativeLayout settingsDayWise = (RelativeLayout) findViewById(R.id.item_daywise_settings);
        RelativeLayout settingsInvoice = (RelativeLayout) findViewById(R.id.item_invoice_settings);
        RelativeLayout settingsSMSAndReminders = (RelativeLayout) findViewById(R.id.item_sms_and_reminder_settings);
        RelativeLayout settingsSMSTemplates = (RelativeLayout) findViewById(R.id.item_template_settings);
        RelativeLayout settingsAdvanced = (RelativeLayout) findViewById(R.id.item_advanced_settings);

        // Every row shares this activity as its listener, so a row added here also needs a
        // matching case in onClick or its taps are silently ignored.
        settingsDateTime.setOnClickListener(this);
        settingsServices.setOnClickListener(this);
        settingsBusinessDays.setOnClickListener(this);
        settingsDayWise.setOnClickListener(this);
        settingsInvoice.setOnClickListener(this);
        settingsSMSAndReminders.setOnClickListener(this);
        settingsSMSTemplates.setOnClickListener(this);
        settingsAdvanced.setOnClickListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = false;
        // Finishing returns to whichever activity started this one, rather than to a fixed parent
        // screen.
        if (item.getItemId() == android.R.id.home) {
            //Go back to home screen.
            finish();
            ret = true;
        } else {
            ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }

    @Override
    public void onClick(View v) {
        // The switch has no default branch, so an id without a case does nothing.
        switch (v.getId()) {
            case R.id.item_services_settings:
                Intent serviceListIntent = new Intent(this, ServicesListActivity.class);
                // The services list is told it was not opened from the calendar, so that screen
                // can adapt to being reached from settings.
                serviceListIntent.putExtra("from_calendar", false);
                startActivity(serviceListIntent);
                break;
            case R.id.item_business_days:
                Intent weekDaysSettingsIntent = new Intent(this, BusinessDaysSettingActivity.class);
                startActivity(weekDaysSettingsIntent);
                break;
            case R.id.item_daywise_settings:
                Intent specialDaySettingsIntent = new Intent(this, SpecialDaysCalendarActivity.class);
                startActivity(specialDaySettingsIntent);
                break;
            case R.id.item_invoice_settings:
                Intent invoiceSettingsIntent = new Intent(this, InvoiceSettingsActivity.class);
                startActivity(invoiceSettingsIntent);
                break;
            case R.id.item_template_settings:
                Intent templateSettingsIntent = new Intent(this, TemplatesListActivity.class);
                startActivity(templateSettingsIntent);
                break;
            case R.id.item_sms_and_reminder_settings:
                Intent smsAndReminderSettingsIntent = new Intent(this, SMSAndReminderSettingsActivity.class);
                startActivity(smsAndReminderSettingsIntent);
                break;
            case R.id.item_date_time_settings:
                Intent dateTimeSettingsIntent = new Intent(this, DateTimeSettingsActivity.class);
                startActivity(dateTimeSettingsIntent);
                break;
            case R.id.item_advanced_settings:
                Intent advancedSettingsIntent = new Intent(this, AdvancedSettingsActivity.class);
                startActivity(advancedSettingsIntent);
                break;
        }
    }

    @Override
    public void onTapSubscribeNow() {
        startActivity(new Intent(this, PremiumDetailsActivity.class));
    }
}
