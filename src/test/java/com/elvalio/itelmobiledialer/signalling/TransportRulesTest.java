package com.elvalio.itelmobiledialer.signalling;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.sockets.TcpEfSocketManager;
import com.elvalio.itelmobiledialer.signalling.sockets.TlsSocketManager;
import com.elvalio.itelmobiledialer.signalling.transport.HttpsJsonRecvThread;
import com.elvalio.itelmobiledialer.signalling.transport.SocketRecvThread;
import com.elvalio.itelmobiledialer.signalling.transport.TcpPingThread;
import com.elvalio.itelmobiledialer.signalling.transport.TcpRecvThread;
import com.elvalio.itelmobiledialer.util.ByteArray;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.cert.Certificate;
import java.util.Base64;
import java.util.Queue;

import javax.net.ssl.HttpsURLConnection;

import standin.DialerLauncher;

@RunWith(RobolectricTestRunner.class)
public class TransportRulesTest
{
    /**
     * The shared instance is reset to a known profile before each test.
     */
    private final SIPProvider provider = SIPProvider.getInstance();

    @Before
    public void startProvider()
    {
        provider.start(Robolectric.buildService(DialerService.class).get());
        // No header, extension "0" and udp with an empty address list. Each test then adds only
        // its own server, and frames carry no header bytes.
        StunProvisioner.getStunInfo().headerLength = 0;
        StunProvisioner.getStunInfo().extension = "0";
        StunProvisioner.getStunInfo().getCurrentSignalingProtocol().name = "udp";
        StunProvisioner.getStunInfo().getCurrentSignalingProtocol().addressList.clear();
        DialerService.dialerMode = 0;
    }

    /**
     * A 200 to PUBLISH sets SIPProvider.imRegistered. The tests use that flag as the sign a
     * message was processed.
     */
    private static final byte[] PUBLISH_OK = "SIP/2.0 200 OK\r\nCSeq: 1 PUBLISH\r\n\r\n".getBytes();

    /** The 2-byte big-endian length, then the first count bytes of body. */
    private static void writeFrame(OutputStream out, byte[] body, int count) throws Exception
    {
        // The length is always body.length, even when fewer bytes follow. So a count below it
        // gives a frame that announces more than it sends.
        out.write(new byte[] {(byte) (body.length >> 8), (byte) body.length});
        out.write(body, 0, count);
        out.flush();
    }

    /** A peer that closes inside the length, or inside the body, stops the reader; the stale end of the last message is not processed. */
    @Test
    public void tcpReaderStopsWhenThePeerClosesMidFrame() throws Exception
    {
        try (ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress()))
        {
            TcpRecvThread reader = new TcpRecvThread(provider, "tcp-test", null, null, false);
            reader.start();
            Socket client = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort());
            Socket peer = server.accept();
            reader.setSocket(client, 0);
            // Only one of the two length bytes is sent before the close.
            peer.getOutputStream().write(0);
            peer.close();
            assertTrue("paused after a cut length", DialerLauncher.waitFor(() -> reader.paused, 5000));

            client = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort());
            peer = server.accept();
            reader.setSocket(client, 1);
            writeFrame(peer.getOutputStream(), PUBLISH_OK, PUBLISH_OK.length);
            assertTrue(DialerLauncher.waitFor(() -> SIPProvider.imRegistered, 5000));
            // The flag is cleared so the next check shows whether the cut message is processed.
            SIPProvider.imRegistered = false;
            // Only 10 of the announced bytes are sent. The rest of the reader's buffer still holds
            // the previous PUBLISH_OK, and processing it would set the flag again.
            writeFrame(peer.getOutputStream(), PUBLISH_OK, 10);
            peer.close();
            assertTrue("paused after a cut body", DialerLauncher.waitFor(() -> reader.paused, 5000));
            assertFalse(SIPProvider.imRegistered);
            reader.terminate();
        }
    }

    /** setSocket swaps the socket while the reader is blocked on the first one: the reader goes on with the second. */
    @Test
    public void socketReaderReadsTheSocketThatReplacesItsFirst() throws Exception
    {
        try (ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress()))
        {
            SocketRecvThread reader = new SocketRecvThread(provider, "socket-test", null, null, false);
            reader.start();
            Socket first = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort());
            Socket firstPeer = server.accept();
            reader.setSocket(first, 1);
            writeFrame(firstPeer.getOutputStream(), PUBLISH_OK, PUBLISH_OK.length);
            assertTrue(DialerLauncher.waitFor(() -> SIPProvider.imRegistered, 5000));
            SIPProvider.imRegistered = false;
            Socket second = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort());
            Socket secondPeer = server.accept();
            // The socket is swapped while the reader is blocked on the first one. Only the second
            // peer then writes, so the flag can come only from the new socket.
            reader.setSocket(second, 2);
            writeFrame(secondPeer.getOutputStream(), PUBLISH_OK, PUBLISH_OK.length);
            assertTrue(DialerLauncher.waitFor(() -> SIPProvider.imRegistered, 5000));
            reader.shutdown();
            firstPeer.close();
            secondPeer.close();
        }
    }

    /** A ping reply that the peer cuts short is not processed, though the stale end of the last reply would complete it. */
    @Test
    public void pingReplyCutShortIsNotProcessed() throws Exception
    {
        try (ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress()))
        {
            // accept fails after 5 s instead of hanging if no connection comes.
            server.setSoTimeout(5000);
            StunProvisioner.getStunInfo().getCurrentSignalingProtocol().addressList.add("127.0.0.1:" + server.getLocalPort());
            TcpEfSocketManager manager = new TcpEfSocketManager(provider);
            TcpPingThread ping = new TcpPingThread(provider, "ping-test", manager);
            ping.start();
            // ef replies carry base64 bodies inside length-prefixed frames.
            byte[] reply = Base64.getEncoder().encode(PUBLISH_OK);
            try (Socket peer = server.accept())
            {
                // Each ping arrives on its own connection, as a base64 frame beginning "PING2U=".
                assertTrue(readEfFrame(peer).startsWith("PING2U="));
                writeFrame(peer.getOutputStream(), reply, reply.length);
                assertTrue(DialerLauncher.waitFor(() -> SIPProvider.imRegistered, 5000));
            }
            SIPProvider.imRegistered = false;
            try (Socket peer = server.accept())
            {
                readEfFrame(peer);
                // The reply is sent 4 bytes short and the connection closed. Its missing tail
                // matches the tail of the last reply.
                writeFrame(peer.getOutputStream(), reply, reply.length - 4);
            }
            // Waiting for the next ping connection gives the cut reply time to be handled before
            // the check.
            server.accept().close();
            assertFalse(SIPProvider.imRegistered);
            ping.terminate();
            manager.shutdown();
        }
    }

    @After
    public void stopProvider()
    {
        provider.stop();
    }

    @Test
    public void efSendsRotateSocketsAndAClosedSocketIsReplaced() throws Exception
    {
        try (ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress()))
        {
            server.setSoTimeout(5000);
            SignalingProfile profile = StunProvisioner.getStunInfo();
            profile.getCurrentSignalingProtocol().addressList.add("127.0.0.1:" + server.getLocalPort());
            profile.enableSocialBypass = 1;
            // With bypass on and the limit at 1, each send goes out on the next pooled socket:
            // "one" on the first, "two" on the second.
            profile.socialPacketSendingLimit = 1;
            TcpEfSocketManager manager = new TcpEfSocketManager(provider);
            manager.activate();
            // activate opens three sockets up front, accepted here in connection order.
            Socket[] accepted = {server.accept(), server.accept(), server.accept()};
            manager.send(new ByteArray(100).append("one"));
            manager.send(new ByteArray(100).append("two"));
            assertEquals("one", readEfFrame(accepted[0]));
            assertEquals("two", readEfFrame(accepted[1]));

            // The pool is private, so it is read by reflection. Renaming the field breaks this
            // test.
            Field field = TcpEfSocketManager.class.getDeclaredField("sockets");
            field.setAccessible(true);
            Queue<?> pool = (Queue<?>) field.get(manager);
            // After the sends the pool fills back up to 3.
            assertTrue(DialerLauncher.waitFor(() -> pool.size() == 3, 5000));
            Socket pooled = (Socket) pool.peek();
            pooled.close();
            // onSocketClosed must drop the socket from the pool at once and open a replacement,
            // which is accepted next.
            manager.onSocketClosed(pooled, "finally");
            assertFalse(pool.contains(pooled));
            server.accept();
            assertTrue(DialerLauncher.waitFor(() -> pool.size() == 3, 5000));
            manager.shutdown();
        }
    }

    @Test
    public void efSocketThatNoReaderTakesIsClosedAfterItsSend() throws Exception
    {
        try (ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress()))
        {
            server.setSoTimeout(5000);
            SignalingProfile profile = StunProvisioner.getStunInfo();
            profile.getCurrentSignalingProtocol().addressList.add("127.0.0.1:" + server.getLocalPort());
            // With bypass off, a send socket that no reader takes must be closed after its send.
            profile.enableSocialBypass = 0;
            TcpEfSocketManager manager = new TcpEfSocketManager(provider);
            manager.activate();
            Socket[] accepted = {server.accept(), server.accept(), server.accept()};
            manager.send(new ByteArray(100).append("one"));
            manager.send(new ByteArray(100).append("two"));
            assertEquals("two", readEfFrame(accepted[1]));
            accepted[1].setSoTimeout(2000);
            // Reading -1 means the manager closed the second socket. The 2 s timeout fails the
            // test rather than hang if the socket stays open.
            assertEquals(-1, accepted[1].getInputStream().read());
            manager.shutdown();
        }
    }

    /** Active from activate until shutdown; a shutdown that interrupts the waiting connector opens no connection. */
    @Test
    public void tlsManagerIsActiveUntilShutdownAndConnectsNothingAfterIt() throws Exception
    {
        try (ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress()))
        {
            // A 1 s accept timeout: the timeout itself proves no connection was opened.
            server.setSoTimeout(1000);
            StunProvisioner.getStunInfo().getCurrentSignalingProtocol().addressList.add("127.0.0.1:" + server.getLocalPort());
            TlsSocketManager waiting = new TlsSocketManager(provider);
            // shutdown comes straight after construction, while the connector is still waiting.
            waiting.shutdown();
            assertFalse(waiting.isActive());
            try
            {
                server.accept().close();
                fail("the connector connected after shutdown");
            }
            catch (SocketTimeoutException expected)
            {
            }
            TlsSocketManager activated = new TlsSocketManager(provider);
            activated.activate();
            assertTrue(activated.isActive());
            server.accept().close();
            activated.shutdown();
        }
    }

    private static String readEfFrame(Socket socket) throws Exception
    {
        DataInputStream in = new DataInputStream(socket.getInputStream());
        // readUnsignedShort reads the two-byte big-endian length (0..65535) that writeFrame
        // writes.
        byte[] body = new byte[in.readUnsignedShort()];
        in.readFully(body);
        return new String(Base64.getDecoder().decode(body));
    }

    @Test
    public void httpsAnswerPartsAreJoinedBeforeDecoding() throws Exception
    {
        String answer = Base64.getEncoder().encodeToString("SIP/2.0 200 OK\r\nCSeq: 2 PUBLISH\r\n\r\n".getBytes());
        // The base64 answer is split after 20 characters into two "data" entries, each wrapped in
        // escaped quotes. Only the joined text decodes to the whole response.
        String json = "{\"Answer\":[{\"data\":\"\\\"" + answer.substring(0, 20) + "\\\"\"},{\"data\":\"\\\"" + answer.substring(20) + "\\\"\"}]}";
        HttpsJsonRecvThread thread = new HttpsJsonRecvThread(provider, "https-test");
        thread.start();
        // This connection only serves the JSON. connect and disconnect do nothing, so no network
        // is used.
        thread.setConnection(new HttpsURLConnection(new URL("https://localhost/"))
        {
            public InputStream getInputStream()
            {
                return new ByteArrayInputStream(json.getBytes());
            }

            public String getCipherSuite()
            {
                return null;
            }

            public Certificate[] getLocalCertificates()
            {
                return null;
            }

            public Certificate[] getServerCertificates()
            {
                return null;
            }

            public void disconnect()
            {
            }

            public boolean usingProxy()
            {
                return false;
            }

            public void connect()
            {
            }
        });
        // The flag shows the joined 200 PUBLISH was decoded and processed.
        assertTrue(DialerLauncher.waitFor(() -> SIPProvider.imRegistered, 5000));
        thread.shutdown();
    }
}
