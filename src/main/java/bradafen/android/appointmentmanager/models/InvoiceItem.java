/*
 * Holds one invoice line as a position, a name and an amount.
 */
package bradafen.android.appointmentmanager.models;

/**
 * One line of an invoice.
 */
public class InvoiceItem {

    private int serialIndex;
    private String itemName;
    /**
     * The amount is text, so adding up items means parsing it outside this class.
     */
    private String amount;

    public int getSerialIndex() {
        return serialIndex;
    }

    public void setSerialIndex(int serialIndex) {
        this.serialIndex = serialIndex;
    }

    public String getItemName() {
        return itemName;
    }

    public void setItemName(String itemName) {
        this.itemName = itemName;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }
}
