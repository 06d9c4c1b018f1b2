package com.elvalio.itelmobiledialer.util;

/** Call states kept in SIPProvider.callState. */
public class CallState
{
    public static final int IDLE = 0;
    /**
     * Matches the SIP status code 183, Session Progress.
     */
    public static final int _183_PROGRESS = 183;
}
