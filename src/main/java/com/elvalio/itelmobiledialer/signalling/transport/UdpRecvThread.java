/*
 * Receives datagrams on a swappable UDP socket. It decodes each payload in place with
 * ByteArrayUtil.decode and passes it to the provider's STUN provisioner. setSocket closes the
 * previous socket, installs the new one with a 30 s timeout and wakes a parked loop. shutdown
 * clears running, closes the socket and wakes the loop. Every exception in a pass, timeouts
 * included, is swallowed, and the loop tries again.
 */
package com.elvalio.itelmobiledialer.signalling.transport;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.ByteArrayUtil;

import java.net.DatagramPacket;
import java.net.DatagramSocket;

public class UdpRecvThread extends Thread {

    volatile DatagramSocket socket = null;
    /**
     * Within this class it is only ever set to false.
     */
    volatile boolean waiting;
    volatile boolean running;
    final Object lock = new Object();
    private SIPProvider provider;

    public UdpRecvThread(SIPProvider sipProvider, String threadName, DatagramSocket recvSocket) {
        super(threadName);

        this.provider = sipProvider;
        this.socket = recvSocket;
        try {
            // A 30 s timeout makes receive return periodically, so running and SIPProvider.active
            // are checked again.
            this.socket.setSoTimeout(30000);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        waiting = false;
        running = true;
    }

    public void setSocket(DatagramSocket recvSocket, int generation) {
        if (this.socket != null) {
            try {
                this.socket.close();
            } catch (Exception e) {
            }
            // The socket stays null during the pause below, so a pass that starts then parks in
            // wait.
            this.socket = null;
        }
        try {
            Thread.sleep(5);
        } catch (Exception ignore) {
            ignore.printStackTrace();
        }
        this.socket = recvSocket;
        try {
            this.socket.setSoTimeout(30000);
        } catch (Exception e) {
            e.printStackTrace();
        }
        waiting = false;
        synchronized (this) {
            this.notify();
        }
        synchronized (lock) {
            lock.notify();
        }
    }

    public void shutdown() {
        running = false;
        try {
            socket.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        synchronized (this) {
            this.notify();
        }
        synchronized (lock) {
            lock.notify();
        }
        interrupt();
        try {
            Thread.sleep(100);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void run() {
        ByteArray message = new ByteArray(2 * 1000);
        // The packet wraps message's own array, so datagrams land straight in message.arr.
        DatagramPacket recvPacket = new DatagramPacket(message.arr, 2*1000);

        while (SIPProvider.active && running) {
            message.reset();

            try {
                // Checked again under the lock, so a setSocket that notifies between the two
                // checks is not lost.
                if (waiting || socket == null || socket.isClosed()) {
                    synchronized (this) {
                        if (waiting || socket == null || socket.isClosed()) wait();
                    }
                }
                // receive shrinks the packet length to the last datagram, so the full 2000 is
                // restored before each call.
                recvPacket.setLength(2*1000);

                socket.receive(recvPacket);//Waiting for packet

                message.length = recvPacket.getLength();
                // The decoded length replaces the datagram length before the bytes are passed on.
                message.length = ByteArrayUtil.decode(message.arr, message.offset, message.length);
                provider.stunProvisioner.processPacket(message.arr, message.length, 2);

            } catch (Exception e) {
            }
        }
    }

}
