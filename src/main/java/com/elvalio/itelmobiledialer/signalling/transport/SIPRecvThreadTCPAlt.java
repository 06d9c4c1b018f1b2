/*
 * Reads records from a SipTcpConnectionAlt in a loop and forwards each to the SIP provider, first
 * removing the header when the configured header length is above zero. The connection comes from
 * setConnection, which closes any previous one, applies a read timeout, clears idle, and wakes the
 * thread by interrupt and notify. The loop waits on the thread's monitor whenever it is idle or
 * has no open connection. It returns to that wait after a failed read idles it and closes the
 * connection.
 */
package com.elvalio.itelmobiledialer.signalling.transport;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ByteArray;
import net.tls.probe.SipTcpConnectionAlt;

public class SIPRecvThreadTCPAlt extends Thread
{
    private SIPProvider provider;
    public volatile SipTcpConnectionAlt connection = null;
    String label = "";
    public int connectId = -1;
    public volatile boolean idle;
    boolean running;

    public SIPRecvThreadTCPAlt(SIPProvider aProvider, String name, SipTcpConnectionAlt aConnection)
    {
        super(name);
        provider=aProvider;
        idle=true;
        label=name;
        running=true;
    }

    public void setConnection(SipTcpConnectionAlt aConnection, int aconnId)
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
        // The loop does not recheck state under the lock before waiting. If it reaches wait after
        // this notify, the pending interrupt makes that wait throw straight away, and the next
        // pass reads.
        interrupt();
        synchronized (this) {
            notify();
        }
    }

    public void shutdown()
    {
        running = false;
        // Throws and is caught when no connection was ever set, so the interrupt still happens.
        // The 100 ms sleep pauses the caller but does not wait for run to return.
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
            SipTcpConnectionAlt current = connection;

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

                // A timeout on this read is swallowed by the first catch, so the pass ends quietly
                // and the loop checks running and active before reading again.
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
