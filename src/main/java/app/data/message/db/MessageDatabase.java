package app.data.message.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/** The push messages and SMS records of the dialer. */
public class MessageDatabase extends SQLiteOpenHelper
{
    private static MessageDatabase instance;
    private final Context context;

    private MessageDatabase(Context context)
    {
        super(context, "messages.db", null, 1);
        this.context = context;
    }

    public static synchronized MessageDatabase getInstance(Context context)
    {
        if (instance == null || instance.context != context.getApplicationContext())
        {
            instance = new MessageDatabase(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        db.execSQL("CREATE TABLE push_message (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, body TEXT, time INTEGER, status INTEGER, type INTEGER)");
        db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, content TEXT, time INTEGER, status INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
    }

    public long insertMessage(PushMessage message)
    {
        ContentValues values = new ContentValues();
        values.put("title", message.title);
        values.put("body", message.body);
        values.put("time", message.time);
        values.put("status", message.status);
        values.put("type", message.type);
        return getWritableDatabase().insert("push_message", null, values);
    }

    public long insertSms(SmsRecord sms)
    {
        ContentValues values = new ContentValues();
        values.put("number", sms.number);
        values.put("content", sms.content);
        values.put("time", sms.time);
        values.put("status", sms.status);
        return getWritableDatabase().insert("sms", null, values);
    }

    /** The push messages, newest first. */
    public List<PushMessage> getMessages()
    {
        List<PushMessage> messages = new ArrayList<PushMessage>();
        try (Cursor c = getReadableDatabase().query("push_message", new String[] {"title", "body", "time", "status", "type"}, null, null, null, null, "time DESC, _id DESC"))
        {
            while (c.moveToNext())
            {
                PushMessage m = new PushMessage();
                m.title = c.getString(0);
                m.body = c.getString(1);
                m.time = c.getLong(2);
                m.status = c.getInt(3);
                m.type = c.getInt(4);
                messages.add(m);
            }
        }
        return messages;
    }

    /** The SMS records in the order they were stored. */
    public List<SmsRecord> getSmsRecords()
    {
        List<SmsRecord> records = new ArrayList<SmsRecord>();
        try (Cursor c = getReadableDatabase().query("sms", new String[] {"number", "content", "time", "status"}, null, null, null, null, "_id"))
        {
            while (c.moveToNext())
            {
                SmsRecord r = new SmsRecord();
                r.number = c.getString(0);
                r.content = c.getString(1);
                r.time = c.getLong(2);
                r.status = c.getInt(3);
                records.add(r);
            }
        }
        return records;
    }
}
