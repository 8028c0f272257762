/*
 * Sends HTTP requests asynchronously through one shared OkHttp client and delivers each result to
 * a ResponseCallback on the main thread. The three public send methods build a Request with
 * ParamsBuilder and pass it to sendRequest, which enqueues it. OkHttp's worker thread then routes
 * a successful body to callbackSuccess, and any other status or exception to callbackFailure. Both
 * of those post to a main-Looper Handler, so callers never receive results on the network thread.
 */
package com.rendario.galabasesdk.logmanager.net;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.rendario.galabasesdk.logmanager.utils.GzipRequestInterceptor;

import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class NetClient {
    /**
     * Built once per NetClient with 8-second read and connect timeouts, and with
     * GzipRequestInterceptor added as an application interceptor, so every request sent here
     * passes through it.
     */
    OkHttpClient client = initOkHttpClient();

    /**
     * Bound to the main Looper, so every posted callback runs on the UI thread whichever OkHttp
     * thread produced the result.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    private OkHttpClient initOkHttpClient() {
        return new OkHttpClient.Builder()
                .readTimeout(8000, TimeUnit.MILLISECONDS)
                .connectTimeout(8000, TimeUnit.MILLISECONDS)
                .addInterceptor(new GzipRequestInterceptor())
                .build();
    }


    private void sendRequest(Request request, final ResponseCallback mCallback){
        Call call = client.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callbackFailure(call, e, mCallback);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    // Only a successful response reaches onResponse; another status, or an
                    // exception while reading the body, reaches onFailure.
                    if (response.isSuccessful()) {
                        // string() reads the whole body into memory and closes it; if reading
                        // throws, the catch below reports a failure instead.
                        callbackSuccess(response.body().string(), mCallback);
                    } else {
                        // The body is never read on this path, so closing here releases the
                        // connection; the status code becomes the failure message, e.g. "HTTP
                        // 404".
                        response.close();
                        callbackFailure(call, new IOException("HTTP " + response.code()), mCallback);
                    }
                }catch (Exception e){
                    e.printStackTrace();
                    callbackFailure(call, e, mCallback);
                }
            }
        });

    }

    /**
     * A null callback is checked only when the posted task runs, and in that case the result is
     * dropped.
     */
    private void callbackSuccess(final String response, final ResponseCallback callback) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onResponse(response);
                }
            }
        });
    }

    private void callbackFailure(final Call call, final Exception e, final ResponseCallback callback) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onFailure(call, e);
                }
            }
        });
    }

    public void sendGetRequest(String url, ConcurrentHashMap<String, String> params, ResponseCallback mCallback) {
        Request request = ParamsBuilder.createGetRequest(url, params);
        sendRequest(request, mCallback);
    }

    public void sendPostRequest(String url, ConcurrentHashMap<String, String> params, ResponseCallback mCallback) {
        Request request = ParamsBuilder.createPostRequest(url, params);
        sendRequest(request, mCallback);
    }

    public void sendJsonPostRequest(Context context,String url, String jsonList, ResponseCallback mCallback) {
        Request request = ParamsBuilder.createJsonPostRequest(url, jsonList);
        sendRequest(request, mCallback);
    }
}
