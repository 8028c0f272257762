/*
 * Sends a GET, a form POST and a JSON POST through NetClient to the mock server. It checks that
 * each reply reaches its callback on the main looper. GET puts the parameters in the query and
 * stays uncompressed. Both POST bodies arrive gzipped: the form url-encoded, the JSON with its
 * content type kept.
 */
package com.rendario.galabasesdk.logmanager.net;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Looper;

import com.rendario.galabasesdk.logmanager.LogServerTest;

import org.junit.Test;

import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

public class NetClientTest extends LogServerTest {

    @Test
    public void getFormAndJsonRequestsAreAnsweredOnTheMainThread() throws Exception {
        NetClient client = new NetClient();
        ConcurrentHashMap<String, String> params = new ConcurrentHashMap<>();
        params.put("id", "7");
        // TreeSet sorts the replies, so the assertion does not depend on the order in which they
        // arrive.
        Set<String> replies = new TreeSet<>();
        ResponseCallback callback = new ResponseCallback() {
            @Override
            public void onResponse(String success) {
                // Appends whether the callback ran on the main looper, so ok0 delivered on the
                // main thread reads ok0true.
                replies.add(success + (Looper.myLooper() == getMainLooper()));
            }

            @Override
            public void onFailure(Call call, Exception e) {
                replies.add("failure");
            }
        };
        // MockWebServer answers in queue order, so the GET gets ok0, the form ok1 and the JSON
        // ok2.
        for (int i = 0; i < 3; i++) server.enqueue(new MockResponse().setBody("ok" + i));

        client.sendGetRequest(server.url("/get").toString(), params, callback);
        RecordedRequest get = server.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("/get?id=7", get.getPath());
        assertNull(get.getHeader("Content-Encoding"));

        client.sendPostRequest(server.url("/form").toString(), params, callback);
        RecordedRequest form = server.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("gzip", form.getHeader("Content-Encoding"));
        assertEquals("id=7", gunzip(form.getBody()));

        client.sendJsonPostRequest(app, server.url("/json").toString(), "[{\"a\":1}]", callback);
        RecordedRequest json = server.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("application/json; charset=utf-8", json.getHeader("Content-Type"));
        assertEquals("[{\"a\":1}]", gunzip(json.getBody()));

        // The callbacks are posted to the main looper, so they run only when the test idles it.
        idleUntil(() -> replies.size() == 3);
        assertEquals("[ok0true, ok1true, ok2true]", replies.toString());
    }
}
