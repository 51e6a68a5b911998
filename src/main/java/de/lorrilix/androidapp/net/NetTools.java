/*
 * Reports whether the device's active network is connected, using the system ConnectivityManager.
 */
package de.lorrilix.androidapp.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetTools {

    /**
     * True when the active network is connected.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        // Having no active network gives null, which counts as unavailable.
        return activeNetwork != null && activeNetwork.isConnected();
    }
}
