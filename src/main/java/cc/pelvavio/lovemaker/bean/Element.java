/*
 * Data holder pairing a type with a url and a proportion string.
 */
package cc.pelvavio.lovemaker.bean;

public class Element {
    public String type;

    public String url;
    public String proportion;
}
