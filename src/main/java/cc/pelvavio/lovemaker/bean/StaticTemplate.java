/*
 * Serializable template setup: music and multi-selection flags plus the list of media slots.
 */
package cc.pelvavio.lovemaker.bean;

import java.io.Serializable;
import java.util.ArrayList;

public class StaticTemplate implements Serializable {
    public Boolean allowmusic;
    public Boolean allowmulti;
    public ArrayList<Media> medias;
    private static final long serialVersionUID = 11L;
}
