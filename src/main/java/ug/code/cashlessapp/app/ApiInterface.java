package ug.code.cashlessapp.app;

import com.squareup.okhttp.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

import ug.code.cashlessapp.model.RootModel;

/**
 * The push service: "send" is the last part of Cashless.NOTIFY.
 */
public interface ApiInterface {

    @POST("send")
    Call<ResponseBody> sendNotification(@Body RootModel root);
}
