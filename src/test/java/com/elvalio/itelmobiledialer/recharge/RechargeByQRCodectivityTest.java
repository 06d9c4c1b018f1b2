package com.elvalio.itelmobiledialer.recharge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.appcompat.app.ActionBar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.puspacall.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class RechargeByQRCodectivityTest
{
    @Test
    public void screenScansForResultAndHomeCloses()
    {
        // setup runs create, start and resume, so the action bar and menu exist before the checks.
        RechargeByQRCodectivity activity = Robolectric.buildActivity(RechargeByQRCodectivity.class).setup().get();
        ActionBar actionBar = activity.getSupportActionBar();
        assertEquals("QR Code", actionBar.getTitle());
        assertTrue((actionBar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);

        ShadowActivity screen = shadowOf(activity);
        // The next menu item starts the scan for a result.
        screen.clickMenuItem(R.id.next);
        ShadowActivity.IntentForResult scan = screen.getNextStartedActivityForResult();
        assertEquals("com.google.zxing.client.android.SCAN", scan.intent.getAction());
        // The scan result comes back under this request code.
        assertEquals(9001, scan.requestCode);

        // Result code 0 is RESULT_CANCELED, and there is no data, so the activity logs that
        // nothing was captured.
        screen.receiveResult(scan.intent, 0, null);
        assertTrue(ShadowLog.getLogsForTag("RechargeByQRCodectivity").get(0).msg.startsWith("No barcode captured"));
        // A broadcast asking for a PIN check must not finish the screen.
        LocalBroadcastManager.getInstance(activity).sendBroadcastSync(new Intent("com.elvalio.itelmobiledialer.recharge").putExtra("CHECK_PIN_VALIDITY", true));
        assertFalse(activity.isFinishing());

        // Home, shown as up, finishes the activity.
        screen.clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }
}
