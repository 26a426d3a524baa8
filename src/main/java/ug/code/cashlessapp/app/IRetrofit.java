package ug.code.cashlessapp.app;

import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * The bills and mobile money API: every action is a JSON body posted to the base URL itself.
 */
public interface IRetrofit {

    @POST(".")
    Call<JsonObject> postRawJSON(@Body JsonObject body);
}
