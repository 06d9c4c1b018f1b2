package com.elvalio.itelmobiledialer.protocol.builder;

import com.elvalio.itelmobiledialer.util.ByteArrayUtil;

/** Extension "504" frame: the packet as one Base64 line ending in "\n". */
public class PacketEncoder
{
    public static int encode(byte[] arr, int length)
    {
        int encoded = ByteArrayUtil.encode(arr, 0, length);
        arr[encoded] = '\n';
        return encoded + 1;
    }
}
