/*
 * Serializable record of a video's name, its file and cover paths, and its template and music
 * names.
 */
package cc.pelvavio.lovemaker.bean;

import java.io.Serializable;

public class LocalVideo implements Serializable {
    public String templateName;
    public String musicName;
    public String videoName;
    public String videoCoverPath;
    public String videoPath;
    private static final long serialVersionUID = 1L;
}
