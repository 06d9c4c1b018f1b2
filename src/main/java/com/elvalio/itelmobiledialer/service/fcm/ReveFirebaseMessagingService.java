/*
 * Handles Firebase pushes. A new registration token is stored in the MobileDialer preferences
 * under gcm_registration_id. A data message's link, title and body fields pass to
 * showMessageNotification, which saves a PushMessage in MessageDatabase, then starts
 * DialogActivity, then posts a high-priority notification that opens NotificationActivity and
 * gains an open action when the link is non-empty. Missing fields stay empty strings, and an
 * exception thrown while reading the payload or building these outputs is caught and logged in
 * onMessageReceived.
 */
package com.elvalio.itelmobiledialer.service.fcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import app.data.message.db.MessageDatabase;
import app.data.message.db.PushMessage;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.puspacall.app.R;
import com.elvalio.itelmobiledialer.dialer.NotificationActivity;
import com.elvalio.itelmobiledialer.dialogues.DialogActivity;
import com.elvalio.itelmobiledialer.util.AppUtil;

public class ReveFirebaseMessagingService extends FirebaseMessagingService
{

    public static boolean serviceActive = false;

    @Override
    public void onNewToken(String token)
    {
        Log.e("FCM_PUSH", "New Token: " + token);

        if (token != null)
        {
            // An absent entry reads as an empty string, so the first non-empty token is written;
            // after that, a write happens only when the token changes.
            String currentToken = getSharedPreferences("MobileDialer", MODE_PRIVATE).getString("gcm_registration_id", "");
            if  (!currentToken.equals(token))
            {
                getSharedPreferences("MobileDialer", MODE_PRIVATE).edit().putString("gcm_registration_id", token).apply();
            }
        }

        Log.e("FCM_PUSH", "sendRegistrationToServer: " + token);

    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage)
    {
        try
        {
            // Check if message contains a data payload.
            if (remoteMessage.getData().size() > 0)
            {
                // A message with an empty data map skips all of this, so nothing is stored or
                // shown.
                String link = "";
                String title = "";
                String message = "";

                if (remoteMessage.getData().containsKey("link"))
                {
                    link = remoteMessage.getData().get("link");
                }
                if (remoteMessage.getData().containsKey("title"))
                {
                    title = remoteMessage.getData().get("title");
                }
                if (remoteMessage.getData().containsKey("body"))
                {
                    message = remoteMessage.getData().get("body");
                }

                Log.i("FCM_PUSH", "From: " + remoteMessage.getFrom() + " message: " + message + " title: " + title + " link: " + link);
                // For example, a payload with title and body but no link produces a type 0 entry,
                // a dialog without KEY_DIALOG_LINK and a notification with no open action.
                showMessageNotification(title, message, link);
            }
        }
        catch (Exception e)
        {
            Log.e("FCM_PUSH", "Exception parsing notification", e);
            e.printStackTrace();
        }
    }

    private void showMessageNotification(String headline, String message, String url)
    {
        Log.i("FCM_PUSH", "Going to create message entry!!");
        PushMessage msg = new PushMessage();
        msg.body = message;
        msg.title = headline;
        msg.time = System.currentTimeMillis();
        msg.status = 0;
        // Only a non-empty link counts as a link for the stored type (type 1), as for the dialog
        // and the open action below.
        if (!TextUtils.isEmpty(url))
        {
            msg.type = 1;
        }
        else
        {
            msg.type = 0;
        }

        // The entry is inserted before the dialog and the notification, so it stays stored even if
        // one of the later steps throws.
        MessageDatabase messageDatabase = MessageDatabase.getInstance(this);
        messageDatabase.insertMessage(msg);

        Log.i("FCM_PUSH", "message entry created");

        Log.i("FCM_PUSH", "Going to create alert dialog");
        Intent dialogIntent = new Intent(this, DialogActivity.class);
        // A service has no activity task, so FLAG_ACTIVITY_NEW_TASK is required to start an
        // activity from here; REORDER_TO_FRONT brings an existing DialogActivity forward instead
        // of stacking another.
        dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        dialogIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        dialogIntent.putExtra("KEY_DIALOG_TYPE", DialogActivity.DialogType.MESSAGE_FROM_FCM);
        dialogIntent.putExtra("KEY_DIALOG_MESSAGE", message);
        dialogIntent.putExtra("KEY_DIALOG_TITLE", headline);
        if (!TextUtils.isEmpty(url))
        {
            dialogIntent.putExtra("KEY_DIALOG_LINK", url);
        }
        startActivity(dialogIntent);
        Log.i("FCM_PUSH", "alert dialog created");

        Log.i("FCM_PUSH", "Going to create notification");
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // nm.notify replaces any notification already posted with the same id, so this id decides
        // whether earlier pushes stay visible.
        int notificationId = AppUtil.nextNotificationId();
        Intent notificationActivityIntent = new Intent(this, NotificationActivity.class);
        // Because the request code 1202 is fixed, every notification shares one PendingIntent
        // under FLAG_UPDATE_CURRENT; the intent carries no extras, so updating it changes nothing.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 1202, notificationActivityIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // On Android 8 and later, a channel with the id default must exist for the notification to
        // be shown.
        NotificationCompat.Builder mBuilder =  new NotificationCompat.Builder(this,"default");


        mBuilder.setContentIntent(contentIntent);
        mBuilder.setSmallIcon(R.drawable.icon);
        mBuilder.setContentTitle(headline);
        mBuilder.setContentText(message);
        mBuilder.setLights(Color.RED, 500, 500);

        if (!TextUtils.isEmpty(url))
        {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            // The request code is the notification's own id, so each notification's open action
            // keeps the URL of its own push.
            PendingIntent openPendingIntent = PendingIntent.getActivity(this, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            mBuilder.addAction(R.drawable.ic_action_open, "open", openPendingIntent);
        }
        NotificationCompat.BigTextStyle bigText = new NotificationCompat.BigTextStyle();
        bigText.setBigContentTitle(headline);
        bigText.setSummaryText("Update");
        bigText.bigText(message);
        mBuilder.setStyle(bigText);

        // Not auto-cancelled, so tapping the notification leaves it in the shade.
        mBuilder.setAutoCancel(false);

        mBuilder.setPriority(NotificationCompat.PRIORITY_MAX);

        Notification notification = mBuilder.build();

        // The defaults and the lights flag are ORed into the built notification, so they add to
        // what the builder set instead of replacing it.
        notification.defaults |= Notification.DEFAULT_SOUND;
        notification.defaults |= Notification.DEFAULT_VIBRATE;

        notification.flags |= Notification.FLAG_SHOW_LIGHTS;

        nm.notify(notificationId, notification);
        Log.i("FCM_PUSH", "notification created");
    }
}
