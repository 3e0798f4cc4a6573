/*
 * Runs the invoice flow end to end on a completed appointment for a subscriber. It checks the
 * totals shown on the review screen, the saved invoice and its items, the PDF written to external
 * storage and the share intent that sends it. It also checks that a non-subscriber is stopped
 * before anything is saved, and that invoice settings saved by a subscriber are shown again when
 * the settings screen reopens. Each helper opens and closes the shared database adapter around its
 * own work.
 */
package bradafen.android.appointmentmanager;

import android.Manifest;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;

import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import bradafen.android.appointmentmanager.adapters.AppointmentManagerDatabase;
import bradafen.android.appointmentmanager.models.AppConstants;
import bradafen.android.appointmentmanager.models.Appointment;
import bradafen.android.appointmentmanager.models.Client;
import bradafen.android.appointmentmanager.models.Utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class InvoiceTest {

    /**
     * This is the app-wide adapter; every use below brackets it with open() and close().
     */
    private final AppointmentManagerDatabase mDb = AppController.getInstance().getDbAdapter();

    @Before
    public void setUp() {
        // The PDF is written to external storage, so the write permission is granted before any
        // screen runs.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The company name is put in preferences so the test can later find it in the PDF text.
        AppController.getInstance().getPrefsManager().edit().putString("user_company_name", "Lotus Spa").commit();
    }

    /**
     * The invoice screen for a completed consultation billed 100, with a second item of 50, a
     * 10 percent discount and 18 percent tax.
     */
    private InvoiceReviewActivity reviewCompletedAppointment() {
        // The client's names and email come back as the invoice's customer name.
        Client client = new Client();
        client.setFirstName("Ann");
        client.setLastName("Lee");
        client.setEmail("ann@example.com");
        Appointment appointment = new Appointment();
        appointment.setServiceId(1);
        // The appointment uses service 1 with status 2, which the PDF check later expects to
        // appear as "Consultation".
        appointment.setAppointmentStatus(2);
        appointment.setBillAmount("100");
        appointment.setAppointmentDate(Utilities.getNormalizedDate().getTimeInMillis());
        appointment.setAppointmentTime(System.currentTimeMillis());
        mDb.open();
        // The row ids returned by the adapter are narrowed to int, because the intent extra and
        // the link call take an int.
        int appointmentId = (int) mDb.addAppointment(appointment);
        mDb.addClientAppointments((int) mDb.addClient(client), appointmentId);
        mDb.close();

        InvoiceReviewActivity review = Robolectric.buildActivity(InvoiceReviewActivity.class,
                new Intent().putExtra(AppConstants.APPOINTMENT_ID, appointmentId)).setup().get();
        // Tapping add-more appends a second item row at index 1, after the row for the
        // appointment's own service.
        review.findViewById(R.id.add_more_button).performClick();
        ViewGroup items = (ViewGroup) review.findViewById(R.id.invoice_items_container);
        ((EditText) items.getChildAt(1).findViewById(R.id.item)).setText("Aroma oil");
        ((EditText) items.getChildAt(1).findViewById(R.id.amount)).setText("50");
        ((EditText) review.findViewById(R.id.view_discount_percent)).setText("10");
        ((EditText) review.findViewById(R.id.view_tax_type)).setText("VAT");
        ((EditText) review.findViewById(R.id.view_tax_percentage)).setText("18");
        return review;
    }

    private String text(InvoiceReviewActivity review, int id) {
        return ((TextView) review.findViewById(id)).getText().toString();
    }

    /**
     * Closes the cursor and the adapter before returning, so callers get a plain count and the
     * adapter is left closed.
     */
    private int invoiceCount() {
        mDb.open();
        Cursor cursor = mDb.getInvoicesBySearchCriteria("");
        int count = cursor.getCount();
        cursor.close();
        mDb.close();
        return count;
    }

    @Test
    public void aSubscribersInvoiceIsTotalledSavedWrittenAsPdfAndShared() throws Exception {
        // Marks the user as subscribed; without it the send button opens the subscribe dialog
        // instead, as the next test shows.
        TestData.subscribe();
        InvoiceReviewActivity review = reviewCompletedAppointment();
        assertEquals("Ann Lee", text(review, R.id.customer_name));
        // Worked through: subtotal 100 + 50 = 150; discount 10% of 150 = 15; tax 18% of 135 =
        // 24.30; total 150 − 15 + 24.30 = 159.30.
        assertEquals("Subtotal : ¥ 150.00", text(review, R.id.sub_total));
        assertEquals("¥ 15.00", text(review, R.id.discount_amount));
        assertEquals("¥ 24.30", text(review, R.id.tax_amount));
        assertEquals("Total : ¥ 159.30", text(review, R.id.invoice_total));
        // The amount in words covers only the whole part, 159, and ends with "Only".
        assertEquals("One Hundred Fifty Nine Only", text(review, R.id.invoice_total_in_words));

        // Sending completes off the main thread. The loop polls up to 300 times, sleeping 20 ms
        // each time, which is about six seconds in all. It idles the main looper on each pass so
        // posted results run, and stops as soon as the screen finishes.
        review.findViewById(R.id.send_data_button).performClick();
        for (int wait = 0; wait < 300 && !review.isFinishing(); wait++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(review.isFinishing());
        assertEquals(1, invoiceCount());
        mDb.open();
        // This is the first invoice in a fresh database, so its id is 1, and it holds both item
        // rows.
        Cursor items = mDb.getInvoiceItems(1);
        assertEquals(2, items.getCount());
        items.close();
        mDb.close();

        // The share intent carries the PDF as a content URI from the app's file provider, not as a
        // file path.
        Intent share = shadowOf(review).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        Uri pdfUri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("bradafen.android.appointmentmanager.provider", pdfUri.getAuthority());
        File[] pdfs = new File(Environment.getExternalStorageDirectory(), "INVOICES_APPOINTMENT_MANAGER").listFiles();
        assertEquals(1, pdfs.length);
        // The shared URI must point at the single PDF found in the invoices directory.
        assertTrue(pdfUri.getPath().endsWith(pdfs[0].getName()));
        PdfReader reader = new PdfReader(pdfs[0].getPath());
        String pdfText = PdfTextExtractor.getTextFromPage(reader, 1);
        reader.close();
        assertTrue(pdfText, pdfText.contains("Lotus Spa"));
        assertTrue(pdfText, pdfText.contains("Consultation"));
        assertTrue(pdfText, pdfText.contains("Aroma oil"));
        assertTrue(pdfText, pdfText.contains("159.30"));

        // A PDF that is finished after its screen has turned is not sent from the old screen.
        List<Runnable> pdfTasks = new ArrayList<>();
        // The override queues AsyncTasks in pdfTasks instead of running them, so the PDF work can
        // be held until after the screen is recreated.
        ShadowPausedAsyncTask.overrideExecutor(pdfTasks::add);
        // This second screen is for the same appointment, because it reuses the first screen's
        // intent.
        ActivityController<InvoiceReviewActivity> again = Robolectric.buildActivity(InvoiceReviewActivity.class, review.getIntent()).setup();
        again.get().findViewById(R.id.send_data_button).performClick();
        again.recreate();
        // The held tasks run only after recreate() has destroyed the screen that started them.
        pdfTasks.forEach(Runnable::run);
        ShadowLooper.idleMainLooper();
        // The count stays at one, so the late result from the destroyed screen records no further
        // invoice.
        assertEquals(1, invoiceCount());
    }

    @Test
    public void aNonSubscriberIsAskedToSubscribeAndNothingIsWritten() {
        InvoiceReviewActivity review = reviewCompletedAppointment();
        // No subscribe() call here, so the user is not a subscriber when send is tapped.
        review.findViewById(R.id.send_data_button).performClick();
        ShadowLooper.idleMainLooper();
        // The send tap shows the dialog tagged "sub_dialog"; the screen stays open and no invoice
        // row is written.
        assertNotNull(review.getSupportFragmentManager().findFragmentByTag("sub_dialog"));
        assertFalse(review.isFinishing());
        assertEquals(0, invoiceCount());
    }

    /**
     * A gallery that names its images but gives no file path for them.
     */
    public static class GalleryWithoutPaths extends TestData.QueryOnlyProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME});
            cursor.addRow(new Object[]{"logo.png"});
            return cursor;
        }
    }

    @Test
    public void invoiceSettingsSavedByASubscriberComeBack() {
        TestData.subscribe();
        InvoiceSettingsActivity settings = Robolectric.buildActivity(InvoiceSettingsActivity.class).setup().get();
        ((EditText) settings.findViewById(R.id.view_business_name)).setText("Lotus Day Spa");
        ((EditText) settings.findViewById(R.id.view_tax_type)).setText("GST");
        ((EditText) settings.findViewById(R.id.view_tax_percentage)).setText("5");
        ((RadioGroup) settings.findViewById(R.id.view_discount_group)).check(R.id.amount);
        ((EditText) settings.findViewById(R.id.view_discount_percent)).setText("20");
        ((Switch) settings.findViewById(R.id.view_invoice_switch)).setChecked(false);
        // A logo picked from a gallery that gives no file path is refused with a message.
        settings.findViewById(R.id.layout_add_logo).performClick();
        // The provider is registered under the "gallery" authority before the picker result is
        // delivered, so the content URI below resolves to it.
        Robolectric.setupContentProvider(GalleryWithoutPaths.class, "gallery");
        // A result code of -1 is Activity.RESULT_OK, so the screen processes the picked image.
        shadowOf(settings).receiveResult(shadowOf(settings).getNextStartedActivity(), -1,
                new Intent().setData(Uri.parse("content://gallery/images/1")));
        // The refusal message for an image without a path begins with this prefix.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("@FromGallery"));
        settings.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));
        assertTrue(settings.isFinishing());

        // A fresh screen must read everything back from storage, because nothing is carried over
        // from the finished instance.
        settings = Robolectric.buildActivity(InvoiceSettingsActivity.class).setup().get();
        assertEquals("Lotus Day Spa", ((EditText) settings.findViewById(R.id.view_business_name)).getText().toString());
        assertEquals("GST", ((EditText) settings.findViewById(R.id.view_tax_type)).getText().toString());
        assertEquals("5", ((EditText) settings.findViewById(R.id.view_tax_percentage)).getText().toString());
        assertEquals(R.id.amount, ((RadioGroup) settings.findViewById(R.id.view_discount_group)).getCheckedRadioButtonId());
        assertEquals("20", ((EditText) settings.findViewById(R.id.view_discount_percent)).getText().toString());
        assertFalse(((Switch) settings.findViewById(R.id.view_invoice_switch)).isChecked());
    }
}
