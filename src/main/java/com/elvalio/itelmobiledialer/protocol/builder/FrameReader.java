package com.elvalio.itelmobiledialer.protocol.builder;

import com.elvalio.itelmobiledialer.util.ByteArrayUtil;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/** Reads one extension "504" frame (a Base64 line) and returns its decoded length. */
public class FrameReader
{
    public static int readFrame(InputStream in, byte[] buf) throws IOException
    {
        int length = 0;
        int b;
        while ((b = in.read()) != '\n')
        {
            if (b < 0) throw new EOFException("Stream closed inside a frame");
            buf[length++] = (byte) b;
        }
        return ByteArrayUtil.decode(buf, 0, length);
    }
}
