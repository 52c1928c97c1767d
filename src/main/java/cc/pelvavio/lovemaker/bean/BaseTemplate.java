/*
 * Plain holder for a single public type string, with no behavior of its own.
 */
package cc.pelvavio.lovemaker.bean;

public class BaseTemplate {
    public String type;
}
