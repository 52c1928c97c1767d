/*
 * Data holder for a music file's artist, title and path.
 */
package cc.pelvavio.lovemaker.bean;

public class LocalMusic {
    public String artist;
    public String title;

    public String path;
}
