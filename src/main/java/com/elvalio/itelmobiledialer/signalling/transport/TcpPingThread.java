/*
 * Opens a socket on every pass while the network is available and log sharing is off, optionally
 * sends a ping, reads one framed reply and hands it to the provider. The socket is closed at the
 * end of every pass. sendPing builds CRLF-separated text lines. Depending on the configuration, it
 * then either pads the text and XORs it with a random prefix, or encodes it through the provider,
 * prepends the configured header and appends random bytes. It then applies ByteArrayUtil.encode
 * and frames the result as a header-length prefix, a two-byte big-endian length and the body.
 * terminate clears running, closes the socket and wakes the wait.
 */
package com.elvalio.itelmobiledialer.signalling.transport;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.sockets.TcpEfSocketManager;
import com.elvalio.itelmobiledialer.util.AppUtil;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.ByteArrayUtil;
import com.elvalio.itelmobiledialer.util.NetworkLogSharingManager;

import shared.base.app.util.PaddingUtil;

import java.io.IOException;
import java.net.Socket;
import java.util.Random;

public class TcpPingThread extends Thread {

    private SIPProvider provider;
    TcpEfSocketManager connector;
    /**
     * Shared by run and terminate; terminate may null it while a pass is using it.
     */
    Socket socket = null;
    volatile boolean running;

    private void sendPing(Socket socket) throws IOException {
        ByteArray temp = new ByteArray(1000);
        ByteArray message = new ByteArray(1400);
        message.append("PING2U=").append(provider.pingUser).append("\r\n");
        message.append("P=").append(provider.pingPassword).
                append("\r\n").append("O=").append(provider.pingOperator).append("\r\n").append("ANDROID\r\n");
        message.append("V=").append(SIPProvider.getVersion()).append("\r\n");

        // The IMEI line is added only when the provider has a non-empty IMEI.
        if (!provider.imei.isEmpty()) {
            message.append("IMEI=").append(provider.imei).append("\r\n");
        }

        if (SIPProvider.getConfig().useXorEncoding) {
            if (SIPProvider.getConfig().getHeaderLength() > 0) {
                //Filling dummy bytes
                int actualMessageLength = message.length;
                byte[] b = message.arr;
                int offset = message.offset;

                // The padding target comes from PaddingUtil; it is applied only when below 1400,
                // the message buffer's capacity.
                int minMessageLength = PaddingUtil.paddedLength(100, actualMessageLength);
                if (minMessageLength < 1400) {
                    for (int i = actualMessageLength; i < minMessageLength; i++) {
                        b[i + offset] = (byte) (AppUtil.randomInt() % 256);
                    }
                    message.length = minMessageLength;
                }

                //Injecting noise bytes at beginning
                temp.reset();
                for (int i = 0; i < SIPProvider.getConfig().getHeaderLength(); i++) {
                    // Each prefix byte is randomInt() % 135 + 1, which for a non-negative
                    // randomInt is 1 to 135, so the XOR key bytes are never zero.
                    temp.appendByte((AppUtil.randomInt() % 135) + 1);
                }
                message.prepend(temp);

                //XOR
                b = message.arr;
                offset = message.offset;
                int length = message.length;

                // Each byte after the prefix is XORed with prefix byte j % headerLength, cycling
                // the key. With a header length of 4, positions 4, 5 and 8 use key bytes 0, 1 and
                // 0. The prefix itself is left unchanged.
                for (int i = SIPProvider.getConfig().getHeaderLength(), j = 0; i < SIPProvider.getConfig().getHeaderLength() + length; j++, i++) {
                    b[i + offset] = (byte) ((b[i + offset]) ^ (b[j % SIPProvider.getConfig().getHeaderLength() + offset]));
                }
            }
        } else if (SIPProvider.getConfig().getHeaderLength() > 0) {
            provider.encodeMessage(message);

            message.prepend(SIPProvider.getConfig().HEADER);
            if (SIPProvider.getConfig().HEADER.getLength() > 3) {
                // With a header longer than 3 bytes, its fourth byte is replaced by 0xb0 plus 0 to
                // 14, a value from 0xb0 to 0xbe.
                message.arr[message.offset + 3] = (byte) (0xb0 + new Random().nextInt(0xf));
            }
            // Random trailing bytes are appended only when the total stays under 2000.
            int noiseLen = AppUtil.randomInt() % 100;

            byte[] b1 = message.arr;
            int offset = message.offset;
            int length = message.length;

            if (noiseLen + length < 2000) {
                for (int i = 0; i < noiseLen; i++) {
                    b1[i + length + offset] = (byte) (AppUtil.randomInt() % 256);
                }
                message.length += noiseLen;
            }
        }

        //Preparing network packet
        ByteArray dataToSend = new ByteArray(SIPProvider.getConfig().getHeaderLength() + 2);

        byte[] fixedHeaderArr = SIPProvider.getFixedHeader();
        if (SIPProvider.getConfig().getHeaderLength() > 0) {
            // At most headerLength bytes of the fixed header are copied; any positions beyond its
            // length are filled randomly.
            System.arraycopy(fixedHeaderArr, 0, dataToSend.arr, 0, fixedHeaderArr.length > SIPProvider.getConfig().getHeaderLength() ? SIPProvider.getConfig().getHeaderLength() : fixedHeaderArr.length);
            //Filling remaining bytes with RANDOM data
            for (int i = fixedHeaderArr.length; i < SIPProvider.getConfig().getHeaderLength(); i++) {
                dataToSend.arr[i] = (byte) (AppUtil.randomInt() % 256);
            }
        }

        // The length field is written after encoding, so it counts the encoded bytes.
        message.length = ByteArrayUtil.encode(message.arr, message.offset, message.length);

        // Big-endian: a 300-byte body gives 0x01 then 0x2C.
        dataToSend.arr[SIPProvider.getConfig().getHeaderLength()] = (byte) ((message.length >> 8) & 0xFF);
        dataToSend.arr[SIPProvider.getConfig().getHeaderLength() + 1] = (byte) (message.length & 0xFF);
        dataToSend.length = SIPProvider.getConfig().getHeaderLength() + 2;

        //Merging fixed header and message
        message.prepend(dataToSend);
        socket.getOutputStream().write(message.arr, message.offset, message.length);
        socket.getOutputStream().flush();
    }

    public TcpPingThread(SIPProvider provider, String threadName, TcpEfSocketManager tcpEfSocketManager) {
        super(threadName);
        this.provider = provider;
        this.connector = tcpEfSocketManager;
        running = true;
    }

    public void terminate() {
        running = false;
        if (socket != null && !socket.isClosed()) {
            try {
                socket.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            socket = null;
        }
        synchronized (this) {
            this.notify();
        }
        interrupt();
    }

    @Override
    public void run() {
        // Urgent audio priority lets this signalling thread compete with audio threads for the
        // CPU.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
        ByteArray message = new ByteArray(2 * 1000);
        while (SIPProvider.active && running) {
            message.reset();
            try {
                // Wait until the network is available and log sharing is not active
                while (!NetworkState.isNetworkAvailable() || NetworkLogSharingManager.isSharing()) {
                    synchronized (this) {
                        this.wait();
                    }
                }
                socket = connector.connectSocket(true);
                // A read that waits 90 s throws, goes to the catch and the finally, and the next
                // pass connects again.
                socket.setSoTimeout(90000);
                int i = 0;

                // The ping is sent only when no reply sending address is configured; otherwise the
                // pass only waits for a frame.
                if (SIPProvider.getConfig().signallingReplySendingAddress.size() == 0) {
                    sendPing(socket);
                }
                int readOffset = 0;
                int msgLen = 0;
                int read = 0;
                // The header is read into the start of the buffer and then overwritten by the
                // length bytes.
                for (i = 0; i < SIPProvider.getConfig().getHeaderLength() && (readOffset = socket.getInputStream().read(message.arr, i, SIPProvider.getConfig().getHeaderLength() - i)) >= 0; i += readOffset) {
                }
                read = socket.getInputStream().read(message.arr, 0, 2);

                msgLen = ((message.arr[0] & 0xFF) << 8) | message.arr[1] & 0xFF;
                if (msgLen > message.arr.length) {
                    // The two length bytes allow up to 65535, so anything beyond the 2000-byte
                    // buffer fails the pass.
                    throw new IOException("Message length " + msgLen + " exceeds buffer size " + message.arr.length);
                }

                message.reset();
                for (i = 0; i < msgLen && (read = socket.getInputStream().read(message.arr, i, msgLen - i)) >= 0; i += read) {
                }
                // A stream that ends before the whole body fails the pass, so no partial reply is
                // processed.
                if (i < msgLen) {
                    throw new IOException("Stream ended after " + i + " of " + msgLen + " bytes");
                }

                message.length = msgLen;

                // Decoding runs on the complete body, and its result becomes the message length.
                message.length = ByteArrayUtil.decode(message.arr, message.offset, msgLen);

                if (SIPProvider.getConfig().getHeaderLength() > 0) {
                    provider.processHeader(message);
                }
                // Unlike SIPRecvThreadTLS, a zero-length reply still reaches processMessage.
                provider.processMessage(message);

            } catch (Exception e) {
                // Every failure is only printed; the finally closes the socket and the loop starts
                // over.
                e.printStackTrace();
            } finally {
                try {
                    if (socket != null && !socket.isClosed()) {
                        socket.close();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }
}
