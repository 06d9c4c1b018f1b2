package com.elvalio.itelmobiledialer.signalling.transport;

import com.elvalio.itelmobiledialer.protocol.builder.FrameReader;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.ByteArrayUtil;

import java.io.EOFException;
import java.net.Socket;
import java.net.SocketTimeoutException;

/**
 * Reader thread for one TCP signalling socket; the socket can be swapped via setSocket, and the
 * thread sleeps on its own monitor while paused or socketless.
 */
public class TcpRecvThread extends Thread {

    private SIPProvider provider;
    public Socket socket = null;
    public int generation = -1;
    SocketEventListener handler;
    public volatile boolean paused;
    volatile boolean running;
    /**
     * Set to false just before this class closes a socket itself, so the finally block in run does
     * not report that close to the handler.
     */
    boolean closeExpected = true;

    public TcpRecvThread(SIPProvider sipProvider, String threadName, Socket socket, SocketEventListener handler, boolean bufferAllocateExternally) {
        super(threadName);
        this.provider = sipProvider;
        this.handler = handler;
        // Starts paused; run waits until setSocket supplies a socket and clears this flag.
        paused = true;
        running = true;
    }

    public void setSocket(Socket socket, int generation) {
        synchronized (this) {
            // The old socket is closed before the swap; closeExpected goes false first so the
            // reader's failing read does not report that close.
            if (this.socket != null && !this.socket.isClosed()) {
                //Closing the previous socket
                closeExpected = false;
                try {
                    this.socket.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                this.socket = null;
            }
            try {
                // The short sleep gives the reader a moment to leave its failed read on the old
                // socket before the new one is installed.
                Thread.sleep(5);
            } catch (Exception ignore) {
            }
            this.socket = socket;
            this.generation = generation;
            paused = false;
            // The lock is already held here, so this inner block only re-enters the same monitor
            // to wake the waiting reader.
            synchronized (this) {
                this.notify();
            }
            closeExpected = true;
        }
    }

    public void terminate() {
        running = false;

        // The socket is closed so a blocked read returns at once; notify and interrupt cover a
        // reader that is waiting instead.
        if (socket != null && !socket.isClosed()) {
            closeExpected = false;
            try {
                socket.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            this.socket = null;
        }

        synchronized (this) {
            this.notify();
        }
        interrupt();
    }

    public void pause() {
        paused = true;

        // Closing the socket breaks a blocked read; with paused set, the loop then waits for the
        // next setSocket.
        if (socket != null && !socket.isClosed()) {
            closeExpected = false;
            try {
                socket.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            this.socket = null;
        }
    }

    @Override
    public void run() {
        ByteArray buffer = new ByteArray(2 * 1000);
        while (SIPProvider.active && running) {

            buffer.reset();
            // The socket that this pass reads. When setSocket swaps in another one meanwhile, the
            // failure of this one neither pauses the reader nor closes and reports the new one.
            Socket current = null;

            try {
                // A spurious wakeup or a shutdown notify can return from wait with no socket; the
                // read then throws and the catch blocks handle it. The state is checked again under
                // the lock, since setSocket may have swapped the socket in while this thread waited
                // for the lock, and its notify would then be lost.
                if (paused || socket == null || socket.isClosed()) {
                    synchronized (this) {
                        if (paused || socket == null || socket.isClosed()) wait();
                    }
                }
                current = socket;
                int msgLen = 0;
                // Any extension other than "504" uses the header-plus-length framing; "504" leaves
                // framing to FrameReader.
                if (!SIPProvider.getConfig().getCurrentSignalingExtension().equals("504")) {
                    // Header, then a two-byte big-endian length, then the body
                    int i = 0;
                    int read = 0;
                    for (i = 0;
                            i < SIPProvider.getConfig().getHeaderLength() && (read = current.getInputStream().read(buffer.arr, i, SIPProvider.getConfig().getHeaderLength() - i)) >= 0; i += read)
                        ;
                    // The two length bytes overwrite the start of the buffer; the header bytes are
                    // not kept. Both bytes are gathered across partial reads, and a stream that ends
                    // before them fails the pass.
                    for (i = 0; i < 2 && (read = current.getInputStream().read(buffer.arr, i, 2 - i)) >= 0; i += read)
                        ;
                    if (i < 2) {
                        throw new EOFException("Stream ended in the message length");
                    }

                    // Length is big-endian unsigned 16-bit, so 0x01 0x2C gives 300; the largest
                    // value, 65535, exceeds the 2000-byte buffer and is rejected below.
                    msgLen = ((buffer.arr[0] & 0xFF) << 8) | buffer.arr[1] & 0xFF;
                    if (msgLen > buffer.arr.length) {
                        // This exception is caught below, pausing the reader until a new socket
                        // arrives.
                        throw new ArrayIndexOutOfBoundsException("Message length " + msgLen + " exceeds buffer size " + buffer.arr.length);
                    }

                    buffer.reset();
                    // The loop gathers msgLen bytes across partial reads; a stream that ends
                    // before them fails the pass, so no partial message is processed.
                    for (i = 0;
                            i < msgLen && (read = current.getInputStream().read(buffer.arr, i, msgLen - i)) >= 0; i += read)
                        ;
                    if (i < msgLen) {
                        throw new EOFException("Stream ended after " + i + " of " + msgLen + " bytes");
                    }

                    buffer.length = msgLen;
                    if (DialerService.dialerMode == 103) {
                        // The decode may change the length, so the returned value replaces it.
                        buffer.length = ByteArrayUtil.decode(buffer.arr, buffer.offset, buffer.length);
                    }
                } else {
                    msgLen = FrameReader.readFrame(current.getInputStream(), buffer.arr);
                    buffer.length = msgLen;
                }

                closeExpected = true;

                if (SIPProvider.getConfig().getHeaderLength() > 0) {
                    provider.processHeader(buffer);
                }
                if (msgLen > 0) {
                    provider.processMessage(buffer);
                }
            } catch (SocketTimeoutException e) {
                // A read timeout still runs the finally block, which closes the socket and
                // notifies the handler.
                closeExpected = true;

            } catch (ArrayIndexOutOfBoundsException e) {
                paused = true;
                closeExpected = true;

            } catch (Exception e) {
                e.printStackTrace();
                // closeExpected keeps its earlier value here, so whether the handler hears of this
                // failure depends on who closed the socket. A socket already swapped out leaves
                // the reader as setSocket set it.
                if (socket == current) {
                    paused = true;
                }

            } finally {
                // This runs after every pass, including successful ones, so the socket of the pass
                // is closed and reported once a message has been processed, unless it has already
                // been swapped out.
                if (handler != null && closeExpected && socket == current) {
                    try {
                        if (current != null && !current.isClosed()) {
                            current.close();
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    handler.onSocketClosed(current, "finally");
                }
            }
        }
    }
}
