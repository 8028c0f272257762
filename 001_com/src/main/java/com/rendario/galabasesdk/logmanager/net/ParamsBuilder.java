/*
 * Turns a URL and its parameters into OkHttp requests in three shapes: a query-string GET, a form
 * POST and a JSON POST. Each method only builds the Request. Sending it, compressing the body and
 * running the callbacks happen elsewhere.
 */
package com.rendario.galabasesdk.logmanager.net;

import java.util.Map;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

public class ParamsBuilder {

    public static Request createGetRequest(String url, Map<String, String> params) {
        // HttpUrl.get throws IllegalArgumentException for a URL it cannot parse, so a bad url
        // fails here before any call is made.
        HttpUrl.Builder builder = HttpUrl.get(url).newBuilder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            // addQueryParameter percent-encodes keys and values; the tests expect {id=7} to become
            // /get?id=7.
            builder.addQueryParameter(param.getKey(), param.getValue());
        }
        return new Request.Builder().url(builder.build()).build();
    }

    public static Request createPostRequest(String url, Map<String, String> params) {
        FormBody.Builder builder = new FormBody.Builder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            // The order of fields in the body follows the map's iteration order.
            builder.add(param.getKey(), param.getValue());
        }
        return new Request.Builder().url(url).post(builder.build()).build();
    }

    public static Request createJsonPostRequest(String url, String json) {
        RequestBody body = RequestBody.create(MediaType.get("application/json; charset=utf-8"), json);
        return new Request.Builder().url(url).post(body).build();
    }
}
