package app.data.message.db;

/** A stored push message; type 1 when it came with a link. */
public class PushMessage
{
    public String title;
    public String body;
    public long time;
    public int status;
    public int type;
}
