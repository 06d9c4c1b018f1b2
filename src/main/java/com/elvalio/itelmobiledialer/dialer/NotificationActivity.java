package com.elvalio.itelmobiledialer.dialer;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import app.data.message.db.MessageDatabase;
import app.data.message.db.PushMessage;

import com.elvalio.itelmobiledialer.util.BaseActivity;

import java.util.ArrayList;
import java.util.List;

/** Lists the stored push messages, newest first. */
public class NotificationActivity extends BaseActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        List<String> rows = new ArrayList<String>();
        for (PushMessage message : MessageDatabase.getInstance(this).getMessages())
        {
            rows.add(message.title + "\n" + message.body);
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows));
        setContentView(list);
    }
}
