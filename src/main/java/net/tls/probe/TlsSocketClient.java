package net.tls.probe;

import com.elvalio.itelmobiledialer.protocol.builder.StreamPacketReader;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * A signalling connection: TLS over TCP, or plain TCP where a subclass says so.
 */
public class TlsSocketClient
{
    private Socket socket;
    private final boolean secure;
    /**
     * Each connection keeps its own record reader.
     */
    private final StreamPacketReader recordReader = new StreamPacketReader();

    public TlsSocketClient()
    {
        this(true);
    }

    protected TlsSocketClient(boolean secure)
    {
        this.secure = secure;
    }

    /**
     * The timeout covers only the TCP connect, not the TLS handshake.
     */
    public void connect(InetSocketAddress address, int timeout) throws IOException
    {
        Socket s = new Socket();
        s.connect(address, timeout);
        // Disables Nagle's algorithm, so small signalling writes go out without delay.
        s.setTcpNoDelay(true);
        if (secure)
        {
            // Layered over the already connected socket. With autoClose set to true, closing the
            // TLS socket also closes the TCP one. Starting the handshake here makes handshake
            // errors surface from connect.
            SSLSocket ssl = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(s, address.getHostString(), address.getPort(), true);
            ssl.startHandshake();
            s = ssl;
        }
        // Assigned only after every step succeeds, so a failed connect leaves isClosed true.
        socket = s;
    }

    public boolean isConnected()
    {
        return socket != null && socket.isConnected();
    }

    public boolean isClosed()
    {
        return socket == null || socket.isClosed();
    }

    public void write(byte[] buf, int off, int len) throws IOException
    {
        socket.getOutputStream().write(buf, off, len);
        socket.getOutputStream().flush();
    }

    /**
     * Returns -1 at end of stream and may return fewer than len bytes.
     */
    public int read2(byte[] buf, int off, int len) throws IOException
    {
        return socket.getInputStream().read(buf, off, len);
    }

    public void setTimeout(int millis) throws IOException
    {
        // Once the time runs out, a read throws SocketTimeoutException and the socket stays open.
        // 0 means wait forever.
        socket.setSoTimeout(millis);
    }

    public void close() throws IOException
    {
        socket.close();
    }

    /** Reads one record (2-byte length, body) and returns the body length. */
    public int readRecord(byte[] buf) throws IOException
    {
        return recordReader.readPacket(socket.getInputStream(), buf);
    }
}
