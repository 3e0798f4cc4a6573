/*
 * Edits invoice settings: business name and logo, invoice on or off, invoice series number, tax
 * type and percentage, discount type and value, and terms. onCreate loads them from the app's
 * preferences manager, and the save menu item writes them back. Saving needs a non-blank business
 * name and an active subscription; otherwise a toast or a SubscribeNowDialog appears, and that
 * dialog's subscribe callback opens PremiumDetailsActivity. Tapping the logo area runs the storage
 * permission check and then a gallery pick. onActivityResult hands the picked image to
 * setImageResult, which downsamples and rotates it into mAttachedBitmap, the field the save step
 * encodes as a Base64 PNG.
 */
package bradafen.android.appointmentmanager;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;

import bradafen.android.appointmentmanager.dialogs.SubscribeNowDialog;
import bradafen.android.appointmentmanager.models.AppConstants;
import bradafen.android.appointmentmanager.models.Utilities;

/**
 * {@link InvoiceSettingsActivity} Screen which shows invoice settings
 */
public class InvoiceSettingsActivity extends AppCompatActivity
        implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, SubscribeNowDialog.SubscribeListener {

    /**
     * Request codes: SELECT_FILE tags the gallery pick in onActivityResult, and REQUEST_ID_READ_SD
     * tags the permission request in onRequestPermissionsResult.
     */
    private static final int SELECT_FILE = 1;
    private static final int REQUEST_ID_READ_SD = 2;
    /**
     * Holds the logo to save, either the stored logo decoded in onCreate or the picture chosen in
     * setImageResult. The built-in default logo is never put here, so saving without a custom logo
     * leaves the logo preference untouched.
     */
    private Bitmap mAttachedBitmap = null;
    /**
     * Reset at each activity result and filled with a message when loading the picked image fails;
     * a non-empty value makes setImageResult show it as a toast.
     */
    private String mPhotoError = "";
    private ImageView mBusinessLogoView;
    private EditText mBusinessNameView;
    private EditText mInvoiceSeriesView;
    private RadioGroup mDiscountTypeView;
    private Switch mInvoiceSwitch;
    private EditText mTaxPercentView;
    private EditText mTaxTypeView;
    private EditText mDiscountPercentView;
    private EditText mTermsView;
    private SharedPreferences mSharedPrefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invoice_settings);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        //initialising view
        LinearLayout mAddAppLogoLayout = (LinearLayout) findViewById(R.id.layout_add_logo);
        mAddAppLogoLayout.setOnClickListener(this);
        mAttachedBitmap = null;
        mBusinessLogoView = (ImageView) findViewById(R.id.view_business_logo);
        mBusinessNameView = (EditText) findViewById(R.id.view_business_name);
        mInvoiceSeriesView = (EditText) findViewById(R.id.invoice_series);
        mInvoiceSwitch = (Switch) findViewById(R.id.view_invoice_switch);
        mTaxTypeView = (EditText) findViewById(R.id.view_tax_type);
        mTaxPercentView = (EditText) findViewById(R.id.view_tax_percentage);
        mDiscountPercentView = (EditText) findViewById(R.id.view_discount_percent);
        mTermsView = (EditText) findViewById(R.id.view_term_and_conditions);
        TextView mDiscountLabel = (TextView) findViewById(R.id.discount_label);
        mDiscountLabel.setText(getString(R.string.label_discount) + " (%)");
        mDiscountTypeView = (RadioGroup) findViewById(R.id.view_discount_group);
        mInvoiceSwitch.setOnCheckedChangeListener(this);

        mSharedPrefs = AppController.getInstance().getPrefsManager();

        RadioButton mAmount = (RadioButton) findViewById(R.id.amount);
        // The amount radio button is labelled with the stored currency symbol, or a fixed fallback
        // when none is stored, so the discount choice reads as percent or that currency.
        mAmount.setText(mSharedPrefs.getString(AppConstants.CURRENCY_SYMBOL, "\u00A5"));
        //company name should come from user shared preference
        if (mSharedPrefs.getString("user_company_name", "").length() > 0) {
            mBusinessNameView.setText(mSharedPrefs.getString("user_company_name", ""));
        }
        //pre-filling the current values from shared preference
        boolean defaultEnableState = false;
        if (Utilities.isUserInSubscription()) {
            defaultEnableState = true;
        }
        if (mSharedPrefs.getBoolean("is_invoice_enabled", defaultEnableState)) {
            mInvoiceSwitch.setChecked(true);
            mInvoiceSwitch.setText(getString(R.string.label_invoice_enable));
        } else {
            mInvoiceSwitch.setChecked(false);
            mInvoiceSwitch.setText(getString(R.string.label_invoice_disable));
        }
        // With no saved series, the box shows 0.
        int invNumber = mSharedPrefs.getInt("invoice_series", 0);
        mInvoiceSeriesView.setText(String.valueOf(invNumber));

        if (mSharedPrefs.getString("tax_type", "").length() > 0) {
            mTaxTypeView.setText(mSharedPrefs.getString("tax_type", ""));
        }

        if (mSharedPrefs.getString("tax_percent_value", "").length() > 0) {
            mTaxPercentView.setText(mSharedPrefs.getString("tax_percent_value", ""));
        }

        // discount_type holds the view ID of the checked radio button, and the default is the
        // percent button. The > 0 test skips the -1 that getCheckedRadioButtonId returns, and save
        // then stores, when nothing is checked.
        int discountType = mSharedPrefs.getInt("discount_type", R.id.percent);
        if (discountType > 0) {
            mDiscountTypeView.check(mSharedPrefs.getInt("discount_type", R.id.percent));
        }

        if (mSharedPrefs.getString("discount_value", "").length() > 0) {
            mDiscountPercentView.setText(mSharedPrefs.getString("discount_value", ""));
        }

        if (mSharedPrefs.getString("terms_and_condition", "").length() > 0) {
            mTermsView.setText(mSharedPrefs.getString("terms_and_condition", ""));
        }

        //restricting the tax % value between 0 - 100%
        mTaxPercentView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Text that does not parse, such as an empty box or a lone ".", stays at 0 and is
                // left alone. A value over 100 is replaced: typing "150" parses to 150 and the box
                // becomes "100". The replacement fires this watcher again, but 100 is not over
                // 100, so it stops there.
                float enteredValue = 0;
                try {
                    enteredValue = Float.parseFloat(s.toString());
                } catch (NumberFormatException ignored) {
                }
                if (enteredValue > 100) {
                    mTaxPercentView.setText("100");
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        //restricting the discount % value between 0 - 100%
        mDiscountPercentView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The 100 cap applies only while the percent button is checked. With the amount
                // button checked any value is kept, and switching the type later does not re-check
                // text already entered.
                if (mDiscountTypeView.getCheckedRadioButtonId() == R.id.percent) {
                    float enteredValue = 0;
                    try {
                        enteredValue = Float.parseFloat(s.toString());
                    } catch (NumberFormatException ignored) {
                    }
                    if (enteredValue > 100) {
                        mDiscountPercentView.setText("100");
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        //check for any custom business logo attached in user shared preference
        if (mSharedPrefs.getString("user_business_logo", "")
                .length() > 0) {
            // The stored logo is the Base64 PNG written by the save step, decoded with the same
            // NO_WRAP flag. The decoded bitmap becomes mAttachedBitmap, so saving again keeps it.
            final byte[] data = Base64.decode(mSharedPrefs.getString("user_business_logo", ""), Base64.NO_WRAP);
            mAttachedBitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            mBusinessLogoView.setImageBitmap(mAttachedBitmap);
        } else {
            // The built-in logo is shown scaled to 200 by 200 but kept out of mAttachedBitmap.
            Bitmap defaultLogoBitmap = BitmapFactory.decodeResource(getBaseContext().getResources(),
                    R.drawable.ic_business_logo);
            defaultLogoBitmap = Bitmap.createScaledBitmap(defaultLogoBitmap, 200, 200, false);
            mBusinessLogoView.setImageBitmap(defaultLogoBitmap);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.save_menu, menu);
        return true;
    }

    /**
     * Handle action bar item clicks: save, Home/Up and the rest.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean returnValue = true;
        int id = item.getItemId();
        if (id == R.id.action_save) {

            // The business name is the only field required before saving; a blank name shows a
            // toast and nothing is written. With a name present, non-subscribers get the subscribe
            // dialog instead of a save.
            if (mBusinessNameView.getText().toString().trim().length() > 0) {
                if (Utilities.isUserInSubscription()) {
                    SharedPreferences.Editor preferenceEditor = mSharedPrefs.edit();
                    //saving logo in shared preferences
                    if (mAttachedBitmap != null) {
                        // The logo is compressed to PNG, which ignores the quality argument
                        // because the format is lossless, and stored as a single-line Base64
                        // string, the form onCreate reads back.
                        ByteArrayOutputStream bs = new ByteArrayOutputStream();
                        mAttachedBitmap.compress(Bitmap.CompressFormat.PNG, 100, bs);
                        final String encodedString = Base64.encodeToString(bs.toByteArray(), Base64.NO_WRAP);
                        preferenceEditor.putString("user_business_logo", encodedString);
                    }
                    // Written to the same user_company_name key that pre-fills the business name
                    // box, so the next load shows this value.
                    preferenceEditor.putString("user_company_name",
                            mBusinessNameView.getText().toString().trim());
                    preferenceEditor.putBoolean("is_invoice_enabled",
                            mInvoiceSwitch.isChecked());
                    preferenceEditor.putString("tax_type",
                            mTaxTypeView.getText().toString().trim());
                    preferenceEditor.putString("tax_percent_value",
                            mTaxPercentView.getText().toString().trim());
                    preferenceEditor.putInt("discount_type",
                            mDiscountTypeView.getCheckedRadioButtonId());
                    preferenceEditor.putString("discount_value",
                            mDiscountPercentView.getText().toString().trim());
                    preferenceEditor.putString("terms_and_condition",
                            mTermsView.getText().toString().trim());
                    // An invoice series that does not parse as an int, such as an empty box or a
                    // number beyond int range, is saved as 0.
                    int invoiceSeriesNumber = 0;
                    try {
                        invoiceSeriesNumber = Integer.parseInt(mInvoiceSeriesView.getText().toString());
                    } catch (NumberFormatException ignored) {
                    }
                    preferenceEditor.putInt("invoice_series",
                            invoiceSeriesNumber);
                    // All settings go in one apply, so they land together before the screen
                    // closes.
                    preferenceEditor.apply();
                    Toast.makeText(this, R.string.alert_saved, Toast.LENGTH_SHORT).show();
                    finish();
                } else {
                    //show popup dialog to subscribe now
                    SubscribeNowDialog dialog = new SubscribeNowDialog();
                    dialog.show(getSupportFragmentManager(), "sub_dialog");
                }
            } else {
                Toast.makeText(this, R.string.label_business_name, Toast.LENGTH_LONG).show();
            }
        } else if (id == android.R.id.home) {
            finish();
        } else {
            returnValue = super.onOptionsItemSelected(item);
        }
        return returnValue;
    }


    @Override
    public void onClick(View view) {
        checkValidStoragePermissions();
    }

    /**
     * Checks the runtime permission to access external storage before picking a logo,
     * called when the user taps the add logo layout
     */
    private void checkValidStoragePermissions() {
        int currentAPIVersion = Build.VERSION.SDK_INT;
        // Below Android M, permissions are granted at install, so the picker opens directly. From
        // M on, a missing WRITE_EXTERNAL_STORAGE grant leads either to a system request, answered
        // in onRequestPermissionsResult, or, when shouldShowRequestPermissionRationale is true, to
        // a toast and the app's system settings page.
        if (currentAPIVersion >= Build.VERSION_CODES.M) {
            int readSDCard = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (readSDCard != PackageManager.PERMISSION_GRANTED) {
                if (!(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))) {
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            REQUEST_ID_READ_SD);
                }
                else {
                    Toast.makeText(this, R.string.alert_ext_storage_permission, Toast.LENGTH_LONG).show();
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", getPackageName(), null));
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
            } else {
                pickLogoFromSDCard();
            }
        }
        else {
            pickLogoFromSDCard();
        }
    }

    /**
     * Callback received when a permissions request has been completed.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {

            case REQUEST_ID_READ_SD:
                // An empty result array, as when the request is interrupted, is treated like a
                // denial.
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    pickLogoFromSDCard();
                }
                else {
                    Toast.makeText(this, R.string.alert_permission_not_granted, Toast.LENGTH_LONG).show();
                }
                break;

            default:

                break;

        }
    }

    /**
     * Opens a chooser over apps that can pick an image from external media; the result comes back
     * to onActivityResult tagged SELECT_FILE.
     */
    private void pickLogoFromSDCard() {

        Intent intent = new Intent(Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        startActivityForResult(Intent.createChooser(intent, getString(R.string.label_select_logo)),
                SELECT_FILE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        mPhotoError = "";
        // -1 is Activity.RESULT_OK, so a cancelled pick leaves the logo as it was and shows
        // nothing.
        if (resultCode == -1) {

            switch (requestCode) {

                case SELECT_FILE:
                    setImageResult(data);
                    break;

            }
        }
    }

    private void setImageResult(Intent result) {

        // The picked picture is downsampled toward this 200 by 200 target.
        int targetW = 200;
        int targetH = 200;

        String[] filePathColumn = {MediaStore.Images.Media.DATA};
        // Result is Image from Gallery
        Uri selectedImageUri = result.getData();
        Cursor cursor = getContentResolver().query(selectedImageUri,
                filePathColumn, null, null, null);

        // A null cursor means the picked URI could not be queried, and the error toast is shown.
        // A cursor without the file path column, or without a row, leaves the path null, and the
        // bitmap work below fails into the error toast.
        if (cursor != null) {
            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
            // The MediaStore DATA column supplies a file path, which the decode and EXIF steps
            // below need because they read from a path rather than the URI.
            String currentPhotoPath = columnIndex >= 0 && cursor.moveToFirst() ? cursor.getString(columnIndex) : null;
            cursor.close();
            try {
                BitmapFactory.Options bmOptions = new BitmapFactory.Options();
                // The first pass reads only the dimensions, without allocating pixels, so the
                // sample size can be chosen before the real decode.
                bmOptions.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(currentPhotoPath, bmOptions);
                int photoW = bmOptions.outWidth;
                int photoH = bmOptions.outHeight;
                // The smaller ratio is used so neither side drops below the target: a 1600 by 1200
                // photo gives min(8, 6) = 6. Integer division makes a photo under 200 on either
                // side give 0, which the decoder treats as 1, a full-size decode.
                int scaleFactor = Math.min(photoW / targetW, photoH / targetH);
                bmOptions.inJustDecodeBounds = false;
                bmOptions.inSampleSize = scaleFactor;
                bmOptions.inPurgeable = true;
                mAttachedBitmap = BitmapFactory.decodeFile(currentPhotoPath, bmOptions);

                //ROTATING THE PICTURE IF REQUIRED
                ExifInterface exif = new ExifInterface(currentPhotoPath);
                // The EXIF orientation defaults to 1 when absent, which leaves the matrix as
                // identity. Values 6, 3 and 8 map to 90, 180 and 270 degree rotations, and any
                // other value is left unrotated.
                int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);
                Matrix matrix = new Matrix();

                if (orientation == 6) {
                    matrix.postRotate(90);
                } else if (orientation == 3) {
                    matrix.postRotate(180);
                } else if (orientation == 8) {
                    matrix.postRotate(270);
                }
                // The rotated copy replaces the decoded bitmap, so the shown and saved logo keep
                // the corrected orientation. If the decode returned null, this call throws and the
                // catch turns it into the error toast.
                mAttachedBitmap = Bitmap.createBitmap(mAttachedBitmap, 0, 0, mAttachedBitmap.getWidth(),
                        mAttachedBitmap.getHeight(), matrix, true);

                if (mAttachedBitmap != null) {
                    mBusinessLogoView.setImageBitmap(mAttachedBitmap);
                }

            } catch (Exception exe) {
                mPhotoError = "@FromGallery Main exception: " + exe.getMessage();
            }
        } else {
            mPhotoError = "@FromGallery : Cursor is Empty";
        }

        if (mPhotoError.length() > 0) {
            Toast.makeText(this, mPhotoError, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops this activity's reference to the logo bitmap once the screen is destroyed.
        mAttachedBitmap = null;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Keeps the switch label in step with its checked state, whether the user or onCreate
        // changes it.
        if (isChecked) {
            mInvoiceSwitch.setText(getString(R.string.label_invoice_enable));
        } else {
            mInvoiceSwitch.setText(getString(R.string.label_invoice_disable));
        }
    }

    @Override
    public void onTapSubscribeNow() {
        // Called from SubscribeNowDialog when the user chooses to subscribe; it opens the premium
        // details screen on top of this one.
        startActivity(new Intent(this, PremiumDetailsActivity.class));
    }
}
