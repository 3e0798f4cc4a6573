package bradafen.android.appointmentmanager;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import bradafen.android.appointmentmanager.models.AppConstants;

/**
 * Chooses the date and time patterns that AppController's user formatters read.
 */
public class DateTimeSettingsActivity extends AppCompatActivity {

    private Spinner mDateFormatSpinner;
    private Spinner mTimeFormatSpinner;
    private String[] mDateFormats;
    private String[] mTimeFormats;
    private SharedPreferences mSharedPrefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_date_time_settings);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mSharedPrefs = AppController.getInstance().getPrefsManager();
        mDateFormats = getResources().getStringArray(R.array.date_format_patterns);
        mTimeFormats = getResources().getStringArray(R.array.time_format_patterns);
        mDateFormatSpinner = (Spinner) findViewById(R.id.date_format_spinner);
        mTimeFormatSpinner = (Spinner) findViewById(R.id.time_format_spinner);
        populate(mDateFormatSpinner, mDateFormats, mSharedPrefs.getString(AppConstants.DATE_FORMAT, "yyyy-MM-dd"));
        populate(mTimeFormatSpinner, mTimeFormats, mSharedPrefs.getString(AppConstants.TIME_FORMAT, "hh:mm a"));
    }

    /**
     * Each pattern is offered as today's date or time written with it.
     */
    private void populate(Spinner spinner, String[] patterns, String selectedPattern) {
        ArrayList<String> examples = new ArrayList<>();
        Date now = new Date();
        for (String pattern : patterns) {
            examples.add(new SimpleDateFormat(pattern, Locale.getDefault()).format(now));
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, examples);
        adapter.setDropDownViewResource(android.R.layout.simple_list_item_single_choice);
        spinner.setAdapter(adapter);
        spinner.setSelection(Math.max(0, Arrays.asList(patterns).indexOf(selectedPattern)));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.save_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_save) {
            mSharedPrefs.edit()
                    .putString(AppConstants.DATE_FORMAT, mDateFormats[mDateFormatSpinner.getSelectedItemPosition()])
                    .putString(AppConstants.TIME_FORMAT, mTimeFormats[mTimeFormatSpinner.getSelectedItemPosition()])
                    .apply();
            MainActivity.sIsReloadContents = true;
            finish();
        } else if (item.getItemId() == android.R.id.home) {
            finish();
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }
}
