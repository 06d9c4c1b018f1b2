package standin;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * STAND-IN for the operator's softswitch and provisioning server, which cannot be had here. One small
 * server on loopback ports it picks: answers "PROVISION <user>" with a profile for the protocol it
 * was started with, then serves that protocol. It checks REGISTER digests against its accounts
 * (401 with a nonce, 200 with P-Asserted-Identity, 403 for a wrong password), answers PUBLISH, logs
 * keep-alives and pings, and answers SMS requests. Every answer is computed from what it received.
 * TLS and HTTPS use the self-signed key store beside this file, which the dialer trusts through
 * javax.net.ssl.trustStore (set in the pom's surefire settings).
 */
public class StandInSwitch implements Closeable
{
    static final File KEY_STORE = new File("stubs/standin/switch.p12");
    static final String KEY_STORE_PASSWORD = "standin";
    static final String REALM = "standin";

    public final String protocol;
    /** Profile settings; set them before start(). */
    public String extension = "0";
    public int headerLength = 4;
    public boolean xor = false;
    /** When set, SMS requests are logged and left unanswered. */
    public volatile boolean silent = false;
    /** When set, every line of the log is printed too. */
    public boolean echo = false;
    public final Map<String, String> accounts = new ConcurrentHashMap<String, String>();
    public final List<String> log = Collections.synchronizedList(new ArrayList<String>());
    public final AtomicInteger connections = new AtomicInteger();

    private final SecureRandom random = new SecureRandom();
    private final Set<String> registered = ConcurrentHashMap.newKeySet();
    private final Map<String, String> nonces = new ConcurrentHashMap<String, String>();
    private final byte[] key = new byte[16];
    private byte[] header;
    private DatagramSocket provisioning;
    private DatagramSocket sip;
    private ServerSocket server;
    private HttpsServer https;
    private volatile boolean running = true;

    public StandInSwitch(String protocol)
    {
        this.protocol = protocol;
        random.nextBytes(key);
    }

    public StandInSwitch start() throws Exception
    {
        header = new byte[headerLength];
        random.nextBytes(header);
        InetAddress loopback = InetAddress.getLoopbackAddress();
        provisioning = new DatagramSocket(0, loopback);
        thread("provisioning", this::provision);
        switch (protocol)
        {
            case "udp":
                sip = new DatagramSocket(0, loopback);
                thread("udp", this::serveUdp);
                break;
            case "https":
                https = HttpsServer.create(new InetSocketAddress(loopback, 0), 0);
                https.setHttpsConfigurator(new HttpsConfigurator(serverContext()));
                https.createContext("/", exchange -> {
                    byte[] reply = answer(Base64.getMimeDecoder().decode(exchange.getRequestBody().readAllBytes()));
                    byte[] json = answerJson(reply).getBytes(StandardCharsets.UTF_8);
                    exchange.sendResponseHeaders(200, json.length);
                    exchange.getResponseBody().write(json);
                    exchange.close();
                });
                https.start();
                break;
            default:
                boolean secure = protocol.equals("tls") || protocol.equals("ssl");
                server = secure ? serverContext().getServerSocketFactory().createServerSocket(0, 50, loopback) : new ServerSocket(0, 50, loopback);
                thread("accept", this::accept);
        }
        return this;
    }

    public String provisioningServer()
    {
        return "127.0.0.1:" + provisioning.getLocalPort();
    }

    public boolean logged(String text)
    {
        synchronized (log)
        {
            for (String line : log) if (line.contains(text)) return true;
        }
        return false;
    }

    @Override
    public void close()
    {
        running = false;
        provisioning.close();
        if (sip != null) sip.close();
        if (https != null) https.stop(0);
        try
        {
            if (server != null) server.close();
        }
        catch (IOException ignore)
        {
        }
    }

    private void log(String line)
    {
        log.add(line);
        if (echo) System.out.println("switch: " + line);
    }

    private interface Loop
    {
        void run() throws Exception;
    }

    private void thread(String name, Loop loop)
    {
        Thread t = new Thread(() -> {
            try
            {
                loop.run();
            }
            catch (Exception e)
            {
                if (running) log("error in " + name + ": " + e);
            }
        }, "switch-" + name);
        t.setDaemon(true);
        t.start();
    }

    /** The profile of the protocol served, as key=value lines. */
    String profile()
    {
        int port = sip != null ? sip.getLocalPort() : https != null ? https.getAddress().getPort() : server.getLocalPort();
        int switchPort = protocol.equals("tcp") && !extension.equals("504") ? port - (xor ? 22 : 1) : port;
        boolean ef = protocol.equals("tcp-ef");
        return "switch=127.0.0.1:" + switchPort + "\nprotocol=" + protocol + "\naddress=127.0.0.1:" + port
                + "\nextension=" + extension + "\nmode=" + (ef ? 103 : 0) + "\nheader_length=" + headerLength
                + "\nheader=" + hex(header) + "\nkey=" + hex(key) + "\nxor=" + (xor ? 1 : 0) + "\nim=1"
                + "\nsocial_bypass=" + (ef ? 1 : 0) + "\nsocial_limit=" + (ef ? 1 : 0)
                + "\noperator=standin\nbilling=https://localhost/billing\n";
    }

    private void provision() throws IOException
    {
        byte[] buffer = new byte[2000];
        while (running)
        {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            provisioning.receive(packet);
            String request = new String(Base64.getMimeDecoder().decode(new String(buffer, 0, packet.getLength(), StandardCharsets.US_ASCII)), StandardCharsets.UTF_8);
            if (!request.startsWith("PROVISION ")) continue;
            log("provision " + request.substring(10) + " for " + protocol);
            byte[] reply = Base64.getEncoder().encode(profile().getBytes(StandardCharsets.UTF_8));
            provisioning.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
        }
    }

    private void serveUdp() throws IOException
    {
        byte[] buffer = new byte[2000];
        while (running)
        {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            sip.receive(packet);
            byte[] reply = answer(unwrap(buffer, packet.getLength()));
            if (reply == null) continue;
            byte[] wrapped = wrap(reply);
            sip.send(new DatagramPacket(wrapped, wrapped.length, packet.getSocketAddress()));
        }
    }

    private void accept() throws IOException
    {
        while (running)
        {
            Socket socket = server.accept();
            log("connection " + connections.incrementAndGet() + " for " + protocol);
            thread("connection", () -> {
                try (Socket s = socket)
                {
                    DataInputStream in = new DataInputStream(s.getInputStream());
                    byte[] body;
                    while ((body = readFrame(in)) != null)
                    {
                        byte[] reply = answer(body);
                        if (reply != null) writeFrame(s.getOutputStream(), reply);
                    }
                }
            });
        }
    }

    private boolean recordFraming()
    {
        return protocol.equals("ssl") || protocol.equals("tcp-record") || protocol.equals("tcp-alt") || protocol.equals("socket");
    }

    /** One body off the stream in the protocol's framing, or null at its end. */
    private byte[] readFrame(DataInputStream in) throws IOException
    {
        try
        {
            if (extension.equals("504"))
            {
                ByteArrayOutputStream line = new ByteArrayOutputStream();
                for (int b = in.read(); b != '\n'; b = in.read())
                {
                    if (b < 0) return null;
                    line.write(b);
                }
                return Base64.getMimeDecoder().decode(line.toByteArray());
            }
            if (!recordFraming()) in.readFully(new byte[headerLength]);
            byte[] body = new byte[in.readUnsignedShort()];
            in.readFully(body);
            return protocol.equals("tcp-ef") ? Base64.getMimeDecoder().decode(body) : body;
        }
        catch (IOException e)
        {
            return null;
        }
    }

    private void writeFrame(OutputStream out, byte[] body) throws IOException
    {
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        if (extension.equals("504"))
        {
            frame.write(Base64.getEncoder().encode(body));
            frame.write('\n');
        }
        else
        {
            if (protocol.equals("tcp-ef")) body = Base64.getEncoder().encode(body);
            if (!recordFraming()) frame.write(header);
            frame.write(body.length >> 8);
            frame.write(body.length);
            frame.write(body);
        }
        out.write(frame.toByteArray());
        out.flush();
    }

    private String answerJson(byte[] reply)
    {
        StringBuilder json = new StringBuilder("{\"Answer\":[");
        String text = reply == null ? "" : Base64.getEncoder().encodeToString(reply);
        for (int i = 0; i < text.length(); i += 60)
        {
            json.append(i > 0 ? "," : "").append("{\"data\":\"\\\"").append(text, i, Math.min(text.length(), i + 60)).append("\\\"\"}");
        }
        return json.append("]}").toString();
    }

    /** The answer to one received body (inner header already on it), or null when none is due. */
    byte[] answer(byte[] wire)
    {
        byte[] body = reveal(wire);
        if (body.length >= 2 && body[0] == 1 && body[1] == 1) return sms(body);
        String text = new String(body, StandardCharsets.UTF_8);
        String reply = null;
        if (text.startsWith("PING2U=")) log("ping from " + text.substring(7, text.indexOf('\r')));
        else if (text.trim().isEmpty()) log("keep-alive");
        else if (text.startsWith("REGISTER ")) reply = register(text);
        else if (text.startsWith("PUBLISH "))
        {
            boolean known = registered.contains(user(text));
            log((known ? "200" : "403") + " PUBLISH " + user(text));
            reply = response(text, known ? "200 OK" : "403 Forbidden", "");
        }
        return reply == null ? null : hide(reply.getBytes(StandardCharsets.UTF_8));
    }

    private String register(String request)
    {
        String user = user(request);
        String authorization = header(request, "Authorization");
        String nonce = parameter(authorization, "nonce");
        if (authorization.isEmpty() || !nonce.equals(nonces.get(user)))
        {
            byte[] fresh = new byte[8];
            random.nextBytes(fresh);
            nonces.put(user, hex(fresh));
            log("401 REGISTER " + user);
            return response(request, "401 Unauthorized", "WWW-Authenticate: Digest realm=\"" + REALM + "\", nonce=\"" + hex(fresh) + "\", algorithm=MD5\r\n");
        }
        String password = accounts.get(user);
        String expected = md5(md5(user + ":" + REALM + ":" + password) + ":" + nonce + ":" + md5("REGISTER:" + parameter(authorization, "uri")));
        if (password != null && expected.equals(parameter(authorization, "response")))
        {
            registered.add(user);
            log("200 REGISTER " + user);
            return response(request, "200 OK", "P-Asserted-Identity: \"" + user + "\"\r\n");
        }
        registered.remove(user);
        log("403 REGISTER " + user);
        return response(request, "403 Forbidden", "");
    }

    /** SMS request: tags 0x105 sender, 0x102 destination. 0x401 when the sender is registered, else 0x402. */
    private byte[] sms(byte[] body)
    {
        String user = "";
        byte[] destination = new byte[0];
        for (int pos = 4; pos + 4 <= body.length; )
        {
            int tag = ((body[pos] & 0xFF) << 8) | (body[pos + 1] & 0xFF);
            int length = ((body[pos + 2] & 0xFF) << 8) | (body[pos + 3] & 0xFF);
            pos += 4;
            if (pos + length > body.length) break;
            if (tag == 0x105) user = new String(body, pos, length, StandardCharsets.UTF_8);
            if (tag == 0x102) destination = java.util.Arrays.copyOfRange(body, pos, pos + length);
            pos += length;
        }
        boolean known = registered.contains(user);
        log("sms from " + user + " to " + new String(destination, StandardCharsets.UTF_8) + (silent ? " left unanswered" : known ? " sent" : " refused"));
        if (silent) return null;
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        reply.write(0x04);
        reply.write(known ? 0x01 : 0x02);
        reply.write(0x01);
        reply.write(0x02);
        reply.write(destination.length >> 8);
        reply.write(destination.length);
        reply.write(destination, 0, destination.length);
        return hide(reply.toByteArray());
    }

    private static String response(String request, String status, String extra)
    {
        return "SIP/2.0 " + status + "\r\nFrom: " + header(request, "From") + "\r\nTo: " + header(request, "To")
                + "\r\nCall-ID: " + header(request, "Call-ID") + "\r\nCSeq: " + header(request, "CSeq") + "\r\n"
                + extra + "Content-Length: 0\r\n\r\n";
    }

    private static String user(String request)
    {
        String from = header(request, "From");
        int start = from.indexOf("sip:") + 4;
        return from.substring(start, from.indexOf('@', start));
    }

    private static String header(String message, String name)
    {
        for (String line : message.split("\r\n"))
        {
            if (line.isEmpty()) break;
            if (line.startsWith(name + ":")) return line.substring(name.length() + 1).trim();
        }
        return "";
    }

    private static String parameter(String header, String name)
    {
        int start = header.indexOf(name + "=\"");
        if (start < 0) return "";
        start += name.length() + 2;
        return header.substring(start, header.indexOf('"', start));
    }

    /** Takes the inner header off: xor form (key bytes, then the body XORed with them) or HEADER and the body XORed with the key. */
    private byte[] reveal(byte[] wire)
    {
        if (headerLength == 0 || wire.length < headerLength) return wire;
        byte[] body = java.util.Arrays.copyOfRange(wire, headerLength, wire.length);
        for (int i = 0; i < body.length; i++) body[i] ^= xor ? wire[i % headerLength] : key[i % key.length];
        return body;
    }

    private byte[] hide(byte[] body)
    {
        if (headerLength == 0) return body;
        byte[] wire = new byte[headerLength + body.length];
        if (xor) for (int i = 0; i < headerLength; i++) wire[i] = (byte) (random.nextInt(135) + 1);
        else System.arraycopy(header, 0, wire, 0, headerLength);
        for (int i = 0; i < body.length; i++) wire[headerLength + i] = (byte) (body[i] ^ (xor ? wire[i % headerLength] : key[i % key.length]));
        return wire;
    }

    /** The UDP wrapping: random header with its length hidden at two positions, payload keyed, four saved header bytes behind. */
    private byte[] wrap(byte[] body)
    {
        int h = 5 + random.nextInt(20);
        byte[] out = new byte[h + body.length + 4];
        random.nextBytes(out);
        for (int j = 0; j < body.length; j++) out[h + j] = (byte) (((body[j] + key[j % key.length]) & 0xFF) ^ out[j % h]);
        int first = 2 + random.nextInt(h - 2);
        int second = first == h - 1 ? 2 : first + 1;
        int end = h + body.length;
        out[end] = out[0];
        out[end + 1] = out[1];
        out[end + 2] = out[first];
        out[end + 3] = out[second];
        out[first] = (byte) (h >> 8);
        out[second] = (byte) h;
        out[0] = (byte) (first ^ out[2]);
        out[1] = (byte) (second ^ out[3]);
        return out;
    }

    private byte[] unwrap(byte[] in, int length)
    {
        int first = (in[0] ^ in[2]) & 0xFF;
        int second = (in[1] ^ in[3]) & 0xFF;
        int h = ((in[first] & 0xFF) << 8) | (in[second] & 0xFF);
        int end = length - 4;
        in[0] = in[end];
        in[1] = in[end + 1];
        in[first] = in[end + 2];
        in[second] = in[end + 3];
        byte[] body = new byte[end - h];
        for (int k = 0; k < body.length; k++) body[k] = (byte) ((in[h + k] ^ in[k % h]) - key[k % key.length]);
        return body;
    }

    private static SSLContext serverContext() throws Exception
    {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEY_STORE))
        {
            store.load(in, KEY_STORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, KEY_STORE_PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    public static String md5(String text)
    {
        try
        {
            return hex(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
        }
        catch (Exception e)
        {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes)
    {
        StringBuilder b = new StringBuilder();
        for (byte x : bytes) b.append(String.format("%02x", x & 0xFF));
        return b.toString();
    }
}
