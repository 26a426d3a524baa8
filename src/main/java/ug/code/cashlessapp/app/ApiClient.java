package ug.code.cashlessapp.app;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds Retrofit for the push service, with Cashless.NOTIFY's folder as the base URL.
 */
public class ApiClient {

    public static Retrofit getClient() {
        return new Retrofit.Builder()
                .baseUrl(Cashless.NOTIFY.substring(0, Cashless.NOTIFY.lastIndexOf('/') + 1))
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }
}
