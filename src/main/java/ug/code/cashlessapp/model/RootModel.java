package ug.code.cashlessapp.model;

/**
 * A push message as posted to Cashless.NOTIFY: the device token it goes to, and what it says.
 */
public class RootModel {

    private String to;
    private NotificationModel notification;
    private DataModel data;

    public RootModel(String to, NotificationModel notification, DataModel data) {
        this.to = to;
        this.notification = notification;
        this.data = data;
    }
}
