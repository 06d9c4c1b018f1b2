package com.elvalio.itelmobiledialer.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.widget.Toast;

import app.video.codec.CodecSupport;

import com.elvalio.itelmobiledialer.service.fcm.FCMRegistrationIntentService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;

/**
 * The dialer's long-lived service: starts signalling, asks for the profile, probes the codecs and
 * starts the push token fetch.
 */
public class DialerService extends Service
{
    /** The profile's mode: 103 is the EF switch, 106 the fast keep-alive switch. */
    public static volatile int switchMode = 0;
    public static volatile int dialerMode = 0;

    @Override
    public void onCreate()
    {
        super.onCreate();
        SIPProvider provider = SIPProvider.getInstance();
        provider.start(this);
        provider.stunProvisioner.request();
        CodecSupport.startProbe(getSharedPreferences("MobileDialer", MODE_PRIVATE));
        startService(new Intent(this, FCMRegistrationIntentService.class));
    }

    @Override
    public void onDestroy()
    {
        SIPProvider.getInstance().stop();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    public void showMessage(final String text)
    {
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            public void run()
            {
                Toast.makeText(DialerService.this, text, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
