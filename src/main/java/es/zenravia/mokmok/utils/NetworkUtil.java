/*
 * Reports whether the device has an active Wi-Fi or mobile network that is connected while
 * background data is allowed. Any other network type, or any exception from the lookup, gives
 * false.
 */
package es.zenravia.mokmok.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtil {
    public static boolean isNetworkConnected(Context context) {
        boolean isConnected = false;
        try {
            ConnectivityManager conn = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = conn.getActiveNetworkInfo();

            // A null network info means no active network, so the result stays false.
            if (networkInfo != null && conn.getBackgroundDataSetting()) {
                int netType = networkInfo.getType();
                if (netType == ConnectivityManager.TYPE_WIFI) {
                    isConnected = networkInfo.isConnected();
                } else if (netType == ConnectivityManager.TYPE_MOBILE) {
                    isConnected = networkInfo.isConnected();
                }
            }
        } catch (Exception ex) {
        }
        return isConnected;
    }
}
