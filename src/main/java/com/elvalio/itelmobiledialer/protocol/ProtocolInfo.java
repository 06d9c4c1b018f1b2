package com.elvalio.itelmobiledialer.protocol;

import java.net.InetSocketAddress;

public class ProtocolInfo
{
    /** "host:port" to a socket address. */
    public static InetSocketAddress getSocketAddress(String address)
    {
        int colon = address.lastIndexOf(':');
        return new InetSocketAddress(address.substring(0, colon).trim(), Integer.parseInt(address.substring(colon + 1).trim()));
    }
}
