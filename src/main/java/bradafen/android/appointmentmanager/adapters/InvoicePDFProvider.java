/*
 * Renders an Invoice as an A4 PDF on a background thread and hands the result back to the Context
 * that created the task. doInBackground creates the output folder, then writes a header band, the
 * business name with an optional logo, the date and number, the customer, one row per item, the
 * subtotal, an optional discount and tax, the total and the total in words. MyFooter adds a header
 * line and the terms text to each page as it ends. Only IOException and DocumentException are
 * caught. Their text goes into mException, which onPostExecute passes back on the UI thread
 * together with the file, so an empty string means neither was thrown.
 */
package bradafen.android.appointmentmanager.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Environment;

import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Chunk;
import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.Image;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.ColumnText;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfPageEventHelper;
import com.itextpdf.text.pdf.PdfWriter;
import com.itextpdf.text.pdf.draw.LineSeparator;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import bradafen.android.appointmentmanager.AppController;
import bradafen.android.appointmentmanager.R;
import bradafen.android.appointmentmanager.models.AppConstants;
import bradafen.android.appointmentmanager.models.Invoice;
import bradafen.android.appointmentmanager.models.InvoiceItem;

public class InvoicePDFProvider extends AsyncTask<Void, Void, Void> {

    private Context mContext;
    private Invoice mInvoice;
    /**
     * Stays null until a file name is built; once set, it is passed back even if writing fails
     * later.
     */
    private File mFinalPdfFile = null;
    /**
     * Empty on success; otherwise the toString of the caught exception.
     */
    private String mException;
    private GenerateInvoiceListener mGenerateInvoiceListener;

    private String mCurrency;

    private static final String FILE_FOLDER = "INVOICES_APPOINTMENT_MANAGER";
    /**
     * Evaluated once when the class loads, from the external storage root.
     */
    private static final String FILE_PATH = Environment.getExternalStorageDirectory().getPath();

    public InvoicePDFProvider(Context context, Invoice invoice) {
        mContext = context;
        mInvoice = invoice;
        mException = "";

        // Currency symbol from preferences, with ¥ when none is stored; it prefixes the subtotal,
        // discount, tax and total lines.
        mCurrency = AppController.getInstance().getPrefsManager().getString(AppConstants.CURRENCY_SYMBOL, "¥");


        // The context must implement GenerateInvoiceListener. Otherwise the constructor fails at
        // once with a message naming the context, instead of failing after the background work.
        try {
            mGenerateInvoiceListener = (GenerateInvoiceListener) mContext;
        } catch (ClassCastException e) {
            throw new ClassCastException(mContext.toString() + " must implement GenerateInvoiceListener");
        }

    }

    /**
     * Receives the exception text (empty when none was caught) and the file, on the UI thread.
     */
    public interface GenerateInvoiceListener {
        void onInvoiceResponse(String exception, File finalPdfFile);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

    }

    @Override
    protected Void doInBackground(Void... params) {

        try {

            File fileDirectory = new File(FILE_PATH, FILE_FOLDER);
            // The mkdirs result is not checked; if the folder is still missing, createNewFile
            // below throws an IOException, which is then reported.
            if (!fileDirectory.exists()) {
                fileDirectory.mkdirs();
            }

            Date date = new Date();
            // 14-digit yyyyMMddHHmmss stamp. Invoice number 42 gives 42_ followed by those digits
            // and .pdf, so repeated exports of one invoice get separate files unless they fall
            // within the same second.
            String timeStamp = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(date);

            String fileName = mInvoice.getInvoiceNumber() + "_" + timeStamp;

            mFinalPdfFile = new File(fileDirectory.getAbsolutePath() + File.separator + fileName + ".pdf");
            // If the name already exists, createNewFile returns false and the FileOutputStream
            // below truncates that file.
            mFinalPdfFile.createNewFile();

            OutputStream output = new FileOutputStream(mFinalPdfFile);

            Document document = new Document();
            // The writer listens to the document, so every element added from here on is encoded
            // into the file stream.
            PdfWriter writer = PdfWriter.getInstance(document, output);

            // Draws the header line and terms on each page as that page ends.
            writer.setPageEvent(new MyFooter());

            // Linear page mode and full compression are set before open, so they cover the whole
            // file.
            writer.setLinearPageMode();
            writer.setFullCompression();

            document.addAuthor("AppointmentManager");
            document.addCreationDate();
            document.addProducer();
            document.addCreator("www.agendabook.example");
            document.addTitle("AgendaBook");

            // Set before open, so the first page is already A4.
            document.setPageSize(PageSize.A4);

            document.open();

            // 30pt bold for the business name and total, 24pt bold for labels, 24pt normal for
            // values.
            Font font128Bold = new Font(Font.FontFamily.HELVETICA, 30f, Font.BOLD, BaseColor.BLACK);
            Font font96Bold = new Font(Font.FontFamily.HELVETICA, 24f, Font.BOLD, BaseColor.BLACK);
            Font font96Normal = new Font(Font.FontFamily.HELVETICA, 24f, Font.NORMAL, BaseColor.BLACK);

            LineSeparator ls = new LineSeparator();
            ls.setLineColor(BaseColor.BLUE);
            // Thick blue band, drawn again at the very end of the document.
            ls.setLineWidth(20f);

            document.add(new Chunk(ls));
            document.add(new Phrase("\n"));

            // With a logo, the logo and name share a borderless two-column row; without one, the
            // name stands alone between blank lines.
            if (mInvoice.getBusinessLogo() != null) {

                PdfPTable table = new PdfPTable(2);
                table.setWidthPercentage(100);
                // Relative widths 1:3 give the logo 25% and the name 75% of the text width.
                table.setWidths(new int[]{1, 3});

                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                Bitmap bitmap = mInvoice.getBusinessLogo();
                // PNG is lossless, so the quality of 100 has no effect; the resulting bytes are
                // loaded as an iText Image.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                Image myImg = Image.getInstance(stream.toByteArray());
                myImg.setAlignment(Image.LEFT);

                PdfPCell pdfCell = new PdfPCell();
                pdfCell.addElement(myImg);
                pdfCell.setBorder(Rectangle.NO_BORDER);
                table.addCell(pdfCell);

                Chunk chunk = new Chunk(mInvoice.getBusinessName(), font128Bold);
                Paragraph p1 = new Paragraph(chunk);
                // Leading of 0 fixed plus 2 times the font size, which is 60pt for the 30pt name
                // font.
                p1.setLeading(0, 2 * 1);

                PdfPCell pdfCell1 = new PdfPCell();
                pdfCell1.setVerticalAlignment(Element.ALIGN_MIDDLE);
                pdfCell1.addElement(p1);
                pdfCell1.setPaddingLeft(10);
                pdfCell1.setBorder(Rectangle.NO_BORDER);
                table.addCell(pdfCell1);

                document.add(table);
            } else {
                document.add(new Phrase("\n"));

                Chunk chunk = new Chunk(mInvoice.getBusinessName(), font128Bold);
                Paragraph p1 = new Paragraph(chunk);
                p1.setAlignment(Paragraph.ALIGN_LEFT);
                document.add(p1);
                document.add(new Phrase("\n"));
            }

            PdfPTable table3 = new PdfPTable(4);
            table3.setWidthPercentage(100);
            // Label, value, label, value; weights 1:2:1:2 give 1/6, 1/3, 1/6 and 1/3 of the width.
            table3.setWidths(new int[]{1, 2, 1, 2});

            Chunk chunk5 = new Chunk(mContext.getString(R.string.label_date), font96Bold);
            Paragraph p5 = new Paragraph(chunk5);
            p5.setLeading(0, 1 * 1);
            p5.setAlignment(Paragraph.ALIGN_LEFT);
            PdfPCell pdfCell5 = new PdfPCell();
            pdfCell5.addElement(p5);
            pdfCell5.setBorder(Rectangle.NO_BORDER);
            table3.addCell(pdfCell5);

            Chunk chunk6 = new Chunk(mInvoice.getInvoiceDateFormatted(), font96Normal);
            Paragraph p6 = new Paragraph(chunk6);
            p6.setLeading(0, 1 * 1);
            p6.setAlignment(Paragraph.ALIGN_LEFT);
            PdfPCell pdfCell6 = new PdfPCell();
            pdfCell6.addElement(p6);
            pdfCell6.setBorder(Rectangle.NO_BORDER);
            table3.addCell(pdfCell6);

            Chunk chunk7 = new Chunk(mContext.getString(R.string.title_invoice) + "# ", font96Bold);
            Paragraph p7 = new Paragraph(chunk7);
            p7.setLeading(0, 1 * 1);
            p7.setAlignment(Paragraph.ALIGN_LEFT);
            PdfPCell pdfCell7 = new PdfPCell();
            pdfCell7.addElement(p7);
            pdfCell7.setBorder(Rectangle.NO_BORDER);
            // Keeps the invoice label and its # on one line in the narrow column.
            pdfCell7.setNoWrap(true);
            table3.addCell(pdfCell7);

            Chunk chunk8 = new Chunk(String.valueOf(mInvoice.getInvoiceNumber()), font96Normal);
            Paragraph p8 = new Paragraph(chunk8);
            p8.setLeading(0, 1 * 1);
            p8.setAlignment(Paragraph.ALIGN_LEFT);
            PdfPCell pdfCell8 = new PdfPCell();
            pdfCell8.addElement(p8);
            pdfCell8.setPaddingLeft(40);
            pdfCell8.setBorder(Rectangle.NO_BORDER);
            table3.addCell(pdfCell8);

            document.add(table3);

            PdfPTable table11 = new PdfPTable(2);
            table11.setHorizontalAlignment(Element.ALIGN_LEFT);
            table11.setWidthPercentage(100);
            // Bill-to label in the first quarter, customer name in the remaining three quarters.
            table11.setWidths(new int[]{1, 3});

            Chunk chunk55 = new Chunk(mContext.getString(R.string.label_bill_to), font96Bold);
            Paragraph p55 = new Paragraph(chunk55);
            p55.setAlignment(Paragraph.ALIGN_LEFT);
            PdfPCell pdfCell55 = new PdfPCell();
            pdfCell55.addElement(p55);
            pdfCell55.setBorder(Rectangle.NO_BORDER);
            table11.addCell(pdfCell55);

            Chunk chunk65 = new Chunk(mInvoice.getCustomerName(), font96Normal);
            Paragraph p65 = new Paragraph(chunk65);
            p65.setAlignment(Paragraph.ALIGN_LEFT);
            PdfPCell pdfCell65 = new PdfPCell();
            pdfCell65.addElement(p65);
            pdfCell65.setBorder(Rectangle.NO_BORDER);
            table11.addCell(pdfCell65);

            document.add(table11);

            document.add(new Phrase("\n"));

            PdfPTable table2 = new PdfPTable(3);
            table2.setWidthPercentage(100);
            // Column headings; the item rows below use the same 1:2:1 weights (25%, 50%, 25%), so
            // their cells line up under these headings.
            table2.setWidths(new int[]{1, 2, 1});

            Chunk chunk1 = new Chunk(mContext.getString(R.string.label_sr), font96Bold);
            Paragraph p1 = new Paragraph(chunk1);
            p1.setLeading(0, 1 * 1);
            p1.setAlignment(Paragraph.ALIGN_LEFT);
            PdfPCell pdfCell1 = new PdfPCell();
            pdfCell1.addElement(p1);
            pdfCell1.setBorder(Rectangle.NO_BORDER);
            table2.addCell(pdfCell1);

            Chunk chunk2 = new Chunk(mContext.getString(R.string.label_particular), font96Bold);
            Paragraph p2 = new Paragraph(chunk2);
            p2.setLeading(0, 1 * 1);
            p2.setAlignment(Paragraph.ALIGN_CENTER);
            PdfPCell pdfCell2 = new PdfPCell();
            pdfCell2.addElement(p2);
            pdfCell2.setBorder(Rectangle.NO_BORDER);
            table2.addCell(pdfCell2);

            Chunk chunk3 = new Chunk(mContext.getString(R.string.label_amount), font96Bold);
            Paragraph p3 = new Paragraph(chunk3);
            p3.setLeading(0, 1 * 1);
            p3.setAlignment(Paragraph.ALIGN_RIGHT);
            PdfPCell pdfCell3 = new PdfPCell();
            pdfCell3.addElement(p3);
            pdfCell3.setBorder(Rectangle.NO_BORDER);
            table2.addCell(pdfCell3);

            document.add(table2);

            document.add(new Phrase("\n"));

            // Each item gets its own table, and it lines up with the headings only because the
            // widths are identical. An empty item list leaves just the headings.
            for (int i = 0; i < mInvoice.getInvoiceItemsList().size(); i++) {
                InvoiceItem invoiceItem = mInvoice.getInvoiceItemsList().get(i);

                PdfPTable tableProduct = new PdfPTable(3);
                tableProduct.setWidthPercentage(100);
                tableProduct.setWidths(new int[]{1, 2, 1});

                Chunk chunk = new Chunk(String.valueOf(invoiceItem.getSerialIndex()), font96Normal);
                Paragraph p = new Paragraph(chunk);
                p.setLeading(0, 1 * 1);
                p.setAlignment(Paragraph.ALIGN_LEFT);
                PdfPCell pdfCell = new PdfPCell();
                pdfCell.addElement(p);
                pdfCell.setBorder(Rectangle.NO_BORDER);
                tableProduct.addCell(pdfCell);

                Chunk chunkName = new Chunk(invoiceItem.getItemName(), font96Normal);
                Paragraph pName = new Paragraph(chunkName);
                pName.setLeading(0, 1 * 1);
                pName.setAlignment(Paragraph.ALIGN_CENTER);
                PdfPCell pdfCellName = new PdfPCell();
                pdfCellName.addElement(pName);
                pdfCellName.setBorder(Rectangle.NO_BORDER);
                tableProduct.addCell(pdfCellName);

                Chunk chunkAmount = new Chunk(invoiceItem.getAmount(), font96Normal);
                Paragraph pAmount = new Paragraph(chunkAmount);
                pAmount.setLeading(0, 1 * 1);
                pAmount.setAlignment(Paragraph.ALIGN_RIGHT);
                PdfPCell pdfCellAmount = new PdfPCell();
                pdfCellAmount.addElement(pAmount);
                pdfCellAmount.setBorder(Rectangle.NO_BORDER);
                tableProduct.addCell(pdfCellAmount);

                document.add(tableProduct);
            }

            LineSeparator ls2 = new LineSeparator();
            ls2.setLineColor(BaseColor.BLACK);
            ls2.setLineWidth(2f);

            // Thin black rule, reused below between the tax line and the total.
            document.add(new Chunk(ls2));

            document.add(new Phrase("\n\n"));

            Chunk chunk19 = new Chunk(mContext.getString(R.string.label_subtotal) + " : " + mCurrency + " " + mInvoice.getSubTotal(), font96Bold);
            Paragraph p19 = new Paragraph(chunk19);
            p19.setLeading(0, 1 * 1);
            p19.setAlignment(Paragraph.ALIGN_RIGHT);
            document.add(p19);

            document.add(new Phrase("\n"));

            // An amount that Double.parseDouble rejects stays 0, which, like zero or a negative
            // value, leaves out the discount line.
            double discountAmount = 0.0F;
            try {
                discountAmount = Double.parseDouble(mInvoice.getDiscountAmount());
            } catch (NumberFormatException nfe) {
                // not a number: no discount line
            }
            if (discountAmount > 0) {
                String discountDetails = "";
                // Type 1 treats the stored amount as a percentage: 10 prints (10%) followed by the
                // value from getActualDiscountToShow. Any other type prints the amount itself as
                // money.
                if (mInvoice.getDiscountType() == 1) {
                    discountDetails = mContext.getString(R.string.label_discount) + " (" + mInvoice.getDiscountAmount() + "%) : " + mCurrency + " " + mInvoice.getActualDiscountToShow();
                } else {
                    discountDetails = mContext.getString(R.string.label_discount) + " : " + mCurrency + " " + mInvoice.getDiscountAmount();
                }

                Chunk chunk20 = new Chunk(discountDetails, font96Normal);
                Paragraph p20 = new Paragraph(chunk20);
                p20.setLeading(0, 1 * 1);
                p20.setAlignment(Paragraph.ALIGN_RIGHT);
                document.add(p20);
            }

            // The same variable is reset and reused for the tax amount; only a parsed value above
            // 0 adds the tax line.
            discountAmount = 0.0F;
            try {
                discountAmount = Double.parseDouble(mInvoice.getTaxAmount());
            } catch (NumberFormatException nfe) {
                // not a number: no tax line
            }
            if (discountAmount > 0) {
                // An empty tax type is replaced with the default tax label, and this is written
                // back into the invoice object itself.
                if (mInvoice.getTaxType().length() == 0) {
                    mInvoice.setTaxType(mContext.getString(R.string.tax_label));
                }
                String taxDetails = mInvoice.getTaxType() + " (" + mInvoice.getTaxPercent() + "%) : " + mCurrency + " " + mInvoice.getTaxAmount();
                Chunk chunk20 = new Chunk(taxDetails, font96Normal);
                Paragraph p20 = new Paragraph(chunk20);
                p20.setLeading(0, 1 * 1);
                p20.setAlignment(Paragraph.ALIGN_RIGHT);
                document.add(p20);
            }

            document.add(new Chunk(ls2));

            document.add(new Phrase("\n\n"));

            // Uses the large 30pt font; the invoice's own total is printed as given, not
            // recomputed from the lines above.
            String invoiceTotalDetail = mContext.getString(R.string.label_invoice_total) + " : " + mCurrency + " " + mInvoice.getInvoiceTotal();
            Chunk chunk21 = new Chunk(invoiceTotalDetail, font128Bold);
            Paragraph p21 = new Paragraph(chunk21);
            p21.setLeading(0, 1 * 1);
            p21.setAlignment(Paragraph.ALIGN_RIGHT);
            document.add(p21);

            document.add(new Phrase("\n"));

            Chunk chunk22 = new Chunk(mInvoice.getInvoiceTotalInWords(), font96Normal);
            Paragraph p22 = new Paragraph(chunk22);
            p22.setLeading(0, 1 * 1);
            p22.setAlignment(Paragraph.ALIGN_RIGHT);
            document.add(p22);

            document.add(new Phrase("\n"));

            LineSeparator ls1 = new LineSeparator();
            ls1.setLineColor(BaseColor.BLUE);
            ls1.setLineWidth(20f);

            document.add(new Chunk(ls1));

            // Closing finishes the last page, which fires the footer for it, and closes the writer
            // along with the file stream.
            document.close();

        } catch (IOException io) {
            // If the failure came after the file was named, mFinalPdfFile still points to the
            // partly written file.
            mException = io.toString();
        } catch (DocumentException de) {
            mException = de.toString();
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);

        // Runs on the UI thread after doInBackground; the listener must check the exception text
        // before using the file.
        mGenerateInvoiceListener.onInvoiceResponse(mException, mFinalPdfFile);
    }

    /**
     * Inner class so it can read mContext and mInvoice for its text.
     */
    private class MyFooter extends PdfPageEventHelper {
        /**
         * 10pt font shared by the header and footer lines.
         */
        Font ffont = new Font(Font.FontFamily.HELVETICA, 10, Font.NORMAL);

        @Override
        public void onEndPage(PdfWriter writer, Document document) {
            PdfContentByte cb = writer.getDirectContent();
            Phrase header = new Phrase(mContext.getString(R.string.label_powered_by), ffont);
            Phrase footer = new Phrase(mInvoice.getTermsAndConditions(), ffont);

            // X is the centre of the text area. On A4 with 36pt margins, (559 - 36) / 2 + 36 =
            // 297.5, the middle of the 595pt page. The header sits 10pt above the top margin line
            // and the footer 10pt below the bottom one.
            ColumnText.showTextAligned(cb, Element.ALIGN_CENTER, header, ((document.right() - document.left()) / 2) + document.leftMargin(), document.top() + 10, 0);
            ColumnText.showTextAligned(cb, Element.ALIGN_CENTER, footer, ((document.right() - document.left()) / 2) + document.leftMargin(), document.bottom() - 10, 0);
        }
    }


}
