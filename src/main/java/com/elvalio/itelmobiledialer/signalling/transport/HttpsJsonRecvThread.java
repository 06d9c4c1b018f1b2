/*
 * Runs a receive loop that takes one HTTPS connection at a time, reads its whole response body as
 * a JSON object, joins the data strings of its Answer array, decodes them and hands the result to
 * the SIP provider as a packet. A caller supplies each connection through setConnection, which
 * clears idle and wakes the loop. After one pass the loop disconnects and drops that connection,
 * so it waits again until the next one arrives. The loop ends once shutdown clears running or
 * SIPProvider.active goes false.
 */
package com.elvalio.itelmobiledialer.signalling.transport;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.ByteArrayUtil;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpsJsonRecvThread extends Thread
{
    private SIPProvider provider;
    /**
     * Written by shutdown on the caller's thread and read by the loop on each pass; volatile, so
     * the loop sees the change without a lock.
     */
    volatile boolean running;
    private HttpsURLConnection connection =null;
    volatile boolean idle;
    public void setConnection(HttpsURLConnection aconnection)
    {
        connection=aconnection;
        idle = false;
        synchronized (this) {
            notify();
        }
    }

    public HttpsJsonRecvThread(SIPProvider aProvider, String name)
    {
        super(name);
        provider=aProvider;
        running = true;
        idle = true;
    }

    public HttpsJsonRecvThread(SIPProvider aProvider, String name, HttpsURLConnection aconnection)
    {
        super(name);
        provider=aProvider;
        connection = aconnection;
        running = true;
        idle = true;
    }

    /**
     * Concatenates the data strings of every Answer element, with double quotes removed. For
     * example, elements whose data are "ab" (in quotes) and cd give abcd. Without an Answer key
     * the result is empty, and the length check in run then drops it.
     */
    private String parseAnswer(JSONObject jsonObject) throws JSONException
    {
        StringBuilder b=new StringBuilder();

        if (jsonObject.has("Answer"))
        {
            JSONArray element=jsonObject.getJSONArray("Answer");
            JSONObject child=null;
            for(int i=0;i<element.length();i++)
            {
                child=element.getJSONObject(i);
                String data = child.getString("data");
                data = data.replaceAll("\"","");
                b.append(data);
            }
        }
        return String.valueOf(b);
    }

    public void shutdown()
    {
        running = false;
        // If no connection is set, this call throws and is caught, so the notify and interrupt
        // below still run. The 100 ms pause does not join the thread.
        try {connection.disconnect();} catch (Exception e1) {e1.printStackTrace();}
        synchronized (this) {
            notify();
        }
        interrupt();
        try{
            Thread.sleep(100);
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void wakeUp()
    {

        idle=false;
        synchronized (this) {
            notify();
        }
    }
    public void run()
    {
        ByteArray pack = new ByteArray (2000);
        while (SIPProvider.active && running)
        {
            pack.reset();
            try
            {
                // No continue after waiting, so a wake from shutdown still runs one pass and fails
                // on the null connection. The state is checked again under the lock, so a
                // setConnection that notifies between the two checks is not lost.
                if (idle || connection == null )
                {
                    synchronized (this)
                    {
                        if (idle || connection == null) wait();
                    }
                }
                BufferedReader reader;
                try {
                    BufferedInputStream in = new BufferedInputStream(connection.getInputStream());
                    reader = new BufferedReader(new InputStreamReader(in));
                } catch (IOException e) {
                    e.printStackTrace();
                    reader = null;
                }
                StringBuilder sb = new StringBuilder();
                String line;
                try {
                    // Reads to end of stream, so the pass lasts until the body is complete. Each
                    // line gets a newline back before the whole text is parsed as one JSON object.
                    while ((line = reader.readLine()) != null) {

                        sb.append(line).append("\n");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                JSONObject jObject = new JSONObject (String.valueOf(sb));
                String answerStr = parseAnswer(jObject);
                pack.copy(answerStr.getBytes());
                // The decoded bytes are written back into pack.arr and the returned count becomes
                // the length. Only results longer than 10 bytes reach the provider.
                pack.length = ByteArrayUtil.decode(pack.arr, 0, pack.length);
                if (pack.length > 10) {
                    provider.removeHeader(pack);
                    provider.processPacket(pack);
                }
            }catch(InterruptedException e1){

            }catch(Exception e1)
            {

            } finally {
                // Each connection serves a single pass. idle stays false afterwards, so dropping
                // the connection here is what makes the next pass wait for setConnection.
                if (connection != null) {
                    connection.disconnect();
                    connection = null;
                }
            }
        }
    }}
