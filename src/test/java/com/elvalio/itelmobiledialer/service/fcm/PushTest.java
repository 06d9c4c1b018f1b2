package com.elvalio.itelmobiledialer.service.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.elvalio.itelmobiledialer.dialer.NotificationActivity;
import com.elvalio.itelmobiledialer.dialogues.DialogActivity;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PushTest
{
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Arguments alternate key, value. An odd count throws ArrayIndexOutOfBoundsException.
     */
    private static RemoteMessage push(String... keyValues)
    {
        Bundle data = new Bundle();
        for (int i = 0; i < keyValues.length; i += 2) data.putString(keyValues[i], keyValues[i + 1]);
        return new RemoteMessage(data);
    }

    @Test
    public void pushIsStoredShownAsDialogAndNotified()
    {
        ReveFirebaseMessagingService service = Robolectric.buildService(ReveFirebaseMessagingService.class).create().get();
        // Cleared so the next started activity is the one the push opens.
        shadowOf(app).clearNextStartedActivities();
        // A push with a link opens DialogActivity carrying the title, body and link.
        service.onMessageReceived(push("title", "Offer", "body", "Half price", "link", "https://example.com/offer"));
        Intent dialog = shadowOf(app).getNextStartedActivity();
        assertEquals(DialogActivity.class.getName(), dialog.getComponent().getClassName());
        assertEquals("Offer", dialog.getStringExtra("KEY_DIALOG_TITLE"));
        assertEquals("Half price", dialog.getStringExtra("KEY_DIALOG_MESSAGE"));
        assertEquals("https://example.com/offer", dialog.getStringExtra("KEY_DIALOG_LINK"));

        service.onMessageReceived(push("title", "Second", "body", "No link"));
        // An empty push must produce no notification; three pushes give two notifications.
        service.onMessageReceived(push());
        List<Notification> notifications = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
        assertEquals(2, notifications.size());
        assertEquals("default", notifications.get(0).getChannelId());
        // Only a push with a link gets the "open" action.
        assertEquals("open", notifications.get(0).actions[0].title);
        assertNull(notifications.get(1).actions);
        // Drops the dialog opened by the second push. The null check that follows proves the empty
        // push opened none.
        shadowOf(app).getNextStartedActivity();
        assertNull(shadowOf(app).getNextStartedActivity());

        NotificationActivity screen = Robolectric.buildActivity(NotificationActivity.class).setup().get();
        ListView list = (ListView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        // Both stored pushes are listed, newest first, as title and body on two lines.
        assertEquals(2, list.getCount());
        assertEquals("Second\nNo link", list.getItemAtPosition(0));
        assertEquals("Offer\nHalf price", list.getItemAtPosition(1));
    }

    @Test
    public void dialogOpenViewsTheLinkAndHasNoOpenWithoutOne()
    {
        Intent intent = new Intent(app, DialogActivity.class).putExtra("KEY_DIALOG_TITLE", "Offer")
                .putExtra("KEY_DIALOG_MESSAGE", "Half price").putExtra("KEY_DIALOG_LINK", "https://example.com/offer");
        DialogActivity activity = Robolectric.buildActivity(DialogActivity.class, intent).setup().get();
        // The dialog is shown as the activity is created.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Offer", shadowOf(dialog).getTitle());
        assertEquals("Half price", shadowOf(dialog).getMessage());
        assertEquals("Open", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles the main looper so the click handler runs before the check.
        shadowOf(Looper.getMainLooper()).idle();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.com/offer", view.getDataString());

        intent.removeExtra("KEY_DIALOG_LINK");
        Robolectric.buildActivity(DialogActivity.class, intent).setup();
        // Without a link the Open button is hidden.
        assertEquals(View.GONE, ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
    }
}
