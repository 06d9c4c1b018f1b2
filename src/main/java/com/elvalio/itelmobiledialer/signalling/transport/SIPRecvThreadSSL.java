/*
 * Runs a receive loop that reads records from an SSL connection installed by setConnection. Each
 * record goes to the SIP provider, with any configured header removed first. While idle, unset or
 * closed, the loop waits on the thread's monitor. setConnection closes the previous connection,
 * sets a read timeout, clears idle, and both interrupts and notifies to wake the loop. A failed
 * read idles the thread and closes that connection until another is set.
 */
package com.elvalio.itelmobiledialer.signalling.transport;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ByteArray;
import net.tls.probe.SipSslConnection;

import java.net.SocketTimeoutException;

public class SIPRecvThreadSSL extends Thread
{
    private SIPProvider provider;
    public volatile SipSslConnection connection = null;
    String label = "";
    public int connectId = -1;
    public volatile boolean idle;
    boolean running;

    public SIPRecvThreadSSL(SIPProvider aProvider, String name, SipSslConnection aConnection)
    {
        super(name);
        provider=aProvider;
        idle=true;
        label=name;
        running=true;
    }

    public void setConnection(SipSslConnection aConnection, int aconnId)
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
        // The interrupt also covers the gap between the idle check in run and its wait. An
        // interrupt flag left set makes the later wait throw at once, so the new connection is not
        // missed.
        interrupt();
        synchronized (this) {
            notify();
        }
    }

    public void shutdown()
    {
        running = false;
        // With no connection set, close throws and is caught, so the interrupt still runs. The 100
        // ms pause does not wait for the loop to end.
        try {connection.close();} catch (Exception e1) {e1.printStackTrace();}
        interrupt();
        try {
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
            SipSslConnection current = connection;
            try {
                if (idle || connection == null || connection.isClosed()) {
                    synchronized (this) {
                        wait();
                    }
                    continue;
                }

                // A read timeout lands in the empty catch below, and the loop reads again after
                // rechecking running and active.
                pack.length = current.readRecord(pack.arr);
                if (SIPProvider.getConfig().getHeaderLength() > 0) {
                    provider.removeHeader(pack);
                }
                provider.processPacket(pack);
            } catch (SocketTimeoutException timeoutExp) {
            } catch (InterruptedException interruptedExp) {
            } catch (Exception exp) {
                if (connection == current) idle = true;
                try {
                    current.close();
                } catch (Exception excep) {
                    exp.printStackTrace();
                }
            }
        }
    }
}
