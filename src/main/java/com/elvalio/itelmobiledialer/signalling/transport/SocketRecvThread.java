/*
 * Runs a receive loop that reads framed packets from a TCP socket through a StreamPacketReader and
 * passes them to the provider, header removed when configured. setSocket swaps sockets under the
 * thread's monitor and wakes the loop. closeSocket and shutdown close the socket from outside. The
 * reconnect flag decides whether the end of a pass, with a listener set, closes the socket and
 * reports it. setSocket, shutdown and closeSocket each clear reconnect before closing, while a
 * completed read or a timeout sets it again.
 */
package com.elvalio.itelmobiledialer.signalling.transport;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.protocol.builder.StreamPacketReader;

import java.net.Socket;
import java.net.SocketTimeoutException;

public class SocketRecvThread extends Thread
{
    private SIPProvider provider;
    public Socket socket=null;
    public int connectId=-1;
    volatile boolean running;
    public volatile boolean idle;
    StreamPacketReader packetReader;
    SocketEventListener listener;
    boolean reconnect=true;

    public SocketRecvThread(SIPProvider aProvider, String name, Socket aSocket, SocketEventListener aListener, boolean aCompact)
    {
        super(name);
        provider=aProvider;
        listener=null;
        idle=true;
        running=true;
        packetReader=new StreamPacketReader();

    }

    public void setSocket(Socket aSocket, int aSocketId)
    {
        synchronized (this) {
            if (socket != null && !socket.isClosed()) {
                reconnect = false;
                try {
                    socket.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                socket = null;
            }
            try{
                Thread.sleep(5);
            }catch (Exception ex) {

            }
            socket = aSocket;
            connectId = aSocketId;
            idle = false;
            synchronized (this) {
                notify();
            }
            reconnect=true;
        }
    }

    public void shutdown()
    {
        running=false;
        // Closing the socket ends a blocked read with an exception, and the notify and interrupt
        // end a wait, so the loop gets to see running false.
        if (socket!=null && !socket.isClosed()) {
            reconnect = false;
            try{
                socket.close();
            }catch (Exception e){
                e.printStackTrace();
            }
            socket=null;
        }
        synchronized (this) {
            notify();
        }
        interrupt();
    }

    public void closeSocket()
    {
        // Unlike shutdown, running stays true, so the loop carries on and waits until setSocket
        // supplies another socket.
        idle=true;

        if (socket!=null && !socket.isClosed()) {
            reconnect = false;
            try{
                socket.close();
            }catch (Exception e){
                e.printStackTrace();
            }
            socket=null;
        }
    }

    /** Reads framed packets from the TCP socket and hands them to the provider. */
    public void run()
    {
        try {
            // A 200 ms pause before the first pass; an interrupt here only ends the pause early.
            Thread.sleep(200);
        }catch (InterruptedException ex) {
            ex.printStackTrace();
        }

        ByteArray pack = new ByteArray (2000);

        while (SIPProvider.active && running)
        {
            pack.reset();
            try
            {
                // Without a continue, a wake from shutdown goes on to the read and lands in the
                // catch with a null socket. The state is checked again under the lock, since
                // setSocket may have installed a socket while this thread waited for the lock.
                if (idle || socket == null || socket.isClosed())
                {
                    synchronized (this)
                    {
                        if (idle || socket == null || socket.isClosed()) wait();
                    }

                }
                pack.reset();
                int readLength = pack.length=packetReader.readPacket(socket.getInputStream(), pack.arr);
                // Any read that returns, even one yielding no packet, sets reconnect again.
                reconnect=true;
                if (SIPProvider.getConfig().getHeaderLength() > 0)
                {
                    provider.removeHeader(pack);
                }
                // checks the length as read, before the header was removed
                if (readLength>0)
                {
                    provider.processPacket(pack);
                }
            }
            catch(SocketTimeoutException e1)
            {
                reconnect=true;
            }
            catch (ArrayIndexOutOfBoundsException e1)
            {

                // This exception from the read idles the thread but keeps reconnect set, so the
                // finally step still reports a close.
                idle=true;
                reconnect=true;
            }
            catch(Exception e1)
            {
                e1.printStackTrace();
                idle=true;

            } finally {
                // Runs after every pass, successful or not. With a listener and reconnect set, it
                // closes the socket if still open and reports it, passing the socket as it stands,
                // which may be null.
                if (listener != null && reconnect)
                {
                    try
                    {
                        if (socket != null && !socket.isClosed()) {
                            socket.close();
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    listener.onSocketClosed(socket,"finally");

                }
            }
        }
    }
}
