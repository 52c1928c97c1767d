/*
 * Serializable template entry. Its id and update time are held as strings.
 */
package cc.pelvavio.lovemaker.bean;

import java.io.Serializable;

public class Template implements Serializable {
    public String templateName;
    public String templateId;
    public String templatePath;
    public String templateCover;
    public String templateUpdateTime;
    private static final long serialVersionUID = 1L;
}
