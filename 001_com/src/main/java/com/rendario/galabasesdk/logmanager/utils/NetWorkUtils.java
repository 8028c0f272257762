/*
 * Maps the active network to a small code through ConnectivityManager's NetworkInfo: no connected
 * network gives 0, Wi-Fi gives 1, and every other connected type, not only mobile data, gives 2.
 */
package com.rendario.galabasesdk.logmanager.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetWorkUtils {

    /**
     * 当前网络类型：0 无网络，1 WiFi，2 移动数据
     */
    public static int getAPNType(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        if (networkInfo == null || !networkInfo.isConnected()) {
            return 0;
        }
        return networkInfo.getType() == ConnectivityManager.TYPE_WIFI ? 1 : 2;
    }
}
