/*
 * Stand-in for NetEase's LDNetDiagnoService, which no package registry serves. It does a small
 * diagnosis for real: it resolves the domain and tries a TCP connection to port 80 of each
 * address. There is no native traceroute here, so setIfUseJNICTrace changes nothing.
 */
package com.netease.LDNetDiagnoService;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

public class LDNetDiagnoService {
    private static final int CONNECT_TIMEOUT = 2000;
    private final String domain;
    private final LDNetDiagnoListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public LDNetDiagnoService(Context context, String domain, LDNetDiagnoListener listener) {
        this.domain = domain;
        this.listener = listener;
    }

    public void setIfUseJNICTrace(boolean useJNICTrace) {
    }

    /** Diagnoses on a background thread; the listener is called on the main thread. */
    public void execute() {
        new Thread(() -> {
            StringBuilder log = new StringBuilder();
            line(log, "Domain: " + domain);
            try {
                for (InetAddress address : InetAddress.getAllByName(domain)) {
                    long start = System.currentTimeMillis();
                    try (Socket socket = new Socket()) {
                        socket.connect(new InetSocketAddress(address, 80), CONNECT_TIMEOUT);
                        line(log, "TCP " + address.getHostAddress() + ":80 connected in "
                                + (System.currentTimeMillis() - start) + " ms");
                    } catch (Exception e) {
                        line(log, "TCP " + address.getHostAddress() + ":80 failed: " + e.getMessage());
                    }
                }
            } catch (Exception e) {
                line(log, "DNS failed: " + e);
            }
            String all = log.toString();
            handler.post(() -> listener.OnNetDiagnoFinished(all));
        }).start();
    }

    private void line(StringBuilder log, String text) {
        log.append(text).append('\n');
        handler.post(() -> listener.OnNetDiagnoUpdated(text));
    }
}
