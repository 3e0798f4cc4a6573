package bradafen.android.appointmentmanager;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.payssion.android.sdk.PayRequest;
import com.payssion.android.sdk.PayResponse;
import com.payssion.android.sdk.PayssionService;

import java.util.Calendar;

import bradafen.android.appointmentmanager.models.AppConstants;
import bradafen.android.appointmentmanager.services.SaveUserInfoService;

/**
 * Offers the yearly premium pack. Subscribing asks for the user's details, registers the user and
 * hands the order to the payment service; a completed payment is recorded for a year.
 */
public class PremiumDetailsActivity extends AppCompatActivity implements View.OnClickListener, PayssionService.PayListener {

    private static final int REQUEST_USER_INFO = 1;

    private SharedPreferences mSharedPrefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_premium_details);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mSharedPrefs = AppController.getInstance().getPrefsManager();
        TextView packView = (TextView) findViewById(R.id.pack_details);
        packView.setText(getString(R.string.label_offered_packages,
                AppConstants.PAYSSION_PAYMENT_CURRENCY + " " + AppConstants.PAYSSION_YEARLY_PACK_PRICE));
        findViewById(R.id.subscribe_button).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        startActivityForResult(new Intent(this, GetUserInfoActivity.class), REQUEST_USER_INFO);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && requestCode == REQUEST_USER_INFO) {
            startService(new Intent(this, SaveUserInfoService.class));
            PayRequest request = new PayRequest()
                    .setLiveMode(AppConstants.PAYSSION_IS_LIVE)
                    .setAPIKey(AppConstants.PAYSSION_API_KEY)
                    .setSecretKey(AppConstants.PAYSSION_SECRET_KEY)
                    .setAmount(AppConstants.PAYSSION_YEARLY_PACK_PRICE)
                    .setCurrency(AppConstants.PAYSSION_PAYMENT_CURRENCY)
                    .setOrderId(String.valueOf(System.currentTimeMillis()))
                    .setPayerName(mSharedPrefs.getString(AppConstants.USER_FIRST_NAME, "") + " "
                            + mSharedPrefs.getString(AppConstants.USER_LAST_NAME, ""))
                    .setPayerEmail(mSharedPrefs.getString(AppConstants.USER_EMAIL_ID, ""));
            PayssionService.pay(request, this);
        }
    }

    @Override
    public void onPayResult(PayResponse response) {
        if (!response.isCompleted()) {
            Toast.makeText(this, R.string.alert_payment_not_completed, Toast.LENGTH_LONG).show();
            return;
        }
        Calendar expiry = Calendar.getInstance();
        long subscriptionDate = expiry.getTimeInMillis();
        expiry.add(Calendar.YEAR, 1);
        PayRequest request = response.getRequest();
        mSharedPrefs.edit()
                .putBoolean(AppConstants.KEY_PAY_PAID, true)
                .putString(AppConstants.KEY_PAY_STATE, response.getState())
                .putString(AppConstants.KEY_PAY_TRANSACTION_ID, response.getTransactionId())
                .putString(AppConstants.KEY_PAY_ORDER_ID, request.getOrderId())
                .putString(AppConstants.KEY_PAY_AMOUNT, String.valueOf(request.getAmount()))
                .putString(AppConstants.KEY_PAY_CURRENCY, request.getCurrency())
                .putLong(AppConstants.KEY_PAY_SUBSCRIPTION_DATE, subscriptionDate)
                .putLong(AppConstants.KEY_PAY_EXPIRY_DATE, expiry.getTimeInMillis())
                .apply();
        Toast.makeText(this, getString(R.string.alert_subscribed,
                AppController.getInstance().getUserDateFormatter().format(expiry.getTime())), Toast.LENGTH_LONG).show();
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
