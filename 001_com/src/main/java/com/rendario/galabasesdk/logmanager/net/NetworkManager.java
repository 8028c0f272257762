/*
 * Holds one shared NetworkManager that posts JSON log batches through its own NetClient to a
 * configurable base URL plus "/log".
 */
package com.rendario.galabasesdk.logmanager.net;

import android.content.Context;

public class NetworkManager {
    private static NetworkManager networkManager;
    public static NetworkManager getInstance() {
        if (networkManager == null) {
            networkManager = new NetworkManager();
        }
        return networkManager;
    }

    private String URL = "http://log.api.example";
    /**
     * Null or empty values are ignored, so the previous URL stays in use; until a valid value is
     * set, that is the default.
     */
    public void setURL(String URL) {
        if (URL != null&&!URL.equals("")){
            this.URL = URL;
        }
    }

    private NetClient client = new NetClient();

    public void Log(Context context, String jsonList, ResponseCallback callback) {
        client.sendJsonPostRequest(context, URL + "/log", jsonList, callback);
    }

}
