/*
 * Data holder for a media item's timing, volume, rotation, mask, float position and size, file
 * name and text lines.
 */
package cc.pelvavio.lovemaker.bean;

public class MediaItem {
    /**
     * Boxed so it can stay null, unlike the other numeric fields, which default to zero.
     */
    public Integer duration = null;
    public int mask;
    public int rotate;
    public int start;
    public int volume;

    public float x;
    public float y;
    public float w;
    public float h;

    public String type;
    public String filename;
    public String[] text;
}
