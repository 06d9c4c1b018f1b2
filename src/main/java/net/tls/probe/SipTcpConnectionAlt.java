package net.tls.probe;

/** SIP records over plain TCP, the alternate connection. */
public class SipTcpConnectionAlt extends TlsSocketClient
{
    public SipTcpConnectionAlt()
    {
        // false skips the TLS layer in connect, leaving a plain TCP socket.
        super(false);
    }
}
