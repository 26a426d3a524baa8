package ug.code.cashlessapp.model;

/**
 * The shown part of a push message.
 */
public class NotificationModel {

    private String title;
    private String body;

    public NotificationModel(String title, String body) {
        this.title = title;
        this.body = body;
    }
}
