package com.elvalio.itelmobiledialer;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;

import com.elvalio.itelmobiledialer.service.DialerService;

/** The start: makes the notification channel "default" and starts DialerService. */
public class DialerApplication extends Application
{
    @Override
    public void onCreate()
    {
        super.onCreate();
        if (Build.VERSION.SDK_INT >= 26)
        {
            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(new NotificationChannel("default", "Messages", NotificationManager.IMPORTANCE_DEFAULT));
        }
        startService(new Intent(this, DialerService.class));
    }
}
