package net.tls.probe;

/** SIP records over plain TCP. */
public class TlsProbeSocket extends TlsSocketClient
{
    public TlsProbeSocket()
    {
        // false skips the TLS layer in connect, leaving a plain TCP socket.
        super(false);
    }
}
