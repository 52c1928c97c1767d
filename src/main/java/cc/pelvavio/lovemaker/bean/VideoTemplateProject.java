/*
 * Project description: title, template and music URLs, a version number and the media items.
 */
package cc.pelvavio.lovemaker.bean;

public class VideoTemplateProject {
    public String videoTitle;
    public String templateURL;
    public String musicURL;
    public int version;
    public MediaItem[] medias;
}
