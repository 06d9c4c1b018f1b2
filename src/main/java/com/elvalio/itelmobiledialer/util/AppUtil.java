package com.elvalio.itelmobiledialer.util;

import android.app.Activity;

import com.puspacall.app.R;

import java.security.SecureRandom;
import java.util.concurrent.atomic.AtomicInteger;

public class AppUtil
{
    private static final SecureRandom random = new SecureRandom();
    /**
     * Starts at 1000, so the first id is 1001. The atomic increment keeps ids distinct across
     * threads.
     */
    private static final AtomicInteger notificationId = new AtomicInteger(1000);

    public static void applyTheme(Activity activity)
    {
        activity.setTheme(R.style.AppTheme);
    }

    public static int nextNotificationId()
    {
        return notificationId.incrementAndGet();
    }

    /** A random int from 0 to Integer.MAX_VALUE. */
    public static int randomInt()
    {
        // The bound is exclusive, so the result runs from 0 to Integer.MAX_VALUE - 1.
        return random.nextInt(Integer.MAX_VALUE);
    }

    /** Hex dump for logs. */
    public static String bytesToString(byte[] bytes, int length)
    {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < length; i++)
        {
            // The mask keeps negative bytes as two digits: (byte) -1 prints "ff". length must not
            // exceed bytes.length.
            b.append(String.format("%02x", bytes[i] & 0xFF));
        }
        return b.toString();
    }
}
