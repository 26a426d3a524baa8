/*
 * Holds app-wide strings: the API and push endpoints, payment and client keys, database node and
 * field names, and text shown to the user. Every field is public static and not final, so any code
 * can reassign one at run time, and all later readers see the new value. ALL and NOTIFY are read
 * once, when the class loads.
 */
package ug.code.cashlessapp.app;

public class Cashless {

    /**
     * Retrofit needs a base URL ending in "/", which this one keeps. The settings (system
     * properties) "cashless.all" and "cashless.notify" point the API and the push service elsewhere.
     */
    public static String ALL = System.getProperty("cashless.all", "https://www.easypay.co.ug/api/");
    /**
     * Unlike ALL, this is a full endpoint address and not a base URL.
     */
    public static String NOTIFY = System.getProperty("cashless.notify", "https://fcm.googleapis.com/fcm/send");
    public static String Public_key = "YOUR_FLUTTERWAVE_PUBLIC_KEY";
    public static String secret_key = "YOUR_FLUTTERWAVE_SECRET_KEY";

    public static String secret = "YOUR_CLIENT_SECRET";
    public static String client_ID = "YOUR_CLIENT_ID";

    public static String Encryption_key = "YOUR_ENCRYPTION_KEY";
    public static String IMAGE = "image";
    public static String EMAIL = "email";
    public static String NAME = "name";
    public static String ID = "id";
    /**
     * USERSDB is the users node: Profile reads and writes each user under its uid and finds users
     * by their ID field.
     */
    public static String HISTDB = "history";
    public static String USERSDB = "users";
    public static String PIN = "pin";
    /**
     * Profile.credit stores the balance under this name as a decimal string, not as a number.
     */
    public static String BAL = "balance";
    public static String AMOUNT = "amount";
    public static String ACTION = "action";
    public static String TYPEA = "type_a";
    public static String REF = "reference";
    public static String REA = "reason";
    public static String SPENT = "spent";
    public static String LAST = "last";
    public static String TYPE = "type";
    public static String DATE = "date";
    public static String NIN = "nin";
    public static String PHONE = "phone";
    public static String UNAME = "username";
    /**
     * Storage folder names for profile pictures and QR images; Profile uses IMGSTO.
     */
    public static String IMGSTO = "profilePics";
    public static String QRSTO = "profileQr";

    public static String PASS = "password";
    public static String MNY = "currency";
    public static String CODE = "qrcode";
    public static String TITLE = "title";

    public static String SUCCESS = "Successful";
    public static String FAILED = "Failed";
    public static String LOAD = "Loading...";
    /**
     * The leading space lets it be appended straight to a number: "500" + CURRENCY gives "500
     * UGX".
     */
    public static String CURRENCY = " UGX";

    /**
     * Field names used in a push message: collapse key, text body and recipient.
     */
    public static String C_KEY = "collapse_key";
    public static String BODY = "body";
    public static String TO = "to";

    public static String TRY = "Try Again";
    /**
     * A bullet with a space on each side, for joining two pieces of text on one line.
     */
    public static String DOT = " \u2022 ";

    public static String USERID = "user";

    public static String SORT = "sort";
    public static String TOKEN = "token";


}
