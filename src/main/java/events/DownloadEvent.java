package events;

/**
 * A bus message about a download: its tag names what downloads ("type_language_unit_item", or
 * "favourite_progress" for batches); status 1 done, 2 failed, 3 progress in percent.
 */
public class DownloadEvent
{
    private final String tag;
    private final int type;
    private final int status;
    private final int progress;

    public DownloadEvent(String tag, int type, int status, int progress)
    {
        this.tag = tag;
        this.type = type;
        this.status = status;
        this.progress = progress;
    }

    public String getTag() { return tag; }
    public int getType() { return type; }
    public int getStatus() { return status; }
    public int getProgress() { return progress; }
}
