/*
 * Runs a receive loop that reads records from a TlsProbeSocket installed by setConnection. Each
 * record goes to the SIP provider, with the header stripped when the configured header length is
 * positive. When idle, unset or closed, the loop waits on its own monitor and, once woken, starts
 * the pass over. setConnection closes the old socket, sets a read timeout, clears idle, then
 * interrupts and notifies. A socket error or other failure on the current socket idles the thread
 * and closes that socket until the next setConnection.
 */
package com.elvalio.itelmobiledialer.signalling.transport;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ByteArray;
import net.tls.probe.TlsProbeSocket;

public class SIPRecvThreadTCP extends Thread
{
    private SIPProvider provider;
    public volatile TlsProbeSocket connection = null;
    String label = "";
    public int connectId = -1;
    public volatile boolean idle;
    boolean running;

    public SIPRecvThreadTCP(SIPProvider aProvider, String name, TlsProbeSocket aConnection)
    {
        super(name);
        provider=aProvider;
        idle=true;
        label=name;
        running=true;
    }

    public void setConnection(TlsProbeSocket aConnection, int aconnId)
    {
        if (connection!=null)
        {
            try {connection.close();} catch (Exception e) {}
        }
        try{
            Thread.sleep(5);
        }catch (Exception e) {
            e.printStackTrace();
        }
        connection=aConnection;
        connectId=aconnId;
        try {
            connection.setTimeout(30*1000);
        }catch (Exception e) {
            e.printStackTrace();
        }
        idle = false;
        // Interrupting as well as notifying means that a loop which passed its idle check but has
        // not yet reached wait still wakes. Its wait throws at once on the pending interrupt flag.
        interrupt();
        synchronized (this) {
            notify();
        }
    }

    public void shutdown()
    {
        running = false;
        // A missing connection makes close throw; the catch lets the interrupt run anyway. The
        // caller then pauses 100 ms without joining the thread.
        try {connection.close();} catch (Exception e1) {e1.printStackTrace();}
        interrupt();
        try{
            Thread.sleep(100);
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void run()
    {
        ByteArray pack = new ByteArray (2000);

        while (SIPProvider.active && running)
        {
            pack.reset();
            // The connection that this pass reads. When setConnection installs another meanwhile,
            // the failure of this one neither idles the thread nor closes the new one.
            TlsProbeSocket current = connection;

            try
            {
                if (idle || connection == null || connection.isClosed())
                {
                    synchronized (this)
                    {
                        wait();
                    }
                    continue;
                }

                // When the read timeout expires, the empty timeout catch below just lets the loop
                // read again, after running and active are checked.
                pack.length=current.readRecord(pack.arr);
                if (SIPProvider.getConfig().getHeaderLength() > 0)
                {
                    provider.removeHeader(pack);
                }
                provider.processPacket(pack);
            }
            catch(java.net.SocketTimeoutException e1)
            {
            }
            catch(InterruptedException e1)
            {
            }
            catch(java.net.SocketException e1)
            {
                if (connection == current) idle = true;
                try {current.close();} catch (Exception e2) {}
            }
            catch (ArrayIndexOutOfBoundsException e1)
            {
                idle = true;
                try {connection.close();} catch (Exception e2) {}

            }
            catch(Exception e1)
            {
                if (connection == current) idle = true;
                try {current.close();} catch (Exception e2) {}
            }
        }
    }
}
