package com.elvalio.itelmobiledialer.signalling.transport;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;

/** The phone's network state, read from ConnectivityManager. */
public class NetworkState
{
    /**
     * Returns null when there is no active network; every caller checks for that.
     */
    private static NetworkInfo activeNetwork()
    {
        ConnectivityManager manager = (ConnectivityManager) SIPProvider.getInstance().dialerService.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager.getActiveNetworkInfo();
    }

    public static boolean isAvailable()
    {
        NetworkInfo info = activeNetwork();
        return info != null && info.isAvailable();
    }

    public static boolean isConnected()
    {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected();
    }

    /**
     * Unlike isConnected, this is also true while the network is still connecting.
     */
    public static boolean isNetworkAvailable()
    {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnectedOrConnecting();
    }

    /** The EF transport runs when the profile names tcp-ef. */
    public static boolean isEfEnabled()
    {
        // The constant comes first so a null name gives false. The match is exact and
        // case-sensitive.
        return "tcp-ef".equals(SIPProvider.getProfile().getCurrentSignalingProtocol().getName());
    }
}
