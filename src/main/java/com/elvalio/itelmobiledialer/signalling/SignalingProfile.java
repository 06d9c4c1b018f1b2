package com.elvalio.itelmobiledialer.signalling;

import com.elvalio.itelmobiledialer.util.ByteArray;

import java.net.InetSocketAddress;
import java.util.ArrayList;

/**
 * What the provisioning server hands the dialer: the switch, the transport and how bodies are
 * framed and hidden on it.
 */
public class SignalingProfile
{
    public ByteArray SWITCH_IP = new ByteArray();
    public int SWITCH_PORT = 0;
    /** Sent in front of every body when header_length > 0 and xor is off. */
    public ByteArray HEADER = new ByteArray();
    public byte[] key = new byte[0];
    public boolean useXorEncoding = false;
    public boolean IM = false;
    public int enableSocialBypass = 0;
    public int socialPacketSendingLimit = 0;
    public ArrayList<InetSocketAddress> signallingReplySendingAddress = new ArrayList<InetSocketAddress>();
    int mode = 0;
    int headerLength = 0;
    String extension = "0";
    final Protocol protocol = new Protocol();

    public String getCurrentSignalingExtension()
    {
        return extension;
    }

    public int getHeaderLength()
    {
        return headerLength;
    }

    public Protocol getCurrentSignalingProtocol()
    {
        return protocol;
    }

    public boolean invalidSwitchIpAndPort()
    {
        return SWITCH_IP.length == 0 || SWITCH_PORT <= 0 || SWITCH_PORT > 65535;
    }

    /** A transport by name ("udp", "tcp", "tls", ...) and the addresses it connects to. */
    public static class Protocol
    {
        String name = "udp";
        final ArrayList<String> addressList = new ArrayList<String>();

        public String getName()
        {
            return name;
        }

        public ArrayList<String> getAddressList()
        {
            return addressList;
        }
    }
}
