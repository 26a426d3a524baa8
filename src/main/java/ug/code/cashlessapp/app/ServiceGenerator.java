/*
 * Builds a Retrofit service for a given base URL, with a Gson converter, from one OkHttp builder
 * shared by every call. Each call sets the four timeouts on that builder and then builds a fresh
 * client, so every service gets its own client with the same settings. The service type must be an
 * interface Retrofit can implement.
 */
package ug.code.cashlessapp.app;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 *  Builds Retrofit services with 100 second timeouts
 **/
public class ServiceGenerator {

    /**
     * Static and shared, so any further setting put on this builder also applies to every service
     * built after it.
     */
    private static OkHttpClient.Builder httpClient = new OkHttpClient.Builder();

    public static <S> S createService(Class<S> serviceClass, String baseUrl) {

        // callTimeout caps a whole call, redirects and retries included, while the other three
        // bound the connect, read and write steps.
        httpClient.callTimeout(100, TimeUnit.SECONDS);
        httpClient.connectTimeout(100, TimeUnit.SECONDS);
        httpClient.readTimeout(100, TimeUnit.SECONDS);
        httpClient.writeTimeout(100, TimeUnit.SECONDS);

        Retrofit retrofit =
                new Retrofit.Builder()
                        .baseUrl(baseUrl)
                        .addConverterFactory(GsonConverterFactory.create())
                        .client(httpClient.build())
                        .build();
        return retrofit.create(serviceClass);
    }
}
