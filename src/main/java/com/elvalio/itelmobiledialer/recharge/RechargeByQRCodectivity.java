/*
 * Shows a themed screen whose toolbar up button goes back and whose next menu item starts an
 * external barcode scan through the zxing SCAN intent under request code 9001. onCreate registers
 * checkPinReceiver with the local broadcast manager, and onDestroy unregisters it, so those two
 * calls must stay paired.
 */
package com.elvalio.itelmobiledialer.recharge;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.puspacall.app.R;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.util.AppUtil;

import java.util.Objects;

public class RechargeByQRCodectivity extends BaseActivity
{
    public static final int DEFAULT_FLAG = 0;
    Toolbar toolbar;
    private SharedPreferences prefs;
    /**
     * Only an intent with extras that hold the CHECK_PIN_VALIDITY key reaches the inner branch; a
     * broadcast with no extras is ignored.
     */
    BroadcastReceiver checkPinReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Bundle extras = intent.getExtras();
            if(extras != null)
            {
                if(extras.containsKey("CHECK_PIN_VALIDITY"))
                {
                    Objects.requireNonNull(RechargeByQRCodectivity.this);
                }
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The theme is applied before setContentView so the inflated layout picks up its
        // attributes.
        AppUtil.applyTheme(this);
        setContentView(R.layout.recharge_by_qr_code_layout);

        toolbar = findViewById(R.id.toolbar);
        // The toolbar has to be installed as the support action bar before getSupportActionBar can
        // return it; the null check covers the case where no action bar is set.
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null)
        {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(getString(R.string.qr_code));
            actionBar.setDisplayShowHomeEnabled(true);
        }


        // The filter matches only intents whose action is exactly this string. The matching
        // unregister call is in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(checkPinReceiver, new IntentFilter("com.elvalio.itelmobiledialer.recharge"));
        String rechargeUrl = SIPProvider.getInstance().billingUrl.toString();
        prefs = getApplicationContext().getSharedPreferences("MobileDialer", MODE_PRIVATE);
        String username = prefs.getString("username", "");  // getting username
        String password = prefs.getString("password", "");  // getting Password

    }

    /**
     * Called with null from the options menu, so the view argument must not be used. The result
     * comes back to onActivityResult under request code 9001. If no installed activity handles the
     * SCAN action, startActivityForResult throws ActivityNotFoundException.
     */
    public void scanQrCode(View view){
        startActivityForResult(new Intent("com.google.zxing.client.android.SCAN"), 9001);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Barcode reader request
        if (requestCode == 9001){
            // Only RESULT_CANCELED together with null data is logged. Other results for request
            // 9001 are neither handled nor passed to super.
            if (resultCode == RESULT_CANCELED && data == null) {
                Log.d("RechargeByQRCodectivity", "No barcode captured, intent data is null");
            }
        }else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.next, menu);
        // Returning true makes the inflated menu, including the next item, appear.
        return true;
    }


    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(checkPinReceiver);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The up arrow acts like the back key and the next item starts the scan; every item,
        // including these two, is still passed to the superclass.
        if(item.getItemId() ==android.R.id.home){
            onBackPressed();
        }else if(item.getItemId() == R.id.next)
        {
            scanQrCode(null);
        }
        return super.onOptionsItemSelected(item);
    }
}
