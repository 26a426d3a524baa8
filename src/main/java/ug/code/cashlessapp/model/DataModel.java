package ug.code.cashlessapp.model;

/**
 * The data part of a push message, handed to the receiving app.
 */
public class DataModel {

    private String title;
    private String body;

    public DataModel(String title, String body) {
        this.title = title;
        this.body = body;
    }
}
