package com.elvalio.itelmobiledialer.signalling;

import android.content.Context;
import android.content.SharedPreferences;

import app.data.message.db.MessageDatabase;

import com.elvalio.itelmobiledialer.protocol.ProtocolInfo;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.sockets.TcpEfSocketManager;
import com.elvalio.itelmobiledialer.signalling.sockets.TcpSocketManager;
import com.elvalio.itelmobiledialer.signalling.sockets.TlsSocketManager;
import com.elvalio.itelmobiledialer.signalling.transport.HttpsJsonRecvThread;
import com.elvalio.itelmobiledialer.signalling.transport.SIPRecvThreadSSL;
import com.elvalio.itelmobiledialer.signalling.transport.SIPRecvThreadTCP;
import com.elvalio.itelmobiledialer.signalling.transport.SIPRecvThreadTCPAlt;
import com.elvalio.itelmobiledialer.signalling.transport.SIPRecvThreadUDP;
import com.elvalio.itelmobiledialer.signalling.transport.SocketRecvThread;
import com.elvalio.itelmobiledialer.util.AppUtil;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.ByteArrayUtil;

import net.tls.probe.SipSslConnection;
import net.tls.probe.SipTcpConnectionAlt;
import net.tls.probe.TlsProbeSocket;
import net.tls.probe.TlsSocketClient;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.net.ssl.HttpsURLConnection;

/**
 * The dialer's SIP side: holds the account, sends REGISTER, PUBLISH and keep-alives through the
 * transport that the profile names, and handles what comes back.
 */
public class SIPProvider
{
    public static volatile boolean active = false;
    public static volatile boolean registered = false;
    public static volatile boolean imRegistered = false;
    public static volatile InetSocketAddress signalingAddress;
    public static volatile InetSocketAddress serverAddress;
    public static volatile int callState = 0;
    private static final String VERSION = "1.0";
    private static final SIPProvider instance = new SIPProvider();

    public DialerService dialerService;
    public StunProvisioner stunProvisioner;
    public MessageDatabase messageDatabase;
    public SmsSender smsSender;
    public DatagramSocket signalingSocket;
    public ByteArray accountName = new ByteArray();
    public ByteArray userName = new ByteArray();
    public ByteArray authPassword = new ByteArray();
    public ByteArray assertedIdentity = new ByteArray();
    public ByteArray billingUrl = new ByteArray();
    public String imei = "";
    public String pingUser = "";
    public String pingPassword = "";
    public String pingOperator = "";
    public volatile int pendingRegisterCount = 0;

    private RegistrationThread registrationThread;
    private SIPRecvThreadUDP udpThread;
    private TcpSocketManager tcpManager;
    private TcpEfSocketManager efManager;
    private TlsSocketManager tlsManager;
    private HttpsJsonRecvThread[] httpsThreads;
    private int httpsCounter = 0;
    private Thread recordThread;
    private TlsSocketClient recordConnection;
    private Socket recordSocket;
    private int connectionId = 0;
    private int cseq = 0;
    private final String callId = Integer.toHexString(AppUtil.randomInt());
    private String realm;
    private String nonce;

    public static SIPProvider getInstance()
    {
        return instance;
    }

    public static SignalingProfile getConfig()
    {
        return StunProvisioner.getStunInfo();
    }

    public static SignalingProfile getProfile()
    {
        return StunProvisioner.getStunInfo();
    }

    public static byte[] getHeaderPrefix()
    {
        return headerBytes();
    }

    public static byte[] getEfHeaderPrefix()
    {
        return headerBytes();
    }

    public static byte[] getFixedHeader()
    {
        return headerBytes();
    }

    private static byte[] headerBytes()
    {
        ByteArray header = getProfile().HEADER;
        return Arrays.copyOfRange(header.arr, header.offset, header.offset + header.length);
    }

    public static String getVersion()
    {
        return VERSION;
    }

    /** Loads the login from the "MobileDialer" preferences; provisioning starts the rest. */
    public void start(DialerService service)
    {
        stop();
        dialerService = service;
        SharedPreferences prefs = service.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
        pingUser = prefs.getString("username", "");
        pingPassword = prefs.getString("password", "");
        userName = new ByteArray(pingUser);
        accountName = new ByteArray(pingUser);
        authPassword = new ByteArray(pingPassword);
        assertedIdentity = new ByteArray();
        registered = false;
        imRegistered = false;
        nonce = null;
        active = true;
        messageDatabase = MessageDatabase.getInstance(service);
        smsSender = new SmsSender(this);
        stunProvisioner = new StunProvisioner(this);
    }

    public void stop()
    {
        if (stunProvisioner != null) stunProvisioner.shutdown();
        stopTransport();
        active = false;
    }

    private void stopTransport()
    {
        if (registrationThread != null) registrationThread.stopRegistration();
        if (udpThread != null) udpThread.interrupt();
        if (signalingSocket != null) signalingSocket.close();
        if (tcpManager != null) tcpManager.shutdown();
        if (efManager != null) efManager.shutdown();
        if (tlsManager != null) tlsManager.shutdown();
        if (httpsThreads != null) for (HttpsJsonRecvThread t : httpsThreads) t.shutdown();
        if (recordThread != null) recordThread.interrupt();
        try
        {
            if (recordConnection != null) recordConnection.close();
            if (recordSocket != null) recordSocket.close();
        }
        catch (Exception ignore)
        {
        }
        registrationThread = null; udpThread = null; signalingSocket = null; tcpManager = null; efManager = null;
        tlsManager = null; httpsThreads = null; recordThread = null; recordConnection = null; recordSocket = null;
    }

    /** Starts the transport that the profile names, then the registration loop. */
    synchronized void startSignalling()
    {
        stopTransport();
        active = true;
        SignalingProfile profile = getProfile();
        DialerService.switchMode = profile.mode;
        DialerService.dialerMode = profile.mode;
        String name = profile.getCurrentSignalingProtocol().getName();
        try
        {
            switch (name)
            {
                case "tcp": tcpManager = new TcpSocketManager(this); tcpManager.activate(); break;
                case "tcp-ef": efManager = new TcpEfSocketManager(this); efManager.activate(); break;
                case "tls": tlsManager = new TlsSocketManager(this); tlsManager.activate(); break;
                case "https":
                    httpsThreads = new HttpsJsonRecvThread[4];
                    for (int i = 0; i < 4; i++)
                    {
                        httpsThreads[i] = new HttpsJsonRecvThread(this, "HttpsJsonRecvThread_" + i);
                        httpsThreads[i].start();
                    }
                    break;
                case "ssl": recordThread = new SIPRecvThreadSSL(this, "SIPRecvThreadSSL", null); break;
                case "tcp-record": recordThread = new SIPRecvThreadTCP(this, "SIPRecvThreadTCP", null); break;
                case "tcp-alt": recordThread = new SIPRecvThreadTCPAlt(this, "SIPRecvThreadTCPAlt", null); break;
                case "socket": recordThread = new SocketRecvThread(this, "SocketRecvThread", null, null, false); break;
                default:
                    signalingSocket = new DatagramSocket();
                    udpThread = new SIPRecvThreadUDP(this, "SIPRecvThreadUDP", signalingSocket);
                    udpThread.start();
                    udpThread.setSocket(signalingSocket, 0);
            }
            if (recordThread != null) recordThread.start();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        registrationThread = new RegistrationThread(this, name);
        registrationThread.start();
    }

    /** Opens the connection of a record transport (2-byte length, body) and hands it to its thread. */
    private void connectRecord(String name) throws Exception
    {
        InetSocketAddress address = ProtocolInfo.getSocketAddress(getProfile().getCurrentSignalingProtocol().getAddressList().get(0));
        signalingAddress = address;
        connectionId++;
        if (name.equals("socket"))
        {
            recordSocket = new Socket();
            recordSocket.connect(address, 2000);
            ((SocketRecvThread) recordThread).setSocket(recordSocket, connectionId);
            return;
        }
        recordConnection = name.equals("ssl") ? new SipSslConnection() : name.equals("tcp-record") ? new TlsProbeSocket() : new SipTcpConnectionAlt();
        recordConnection.connect(address, 5000);
        if (recordThread instanceof SIPRecvThreadSSL) ((SIPRecvThreadSSL) recordThread).setConnection((SipSslConnection) recordConnection, connectionId);
        else if (recordThread instanceof SIPRecvThreadTCP) ((SIPRecvThreadTCP) recordThread).setConnection((TlsProbeSocket) recordConnection, connectionId);
        else ((SIPRecvThreadTCPAlt) recordThread).setConnection((SipTcpConnectionAlt) recordConnection, connectionId);
    }

    /** Hides the body as the profile says, then sends it on the profile's transport. */
    public synchronized void sendPacket(DatagramSocket socket, ByteArray packet, InetSocketAddress address)
    {
        try
        {
            addHeader(packet);
            String name = getProfile().getCurrentSignalingProtocol().getName();
            switch (name)
            {
                case "tcp": tcpManager.send(packet); break;
                case "tcp-ef": efManager.send(packet); break;
                case "tls": tlsManager.send(packet); break;
                case "https":
                    HttpsURLConnection connection = (HttpsURLConnection) new URL("https://" + getProfile().getCurrentSignalingProtocol().getAddressList().get(0) + "/").openConnection();
                    connection.setDoOutput(true);
                    connection.setRequestMethod("POST");
                    int length = ByteArrayUtil.encode(packet.arr, packet.offset, packet.length);
                    connection.getOutputStream().write(packet.arr, packet.offset, length);
                    httpsThreads[httpsCounter++ % httpsThreads.length].setConnection(connection);
                    break;
                case "ssl": case "tcp-record": case "tcp-alt": case "socket":
                    ByteArray record = new ByteArray(packet.length + 2).appendByte(packet.length >> 8).appendByte(packet.length).append(packet);
                    if (name.equals("socket") ? recordSocket == null || recordSocket.isClosed() : recordConnection == null || recordConnection.isClosed())
                    {
                        connectRecord(name);
                    }
                    if (recordSocket != null) recordSocket.getOutputStream().write(record.arr, record.offset, record.length);
                    else recordConnection.write(record.arr, record.offset, record.length);
                    break;
                default:
                    int end = PacketCodec.wrapPacket(packet.arr, packet.offset, packet.length, getProfile().key);
                    socket.send(new DatagramPacket(packet.arr, packet.offset, end - packet.offset, address));
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /** XORs the body with the profile's key. */
    public void encodeMessage(ByteArray message)
    {
        byte[] key = getConfig().key;
        for (int i = 0; key.length > 0 && i < message.length; i++)
        {
            message.arr[message.offset + i] ^= key[i % key.length];
        }
    }

    /** The inner header: with xor, random key bytes and the body XORed with them; else HEADER and the body XORed with the key. */
    private void addHeader(ByteArray packet)
    {
        int headerLength = getConfig().getHeaderLength();
        if (headerLength <= 0) return;
        if (getConfig().useXorEncoding)
        {
            ByteArray key = new ByteArray(headerLength);
            for (int i = 0; i < headerLength; i++) key.appendByte((AppUtil.randomInt() % 135) + 1);
            for (int i = 0; i < packet.length; i++) packet.arr[packet.offset + i] ^= key.arr[i % headerLength];
            packet.prepend(key);
        }
        else
        {
            encodeMessage(packet);
            packet.prepend(getConfig().HEADER);
        }
    }

    /** Undoes addHeader in place. */
    public void processHeader(ByteArray packet)
    {
        boolean xor = getConfig().useXorEncoding;
        int headerLength = xor ? getConfig().getHeaderLength() : getConfig().HEADER.length;
        if (packet.length < headerLength) return;
        for (int i = 0; xor && i < packet.length - headerLength; i++)
        {
            packet.arr[packet.offset + headerLength + i] ^= packet.arr[packet.offset + i % headerLength];
        }
        System.arraycopy(packet.arr, packet.offset + headerLength, packet.arr, packet.offset, packet.length - headerLength);
        packet.length -= headerLength;
        if (!xor) encodeMessage(packet);
    }

    public void removeHeader(ByteArray packet)
    {
        processHeader(packet);
    }

    public void processPacket(ByteArray packet)
    {
        processMessage(packet);
    }

    public void processDatagram(ByteArray packet, InetSocketAddress from)
    {
        if (getConfig().getHeaderLength() > 0) processHeader(packet);
        processMessage(packet);
    }

    /** An SMS reply (first byte 0x04) goes to SmsSender; SIP answers to REGISTER and PUBLISH set the state. */
    public void processMessage(ByteArray packet)
    {
        if (packet.length == 0) return;
        if (packet.charAt(0) == 0x04)
        {
            smsSender.handleResponse(packet);
            return;
        }
        String message = packet.toString();
        if (!message.startsWith("SIP/2.0 ")) return;
        int code = Integer.parseInt(message.substring(8, 11));
        String method = header(message, "CSeq");
        if (method.endsWith("PUBLISH"))
        {
            imRegistered = code == 200;
        }
        else if (method.endsWith("REGISTER"))
        {
            if (code == 401)
            {
                String challenge = header(message, "WWW-Authenticate");
                realm = parameter(challenge, "realm");
                nonce = parameter(challenge, "nonce");
                sendRegister(RegistrationThread.expiry);
            }
            else if (code >= 200)
            {
                pendingRegisterCount = 0;
                registered = code == 200;
                if (registered) assertedIdentity = new ByteArray(header(message, "P-Asserted-Identity"));
            }
        }
    }

    public void sendRegister(int expiry)
    {
        String uri = "sip:" + getProfile().SWITCH_IP;
        StringBuilder m = request("REGISTER", uri).append("Expires: ").append(expiry).append("\r\n");
        if (nonce != null)
        {
            String response = md5(md5(userName + ":" + realm + ":" + authPassword) + ":" + nonce + ":" + md5("REGISTER:" + uri));
            m.append("Authorization: Digest username=\"").append(userName).append("\", realm=\"").append(realm)
             .append("\", nonce=\"").append(nonce).append("\", uri=\"").append(uri).append("\", response=\"").append(response)
             .append("\", algorithm=MD5\r\n");
        }
        pendingRegisterCount++;
        send(m.append("Content-Length: 0\r\n\r\n").toString());
    }

    public void sendPresence(String status, String note)
    {
        String body = status + "\r\n" + note + "\r\n";
        send(request("PUBLISH", "sip:" + userName + "@" + getProfile().SWITCH_IP).append("Event: presence\r\nContent-Length: ")
                .append(body.getBytes(StandardCharsets.UTF_8).length).append("\r\n\r\n").append(body).toString());
    }

    public void sendKeepAlive()
    {
        send("\r\n");
    }

    private StringBuilder request(String method, String uri)
    {
        String aor = "<sip:" + userName + "@" + getProfile().SWITCH_IP + ">";
        return new StringBuilder(method).append(" ").append(uri).append(" SIP/2.0\r\n")
                .append("From: ").append(aor).append(";tag=").append(callId).append("\r\n")
                .append("To: ").append(aor).append("\r\n")
                .append("Call-ID: ").append(callId).append("\r\n")
                .append("CSeq: ").append(++cseq).append(" ").append(method).append("\r\n");
    }

    private void send(String text)
    {
        sendPacket(signalingSocket, new ByteArray(2000).append(text), serverAddress);
    }

    private static String header(String message, String name)
    {
        for (String line : message.split("\r\n"))
        {
            if (line.isEmpty()) break;
            if (line.regionMatches(true, 0, name + ":", 0, name.length() + 1)) return line.substring(name.length() + 1).trim();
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

    static String md5(String text)
    {
        try
        {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return AppUtil.bytesToString(digest, digest.length);
        }
        catch (Exception e)
        {
            throw new IllegalStateException(e);
        }
    }
}
