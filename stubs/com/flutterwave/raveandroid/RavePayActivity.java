// Stand-in for Flutterwave Rave's payment screen (billing, not rebuilt): no payment can be made, so it
// answers unpaid at once, cancelled with a "response" extra.
package com.flutterwave.raveandroid;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class RavePayActivity extends Activity {

    public static final int RESULT_SUCCESS = RESULT_OK;
    public static final int RESULT_ERROR = RESULT_FIRST_USER;
    public static final int RESULT_CANCELLED = RESULT_CANCELED;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(getIntent().getIntExtra("theme", 0));
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELLED, new Intent().putExtra("response", "{\"status\":\"cancelled\"}"));
        finish();
    }
}
