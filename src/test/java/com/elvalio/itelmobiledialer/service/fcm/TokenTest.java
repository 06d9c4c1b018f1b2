package com.elvalio.itelmobiledialer.service.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.DialerLauncher;

@RunWith(RobolectricTestRunner.class)
public class TokenTest
{
    @Test
    public void tokenIsStoredFromOnNewTokenAndACompletedTaskButNotAFailedOne()
    {
        ReveFirebaseMessagingService messaging = Robolectric.buildService(ReveFirebaseMessagingService.class).create().get();
        // The token is read back from the "MobileDialer" preferences under "gcm_registration_id".
        // The empty default stands for no token stored.
        SharedPreferences prefs = messaging.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
        messaging.onNewToken("token-1");
        assertEquals("token-1", prefs.getString("gcm_registration_id", ""));

        FCMRegistrationIntentService registration = Robolectric.buildService(FCMRegistrationIntentService.class).create().get();
        TokenResultListener listener = new TokenResultListener(registration);
        listener.onComplete(Tasks.forResult("token-2"));
        assertEquals("token-2", prefs.getString("gcm_registration_id", ""));
        // A failed task must leave the last stored token ("token-2") in place, not clear it.
        listener.onComplete(Tasks.forException(new java.io.IOException("SERVICE_NOT_AVAILABLE")));
        assertEquals("token-2", prefs.getString("gcm_registration_id", ""));

        // The real fetch: with no token server here it fails, and the listener keeps the old token.
        registration.onHandleIntent(null);
        Task<String> task = FirebaseMessaging.getInstance().getToken();
        // The fetch gets up to 20 s to finish. With no token server it ends failed instead of
        // hanging.
        assertTrue(DialerLauncher.waitFor(task::isComplete, 20000));
        assertFalse(task.isSuccessful());
        // Idling the main looper runs the callbacks posted there before the last check. Without
        // it, the check could pass only because the listener has not run yet.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("token-2", prefs.getString("gcm_registration_id", ""));
    }
}
