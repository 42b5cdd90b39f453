/*
 * A shared instance that reports whether the device currently has a connected active network.
 */
package com.xs.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 网络状态
 */
public class NetWorkUtil {

    private static final NetWorkUtil sInstance = new NetWorkUtil();

    public static NetWorkUtil getInstance() {
        return sInstance;
    }

    public boolean isConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // When there is no active network at all, the result is false.
        return info != null && info.isConnected();
    }
}
