package com.elvalio.itelmobiledialer.signalling.transport;

import java.net.Socket;

/** Told by a receive thread when its socket is ready or has closed. */
public interface SocketEventListener
{
    /**
     * Every listener must implement this; onSocketClosed has an empty default.
     */
    void onSocketReady(Socket socket, String address);

    /** Managers that hand themselves to their receive threads act on it; the others need not. */
    default void onSocketClosed(Socket socket, String reason)
    {
    }
}
