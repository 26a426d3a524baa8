// Stand-in for the MyOkHttp library (not served): posts JSON with OkHttp 3 and answers on the main thread.
package com.tsy.sdk.myokhttp;

import android.os.Handler;
import android.os.Looper;

import com.tsy.sdk.myokhttp.response.JsonResponseHandler;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class MyOkHttp {

    private final OkHttpClient client;
    private final Handler main = new Handler(Looper.getMainLooper());

    public MyOkHttp(OkHttpClient client) {
        this.client = client;
    }

    public PostBuilder post() {
        return new PostBuilder();
    }

    public class PostBuilder {
        private String url;
        private String json;
        private Object tag;

        public PostBuilder url(String url) {
            this.url = url;
            return this;
        }

        public PostBuilder jsonParams(String json) {
            this.json = json;
            return this;
        }

        public PostBuilder tag(Object tag) {
            this.tag = tag;
            return this;
        }

        public void enqueue(final JsonResponseHandler handler) {
            Request request = new Request.Builder().url(url).tag(tag)
                    .post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json)).build();
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    fail(handler, 0, e.toString());
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    final int code = response.code();
                    String body = response.body().string();
                    if (!response.isSuccessful()) {
                        fail(handler, code, body);
                        return;
                    }
                    try {
                        final JSONObject result = new JSONObject(body);
                        main.post(new Runnable() {
                            @Override
                            public void run() {
                                handler.onSuccess(code, result);
                            }
                        });
                    } catch (JSONException e) {
                        fail(handler, code, "fail parse jsonobject, body=" + body);
                    }
                }
            });
        }
    }

    private void fail(final JsonResponseHandler handler, final int code, final String message) {
        main.post(new Runnable() {
            @Override
            public void run() {
                handler.onFailure(code, message);
            }
        });
    }
}
