package com.elvalio.itelmobiledialer.protocol.builder;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/** Reads one record: a 2-byte big-endian length, then that many bytes. */
public class StreamPacketReader
{
    public int readPacket(InputStream in, byte[] buf) throws IOException
    {
        DataInputStream data = new DataInputStream(in);
        int length = data.readUnsignedShort();
        if (length > buf.length) throw new ArrayIndexOutOfBoundsException("Record of " + length + " bytes exceeds buffer of " + buf.length);
        data.readFully(buf, 0, length);
        return length;
    }
}
