package com.elvalio.itelmobiledialer.protocol.builder;

import com.elvalio.itelmobiledialer.signalling.PacketCodec;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;

/**
 * Undoes PacketCodec.wrapPacket: reads the two header positions, the header length hidden at them,
 * restores the four header bytes kept behind the payload and decrypts the payload in place.
 */
public class PacketCipher
{
    private byte[] key;

    public void initialize()
    {
        key = SIPProvider.getConfig().key;
    }

    /** Returns the plain length, written at off. */
    public int decrypt(byte[] buf, int off, int len)
    {
        int obfPos = (buf[off] ^ buf[off + 2]) & 0xFF;
        int headerPos = (buf[off + 1] ^ buf[off + 3]) & 0xFF;
        int headerLength = ((buf[off + obfPos] & 0xFF) << 8) | (buf[off + headerPos] & 0xFF);
        int end = off + len - 4;
        buf[off] = buf[end];
        buf[off + 1] = buf[end + 1];
        buf[off + obfPos] = buf[end + 2];
        buf[off + headerPos] = buf[end + 3];
        return PacketCodec.decryptPayload(buf, off, len - 4, headerLength, key) - off;
    }
}
