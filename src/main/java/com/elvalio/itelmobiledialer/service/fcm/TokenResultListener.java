/*
 * Receives the completed token task started by FCMRegistrationIntentService and stores a non-null
 * token in the service's MobileDialer preferences under gcm_registration_id, writing only when the
 * token differs from the stored value. It follows the same rule as onNewToken in the messaging
 * service, so both paths maintain one shared entry.
 */
package com.elvalio.itelmobiledialer.service.fcm;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

public final class TokenResultListener implements OnCompleteListener {
    /**
     * Used only as the Context for reading and writing preferences.
     */
    public final FCMRegistrationIntentService service;

    @Override
    public final void onComplete(Task task) {
        try {
            // getResult throws if the task failed; the catch then leaves the stored token
            // unchanged.
            String token = (String) task.getResult();
            Log.e("FCM_PUSH", "FirebaseInstanceIDService got refreshed token: " + token);
            Log.i("FCM_PUSH", "FCM Registration Token: " + token);
            if (token != null) {
                String currentToken = service.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE).getString("gcm_registration_id", "");
                if (!currentToken.equals(token)) {
                    service.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE).edit().putString("gcm_registration_id", token).apply();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public TokenResultListener(FCMRegistrationIntentService service) {
        this.service = service;
    }
}
