/*
 * Every field is a String with a getter and no setter. Code that needs balance or spent as numbers
 * has to parse them, and formatting such as grouping digits is left to whoever shows them.
 */
package ug.code.cashlessapp.model;

/**
 * A record under "users", keyed by uid. Every field is stored as text, balance and spent as whole
 * numbers.
 */
public class User {

    private String name;
    private String email;
    private String phone;
    private String image;
    private String balance;
    private String spent;
    private String last;
    private String pin;
    private String qrcode;
    private String type;
    private String token;

    /**
     * A public no-argument constructor with getters is the shape a bean mapper such as Firebase's
     * needs in order to build the object from a record field by field.
     */
    public User() {
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }

    public String getPhone() {
        return phone;
    }

    public String getImage() {
        return image;
    }

    public String getBalance() {
        return balance;
    }

    public String getSpent() {
        return spent;
    }

    public String getLast() {
        return last;
    }

    public String getPin() {
        return pin;
    }

    public String getQrcode() {
        return qrcode;
    }

    public String getType() {
        return type;
    }

    public String getToken() {
        return token;
    }
}
