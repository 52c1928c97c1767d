/*
 * Serializable pairing of a template list with a music list.
 */
package cc.pelvavio.lovemaker.bean;

import java.io.Serializable;
import java.util.ArrayList;

public class Property  implements Serializable {
    public ArrayList<Template> templateList;
    public ArrayList<Music> musicList;
    private static final long serialVersionUID = 1L;
}
