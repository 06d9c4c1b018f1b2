package com.elvalio.itelmobiledialer.signalling;

import android.content.Context;
import android.content.SharedPreferences;

import com.elvalio.itelmobiledialer.protocol.ProtocolInfo;
import com.elvalio.itelmobiledialer.signalling.transport.UdpRecvThread;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.ByteArrayUtil;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;

/**
 * Asks the provisioning server for the profile over UDP and, once a reply is parsed, starts the
 * signalling it describes.
 */
public class StunProvisioner
{
    /**
     * Starts as an empty profile so getStunInfo never returns null before a reply arrives;
     * processPacket replaces it whole, and volatile lets other threads see the new one.
     */
    private static volatile SignalingProfile stunInfo = new SignalingProfile();
    private final SIPProvider provider;
    private DatagramSocket socket;
    private UdpRecvThread recvThread;
    /**
     * Set once a reply is parsed. It stops the send loop early and makes processPacket ignore any
     * later reply.
     */
    public volatile boolean provisioned = false;

    public StunProvisioner(SIPProvider provider)
    {
        this.provider = provider;
    }

    public static SignalingProfile getStunInfo()
    {
        return stunInfo;
    }

    /** Sends "PROVISION <username>" every 2 s, 5 times at most, until a profile arrives. */
    public void request()
    {
        SharedPreferences prefs = provider.dialerService.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
        final String user = prefs.getString("username", "");
        final String server = prefs.getString("provisioning_server", "");
        new Thread("StunProvisioner")
        {
            public void run()
            {
                try
                {
                    InetSocketAddress address = ProtocolInfo.getSocketAddress(server);
                    socket = new DatagramSocket();
                    recvThread = new UdpRecvThread(provider, "StunRecvThread", socket);
                    recvThread.start();
                    // At most 5 sends about 2 s apart, so roughly 10 s in all. The flags are
                    // checked before each send, so a reply that arrives during a sleep prevents
                    // the next send.
                    for (int attempt = 0; attempt < 5 && !provisioned && SIPProvider.active; attempt++)
                    {
                        // The text is Base64 encoded in place. For example, "PROVISION bob" is 13
                        // bytes and encodes to 4 * ceil(13 / 3) = 20 bytes.
                        ByteArray message = new ByteArray(200).append("PROVISION " + user);
                        int length = ByteArrayUtil.encode(message.arr, message.offset, message.length);
                        socket.send(new DatagramPacket(message.arr, message.offset, length, address));
                        Thread.sleep(2000);
                    }
                }
                catch (Exception e)
                {
                    // Any failure, including a bad address, a socket error or an interrupted
                    // sleep, ends all attempts. The receive thread started above keeps running
                    // until shutdown.
                    e.printStackTrace();
                }
            }
        }.start();
    }

    public void shutdown()
    {
        if (recvThread != null) recvThread.shutdown();
    }

    /** Parses the key=value lines of a provisioning reply into a new profile and starts it. */
    public synchronized void processPacket(byte[] arr, int length, int source)
    {
        // With synchronized, this check means only the first complete reply is applied; duplicates
        // are ignored.
        if (provisioned) return;
        SignalingProfile profile = new SignalingProfile();
        // Lines may end in LF or CRLF. Lines without '=' and unknown keys are skipped. The value
        // is everything after the first '=', so it may itself contain '='.
        for (String line : new String(arr, 0, length).split("\r?\n"))
        {
            int eq = line.indexOf('=');
            if (eq < 0) continue;
            String value = line.substring(eq + 1).trim();
            switch (line.substring(0, eq).trim())
            {
                case "switch":
                    // This sets the global server address at once, before the profile is
                    // published.
                    SIPProvider.serverAddress = ProtocolInfo.getSocketAddress(value);
                    profile.SWITCH_IP = new ByteArray(SIPProvider.serverAddress.getHostString());
                    profile.SWITCH_PORT = SIPProvider.serverAddress.getPort();
                    break;
                case "protocol": profile.protocol.name = value; break;
                case "address": profile.protocol.addressList.add(value); break;
                case "reply": profile.signallingReplySendingAddress.add(ProtocolInfo.getSocketAddress(value)); break;
                case "extension": profile.extension = value; break;
                // A non-numeric value throws out of the parse. The profile is then not published
                // and provisioned stays false, but fields set on SIPProvider earlier in the loop
                // remain.
                case "mode": profile.mode = Integer.parseInt(value); break;
                case "header_length": profile.headerLength = Integer.parseInt(value); break;
                case "header": profile.HEADER = new ByteArray(0); for (byte b : hex(value)) profile.HEADER.appendByte(b); break;
                case "key": profile.key = hex(value); break;
                // Only the exact text "1" counts as true.
                case "xor": profile.useXorEncoding = value.equals("1"); break;
                case "im": profile.IM = value.equals("1"); break;
                case "social_bypass": profile.enableSocialBypass = Integer.parseInt(value); break;
                case "social_limit": profile.socialPacketSendingLimit = Integer.parseInt(value); break;
                case "operator": provider.pingOperator = value; break;
                case "billing": provider.billingUrl = new ByteArray(value); break;
            }
        }
        // Publish the profile first, then the flag, then start, so startSignalling sees the new
        // profile.
        stunInfo = profile;
        provisioned = true;
        provider.startSignalling();
    }

    /**
     * Two hex digits make one byte: "0aff" gives {0x0a, (byte) 0xff}. An odd trailing digit is
     * dropped, and a non-hex digit throws NumberFormatException.
     */
    private static byte[] hex(String text)
    {
        byte[] bytes = new byte[text.length() / 2];
        for (int i = 0; i < bytes.length; i++)
        {
            bytes[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
