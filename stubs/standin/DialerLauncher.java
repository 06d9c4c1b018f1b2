package standin;

import android.content.Context;

import app.data.message.db.MessageDatabase;
import app.data.message.db.SmsRecord;

import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.SignalingProfile;
import com.elvalio.itelmobiledialer.signalling.StunProvisioner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

/**
 * STAND-IN for the phone that hosts the dialer: under Robolectric it starts the stand-in switch,
 * boots the app, writes the login into the "MobileDialer" preferences, creates DialerService and
 * prints what the dialer reaches. Run it with the README's launcher command; system properties:
 * protocol, extension, xor,
 * header_length, username, password, sms.to (destinations, comma-separated), sms.text, silent.
 */
@RunWith(RobolectricTestRunner.class)
public class DialerLauncher
{
    /** Writes the login, creates DialerService and waits up to 20 s for REGISTER and PUBLISH to succeed. */
    public static void boot(StandInSwitch standIn, String username, String password)
    {
        RuntimeEnvironment.getApplication().getSharedPreferences("MobileDialer", Context.MODE_PRIVATE).edit()
                .putString("username", username).putString("password", password)
                .putString("provisioning_server", standIn.provisioningServer()).commit();
        Robolectric.buildService(DialerService.class).create();
        waitFor(() -> SIPProvider.registered && SIPProvider.imRegistered || standIn.logged("403 REGISTER"), 20000);
    }

    /** Sends one SMS through SmsSender and waits for the record it stores: "sent", "failed" or "not stored". */
    public static String sendSms(String destination, String text)
    {
        MessageDatabase database = MessageDatabase.getInstance(RuntimeEnvironment.getApplication());
        int before = database.getSmsRecords().size();
        SIPProvider.getInstance().smsSender.sendSms(destination, text);
        if (!waitFor(() -> database.getSmsRecords().size() > before, 12000)) return "not stored";
        SmsRecord record = database.getSmsRecords().get(before);
        return (record.status == 0 ? "sent" : "failed") + " (stored for " + record.number + ": " + record.content + ")";
    }

    public static boolean waitFor(BooleanSupplier condition, long millis)
    {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean())
        {
            if (System.currentTimeMillis() > end) return false;
            try
            {
                Thread.sleep(50);
            }
            catch (InterruptedException e)
            {
                return false;
            }
        }
        return true;
    }

    @Test
    public void launch() throws Exception
    {
        StandInSwitch standIn = new StandInSwitch(System.getProperty("protocol", "udp"));
        standIn.extension = System.getProperty("extension", "0");
        standIn.xor = System.getProperty("xor", "0").equals("1");
        standIn.headerLength = Integer.parseInt(System.getProperty("header_length", "4"));
        standIn.silent = System.getProperty("silent", "0").equals("1");
        standIn.echo = true;
        standIn.accounts.put("alice", "secret");
        standIn.accounts.put("bob", "hunter2");
        try (StandInSwitch running = standIn.start())
        {
            boot(running, System.getProperty("username", "alice"), System.getProperty("password", "secret"));
            SignalingProfile profile = StunProvisioner.getStunInfo();
            System.out.println("provisioned: " + SIPProvider.getInstance().stunProvisioner.provisioned + " (protocol "
                    + profile.getCurrentSignalingProtocol().getName() + ", switch " + profile.SWITCH_IP + ":" + profile.SWITCH_PORT + ")");
            System.out.println("registered: " + SIPProvider.registered);
            System.out.println("imRegistered: " + SIPProvider.imRegistered);
            String destinations = System.getProperty("sms.to");
            if (destinations != null)
            {
                for (String destination : destinations.split(",", -1))
                {
                    System.out.println("sms to '" + destination + "': " + sendSms(destination, System.getProperty("sms.text", "hello")));
                }
            }
        }
        finally
        {
            SIPProvider.getInstance().stop();
        }
    }
}
