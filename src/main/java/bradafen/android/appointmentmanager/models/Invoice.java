/*
 * Carries one invoice: header fields such as number, date, status, business and customer, amounts
 * kept as strings, a list of InvoiceItem rows and a business logo bitmap. Setters store values as
 * given and do no arithmetic, so callers must compute the subtotal, tax, discount and total and
 * keep them consistent.
 */
package bradafen.android.appointmentmanager.models;

import android.graphics.Bitmap;

import java.util.ArrayList;

public class Invoice {

    private int invoiceId;

    private int invoiceNumber;

    /**
     * The discount type is an int while taxType is a String, and neither is checked against any
     * set of values here.
     */
    private int discountType;

    // invoice status
    private int invoiceStatus;

    /**
     * Amount fields are strings, so callers parse them for arithmetic and format them for display.
     */
    private String subTotal;

    private String taxType;

    private String taxPercent;

    private String discountAmount;

    private String taxAmount;

    private String invoiceTotal;

    /**
     * The total in words is stored separately and is not derived from invoiceTotal.
     */
    private String invoiceTotalInWords;

    private String termsAndConditions;

    /**
     * The date is a long, with invoiceDateFormatted as its separate text form; setting one does
     * not update the other.
     */
    private long invoiceDate;

    /**
     * Null until setInvoiceItemsList is called, so callers must check before iterating.
     */
    private ArrayList<InvoiceItem> invoiceItemsList;

    private String businessName;

    private String customerName;

    private String emailId;

    /**
     * Holds the Bitmap reference itself, keeping the image in memory for as long as this invoice
     * is reachable.
     */
    private Bitmap businessLogo;

    private String invoiceDateFormatted;

    private String createdUpdatedTime;

    /**
     * Discount text for display, held apart from discountAmount and not computed from it or from
     * discountType.
     */
    private String actualDiscountToShow;

    private boolean isSelected;

    public int getInvoiceId() {
        return invoiceId;
    }

    public void setInvoiceId(int invoiceId) {
        this.invoiceId = invoiceId;
    }

    public String getBusinessName() {
        return businessName;
    }

    public void setBusinessName(String businessName) {
        this.businessName = businessName;
    }

    public String getCustomerName() {
        return customerName;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    public String getSubTotal() {
        return subTotal;
    }

    public void setSubTotal(String subTotal) {
        this.subTotal = subTotal;
    }

    public String getTaxType() {
        return taxType;
    }

    public void setTaxType(String taxType) {
        this.taxType = taxType;
    }

    public String getTaxPercent() {
        return taxPercent;
    }

    public void setTaxPercent(String taxPercent) {
        this.taxPercent = taxPercent;
    }

    public String getDiscountAmount() {
        return discountAmount;
    }

    public void setDiscountAmount(String discountAmount) {
        this.discountAmount = discountAmount;
    }

    public String getInvoiceTotal() {
        return invoiceTotal;
    }

    public void setInvoiceTotal(String invoiceTotal) {
        this.invoiceTotal = invoiceTotal;
    }

    public String getInvoiceTotalInWords() {
        return invoiceTotalInWords;
    }

    public void setInvoiceTotalInWords(String invoiceTotalInWords) {
        this.invoiceTotalInWords = invoiceTotalInWords;
    }

    public String getTermsAndConditions() {
        return termsAndConditions;
    }

    public void setTermsAndConditions(String termsAndConditions) {
        this.termsAndConditions = termsAndConditions;
    }

    public int getInvoiceNumber() {
        return invoiceNumber;
    }

    public void setInvoiceNumber(int invoiceNumber) {
        this.invoiceNumber = invoiceNumber;
    }

    public int getDiscountType() {
        return discountType;
    }

    public void setDiscountType(int discountType) {
        this.discountType = discountType;
    }

    public long getInvoiceDate() {
        return invoiceDate;
    }

    public void setInvoiceDate(long invoiceDate) {
        this.invoiceDate = invoiceDate;
    }

    public ArrayList<InvoiceItem> getInvoiceItemsList() {
        return invoiceItemsList;
    }

    /**
     * Stores the given list reference, so later changes to that list show through
     * getInvoiceItemsList.
     */
    public void setInvoiceItemsList(ArrayList<InvoiceItem> invoiceItemsList) {
        this.invoiceItemsList = invoiceItemsList;
    }

    public String getEmailId() {
        return emailId;
    }

    public void setEmailId(String emailId) {
        this.emailId = emailId;
    }

    public Bitmap getBusinessLogo() {
        return businessLogo;
    }

    public void setBusinessLogo(Bitmap businessLogo) {
        this.businessLogo = businessLogo;
    }

    public String getInvoiceDateFormatted() {
        return invoiceDateFormatted;
    }

    public void setInvoiceDateFormatted(String invoiceDateFormatted) {
        this.invoiceDateFormatted = invoiceDateFormatted;
    }

    public String getTaxAmount() {
        return taxAmount;
    }

    public void setTaxAmount(String taxAmount) {
        this.taxAmount = taxAmount;
    }

    public String getCreatedUpdatedTime() {
        return createdUpdatedTime;
    }

    public void setCreatedUpdatedTime(String createdUpdatedTime) {
        this.createdUpdatedTime = createdUpdatedTime;
    }

    public int getInvoiceStatus() {
        return invoiceStatus;
    }

    /**
     * Any int is accepted; the meaning of status values lies with callers.
     */
    public void setInvoiceStatus(int invoiceStatus) {
        this.invoiceStatus = invoiceStatus;
    }

    public String getActualDiscountToShow() {
        return actualDiscountToShow;
    }

    public void setActualDiscountToShow(String actualDiscountToShow) {
        this.actualDiscountToShow = actualDiscountToShow;
    }

    public boolean isSelected() {
        return isSelected;
    }

    /**
     * Selection flag, false until set and unrelated to invoiceStatus.
     */
    public void setSelected(boolean selected) {
        isSelected = selected;

    }
}
