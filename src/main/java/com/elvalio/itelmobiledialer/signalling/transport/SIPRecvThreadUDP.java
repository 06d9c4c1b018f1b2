/*
 * Runs a receive loop on a UDP socket installed by setSocket. Each datagram is received straight
 * into the packet buffer, decrypted by a PacketCipher created and initialized in the constructor,
 * and passed with its sender address to the provider. The loop waits on the thread's monitor while
 * idle or without an open socket. setSocket closes the old socket, sets a 30-second receive
 * timeout and notifies. Every exception, timeouts included, is swallowed and the loop tries again.
 */
package com.elvalio.itelmobiledialer.signalling.transport;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.protocol.builder.PacketCipher;
import com.elvalio.itelmobiledialer.util.AppUtil;
import com.elvalio.itelmobiledialer.util.ByteArray;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;

public class SIPRecvThreadUDP extends Thread
{
    private SIPProvider provider;
    public volatile DatagramSocket socket = null;
    public int socketId = -1;
    final Object lock = new Object ();
    public volatile boolean idle;
    volatile boolean running;
    private PacketCipher packetCipher;

    public SIPRecvThreadUDP(SIPProvider aProvider, String name, DatagramSocket aSocket)
    {
        super(name);
        provider=aProvider;
        socket=null;
        idle=true;
        running=true;
        packetCipher = new PacketCipher();
        packetCipher.initialize();
    }

    public void setSocket(DatagramSocket aSocket, int aSocketId)
    {
        if (socket!=null)
        {
            try{socket.close();}catch (Exception ex){}
            socket=null;
        }
        try{
            Thread.sleep(5);
        }catch (Exception e) {
            e.printStackTrace();
        }
        socket = aSocket;
        socketId = aSocketId;
        try{
            socket.setSoTimeout(30*1000);
        }catch (Exception e) {
            e.printStackTrace();
        }
        idle=false;
        synchronized (this)
        {
            notify();
        }

        synchronized (lock)
        {
            lock.notify();
        }
    }

    public void wakeUp()
    {
        synchronized (lock)
        {
            lock.notify();
        }
    }

    public void run()
    {

        ByteArray pack = new ByteArray (2000);
        // The packet is built on pack.arr, so receive fills the same array that the provider later
        // sees.
        DatagramPacket p =new DatagramPacket(pack.arr, 2000);

        while (SIPProvider.active && running)
        {
            pack.reset();
            try
            {

                // Unlike the TCP loops there is no continue after waiting, so receive runs
                // straight away on whatever socket is set. The state is checked again under the
                // lock, so a setSocket that notifies between the two checks is not lost.
                if (idle || socket == null || socket.isClosed())
                {
                    synchronized (this)
                    {
                        if (idle || socket == null || socket.isClosed()) wait();
                    }
                }
                // receive shrinks the packet length to the size of the last datagram, so it is
                // reset on each pass. Without this, after a 300-byte datagram a 500-byte one would
                // be cut to 300.
                p.setLength(2000);
                socket.receive(p);
                pack.length=p.getLength();

                byte[] rawPacket = p.getData();

                int bytesRead = packetCipher.decrypt(rawPacket, 0, p.getLength());
                p.setLength(bytesRead);
                pack.copy(p.getData());

                // The count returned by decrypt replaces the received length stored above.
                pack.length = p.getLength();
                provider.processDatagram(pack,(InetSocketAddress)p.getSocketAddress());
            }
            catch(Exception e1){}
        }

    }
}
