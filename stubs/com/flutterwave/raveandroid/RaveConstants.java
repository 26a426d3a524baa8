// Stand-in for Flutterwave Rave (billing, not rebuilt): the request code of its payment screen.
package com.flutterwave.raveandroid;

public class RaveConstants {

    public static final int RAVE_REQUEST_CODE = 4199;
}
