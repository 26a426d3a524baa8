// Stand-in for Flutterwave Rave (billing, not rebuilt): a name and value sent with a payment.
package com.flutterwave.raveandroid;

public class Meta {

    private final String metaname;
    private final String metavalue;

    public Meta(String metaname, String metavalue) {
        this.metaname = metaname;
        this.metavalue = metavalue;
    }

    @Override
    public String toString() {
        return metaname + "=" + metavalue;
    }
}
