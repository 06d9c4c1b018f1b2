package com.elvalio.itelmobiledialer.signalling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.DialerLauncher;
import standin.StandInSwitch;

/** Registration through DialerService, as the app starts it, against the stand-in switch. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest
{
    private StandInSwitch standIn;

    @After
    public void stop()
    {
        // SIPProvider is one instance shared by every test. It is stopped after each test, before
        // the switch closes.
        SIPProvider.getInstance().stop();
        standIn.close();
    }

    static StandInSwitch boot(String protocol, String extension, boolean xor, String password) throws Exception
    {
        StandInSwitch standIn = new StandInSwitch(protocol);
        standIn.extension = extension;
        standIn.xor = xor;
        // Only alice with "secret" is accepted. Booting with any other password is refused.
        standIn.accounts.put("alice", "secret");
        DialerLauncher.boot(standIn.start(), "alice", password);
        return standIn;
    }

    private void assertRegisters(String protocol, String extension, boolean xor) throws Exception
    {
        // boot returns once registration or a 403 is seen, or when its wait runs out. So the flags
        // below are read after that.
        standIn = boot(protocol, extension, xor, "secret");
        assertEquals(protocol, StunProvisioner.getStunInfo().getCurrentSignalingProtocol().getName());
        assertTrue(protocol + " registered", SIPProvider.registered);
        assertTrue(protocol + " imRegistered", SIPProvider.imRegistered);
        // The asserted identity is alice's name in quotes.
        assertEquals("\"alice\"", SIPProvider.getInstance().assertedIdentity.toString());
    }

    @Test
    public void udp() throws Exception
    {
        assertRegisters("udp", "0", false);
    }

    @Test
    public void tcpWithXorHeader() throws Exception
    {
        assertRegisters("tcp", "0", true);
    }

    @Test
    public void tcpExtension504() throws Exception
    {
        assertRegisters("tcp", "504", false);
    }

    @Test
    public void tls() throws Exception
    {
        assertRegisters("tls", "0", false);
    }

    @Test
    public void tcpEfPingsAndMovesToFreshSockets() throws Exception
    {
        assertRegisters("tcp-ef", "0", false);
        assertTrue(DialerLauncher.waitFor(() -> standIn.logged("ping from alice"), 5000));
        // The first three sockets are opened up front. More than 3 connections shows the tcp-ef
        // transport went on to open fresh ones.
        assertTrue(standIn.connections.get() > 3);
    }

    @Test
    public void https() throws Exception
    {
        assertRegisters("https", "0", false);
    }

    @Test
    public void ssl() throws Exception
    {
        assertRegisters("ssl", "0", false);
    }

    @Test
    public void tcpRecord() throws Exception
    {
        assertRegisters("tcp-record", "0", true);
    }

    @Test
    public void tcpAlt() throws Exception
    {
        assertRegisters("tcp-alt", "0", false);
    }

    @Test
    public void socket() throws Exception
    {
        assertRegisters("socket", "0", false);
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception
    {
        standIn = boot("udp", "0", false, "wrong");
        // The switch logs the refusal, and registered stays false.
        assertTrue(standIn.logged("403 REGISTER alice"));
        assertFalse(SIPProvider.registered);
    }
}
