package app.data.message.db;

/** A sent SMS; status 0 sent, 1 failed. */
public class SmsRecord
{
    public String number;
    public String content;
    public long time;
    public int status;
}
