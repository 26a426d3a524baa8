/*
 * Keeps one login flag in a private preferences file. setLogin uses commit, which writes before it
 * returns, so the flag is stored once the call ends.
 */
package ug.code.cashlessapp.helper;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps whether the signed-in user has a profile, in SharedPreferences.
 */
public class Session {

    private static final String PREF_NAME = "cashlessapp-session";
    private static final String KEY_IS_LOGGED_IN = "isLoggedIn";

    private SharedPreferences pref;

    public Session(Context context) {
        pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public void setLogin(boolean isLoggedIn) {
        pref.edit().putBoolean(KEY_IS_LOGGED_IN, isLoggedIn).commit();
    }
}
