/*
 * Serializable media slot: accepted kinds, duration, mask names, thumbnail and a list of integer
 * ratios.
 */
package cc.pelvavio.lovemaker.bean;

import java.io.Serializable;
import java.util.ArrayList;

public class Media implements Serializable {
    public ArrayList<String> accept;
    public float duration;
    public ArrayList<String> masks;
    public String thumb;
    public ArrayList<Integer> ratio;
    private static final long serialVersionUID = 1L;
}
