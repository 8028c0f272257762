/*
 * Rewrites each outgoing request so that its body streams through okio's GzipSink, while keeping
 * the original content type. The header it adds tells the server to inflate the body. The test
 * helpers read such bodies back with GzipSource.
 */
package com.rendario.galabasesdk.logmanager.utils;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.BufferedSink;
import okio.GzipSink;
import okio.Okio;

/**
 * Gzips every request body; a request without a body, or already encoded, passes as it is.
 */
public class GzipRequestInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        // Already encoded bodies are skipped so nothing is compressed twice; GET requests have no
        // body and so go out unchanged, with no Content-Encoding header.
        if (request.body() == null || request.header("Content-Encoding") != null) {
            return chain.proceed(request);
        }
        return chain.proceed(request.newBuilder()
                .header("Content-Encoding", "gzip")
                .method(request.method(), gzip(request.body()))
                .build());
    }

    private RequestBody gzip(final RequestBody body) {
        // contentLength is not overridden, so the length stays unknown (-1) and OkHttp sends the
        // body chunked.
        return new RequestBody() {
            @Override
            public MediaType contentType() {
                return body.contentType();
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                BufferedSink gzipSink = Okio.buffer(new GzipSink(sink));
                body.writeTo(gzipSink);
                // Closing writes the gzip trailer and flushes it into sink; without it the server
                // would receive a truncated stream.
                gzipSink.close();
            }
        };
    }
}
