package com.elvalio.itelmobiledialer.signalling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.DialerLauncher;
import standin.StandInSwitch;

/** SMS through SmsSender as the service joins it, with the stored status. */
@RunWith(RobolectricTestRunner.class)
public class SmsTest
{
    private StandInSwitch standIn;

    @After
    public void stop()
    {
        // The provider is stopped before the switch it talks to is closed.
        SIPProvider.getInstance().stop();
        standIn.close();
    }

    @Test
    public void registeredSenderIsStoredAsSent() throws Exception
    {
        standIn = RegistrationTest.boot("udp", "0", false, "secret");
        assertEquals("sent (stored for 5551234: hi there)", DialerLauncher.sendSms("5551234", "hi there"));
        // An empty destination stores no record, so sendSms reports "not stored" once its wait
        // runs out.
        assertEquals("not stored", DialerLauncher.sendSms("", "nobody"));
    }

    @Test
    public void refusedSenderIsStoredAsFailed() throws Exception
    {
        standIn = RegistrationTest.boot("udp", "0", false, "wrong");
        assertEquals("failed (stored for 5551234: hi)", DialerLauncher.sendSms("5551234", "hi"));
        assertTrue(standIn.logged("sms from alice to 5551234 refused"));
    }

    @Test
    public void noReplyAfterThreeTriesIsStoredAsFailed() throws Exception
    {
        standIn = RegistrationTest.boot("udp", "0", false, "secret");
        // A silent switch answers nothing. The SMS must be stored as failed after three unanswered
        // tries.
        standIn.silent = true;
        assertEquals("failed (stored for 5551234: hi)", DialerLauncher.sendSms("5551234", "hi"));
        assertEquals(3, standIn.log.stream().filter(line -> line.endsWith("left unanswered")).count());
    }
}
