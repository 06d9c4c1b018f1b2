/*
 * Runs a reader loop that sleeps until setConnection supplies a TLS connection, then reads frames
 * from it and passes each body to the provider. Each frame is a header whose length comes from the
 * SIP configuration, then a two-byte length, then the body. setConnection and the loop share
 * connection, connectionLost and receiving, and setConnection wakes a parked loop with both
 * interrupt and notify. Any exception in a pass other than a timeout or an interrupt marks the
 * connection lost and closes it, so the next pass waits for a new one. terminate ends the loop by
 * clearing running and closing the connection.
 */
package com.elvalio.itelmobiledialer.signalling.transport;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ByteArray;
import net.tls.probe.TlsSocketClient;

import java.net.SocketException;
import java.net.SocketTimeoutException;

/**
 * Receives SIP messages from a connection on its own thread: waits for data,
 * reads the header, then a two-byte length in network byte order (higher
 * order byte first) followed by that many bytes of message, and hands the
 * message to the SIPProvider for further processing.
 */
public class SIPRecvThreadTLS extends Thread {

    private SIPProvider provider;
    /**
     * Volatile so the loop sees the connection that setConnection swaps in from another thread.
     */
    public volatile TlsSocketClient connection = null;
    String label = "";
    public int socketId = -1;
    public volatile boolean connectionLost;
    boolean running;
    /**
     * True once a pass is past its wait, false while parked or after the loop ends; set outside
     * the lock.
     */
    public boolean receiving;

    public SIPRecvThreadTLS(SIPProvider sipProvider, String label,
                            TlsSocketClient con) {
        super(label);

        this.provider = sipProvider;
        // The con argument is not stored, so the loop always parks until setConnection runs.
        connectionLost = true;
        this.label = label;
        running = true;
        receiving = false;
    }

    public void setConnection(TlsSocketClient con, int socketId) {
        if (connection != null)
            try {
                connection.close();
            } catch (Exception e) {
            }
        try {
            Thread.sleep(5);
        } catch (Exception e) {
            e.printStackTrace();
        }
        connection = con;
        this.socketId = socketId;
        try {
            // A 60 s read timeout ends a pass through SocketTimeoutException without marking the
            // connection lost, so the loop just reads again.
            connection.setTimeout(60000);
        } catch (Exception e) {
            e.printStackTrace();
        }
        connectionLost = false;
        // An interrupt makes a parked wait() throw InterruptedException, which is caught and
        // starts a fresh pass on the new connection; the notify wakes a wait with no pending
        // interrupt.
        interrupt();
        synchronized (this) {
            this.notify();
        }
    }

    public void terminate() {
        running = false;
        try {
            // If setConnection never ran, connection is null and the resulting exception is only
            // printed.
            connection.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        interrupt();
        try {
            // The thread is not joined; the 100 ms sleep only gives it time to see running
            // cleared.
            Thread.sleep(100);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void run() {
        ByteArray buffer = new ByteArray(2 * 1000);

        while (SIPProvider.active && running) {
            buffer.reset();

            int msgLen = 0;

            try {
                if (connectionLost || connection == null || connection.isClosed()) {
                    synchronized (this) {
                        receiving = false;
                        this.wait();
                    }
                }
                receiving = true;
                int read = 0;
                int msglen_read = 0;

                //Reading Header
                for (msglen_read = 0; msglen_read < SIPProvider.getConfig().getHeaderLength(); msglen_read += read) {
                    // read2 may return fewer bytes than asked, so the offset advances by each
                    // result. With a header length of zero the loop is skipped, and the header
                    // bytes are later overwritten.
                    read = connection.read2(buffer.arr, msglen_read, SIPProvider.getConfig().getHeaderLength() - msglen_read);
                    if (read < 0) {
                        throw new Exception(" Invalid data read : read " + read + " Bytes out of " + SIPProvider.getConfig().getHeaderLength());
                    }
                }

                //Reading Data Length
                read = connection.read2(buffer.arr, 0, 2);
                // Big-endian: bytes 0x01 0x2C give 256 + 44 = 300.
                msgLen = ((buffer.arr[0] & 0xFF) << 8) | buffer.arr[1] & 0xFF;
                // Two bytes allow up to 65535, more than the 2000-byte buffer holds, so larger
                // lengths are rejected here.
                if (msgLen > buffer.arr.length) {
                    throw new Exception(" Invalid data length : " + msgLen + " Bytes exceeds buffer of " + buffer.arr.length);
                }
                buffer.reset();
                msglen_read = 0;
                //Reading Actual Data
                for (msglen_read = 0; msglen_read < msgLen; msglen_read += read) {
                    read = connection.read2(buffer.arr, msglen_read, msgLen - msglen_read);
                    if (read < 0) {
                        throw new Exception(" Invalid data read : read " + read + " Bytes out of " + msgLen);
                    }
                }
                buffer.length = msgLen;
                if (SIPProvider.getConfig().getHeaderLength() > 0) {
                    provider.processHeader(buffer);
                }
                // A zero-length frame still has its header processed but no message.
                if (msgLen > 0) {
                    provider.processMessage(buffer);
                }

            } catch (SocketTimeoutException e) {
            } catch (InterruptedException ex) {
            } catch (SocketException sex) {
                // After the close, the next pass sees connectionLost and parks until
                // setConnection.
                connectionLost = true;
                try {
                    connection.close();
                } catch (Exception ignore) {
                }
            } catch (ArrayIndexOutOfBoundsException arrex) {
                connectionLost = true;
                try {
                    connection.close();
                } catch (Exception ignore) {
                }
            } catch (Exception ex) {
                connectionLost = true;
                try {
                    connection.close();
                } catch (Exception ignore) {
                }
            }
        }
        receiving = false;
    }

}
