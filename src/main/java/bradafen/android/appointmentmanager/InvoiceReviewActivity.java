/*
 * Shows an editable invoice, built either fresh from a stored appointment or from a stored
 * invoice. It keeps the subtotal, discount, tax and total in step with the fields on screen, then
 * saves the invoice or turns it into a PDF to email. onCreate fills the views from shared
 * preferences and the database. Each edit to an item amount, the tax percent, the discount value
 * or the discount type reruns calculateFinalInvoiceAmount, which writes rounded figures to both
 * the labels and the Invoice model. Saving writes the invoice row and then its items. Sending
 * copies the form into the model, checks storage permission and runs InvoicePDFProvider, and
 * onInvoiceResponse stores the invoice as sent before handing the file to an email app. The nested
 * dialog fragments reach this screen through static fields set in onCreate and
 * addItemToInvoiceContainer.
 */
package bradafen.android.appointmentmanager;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.IdRes;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import bradafen.android.appointmentmanager.adapters.AppointmentManagerDatabase;
import bradafen.android.appointmentmanager.adapters.InvoicePDFProvider;
import bradafen.android.appointmentmanager.dialogs.SubscribeNowDialog;
import bradafen.android.appointmentmanager.models.AppConstants;
import bradafen.android.appointmentmanager.models.Invoice;
import bradafen.android.appointmentmanager.models.InvoiceItem;
import bradafen.android.appointmentmanager.models.Utilities;

/**
 * Serves as the click listener for the date, add, save and send buttons, and as the listener for
 * discount type changes. It also receives the PDF result and the subscribe tap from
 * SubscribeNowDialog.
 */
public class InvoiceReviewActivity extends AppCompatActivity implements View.OnClickListener, RadioGroup.OnCheckedChangeListener,
		InvoicePDFProvider.GenerateInvoiceListener, SubscribeNowDialog.SubscribeListener {

	/**
	 * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
	 */
	private static final int REQUEST_ID_WRITE_EXTERNAL_STORAGE = 1;
	/**
	 * The item row picked for deletion. A row's delete button sets it, DeleteDialogFragment reads
	 * it, and it is cleared whenever that dialog is dismissed.
	 */
	private static View mViewToRemove;
	/**
	 * The invoice date in use. It is static so DatePickerFragment can read and change it, and its
	 * millisecond value is what save and send write into the model.
	 */
	private static Calendar mInvoiceDateCalendar;
	private static SimpleDateFormat mDateFormatter;
	/**
	 * Holds one inflated row per invoice item, each tagged with its serial number.
	 * addItemToInvoiceContainer places each row at index serial minus one.
	 */
	private static ViewGroup mInvoiceItemsContainer;
	/**
	 * The running screen, through which the static dialog fragments call
	 * calculateFinalInvoiceAmount and saveInvoice and reach mEmptyView.
	 */
	private static InvoiceReviewActivity mSelfInstance;
	/**
	 * Static so DatePickerFragment.onDateSet can show the newly chosen date.
	 */
	private static Button mInvoiceDateView;
	/**
	 * Shown while the PDF is built; both onInvoiceResponse and onPause dismiss it.
	 */
	private ProgressDialog mProgressDialog;
	/**
	 * Currency symbol read from preferences and put in front of every amount label.
	 */
	private String mCurrency;
	private TextView mEmptyView;
	private EditText mCustomerNameView;
	private EditText mBusinessNameView;
	private EditText mTaxTypeView;
	private EditText mTaxPercentView;
	private EditText mDiscountPercentView;
	private TextView mInvoiceSubTotalView;
	private TextView mInvoiceFinalTotalView;
	private TextView mInvoiceFinalTotalInWordsView;
	private TextView mTaxAmountView;
	private RadioGroup mDiscountTypeView;
	private TextView mDiscountedAmountView;
	private ImageView mBusinessLogoView;
	private TextView mInvoiceNumberView;
	/**
	 * Model that save and send fill from the form. An invoice id above 0 marks an invoice already
	 * stored, which picks update over insert and lets the screen close without asking to save.
	 */
	private Invoice mInvoiceToSend;
	/**
	 * Kept so onDestroy can cancel a PDF build that is still running.
	 */
	private InvoicePDFProvider mInvoicePDFProvider;
	private SharedPreferences mSharedPrefs;
	private AppointmentManagerDatabase mDbAdapter;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_invoice_review);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// Created first so the preference and extras steps below can write into it.
		mInvoiceToSend = new Invoice();
		mSelfInstance = this;
		mDbAdapter = AppController.getInstance().getDbAdapter();
		mSharedPrefs = AppController.getInstance().getPrefsManager();
		mDateFormatter = AppController.getInstance().getUserDateFormatter();
		// Starting invoice date; for a stored invoice, populateViewsForUpdateInvoice replaces it
		// with the saved date.
		mInvoiceDateCalendar = Utilities.getNormalizedDate();
		mBusinessLogoView = (ImageView) findViewById(R.id.view_business_logo);
		mBusinessNameView = (EditText) findViewById(R.id.view_business_name);
		mInvoiceNumberView = (TextView) findViewById(R.id.invoice_number);
		mCustomerNameView = (EditText) findViewById(R.id.customer_name);
		mTaxTypeView = (EditText) findViewById(R.id.view_tax_type);
		mTaxPercentView = (EditText) findViewById(R.id.view_tax_percentage);
		mDiscountPercentView = (EditText) findViewById(R.id.view_discount_percent);
		mDiscountedAmountView = (TextView) findViewById(R.id.discount_amount);
		mInvoiceDateView = (Button) findViewById(R.id.invoice_date);
		mInvoiceSubTotalView = (TextView) findViewById(R.id.sub_total);
		mInvoiceFinalTotalView = (TextView) findViewById(R.id.invoice_total);
		mTaxAmountView = (TextView) findViewById(R.id.tax_amount);
		mEmptyView = (TextView) findViewById(R.id.empty_view);
		mDiscountTypeView = (RadioGroup) findViewById(R.id.view_discount_group);
		mInvoiceDateView.setOnClickListener(this);
		RadioButton amountRadio = (RadioButton) findViewById(R.id.amount);
		// The flat-amount radio shows the currency symbol, so choosing it means a discount in that
		// currency rather than a percent.
		mCurrency = mSharedPrefs.getString(AppConstants.CURRENCY_SYMBOL, "¥");
		amountRadio.setText(mCurrency);
		mInvoiceItemsContainer = (ViewGroup) findViewById(R.id.invoice_items_container);
		mInvoiceFinalTotalInWordsView = (TextView) findViewById(R.id.invoice_total_in_words);
		final Button addMoreView = (Button) findViewById(R.id.add_more_button);
		Button sendNowView = (Button) findViewById(R.id.send_data_button);
		sendNowView.setText(getString(R.string.label_save_email));
		Button saveView = (Button) findViewById(R.id.save_button);
		addMoreView.setOnClickListener(this);
		sendNowView.setOnClickListener(this);
		saveView.setOnClickListener(this);
		addMoreView.setPaintFlags(addMoreView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		// The company name is filled in only when one was saved before; save and send both write
		// the current value back under this key.
		if (mSharedPrefs.getString("user_company_name", "").length() > 0) {
			mBusinessNameView.setText(mSharedPrefs.getString("user_company_name", ""));
			mInvoiceToSend.setBusinessName(mSharedPrefs.getString("user_company_name", ""));
		}
		// Extras pick the mode. A positive APPOINTMENT_ID builds a new invoice; otherwise
		// INVOICE_ID, which defaults to 0, names the stored invoice to load.
		Bundle bundle = getIntent().getExtras();
		int appointmentId = 0;
		if (bundle != null) {
			appointmentId = bundle.getInt(AppConstants.APPOINTMENT_ID, 0);
			mInvoiceToSend.setInvoiceId(bundle.getInt(AppConstants.INVOICE_ID, 0));
		}
		// Default tax type, tax percent and discount apply only to new invoices. These setText
		// calls run before the watchers below are attached, so they do not recalculate yet.
		if (appointmentId > 0) {
			if (mSharedPrefs.getString("tax_type", "").length() > 0) {
				mTaxTypeView.setText(mSharedPrefs.getString("tax_type", ""));
			}
			if (mSharedPrefs.getString("tax_percent_value", "").length() > 0) {
				mTaxPercentView.setText(mSharedPrefs.getString("tax_percent_value", ""));
			}
			if (mSharedPrefs.getString("discount_value", "").length() > 0) {
				mDiscountPercentView.setText(mSharedPrefs.getString("discount_value", ""));
			}
		}
		mInvoiceToSend.setTermsAndConditions(mSharedPrefs.getString("terms_and_condition", ""));
		// The logo is stored as Base64 without line wraps and decoded to one bitmap used by both
		// the view and the model. With no stored logo, a placeholder scaled to 200 by 200 is
		// shown, but the model gets null.
		if (mSharedPrefs.getString("user_business_logo", "").length() > 0) {
			byte[] byteArray = Base64.decode(mSharedPrefs.getString("user_business_logo", ""), Base64.NO_WRAP);
			Bitmap bitmap = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
			mBusinessLogoView.setImageBitmap(bitmap);
			mInvoiceToSend.setBusinessLogo(bitmap);
		} else {
			Bitmap bitmap = BitmapFactory.decodeResource(getBaseContext().getResources(), R.drawable.ic_business_logo);
			bitmap = Bitmap.createScaledBitmap(bitmap, 200, 200, false);
			mBusinessLogoView.setImageBitmap(bitmap);
			mInvoiceToSend.setBusinessLogo(null);
		}
		// Text that does not parse counts as 0. Above 100 the field is reset to "100", which fires
		// this watcher again before recalculating. Typing 150, for example, becomes 100, and both
		// the nested and outer calls compute with 100.
		mTaxPercentView.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				float percent = 0;
				try {
					percent = Float.parseFloat(s.toString());
				} catch (NumberFormatException ignore) {
				}
				if (percent > 100) {
					mTaxPercentView.setText("100");
				}
				calculateFinalInvoiceAmount();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		// The cap of 100 applies only while the percent radio is checked; a flat discount is not
		// capped here.
		mDiscountPercentView.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (mDiscountTypeView.getCheckedRadioButtonId() == R.id.percent) {
					float percent = 0;
					try {
						percent = Float.parseFloat(s.toString());
					} catch (NumberFormatException ignore) {
					}
					if (percent > 100) {
						mDiscountPercentView.setText("100");
					}
				}
				calculateFinalInvoiceAmount();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		// By now the watchers are attached. In the stored-invoice path, setting the tax and
		// discount fields reruns calculateFinalInvoiceAmount, and the stored figures are then
		// written over the model's computed ones.
		if (appointmentId > 0) {
			populateViewsForInvoice(appointmentId);   //New invoice from an appointment
		} else {
			populateViewsForUpdateInvoice(mInvoiceToSend.getInvoiceId());  //Existing invoice
		}
		// Attached last so the check() calls in populateViewsForUpdateInvoice do not reach
		// onCheckedChanged and clear the loaded discount.
		mDiscountTypeView.setOnCheckedChangeListener(this);
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.close_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean status = true;
		// Handle item selection
		int id = item.getItemId();
		// Close and Up act alike: a stored invoice just finishes, while an unsaved one asks
		// through SaveConfirmationFragment.
		if (id == R.id.action_close) {
			if (mInvoiceToSend.getInvoiceId() > 0) {
				finish();
			} else {
				SaveConfirmationFragment saveConfirmationFragment = new SaveConfirmationFragment();
				saveConfirmationFragment.show(getSupportFragmentManager(), "save_dialog");
			}
		} else if (id == android.R.id.home) {
			if (mInvoiceToSend.getInvoiceId() > 0) {
				finish();
			} else {
				SaveConfirmationFragment saveConfirmationFragment = new SaveConfirmationFragment();
				saveConfirmationFragment.show(getSupportFragmentManager(), "save_dialog");
			}
		} else {
			status = super.onOptionsItemSelected(item);
		}
		return status;
	}

	/**
	 * Fills the form for a new invoice from one appointment row. If the row is missing, nothing is
	 * filled, but the database is still closed at the end.
	 */
	private void populateViewsForInvoice(int appointmentId) {
		mDbAdapter.open();
		Cursor cursor = mDbAdapter.getAppointmentById(appointmentId);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				// The next number is the last stored series plus one, and the series only advances
				// after the invoice row is inserted. With a series of 41, this invoice shows "#
				// 42", and leaving without saving does not use up 42.
				int invoiceNumber = mSharedPrefs.getInt("invoice_series", 0);
				invoiceNumber = invoiceNumber + 1;
				mInvoiceNumberView.setText(getString(R.string.title_invoice) + "# " + invoiceNumber);
				mInvoiceToSend.setInvoiceNumber(invoiceNumber);

				// A custom service label takes precedence; an empty one falls back to the service
				// name.
				String serviceName = cursor.getString(cursor.getColumnIndex("otherServiceLabel"));
				if (serviceName.length() == 0) {
					serviceName = cursor.getString(cursor.getColumnIndex("serviceName"));
				}
				Cursor clientCursor = mDbAdapter.getClientsByAppointment(appointmentId);
				String customerName = "";
				String email = "";
				if (clientCursor != null) {
					if (clientCursor.moveToFirst()) {
						// Each client row overwrites the name and email, so the last row the
						// cursor returns supplies both.
						do {
							customerName = clientCursor.getString(clientCursor.getColumnIndex("firstName")) + " " +
									clientCursor.getString(clientCursor.getColumnIndex("lastName"));
							email = clientCursor.getString(clientCursor.getColumnIndex("email"));
						} while (clientCursor.moveToNext());
					}
					if (!clientCursor.isClosed()) {
						clientCursor.close();
					}
				}
				// Only the exact string "0" falls back to cost. An amount that does not parse
				// counts as 0 below, while the raw string still goes into the item row.
				String amt = cursor.getString(cursor.getColumnIndex("billAmount"));
				if (amt.equals("0")) {
					amt = cursor.getString(cursor.getColumnIndex("cost"));
				}
				float amount = 0;
				try {
					amount = Float.parseFloat(amt);
				} catch (NumberFormatException ignore) {
				}
				mInvoiceDateView.setText(mDateFormatter.format(mInvoiceDateCalendar.getTime()));
				mCustomerNameView.setText(customerName);
				mInvoiceToSend.setEmailId(email);
				//Adding the appointment's service as the first item
				addItemToInvoiceContainer(1, serviceName, amt);
				//Calculating subtotal
				String roundedAmount = String.format("%.2f", amount);
				mInvoiceToSend.setSubTotal(roundedAmount);
				float invoiceTotal = 0;
				try {
					invoiceTotal = Float.parseFloat(roundedAmount);
				} catch (NumberFormatException ignore) {
				}
				mInvoiceSubTotalView.setText(getString(R.string.label_subtotal) + " : " + mCurrency + " " + roundedAmount);
				//Calculating discount
				float discountAmount = 0;
				try {
					discountAmount = Float.parseFloat(mDiscountPercentView.getText().toString());
				} catch (NumberFormatException ignore) {
				}
				// A percent discount is taken as a share of the subtotal and shown, so 10 on 200
				// gives 20.00 and leaves 180. A flat discount is subtracted as typed and its label
				// is hidden.
				if (mDiscountTypeView.getCheckedRadioButtonId() == R.id.percent) {
					float actualDiscountAmt = ((invoiceTotal * discountAmount) / 100);
					invoiceTotal = invoiceTotal - actualDiscountAmt;
					roundedAmount = String.format("%.2f", actualDiscountAmt);
					mDiscountedAmountView.setVisibility(View.VISIBLE);
					mDiscountedAmountView.setText(mCurrency + " " + roundedAmount);
					mInvoiceToSend.setActualDiscountToShow(roundedAmount);
				} else {
					invoiceTotal = invoiceTotal - discountAmount;
					mDiscountedAmountView.setVisibility(View.GONE);
					mInvoiceToSend.setActualDiscountToShow("0.00");
				}
				//Calculating tax amount
				float taxPercent = 0;
				try {
					taxPercent = Float.parseFloat(mTaxPercentView.getText().toString());
				} catch (NumberFormatException ignore) {
				}
				// Tax applies to the discounted total, so 5 percent on 180 gives 9.00 and a total
				// of 189.00. A flat discount larger than the subtotal drives the total below zero,
				// where it is clamped to 0.
				float taxAmount = ((invoiceTotal * taxPercent) / 100);
				roundedAmount = String.format("%.2f", taxAmount);
				mInvoiceToSend.setTaxAmount(roundedAmount);
				try {
					taxAmount = Float.parseFloat(roundedAmount);
				} catch (NumberFormatException ignore) {
				}
				mTaxAmountView.setText(mCurrency + " " + roundedAmount);
				invoiceTotal = invoiceTotal + taxAmount;
				if (invoiceTotal < 0) {
					invoiceTotal = 0;
				}
				roundedAmount = String.format("%.2f", invoiceTotal);
				try {
					invoiceTotal = Float.parseFloat(roundedAmount);
				} catch (NumberFormatException ignore) {
				}
				mInvoiceToSend.setInvoiceTotal(roundedAmount);
				mInvoiceFinalTotalView.setText(getString(R.string.label_invoice_total) + " : " + mCurrency + " " + roundedAmount);

				// Words appear only for totals of at least 1. The long cast drops the fraction, so
				// 189.75 is written as the words for 189.
				if (invoiceTotal >= 1) {
					mInvoiceFinalTotalInWordsView.setText(Utilities.convertNumberToWords((long) invoiceTotal) + " Only");
					mInvoiceFinalTotalInWordsView.setVisibility(View.VISIBLE);
				} else {
					mInvoiceFinalTotalInWordsView.setText("");
					mInvoiceFinalTotalInWordsView.setVisibility(View.GONE);
				}
			}
			if (!cursor.isClosed()) {
				cursor.close();
			}
		}
		mDbAdapter.close();
	}

	/**
	 * Loads a stored invoice and its items. Status 1 titles the screen as pending; any other value
	 * titles it as sent.
	 */
	private void populateViewsForUpdateInvoice(int invoiceId) {
		mDbAdapter.open();
		Cursor invoiceCursor = mDbAdapter.getInvoice(invoiceId);
		if (invoiceCursor != null) {
			if (invoiceCursor.moveToFirst()) {
				int invoiceStatus = invoiceCursor.getInt(invoiceCursor.getColumnIndex("invoiceStatus"));
				mInvoiceToSend.setInvoiceStatus(invoiceStatus);
				if (invoiceStatus == 1) {
					setTitle(R.string.title_pending_invoice);
				} else {
					setTitle(R.string.title_sent_invoice);
				}
				String customerName = invoiceCursor.getString(invoiceCursor.getColumnIndex("customerName"));
				mCustomerNameView.setText(customerName);
				mInvoiceToSend.setCustomerName(customerName);
				mInvoiceToSend.setEmailId(invoiceCursor.getString(invoiceCursor.getColumnIndex("email")));
				int invoiceNumber = invoiceCursor.getInt(invoiceCursor.getColumnIndex("invoiceNumber"));
				mInvoiceNumberView.setText(getString(R.string.title_invoice) + "# " + invoiceNumber);
				mInvoiceToSend.setInvoiceNumber(invoiceNumber);
				long date = invoiceCursor.getLong(invoiceCursor.getColumnIndex("invoiceDate"));
				// Restoring the calendar makes the date picker open on the saved date and keeps
				// that date on save unless it is changed.
				mInvoiceDateView.setText(mDateFormatter.format(date));
				mInvoiceDateCalendar.setTimeInMillis(date);
				mInvoiceToSend.setInvoiceDate(date);
				mInvoiceToSend.setInvoiceDateFormatted(mDateFormatter.format(date));

				// Items are re-added in cursor order at their stored serial numbers, each inserted
				// at serial minus one.
				Cursor cursor = mDbAdapter.getInvoiceItems(invoiceId);
				if (cursor != null) {
					if (cursor.moveToFirst()) {
						do {
							int serialNumber = cursor.getInt(cursor.getColumnIndex("serialNumber"));
							String itemName = cursor.getString(cursor.getColumnIndex("itemName"));
							String amount = cursor.getString(cursor.getColumnIndex("amount"));
							addItemToInvoiceContainer(serialNumber, itemName, amount);
						} while (cursor.moveToNext());
					}
					if (!cursor.isClosed()) {
						cursor.close();
					}
				}

				mInvoiceToSend.setTaxType(invoiceCursor.getString(invoiceCursor.getColumnIndex("taxType")));
				mTaxTypeView.setText(mInvoiceToSend.getTaxType());

				mInvoiceToSend.setTaxPercent(invoiceCursor.getString(invoiceCursor.getColumnIndex("taxPercent")));
				mTaxPercentView.setText(mInvoiceToSend.getTaxPercent());

				// Subtotal and total are taken as stored rather than recomputed. The tax amount
				// here is subtotal times tax percent, so 100 at 18 gives 18.00.
				mInvoiceToSend.setSubTotal(invoiceCursor.getString(invoiceCursor.getColumnIndex("subTotal")));
				mInvoiceSubTotalView.setText(getString(R.string.label_subtotal) + " : " + mCurrency + " " + mInvoiceToSend.getSubTotal());
				float invoiceTotal = 0;
				float taxPercent = 0;
				try {
					invoiceTotal = Float.parseFloat(mInvoiceToSend.getSubTotal());
				} catch (NumberFormatException ignore) {
				}
				try {
					taxPercent = Float.parseFloat(mInvoiceToSend.getTaxPercent());
				} catch (NumberFormatException ignore) {
				}
				float taxAmount = ((invoiceTotal * taxPercent) / 100);
				String roundedAmount = String.format("%.2f", taxAmount);
				mInvoiceToSend.setTaxAmount(roundedAmount);
				mTaxAmountView.setText(mCurrency + " " + roundedAmount);

				// Type 1 selects the percent radio and any other value selects the flat one. A
				// percent discount is shown as that share of the stored subtotal.
				mInvoiceToSend.setDiscountType(invoiceCursor.getInt(invoiceCursor.getColumnIndex("discountType")));
				mInvoiceToSend.setDiscountAmount(invoiceCursor.getString(invoiceCursor.getColumnIndex("discount")));
				mDiscountPercentView.setText(mInvoiceToSend.getDiscountAmount());
				if (mInvoiceToSend.getDiscountType() == 1) {
					mDiscountTypeView.check(R.id.percent);
					float discountAmount = 0;
					try {
						discountAmount = Float.parseFloat(mInvoiceToSend.getDiscountAmount());
					} catch (NumberFormatException ignore) {
					}
					float actualDiscountAmt = ((invoiceTotal * discountAmount) / 100);
					roundedAmount = String.format("%.2f", actualDiscountAmt);
					mDiscountedAmountView.setVisibility(View.VISIBLE);
					mDiscountedAmountView.setText(mCurrency + " " + roundedAmount);
					mInvoiceToSend.setActualDiscountToShow(roundedAmount);
				} else {
					mDiscountTypeView.check(R.id.amount);
					mDiscountedAmountView.setVisibility(View.GONE);
					mInvoiceToSend.setActualDiscountToShow("0.00");
				}
				// The stored total drives both the total label and the words, again only when it
				// is at least 1.
				mInvoiceToSend.setInvoiceTotal(invoiceCursor.getString(invoiceCursor.getColumnIndex("total")));
				mInvoiceFinalTotalView.setText(getString(R.string.label_invoice_total) + " : " + mCurrency + " " + mInvoiceToSend.getInvoiceTotal());

				invoiceTotal = 0;
				try {
					invoiceTotal = Float.parseFloat(mInvoiceToSend.getInvoiceTotal());
				} catch (NumberFormatException ignore) {
				}
				if (invoiceTotal >= 1) {
					mInvoiceFinalTotalInWordsView.setText(Utilities.convertNumberToWords((long) invoiceTotal) + " Only");
					mInvoiceFinalTotalInWordsView.setVisibility(View.VISIBLE);
				} else {
					mInvoiceFinalTotalInWordsView.setText("");
					mInvoiceFinalTotalInWordsView.setVisibility(View.GONE);
				}
			}

			if (!invoiceCursor.isClosed()) {
				invoiceCursor.close();
			}
		}
		mDbAdapter.close();
	}

	/**
	 * Builds one item row, tags it with its serial number and inserts it at index serial minus
	 * one. The serial must lie between 1 and the current row count plus one, or addView throws
	 * IndexOutOfBoundsException.
	 */
	private void addItemToInvoiceContainer(int serialNo, String itemName, String amount) {
		final ViewGroup newView = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.invoice_item, mInvoiceItemsContainer, false);
		TextView numberView = (TextView) newView.findViewById(R.id.serial);
		EditText itemView = (EditText) newView.findViewById(R.id.item);
		EditText amountView = (EditText) newView.findViewById(R.id.amount);
		ImageButton deleteView = (ImageButton) newView.findViewById(R.id.delete_button);
		newView.setTag(serialNo);
		// The watcher goes on before the amount is set, so the initial value also triggers a
		// recalculation. That happens while the row is not yet in the container.
		amountView.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				calculateFinalInvoiceAmount();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		numberView.setText(String.valueOf(serialNo));
		itemView.setText(itemName);
		amountView.setText(amount);
		deleteView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Records which row to remove; the dialog acts on it only if the user confirms.
				mViewToRemove = newView;
				DeleteDialogFragment deleteDialog = new DeleteDialogFragment();
				deleteDialog.show(getSupportFragmentManager(), "delete_dialog");
			}
		});
		mInvoiceItemsContainer.addView(newView, serialNo - 1);
	}


	/**
	 * Recomputes every figure from the form. Amounts from all rows are summed, with empty or
	 * unparseable ones counted as 0. For example, rows 50 and 25.5 give 75.50; a flat discount of
	 * 5 leaves 70.50; 10 percent tax adds 7.05, for 77.55.
	 */
	private void calculateFinalInvoiceAmount() {
		float invoiceTotal = 0;
		for (int i = 0; i < mInvoiceItemsContainer.getChildCount(); i++) {
			View view = mInvoiceItemsContainer.getChildAt(i);
			EditText amountView = (EditText) view.findViewById(R.id.amount);
			float amount = 0;
			try {
				amount = Float.parseFloat(amountView.getText().toString());
			} catch (NumberFormatException ignore) {
			}
			invoiceTotal = invoiceTotal + amount;
		}
		// The model and the subtotal label take the rounded string, and the discount and tax below
		// use the same parsed two-decimal value.
		String roundedAmount = String.format("%.2f", invoiceTotal);
		mInvoiceToSend.setSubTotal(roundedAmount);
		try {
			invoiceTotal = Float.parseFloat(roundedAmount);
		} catch (NumberFormatException ignore) {
		}
		mInvoiceSubTotalView.setText(getString(R.string.label_subtotal) + " : " + mCurrency + " " + roundedAmount);

		//Calculating discount
		float discountAmount = 0;
		try {
			discountAmount = Float.parseFloat(mDiscountPercentView.getText().toString());
		} catch (NumberFormatException ignore) {
		}
		if (mDiscountTypeView.getCheckedRadioButtonId() == R.id.percent) {
			float actualDiscountAmt = ((invoiceTotal * discountAmount) / 100);
			invoiceTotal = invoiceTotal - actualDiscountAmt;
			roundedAmount = String.format("%.2f", actualDiscountAmt);
			mDiscountedAmountView.setVisibility(View.VISIBLE);
			mDiscountedAmountView.setText(mCurrency + " " + roundedAmount);
			mInvoiceToSend.setActualDiscountToShow(roundedAmount);
		} else {
			// A flat discount is subtracted as typed; the model's shown discount is "0.00" because
			// no separate amount is displayed.
			invoiceTotal = invoiceTotal - discountAmount;
			mDiscountedAmountView.setVisibility(View.GONE);
			mInvoiceToSend.setActualDiscountToShow("0.00");
		}
		//Calculating tax amount
		float taxPercent = 0;
		try {
			taxPercent = Float.parseFloat(mTaxPercentView.getText().toString());
		} catch (NumberFormatException ignore) {
		}
		float taxAmount = ((invoiceTotal * taxPercent) / 100);
		roundedAmount = String.format("%.2f", taxAmount);
		mInvoiceToSend.setTaxAmount(roundedAmount);
		try {
			taxAmount = Float.parseFloat(roundedAmount);
		} catch (NumberFormatException ignore) {
		}
		mTaxAmountView.setText(mCurrency + " " + roundedAmount);
		invoiceTotal = invoiceTotal + taxAmount;
		// With a subtotal of 10 and a flat discount of 15, the total before the clamp is -5 plus a
		// negative tax, so it becomes 0.00.
		if (invoiceTotal < 0) {
			invoiceTotal = 0;
		}
		roundedAmount = String.format("%.2f", invoiceTotal);
		mInvoiceToSend.setInvoiceTotal(roundedAmount);
		try {
			invoiceTotal = Float.parseFloat(roundedAmount);
		} catch (NumberFormatException ignore) {
		}
		mInvoiceFinalTotalView.setText(getString(R.string.label_invoice_total) + " : " + mCurrency + " " + roundedAmount);
		// Same words rule as elsewhere: shown only for totals of 1 or more, without the fraction.
		if (invoiceTotal >= 1) {
			mInvoiceFinalTotalInWordsView.setText(Utilities.convertNumberToWords((long) invoiceTotal) + " Only");
			mInvoiceFinalTotalInWordsView.setVisibility(View.VISIBLE);
		} else {
			mInvoiceFinalTotalInWordsView.setText("");
			mInvoiceFinalTotalInWordsView.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.invoice_date:
				DatePickerFragment datePickerFragment = new DatePickerFragment();
				datePickerFragment.show(getSupportFragmentManager(), "date_picker");
				break;
			// A new blank row gets serial row count plus one, which appends it at the end.
			case R.id.add_more_button:
				mEmptyView.setVisibility(View.GONE);
				addItemToInvoiceContainer(mInvoiceItemsContainer.getChildCount() + 1, "", "");
				break;
			case R.id.save_button:
				saveInvoice();
				break;
			case R.id.send_data_button:
				// Validation matches saveInvoice: business name, customer name and at least one
				// row, where blank rows still count.
				if (mBusinessNameView.getText().toString().trim().length() == 0) {
					Toast.makeText(this, R.string.label_business_name, Toast.LENGTH_SHORT).show();
					return;
				}

				if (mCustomerNameView.getText().toString().trim().length() == 0) {
					Toast.makeText(this, R.string.alert_enter_customer_name, Toast.LENGTH_SHORT).show();
					return;
				}
				if (mInvoiceItemsContainer.getChildCount() == 0) {
					Toast.makeText(this, R.string.alert_enter_invoice_items, Toast.LENGTH_SHORT).show();
					return;
				}
				// Non-subscribers get SubscribeNowDialog, whose subscribe tap arrives in
				// onTapSubscribeNow.
				if (Utilities.isUserInSubscription()) {
					//Setting invoice details into model
					mInvoiceToSend.setBusinessName(mBusinessNameView.getText().toString());
					SharedPreferences.Editor editor = mSharedPrefs.edit();
					editor.putString("user_company_name", mInvoiceToSend.getBusinessName());
					editor.apply();
					mInvoiceToSend.setCustomerName(mCustomerNameView.getText().toString());
					mInvoiceToSend.setInvoiceDate(mInvoiceDateCalendar.getTimeInMillis());
					mInvoiceToSend.setInvoiceDateFormatted(mInvoiceDateView.getText().toString());
					// The invoice is pending until emailInvoicePdfFile marks it sent once the PDF
					// exists.
					mInvoiceToSend.setInvoiceStatus(1);
					ArrayList<InvoiceItem> itemsList = new ArrayList<>();
					// Rows blank in both fields are skipped, kept rows are renumbered from 1, and
					// a missing name becomes the unspecified label. Rows ("Cut","30"), ("",""),
					// ("","5") give item 1 Cut 30 and item 2 unspecified 5.
					int serialNumber = 0;
					for (int i = 0; i < mInvoiceItemsContainer.getChildCount(); i++) {
						View view = mInvoiceItemsContainer.getChildAt(i);
						EditText itemView = (EditText) view.findViewById(R.id.item);
						EditText amountView = (EditText) view.findViewById(R.id.amount);
						String itemName = itemView.getText().toString().trim();
						String amount = amountView.getText().toString();
						if (itemName.length() > 0 || amount.length() > 0) {
							if (itemName.length() == 0) {
								itemName = getString(R.string.label_unspecified);
							}
							serialNumber++;
							InvoiceItem invoiceItem = new InvoiceItem();
							invoiceItem.setSerialIndex(serialNumber);
							invoiceItem.setItemName(itemName);
							invoiceItem.setAmount(amount);
							itemsList.add(invoiceItem);
						}
					}
					mInvoiceToSend.setInvoiceItemsList(itemsList);
					mInvoiceToSend.setTaxType(mTaxTypeView.getText().toString());
					mInvoiceToSend.setTaxPercent(mTaxPercentView.getText().toString());
					// Stored as 1 or 2; populateViewsForUpdateInvoice reads any value other than 1
					// as flat.
					int discountType = 1;  //Percent
					if (mDiscountTypeView.getCheckedRadioButtonId() == R.id.amount) {
						discountType = 2;  //Flat amount
					}
					mInvoiceToSend.setDiscountType(discountType);
					mInvoiceToSend.setDiscountAmount(mDiscountPercentView.getText().toString());
					mInvoiceToSend.setCreatedUpdatedTime(AppController.getInstance().getCurrentDateTime());
					// Copied from the label, so the words match the last recalculation.
					mInvoiceToSend.setInvoiceTotalInWords(mInvoiceFinalTotalInWordsView.getText().toString());
					// The PDF build continues only through the permission check.
					checkValidUserPermissions();
				} else {
					SubscribeNowDialog subscribeNowDialog = new SubscribeNowDialog();
					subscribeNowDialog.show(getSupportFragmentManager(), "sub_dialog");
				}
				break;
			default:
				break;
		}
	}

	/**
	 * From API 23, write access to storage must be granted at run time before the PDF task starts.
	 * When a rationale is due, the app's settings page opens instead of a request. Otherwise the
	 * request is made and the flow resumes in onRequestPermissionsResult.
	 */
	private void checkValidUserPermissions() {
		if (android.os.Build.VERSION.SDK_INT >= 23) {
			int permissionCheck = ContextCompat.checkSelfPermission(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE);
			if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
				if (ActivityCompat.shouldShowRequestPermissionRationale(this,
						Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
					Toast.makeText(this, R.string.alert_ext_storage_permission, Toast.LENGTH_LONG).show();
					Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", getPackageName(), null));
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(i);
				} else {
					ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
							REQUEST_ID_WRITE_EXTERNAL_STORAGE);
				}
			} else {
				// Non-cancelable progress while InvoicePDFProvider runs with this screen as its
				// listener; the result comes back in onInvoiceResponse.
				mProgressDialog = ProgressDialog.show(this, "", getString(R.string.alert_init), true);
				mProgressDialog.setCancelable(false);
				mInvoicePDFProvider = new InvoicePDFProvider(this, mInvoiceToSend);
				mInvoicePDFProvider.execute();
			}
		} else {
			mProgressDialog = ProgressDialog.show(this, "", getString(R.string.alert_init), true);
			mProgressDialog.setCancelable(false);
			mInvoicePDFProvider = new InvoicePDFProvider(this, mInvoiceToSend);
			mInvoicePDFProvider.execute();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case REQUEST_ID_WRITE_EXTERNAL_STORAGE:
				// An empty grant array, as from an interrupted request, is handled as a denial.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					mProgressDialog = ProgressDialog.show(this, "", getString(R.string.alert_init), true);
					mProgressDialog.setCancelable(false);
					mInvoicePDFProvider = new InvoicePDFProvider(this, mInvoiceToSend);
					mInvoicePDFProvider.execute();

				} else {
					// Permission denied.
					Toast.makeText(this, R.string.alert_permission_not_granted, Toast.LENGTH_LONG).show();
				}
				break;
			default:
				break;

		}
	}

	@Override
	public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
		// Switching to percent clears the field so a flat value is not read as a percent.
		// Switching to flat keeps the text, and the total is recomputed either way.
		if (checkedId == R.id.percent) {
			mDiscountPercentView.setText("");
		}
		calculateFinalInvoiceAmount();
	}

	@Override
	public void onInvoiceResponse(String exception, File finalPdfFile) {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
		// An empty error string means success, and a non-empty one is shown as is; the string must
		// not be null. Success with no file shows the empty-PDF alert.
		if (exception.length() == 0) {
			if (finalPdfFile != null) {
				emailInvoicePdfFile(finalPdfFile);
			} else {
				Toast.makeText(this, R.string.alert_empty_pdf, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, exception, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Stores the invoice as sent before emailing. A stored invoice is updated, its old items are
	 * deleted and the list is re-added under the returned id. A new one is inserted, the series
	 * advances to its number and its items are added.
	 */
	private void emailInvoicePdfFile(File finalPdfFile) {
		mDbAdapter.open();
		mInvoiceToSend.setInvoiceStatus(2);  //Sent
		if (mInvoiceToSend.getInvoiceId() > 0) {
			int invoiceId = mDbAdapter.updateInvoice(mInvoiceToSend);
			if (invoiceId > 0) {
				mDbAdapter.deleteInvoiceItems(invoiceId);
				ArrayList<InvoiceItem> invoiceItemsList = mInvoiceToSend.getInvoiceItemsList();
				for (InvoiceItem invoiceItem : invoiceItemsList) {
					mDbAdapter.addInvoiceItem(invoiceItem.getSerialIndex(), invoiceItem.getItemName(), invoiceItem.getAmount(), invoiceId);
				}
			} else {
				Toast.makeText(this, R.string.alert_failed, Toast.LENGTH_SHORT).show();
			}
		} else {
			int invoiceId = mDbAdapter.addInvoice(mInvoiceToSend);
			if (invoiceId > 0) {
				SharedPreferences.Editor editor = mSharedPrefs.edit();
				editor.putInt("invoice_series", mInvoiceToSend.getInvoiceNumber());
				editor.apply();
				ArrayList<InvoiceItem> invoiceItemsList = mInvoiceToSend.getInvoiceItemsList();
				for (InvoiceItem invoiceItem : invoiceItemsList) {
					mDbAdapter.addInvoiceItem(invoiceItem.getSerialIndex(), invoiceItem.getItemName(), invoiceItem.getAmount(), invoiceId);
				}
			} else {
				Toast.makeText(this, R.string.alert_failed, Toast.LENGTH_SHORT).show();
			}
		}
		mDbAdapter.close();
		// The result and finish() run whichever branch was taken. finish() only schedules closing,
		// so the email intent below is still started.
		setResult(Activity.RESULT_OK);
		finish();
		// FileProvider turns the file into a content URI under this authority, and the read-grant
		// flag lets the receiving app open the attachment.
		Uri fileURI = FileProvider.getUriForFile(
				getApplicationContext(),
				"bradafen.android.appointmentmanager.provider", finalPdfFile);
		Intent email = new Intent(Intent.ACTION_SEND);
		// The recipient is the client email taken from the appointment or the stored invoice.
		String[] aEmailList = {mInvoiceToSend.getEmailId()};
		email.putExtra(android.content.Intent.EXTRA_EMAIL, aEmailList);
		email.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		email.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.title_invoice) + "# " + mInvoiceToSend.getInvoiceNumber()
				+ " - " + mInvoiceToSend.getBusinessName());
		email.putExtra(Intent.EXTRA_TEXT, getString(R.string.label_dear) + " "
				+ mInvoiceToSend.getCustomerName() + ",\n" + getString(R.string.label_find_attachment)
				+ "\n\n\n" + getString(R.string.label_regards) + ",\n" + mInvoiceToSend.getBusinessName());
		email.putExtra(Intent.EXTRA_STREAM, fileURI);
		// The message/rfc822 type targets apps that handle email messages.
		email.setType("message/rfc822");
		startActivity(email);
	}

	@Override
	public void onBackPressed() {
		// Same rule as the close and Up actions: only an unsaved invoice asks before leaving.
		if (mInvoiceToSend.getInvoiceId() > 0) {
			super.onBackPressed();
		} else {
			SaveConfirmationFragment saveConfirmationFragment = new SaveConfirmationFragment();
			saveConfirmationFragment.show(getSupportFragmentManager(), "save_dialog");

		}
	}

	/**
	 * Saves without a subscription check or PDF. It validates like the send path, copies the form
	 * into the model, inserts or updates, and then rewrites the items.
	 */
	private void saveInvoice() {
		if (mBusinessNameView.getText().toString().trim().length() == 0) {
			Toast.makeText(this, R.string.label_business_name, Toast.LENGTH_SHORT).show();
			return;
		}

		if (mCustomerNameView.getText().toString().trim().length() == 0) {
			Toast.makeText(this, R.string.alert_enter_customer_name, Toast.LENGTH_SHORT).show();
			return;
		}
		if (mInvoiceItemsContainer.getChildCount() == 0) {
			Toast.makeText(this, R.string.alert_enter_invoice_items, Toast.LENGTH_SHORT).show();
			return;
		}
		//Setting invoice details into model
		mInvoiceToSend.setBusinessName(mBusinessNameView.getText().toString());
		SharedPreferences.Editor editor = mSharedPrefs.edit();
		editor.putString("user_company_name", mInvoiceToSend.getBusinessName());
		editor.apply();
		mInvoiceToSend.setCustomerName(mCustomerNameView.getText().toString());
		mInvoiceToSend.setInvoiceDate(mInvoiceDateCalendar.getTimeInMillis());
		// Only a new invoice is set to pending; a stored one keeps its loaded status, so editing a
		// sent invoice leaves it sent.
		if (mInvoiceToSend.getInvoiceId() == 0) {
			mInvoiceToSend.setInvoiceStatus(1);  //New invoices start as pending
		}
		mInvoiceToSend.setTaxType(mTaxTypeView.getText().toString());
		mInvoiceToSend.setTaxPercent(mTaxPercentView.getText().toString());
		int discountType = 1;  //Percent
		if (mDiscountTypeView.getCheckedRadioButtonId() == R.id.amount) {
			discountType = 2;  //Flat amount
		}
		mInvoiceToSend.setDiscountType(discountType);
		mInvoiceToSend.setDiscountAmount(mDiscountPercentView.getText().toString());
		mInvoiceToSend.setCreatedUpdatedTime(AppController.getInstance().getCurrentDateTime());
		int invoiceId;
		mDbAdapter.open();
		// An id above 0 means update. An insert advances the stored invoice series to this number,
		// but only when it succeeds.
		if (mInvoiceToSend.getInvoiceId() > 0) {
			invoiceId = mDbAdapter.updateInvoice(mInvoiceToSend);
		} else {
			invoiceId = mDbAdapter.addInvoice(mInvoiceToSend);
			if (invoiceId > 0) {
				editor.putInt("invoice_series", mInvoiceToSend.getInvoiceNumber());
				editor.apply();
			}
		}
		// A positive id means success. For an update, the old items are deleted before the current
		// rows are written under the returned id.
		if (invoiceId > 0) {
			if (mInvoiceToSend.getInvoiceId() > 0) {
				mDbAdapter.deleteInvoiceItems(mInvoiceToSend.getInvoiceId());
			}
			// Same skip and renumber rule as the send path, so blank rows are dropped and serials
			// stay consecutive.
			int serialNumber = 0;
			for (int i = 0; i < mInvoiceItemsContainer.getChildCount(); i++) {
				View view = mInvoiceItemsContainer.getChildAt(i);
				EditText itemView = (EditText) view.findViewById(R.id.item);
				EditText amountView = (EditText) view.findViewById(R.id.amount);
				String itemName = itemView.getText().toString().trim();
				String amount = amountView.getText().toString();
				if (itemName.length() > 0 || amount.length() > 0) {
					if (itemName.length() == 0) {
						itemName = getString(R.string.label_unspecified);
					}
					serialNumber++;
					mDbAdapter.addInvoiceItem(serialNumber, itemName, amount, invoiceId);
				}
			}
			mDbAdapter.close();
			setResult(Activity.RESULT_OK);
			finish();
			Toast.makeText(this, R.string.alert_saved, Toast.LENGTH_SHORT).show();
		} else {
			mDbAdapter.close();
			Toast.makeText(this, R.string.alert_failed, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onTapSubscribeNow() {
		// Opens the premium details screen after the subscribe tap.
		startActivity(new Intent(this, PremiumDetailsActivity.class));
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The progress dialog is removed whenever the screen pauses; onInvoiceResponse checks for
		// null and dismisses it again.
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A PDF still being written must not report back to this closed screen, whose invoice is
		// released below.
		if (mInvoicePDFProvider != null) {
			mInvoicePDFProvider.cancel(false);
		}
		mInvoiceToSend = null;
		mInvoicePDFProvider = null;
	}

	//Fragment to pick the invoice date
	public static class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

		/**
		 * An empty public constructor lets the framework recreate the fragment.
		 */
		public DatePickerFragment() {

		}

		/**
		 * The picker opens on the current invoice date read from the static calendar, so the
		 * activity's onCreate must already have run.
		 */
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// Use the current invoice date as the default date in the picker
			int year = mInvoiceDateCalendar.get(Calendar.YEAR);
			int month = mInvoiceDateCalendar.get(Calendar.MONTH);
			int day = mInvoiceDateCalendar.get(Calendar.DAY_OF_MONTH);
			// Create a new instance of DatePickerDialog and return it
			return new DatePickerDialog(getActivity(), this, year, month, day);
		}

		/**
		 * Calendar months and DatePicker months are both zero-based, so the month passes straight
		 * through; the time of day already in the calendar is kept.
		 */
		@Override
		public void onDateSet(DatePicker view, int year, int month, int day) {
			// Store the chosen date and show it
			mInvoiceDateCalendar.set(Calendar.DAY_OF_MONTH, day);
			mInvoiceDateCalendar.set(Calendar.MONTH, month);
			mInvoiceDateCalendar.set(Calendar.YEAR, year);
			mInvoiceDateView.setText(mDateFormatter.format(mInvoiceDateCalendar.getTime()));
		}
	}

	//Fragment to handle deleting item
	public static class DeleteDialogFragment extends DialogFragment {

		/**
		 * An empty public constructor lets the framework recreate the fragment.
		 */
		public DeleteDialogFragment() {
		}

		/**
		 * Confirming removes the row recorded in mViewToRemove, renumbers the rows after it and
		 * recalculates the totals.
		 */
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// Use the AlertDialog.Builder class to build the dialog.
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage("\n" + getActivity().getString(R.string.alert_remove_invoice_item) + "\n");
			builder.setPositiveButton(R.string.label_yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (mViewToRemove != null) {
						// The tag holds the removed row's serial n, which sits at index n minus
						// one, so the loop starts at the next row and gives each later row serial
						// i. Deleting serial 2 of 4 renumbers old 3 and 4 to 2 and 3, matching
						// their indices plus one once the row is gone.
						int indexToStart = (int) mViewToRemove.getTag(); //Getting tag stored for the view (matching serial# of the item)
						for (int i = indexToStart; i < mInvoiceItemsContainer.getChildCount(); i++) {
							View view = mInvoiceItemsContainer.getChildAt(i);
							TextView numberView = (TextView) view.findViewById(R.id.serial);
							numberView.setText(String.valueOf(i));   //Serial number after the removed item is gone
							view.setTag(i); //Setting a tag to the view
							mInvoiceItemsContainer.updateViewLayout(view, view.getLayoutParams());
						}
						mInvoiceItemsContainer.removeView(mViewToRemove);
						// Totals are recomputed without the row, and the empty view returns when
						// no rows remain.
						mSelfInstance.calculateFinalInvoiceAmount();
						if (mInvoiceItemsContainer.getChildCount() == 0) {
							mSelfInstance.mEmptyView.setVisibility(View.VISIBLE);
						}
					} else {
						// With no recorded row, nothing is removed and a failure toast is shown.
						Toast.makeText(getActivity(), R.string.alert_failed, Toast.LENGTH_LONG).show();
					}
				}
			});
			builder.setNegativeButton(R.string.label_no, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			return builder.create();
		}

		@Override
		public void onDismiss(DialogInterface dialog) {
			// Clearing the field on every dismissal stops a later dialog from acting on an old
			// row.
			super.onDismiss(dialog);
			mViewToRemove = null;
		}
	}

	//Fragment to confirm saving before leaving
	public static class SaveConfirmationFragment extends DialogFragment {

		/**
		 * Kept so the positive button's handler can dismiss the dialog.
		 */
		private AlertDialog mMainDialog;

		public SaveConfirmationFragment() {
		}

		/**
		 * The positive button gets no listener here; onStart attaches its handler. Discard closes
		 * the screen without saving.
		 */
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// Use the AlertDialog.Builder class to build the dialog.
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage("\n" + getString(R.string.alert_save_invoice) + "\n");
			builder.setPositiveButton(R.string.label_yes, null);
			builder.setNegativeButton(R.string.label_discard, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					getActivity().finish();
				}
			});
			return builder.create();
		}

		@Override
		public void onStart() {
			super.onStart();
			// Buttons exist only once the dialog is shown, so the save handler is attached here.
			// After a failed validation in saveInvoice, the screen stays open with a toast; a
			// successful save finishes it.
			mMainDialog = (AlertDialog) getDialog();
			if (mMainDialog != null) {
				Button positive = mMainDialog.getButton(DialogInterface.BUTTON_POSITIVE);
				positive.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mMainDialog.dismiss();
						mSelfInstance.saveInvoice();
					}
				});
			}
		}
	}
}
