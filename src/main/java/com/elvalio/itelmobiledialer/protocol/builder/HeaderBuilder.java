package com.elvalio.itelmobiledialer.protocol.builder;

import java.security.SecureRandom;

public class HeaderBuilder
{
    private static final SecureRandom random = new SecureRandom();

    /** length random bytes. */
    public static byte[] createHeader(int length)
    {
        byte[] header = new byte[length];
        random.nextBytes(header);
        return header;
    }
}
