/*
 * Collects the user's name, QQ number, email, phone, company and nature of business. It pre-fills
 * each box from the default shared preferences and, when the proceed button passes validation,
 * writes the trimmed values back under the same keys. onCreate wires the boxes and the click
 * listener; the listener calls isDataValid and only on success saves, sets RESULT_OK and finishes.
 * The home button finishes without setting a result, so a caller waiting for a result sees the
 * activity's default cancelled result.
 */
package bradafen.android.appointmentmanager;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.util.TimeZone;

/**
 * Activity which collects the user's personal and business details
 * and stores them in the default shared preferences.
 */
public class GetUserInfoActivity extends AppCompatActivity {

    private EditText mFirstNameBox, mLastNameBox, mQQNumberBox, mPhoneNumberBox, mCompanyBox, mNatureOfBusinessBox;
    private EditText mEmailBox;
    private SharedPreferences mSharedPrefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_get_user_info);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true); //show back button

        // Every read below and the later save use this one preferences instance, so the keys
        // loaded here are the same ones overwritten on proceed.
        mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);

        mFirstNameBox = (EditText) findViewById(R.id.edittext_first_name);
        mLastNameBox = (EditText) findViewById(R.id.edittext_last_name);
        mQQNumberBox = (EditText) findViewById(R.id.edittext_qq_number);
        mEmailBox = (EditText) findViewById(R.id.edittext_email);
        mPhoneNumberBox = (EditText) findViewById(R.id.edittext_phone_number);
        mNatureOfBusinessBox = (EditText) findViewById(R.id.edittext_nature_of_business); // Optional
        mCompanyBox = (EditText) findViewById(R.id.edittext_company_name);

        Button proceedButton = (Button) findViewById(R.id.button_proceed);

        // Missing keys load as empty strings, which leaves the box blank on first run.
        mFirstNameBox.setText(mSharedPrefs.getString("user_first_name", ""));
        mLastNameBox.setText(mSharedPrefs.getString("user_last_name", ""));
        mQQNumberBox.setText(mSharedPrefs.getString("user_qq_number", ""));
        mEmailBox.setText(mSharedPrefs.getString("user_email_id", ""));
        mPhoneNumberBox.setText(mSharedPrefs.getString("user_phone_number", ""));
        mCompanyBox.setText(mSharedPrefs.getString("user_company_name", ""));
        mNatureOfBusinessBox.setText(mSharedPrefs.getString("user_nature_of_business", ""));

        // A non-blank stored QQ number picks the confirm title, and an empty one picks the add
        // title. Because of the trim, a value of only spaces counts as blank.
        if (mQQNumberBox.getText().toString().trim().length() > 0) {
            setTitle(getString(R.string.title_confirm_details));
        }
        else {
            setTitle(getString(R.string.title_add_details));
        }

        proceedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(isDataValid()) {
                    // The device's default time zone ID is saved with the details; a null ID is
                    // stored as an empty string so the preference never holds null.
                    TimeZone timezone = TimeZone.getDefault();
                    String defaultTimeZoneName = timezone.getID();
                    if (defaultTimeZoneName == null) {
                        defaultTimeZoneName = "";
                    }
                    SharedPreferences.Editor edit = mSharedPrefs.edit();
                    edit.putString("user_first_name", mFirstNameBox.getText().toString().trim());
                    edit.putString("user_last_name", mLastNameBox.getText().toString().trim());
                    edit.putString("user_qq_number", mQQNumberBox.getText().toString().trim());
                    edit.putString("user_email_id", mEmailBox.getText().toString().trim());
                    edit.putString("user_phone_number", mPhoneNumberBox.getText().toString().trim());
                    edit.putString("user_company_name", mCompanyBox.getText().toString().trim());
                    edit.putString("user_nature_of_business", mNatureOfBusinessBox.getText().toString().trim());
                    edit.putString("user_new_time_zone", defaultTimeZoneName);
                    // These two keys receive the same fixed values on every save, overwriting
                    // whatever was stored before.
                    edit.putString("user_device_IP_address", "0.0.0.0");
                    edit.putString("user_fcm_id", "0");
                    // apply updates the in-memory preferences at once and writes to disk in the
                    // background, so finish does not wait on storage and the next reader still
                    // sees the new values.
                    edit.apply();
                    setResult(RESULT_OK);
                    finish();
                }
            }
        });
    }

    /**
     * Method to validate all required fields are entered before proceeding
     * @return true if all required fields are valid
     */
    private boolean isDataValid() {
        // The checks run in order and stop at the first failure, so only one toast shows per tap;
        // with both first name and email blank, only the first name is reported. Phone number and
        // nature of business are never checked. The QQ number needs at least five characters after
        // trimming, so "1234" fails and "12345" passes.
        boolean isValid = true;
        if (mFirstNameBox.getText().toString().trim().length() == 0) {
            isValid = false;
            Toast.makeText(this, R.string.alert_first_name, Toast.LENGTH_LONG).show();
        }
        else if (mLastNameBox.getText().toString().trim().length() == 0) {
            isValid = false;
            Toast.makeText(this, R.string.alert_last_name, Toast.LENGTH_LONG).show();
        }
        else if (mQQNumberBox.getText().toString().trim().length() < 5) {
            isValid = false;
            Toast.makeText(this, R.string.alert_enter_qq, Toast.LENGTH_LONG).show();
        }
        else if (mEmailBox.getText().toString().trim().length() == 0) {
            isValid = false;
            Toast.makeText(this, R.string.alert_email, Toast.LENGTH_LONG).show();
        }
        else if (mCompanyBox.getText().toString().trim().length() == 0) {
            isValid = false;
            Toast.makeText(this, R.string.alert_enter_company, Toast.LENGTH_LONG).show();
        }
        return isValid;
    }

    /**
     * Handle back button click (if bar is present)
     * @param menuitem Toolbar Menu Button
     * @return true to handle the click
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuitem) {
        boolean retValue = true;
        switch (menuitem.getItemId()) {

            // The Up arrow closes the screen without saving and without calling setResult.
            case android.R.id.home:
                finish();
                break;

            default:
                retValue = super.onOptionsItemSelected(menuitem);
                break;
        }
        return retValue;
    }
}
