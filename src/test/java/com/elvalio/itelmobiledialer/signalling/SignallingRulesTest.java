package com.elvalio.itelmobiledialer.signalling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.elvalio.itelmobiledialer.protocol.builder.PacketCipher;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.util.ByteArray;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;

import standin.StandInSwitch;

@RunWith(RobolectricTestRunner.class)
public class SignallingRulesTest
{
    /**
     * The shared instance is started again in every test, with the login written just before.
     */
    private final SIPProvider provider = SIPProvider.getInstance();
    private DialerService service;

    @Before
    public void startProvider()
    {
        service = Robolectric.buildService(DialerService.class).get();
        // commit writes at once, unlike apply, so the login is stored before start() runs.
        service.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE).edit().putString("username", "alice").putString("password", "secret").commit();
        provider.start(service);
    }

    @After
    public void stopProvider()
    {
        provider.stop();
    }

    private void provision(String profile)
    {
        byte[] text = profile.getBytes();
        provider.stunProvisioner.processPacket(text, text.length, 2);
    }

    @Test
    public void profileKeepsRepeatedAddressAndReplyLines()
    {
        // Repeated address and reply lines must each be kept, in order, rather than the last one
        // winning.
        provision("switch=127.0.0.1:5060\nprotocol=udp\naddress=127.0.0.1:1001\naddress=127.0.0.1:1002\n"
                + "reply=127.0.0.1:2001\nreply=127.0.0.1:2002\nheader_length=2\nheader=abcd\nxor=1\nim=1\n");
        SignalingProfile profile = StunProvisioner.getStunInfo();
        assertEquals(Arrays.asList("127.0.0.1:1001", "127.0.0.1:1002"), profile.getCurrentSignalingProtocol().getAddressList());
        assertEquals(2, profile.signallingReplySendingAddress.size());
        assertEquals(2002, profile.signallingReplySendingAddress.get(1).getPort());
        // The switch line sets the port of SIPProvider.serverAddress.
        assertEquals(5060, SIPProvider.serverAddress.getPort());
        assertEquals(2, profile.getHeaderLength());
        assertTrue(profile.useXorEncoding && profile.IM);
    }

    /** A 401 is answered at once with the digest, under either form of the inner header. */
    @Test
    public void answersA401WithTheDigestUnderBothHeaderForms() throws Exception
    {
        for (int xor = 0; xor < 2; xor++)
        {
            // Started again on each round, before that round's profile is provisioned.
            provider.start(service);
            // Port 0 takes a free port, and the profile names it so the answer comes here. The 5 s
            // timeout makes a missing answer fail instead of hang.
            try (DatagramSocket switchSocket = new DatagramSocket(0, InetAddress.getLoopbackAddress()))
            {
                switchSocket.setSoTimeout(5000);
                provision("switch=127.0.0.1:" + switchSocket.getLocalPort() + "\nprotocol=udp\nheader_length=4\nheader=a1b2c3d4\nkey=0b0c0d\nxor=" + xor + "\n");
                // The 401 is handed in directly. The REGISTER must be sent at once, since receive
                // waits for it.
                provider.processMessage(new ByteArray("SIP/2.0 401 Unauthorized\r\nCSeq: 1 REGISTER\r\nWWW-Authenticate: Digest realm=\"r\", nonce=\"n1\"\r\n\r\n"));

                DatagramPacket packet = new DatagramPacket(new byte[2000], 2000);
                switchSocket.receive(packet);
                PacketCipher cipher = new PacketCipher();
                cipher.initialize();
                ByteArray wire = new ByteArray(0);
                // decrypt returns the plain length, so only that many bytes are kept.
                wire.copy(Arrays.copyOf(packet.getData(), cipher.decrypt(packet.getData(), 0, packet.getLength())));
                for (int i = 0; i < 4; i++)
                {
                    int b = wire.charAt(i) & 0xFF;
                    // With xor=0 the four header bytes are exactly a1 b2 c3 d4. With xor=1 each
                    // one must lie in 1..135 instead.
                    assertTrue(xor == 1 ? b >= 1 && b <= 135 : b == new int[] {0xa1, 0xb2, 0xc3, 0xd4}[i]);
                }
                // After processHeader the header is gone, and the text starts at the REGISTER
                // line.
                provider.processHeader(wire);
                String register = wire.toString();
                // The expected response is md5(md5(user:realm:password) ":" nonce ":"
                // md5(method:uri)).
                String digest = StandInSwitch.md5(StandInSwitch.md5("alice:r:secret") + ":n1:" + StandInSwitch.md5("REGISTER:sip:127.0.0.1"));
                assertTrue(register, register.startsWith("REGISTER sip:127.0.0.1 SIP/2.0\r\n"));
                assertTrue(register, register.contains("nonce=\"n1\"") && register.contains("response=\"" + digest + "\""));
            }
        }
    }
}
