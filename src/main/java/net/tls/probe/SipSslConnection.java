package net.tls.probe;

/** SIP over TLS. */
public class SipSslConnection extends TlsSocketClient
{
}
