/*
 * Receives either a response body string or the failed call and its exception.
 */
package com.rendario.galabasesdk.logmanager.net;

import okhttp3.Call;

public interface ResponseCallback {
    void onResponse(String response);

    void onFailure(Call call, Exception e);
}
