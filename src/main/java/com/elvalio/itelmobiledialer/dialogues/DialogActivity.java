package com.elvalio.itelmobiledialer.dialogues;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.elvalio.itelmobiledialer.util.BaseActivity;

/** Shows a message as a dialog; with KEY_DIALOG_LINK it offers Open, which views the link. */
public class DialogActivity extends BaseActivity
{
    public enum DialogType
    {
        MESSAGE_FROM_FCM
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        final String link = getIntent().getStringExtra("KEY_DIALOG_LINK");
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(getIntent().getStringExtra("KEY_DIALOG_TITLE"))
                .setMessage(getIntent().getStringExtra("KEY_DIALOG_MESSAGE"))
                .setNegativeButton("Close", null)
                .setOnDismissListener(new DialogInterface.OnDismissListener()
                {
                    public void onDismiss(DialogInterface dialog)
                    {
                        finish();
                    }
                });
        if (link != null)
        {
            builder.setPositiveButton("Open", new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
                }
            });
        }
        builder.show();
    }
}
