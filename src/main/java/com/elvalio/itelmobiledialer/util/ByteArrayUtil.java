package com.elvalio.itelmobiledialer.util;

import android.util.Base64;

/**
 * Base64 in place: the result is written back at off and its length returned.
 */
public class ByteArrayUtil
{
    public static int encode(byte[] arr, int off, int len)
    {
        // NO_WRAP adds no line breaks. The encoded result, 4 bytes for every 3 rounded up, must
        // fit in arr from off, or arraycopy throws.
        return put(Base64.encode(arr, off, len, Base64.NO_WRAP), arr, off);
    }

    public static int decode(byte[] arr, int off, int len)
    {
        // Decoded output is never longer than its Base64 input, so it always fits where the input
        // was.
        return put(Base64.decode(arr, off, len, Base64.DEFAULT), arr, off);
    }

    private static int put(byte[] result, byte[] arr, int off)
    {
        System.arraycopy(result, 0, arr, off, result.length);
        return result.length;
    }
}
