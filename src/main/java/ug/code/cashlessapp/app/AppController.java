/*
 * Sets a static reference to itself in onCreate, so getInstance returns null until the application
 * has been created. Every caller of getMyOkHttp gets the one client made there.
 */
package ug.code.cashlessapp.app;

import android.app.Application;

import com.tsy.sdk.myokhttp.MyOkHttp;

import okhttp3.OkHttpClient;

/**
 * The application: holds the one MyOkHttp client the screens share.
 */
public class AppController extends Application {

    private static AppController mInstance;
    private MyOkHttp mMyOkHttp;

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
        mMyOkHttp = new MyOkHttp(new OkHttpClient());
    }

    public static synchronized AppController getInstance() {
        return mInstance;
    }

    public MyOkHttp getMyOkHttp() {
        return mMyOkHttp;
    }
}
