// Stand-in for Flutterwave Rave's payment builder (billing, not rebuilt): the settings are taken and
// not used, and initialize() opens the stand-in payment screen, which answers unpaid.
package com.flutterwave.raveandroid;

import android.app.Activity;
import android.content.Intent;

import java.util.List;

public class RavePayManager {

    private final Activity activity;
    private int theme;

    public RavePayManager(Activity activity) {
        this.activity = activity;
    }

    /**
     * Every setter except withTheme drops its value and returns this, unlike Flutterwave Rave,
     * which carries these settings to its payment screen.
     */
    public RavePayManager setAmount(double value) {
        return this;
    }

    public RavePayManager setCountry(String value) {
        return this;
    }

    public RavePayManager setCurrency(String value) {
        return this;
    }

    public RavePayManager setEmail(String value) {
        return this;
    }

    public RavePayManager setPhoneNumber(String value) {
        return this;
    }

    public RavePayManager setPublicKey(String value) {
        return this;
    }

    public RavePayManager setEncryptionKey(String value) {
        return this;
    }

    public RavePayManager setTxRef(String value) {
        return this;
    }

    public RavePayManager acceptAccountPayments(boolean value) {
        return this;
    }

    public RavePayManager acceptCardPayments(boolean value) {
        return this;
    }

    public RavePayManager allowSaveCardFeature(boolean value) {
        return this;
    }

    public RavePayManager acceptUgMobileMoneyPayments(boolean value) {
        return this;
    }

    public RavePayManager acceptUkPayments(boolean value) {
        return this;
    }

    public RavePayManager onStagingEnv(boolean value) {
        return this;
    }

    public RavePayManager isPreAuth(boolean value) {
        return this;
    }

    public RavePayManager showStagingLabel(boolean value) {
        return this;
    }

    public RavePayManager setMeta(List<Meta> value) {
        return this;
    }

    public RavePayManager shouldDisplayFee(boolean value) {
        return this;
    }

    public RavePayManager withTheme(int theme) {
        this.theme = theme;
        return this;
    }

    /**
     * Only the theme goes into the intent, while the library also passes the chosen payment
     * settings.
     */
    public void initialize() {
        activity.startActivityForResult(new Intent(activity, RavePayActivity.class).putExtra("theme", theme),
                RaveConstants.RAVE_REQUEST_CODE);
    }
}
