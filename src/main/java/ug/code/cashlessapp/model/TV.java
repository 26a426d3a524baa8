package ug.code.cashlessapp.model;

/**
 * A television package under "paytv". Amount and charge are whole numbers stored as text.
 */
public class TV {

    private String provider;
    private String id;
    private String title;
    private String amount;
    private String charge;

    public TV() {
    }

    public String getProvider() {
        return provider;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getAmount() {
        return amount;
    }

    public String getCharge() {
        return charge;
    }
}
