/*
 * Mutable record of one task: template and music identity, status, progress, privacy and output
 * file details.
 */
package cc.pelvavio.lovemaker.bean;

public class TaskInfo {
    public String templateName;
    public String musicName;
    public long templateId;
    public long id;
    public String themeName;
    public String artist;
    public String key;

    public int taskId;
    /**
     * Allowed values for status. status starts at zero, which is PAUSED.
     */
    public static final int PAUSED = 0;
    public static final int RUNNING = 1;
    public static final int FAILED = 2;
    public int status;
    public int progress;
    public String extra;

    public String taskName;

    public int privacy;

    public String filePath;
    public long fileSize;


}
