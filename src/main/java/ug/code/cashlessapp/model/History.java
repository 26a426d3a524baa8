/*
 * Fields are set only through the constructor, in the order id, reason, amount, date, user, sort.
 * All six are Strings, so the compiler cannot catch arguments given out of order; only reason,
 * amount and date can be read back.
 */
package ug.code.cashlessapp.model;

/**
 * One entry of the "history" collection.
 */
public class History {

    private String id;
    private String reason;
    private String amount;
    private String date;
    private String user;
    private String sort;

    public History(String id, String reason, String amount, String date, String user, String sort) {
        this.id = id;
        this.reason = reason;
        this.amount = amount;
        this.date = date;
        this.user = user;
        this.sort = sort;
    }

    public String getReason() {
        return reason;
    }

    public String getAmount() {
        return amount;
    }

    public String getDate() {
        return date;
    }
}
