/*
 * On the IntentService worker thread, each intent initializes Firebase and requests the current
 * messaging token, handing the asynchronous result to TokenResultListener, which stores it; an
 * exception thrown while starting the request is logged.
 */
package com.elvalio.itelmobiledialer.service.fcm;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

public class FCMRegistrationIntentService extends IntentService
{
    public FCMRegistrationIntentService()
    {
        super("FCM_PUSH");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        try
        {
            FirebaseApp.initializeApp(this);
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new TokenResultListener(this));
        }
        catch (Exception e)
        {
            Log.e("FCM_PUSH", "Failed to complete token refresh", e);
        }
    }
}
