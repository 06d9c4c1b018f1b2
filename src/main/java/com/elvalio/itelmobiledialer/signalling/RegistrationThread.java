/*
 * Keeps the SIP account registered through the shared SIPProvider. Each cycle waits one step
 * delay; then, if a username and password are stored and the switch address is valid, it either
 * re-sends REGISTER (plus presence for IM) or sends a keep-alive. Other threads control the loop
 * through volatile flags and wait/notify on this thread object, and delayNextCycle interrupts the
 * current sleep to impose a one-off pause. Building a newer instance makes older ones exit,
 * because a thread leaves its loop once its id is below the instance count.
 */
package com.elvalio.itelmobiledialer.signalling;

import android.content.Context;
import android.content.SharedPreferences;

import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.transport.NetworkState;
import com.elvalio.itelmobiledialer.util.CallState;

public class RegistrationThread extends Thread
{
    /**
     * Static, so every run resets it to 60 for all instances; it is passed to sendRegister.
     */
    public static int expiry;
    /**
     * Counts constructed instances; each thread keeps its own number in threadId and leaves its
     * loop once a later instance has been built.
     */
    private static int instanceCount = 0;
    private volatile boolean running = false;
    private volatile boolean started = false;
    private volatile boolean paused = true;
    private SIPProvider provider;
    private int sleepMillis = 0;
    private long lastAttemptTime = 0;
    private SharedPreferences prefs = null;
    /**
     * Counts cycles since the last expiry refresh; compared with the thresholds computed from the
     * step delay.
     */
    private int tick = 0;
    private int threadId = 0;

    public RegistrationThread(SIPProvider provider, String usage)
    {
        // The prefix increment runs before super, so the first thread's name ends in 1 and its
        // threadId is 1.
        super("SIPRegistration_" + usage + "_" + ++instanceCount);
        this.threadId = instanceCount;
        this.provider = provider;
        prefs = provider.dialerService.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
    }

    public void run()
    {
        started = true;
        running = true;
        paused = false;
        expiry = 60;

        while (running)
        {
            // This sleep is set by delayNextCycle. If its interrupt lands during this sleep,
            // continue restarts the cycle and the still-set sleepMillis is slept again in full.
            if (sleepMillis > 0)
            {
                try
                {
                    Thread.sleep(sleepMillis);
                    sleepMillis = 0;
                }
                catch (InterruptedException e)
                {
                    continue;
                }
            }
            if (paused)
            {
                synchronized (this)
                {
                    try
                    {
                        // Blocks until resume, wakeUp or stop calls notify on this object. paused is
                        // checked again under the lock, so a notify that came after the check
                        // above is not lost.
                        if (paused) wait();
                    }
                    catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
            // Checked after waking, so a stop or a newer instance ends the loop without another
            // send.
            if (!running || threadId < instanceCount) break;
            try
            {
                // Step delay in ms: 500 normally; 200 when the signalling extension is 116 or 110
                // or switchMode is 106, except 500 while the call is in 183 progress.
                long delay = StunProvisioner.getStunInfo().getCurrentSignalingExtension().equalsIgnoreCase("116") ||
                             StunProvisioner.getStunInfo().getCurrentSignalingExtension().equalsIgnoreCase("110") ||
                             DialerService.switchMode == 106 ?
                             SIPProvider.callState == CallState._183_PROGRESS ? 500 : 200 : 500;
                // With a 500 ms delay this gives expiryTick 60, switchTick 4 and pollTick 6; with
                // 200 ms it gives 150, 10 and 15. Either way, refreshes stay near 30 s, retries
                // near 2 s and polls near 3 s.
                int expiryTick = (int) (30000 / delay);
                int switchTick = (int) (2000 / delay);
                int pollTick = (int) (3000 / delay);
                tick += 1;
                // Tops up the wait so that at least one delay has passed since the last attempt,
                // even if the previous sleep was cut short.
                while (System.currentTimeMillis() - lastAttemptTime < delay)
                {
                    Thread.sleep(delay - (System.currentTimeMillis() - lastAttemptTime));
                }
                if (prefs.getString("username", "").length() > 0 && prefs.getString("password", "").length() > 0 && !StunProvisioner.getStunInfo().invalidSwitchIpAndPort())
                {
                    // && binds tighter than ||. A registered account re-registers once tick
                    // reaches expiryTick; otherwise a pending register, an unregistered account,
                    // or an IM account whose IM side is unregistered retries every switchTick
                    // cycles.
                    if (tick >= expiryTick && SIPProvider.registered || (provider.pendingRegisterCount > 0 || !SIPProvider.registered || StunProvisioner.getStunInfo().IM && !SIPProvider.imRegistered) && tick % switchTick == 0)
                    {
                        provider.sendRegister(expiry);
                        if(StunProvisioner.getStunInfo().IM) {
                            provider.sendPresence(prefs.getString("presence_status", ""), prefs.getString("presence_note", ""));
                        }
                        // Only the expiry refresh resets tick, so retries do not postpone the 30 s
                        // refresh.
                        if (tick >= expiryTick)
                        {
                            tick = 0;
                        }
                    }
                    else if (((StunProvisioner.getStunInfo().getCurrentSignalingExtension().equalsIgnoreCase("0") || StunProvisioner.getStunInfo().getCurrentSignalingExtension().startsWith("1")) && tick % pollTick == 0 && SIPProvider.registered && StunProvisioner.getStunInfo().enableSocialBypass == 1) || (DialerService.switchMode == 103 && NetworkState.isAvailable()) || DialerService.switchMode == 106 || (StunProvisioner.getStunInfo().getCurrentSignalingExtension().equalsIgnoreCase("110")) || StunProvisioner.getStunInfo().getCurrentSignalingExtension().equalsIgnoreCase("116"))
                    {
                        // Under extension 110 or 116, or switchMode 106, this runs on every cycle
                        // that sends no register.
                        provider.sendKeepAlive();
                    }
                }
                // Stamped whether or not anything was sent, so the next cycle is spaced by delay
                // either way.
                lastAttemptTime = System.currentTimeMillis();
                Thread.sleep(delay);
            }
            catch (Exception e1)
            {
                e1.printStackTrace();
            }
        }
    }

    /**
     * The requested sleep happens at the top of the next loop pass; sleepMillis is cleared only
     * after a full, uninterrupted sleep.
     */
    public void delayNextCycle(int delay)
    {
        sleepMillis = delay;
        if (running)
        {
            interrupt();
        }
    }

    public boolean isPaused()
    {
        return paused;
    }

    public boolean isRegistered()
    {
        // Reports the loop state (alive, not stopped, not paused), not whether the server accepted
        // the registration.
        return isAlive() && running && !paused;
    }

    public boolean hasStarted()
    {
        return started;
    }

    public void pauseRegistration()
    {
        // Takes effect at the next check of paused in run; a cycle already past that check still
        // finishes and may send.
        paused = true;
    }

    public void resumeRegistration()
    {
        paused = false;
        synchronized (this)
        {
            notify();
        }
    }

    /**
     * Clears paused and notifies so a waiting loop wakes, interrupts any sleep, then joins;
     * calling this from the registration thread itself would block forever in join.
     */
    public void stopRegistration()
    {
        if (running)
        {
            running = false;
            paused = false;
            synchronized (this)
            {
                notify();
            }
            interrupt();
            try
            {
                join();
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Has the same effect as resumeRegistration.
     */
    public void wakeUp()
    {
        paused = false;
        synchronized (this)
        {
            notify();
        }
    }
}
