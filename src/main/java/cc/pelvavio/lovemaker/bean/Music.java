/*
 * Serializable record of a track's name, artist, cover and file path.
 */
package cc.pelvavio.lovemaker.bean;

import java.io.Serializable;

public class Music implements Serializable {
    public String musicCover;
    public String musicArtist;
    public String musicName;
    public String musicPath;

    private static final long serialVersionUID = 1L;
}
