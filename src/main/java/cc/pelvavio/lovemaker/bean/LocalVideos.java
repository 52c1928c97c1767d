/*
 * Serializable wrapper around a list of LocalVideo records.
 */
package cc.pelvavio.lovemaker.bean;

import java.io.Serializable;
import java.util.ArrayList;

public class LocalVideos implements Serializable {
    public ArrayList<LocalVideo> localVideos;
    private static final long serialVersionUID = 1L;
}
