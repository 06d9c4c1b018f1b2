package com.elvalio.itelmobiledialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.NotificationManager;

import com.elvalio.itelmobiledialer.service.DialerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DialerApplicationTest
{
    @Test
    public void bootCreatesTheDefaultChannelAndStartsTheService()
    {
        // Robolectric builds the application from the manifest, so its onCreate has already run.
        DialerApplication app = (DialerApplication) RuntimeEnvironment.getApplication();
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel("default"));
        // The first service started at boot must be DialerService.
        assertEquals(DialerService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
