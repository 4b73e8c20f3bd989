package com.mivorio.dev230101.app214421;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state read through the application context that MivorioApp keeps.
 */
final class NetworkState
{
    private NetworkState()
    {
    }

    /**
     * True when the device has a connected network. False when there is none, or no application
     * context to ask with.
     */
    static boolean isConnected()
    {
        Context context = MivorioApp.getContext();

        if (context == null)
        {
            return false;
        }

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;

        return info != null && info.isConnected();
    }
}
