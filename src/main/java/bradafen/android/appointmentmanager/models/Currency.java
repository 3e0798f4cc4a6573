/*
 * Holds one currency as an id, a name and a symbol, each with a getter and setter.
 */
package bradafen.android.appointmentmanager.models;

/**
 * A currency of R.array.currencies_list.
 */
public class Currency {

    private int currencyId;
    private String currencyName;
    /**
     * Symbol and name are separate strings; nothing here ties one to the other.
     */
    private String currencySymbol;

    public int getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(int currencyId) {
        this.currencyId = currencyId;
    }

    public String getCurrencyName() {
        return currencyName;
    }

    public void setCurrencyName(String currencyName) {
        this.currencyName = currencyName;
    }

    public String getCurrencySymbol() {
        return currencySymbol;
    }

    public void setCurrencySymbol(String currencySymbol) {
        this.currencySymbol = currencySymbol;
    }
}
