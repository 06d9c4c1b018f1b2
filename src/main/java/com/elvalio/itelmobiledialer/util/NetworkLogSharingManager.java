package com.elvalio.itelmobiledialer.util;

/** While the network log is being shared, the signalling sockets hold back. */
public class NetworkLogSharingManager
{
    /**
     * Volatile so socket threads see changes. Being package-private, it can be written only from
     * this package.
     */
    static volatile boolean sharing = false;

    public static boolean isSharing()
    {
        return sharing;
    }
}
