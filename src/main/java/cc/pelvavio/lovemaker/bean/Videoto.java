/*
 * Videoto wraps a Video so it can be sorted by upload time, newest first, and bucketed by a
 * year-month key.
 */
package cc.pelvavio.lovemaker.bean;

import cc.pelvavio.lovemaker.net.bean.Video;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class Videoto implements Comparable<Videoto> {
    public Video video;

    /**
     * One formatter shared by all instances. It produces keys such as four-digit year, dash,
     * two-digit month, which MonthVideo uses as section titles.
     */
    private static final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM", Locale.CHINA);

    @Override
    public int compareTo(Videoto another) {
        // Reversed comparison so a PriorityQueue or sort yields the latest upload first.
        return another.video.V_Upload_Time.compareTo(this.video.V_Upload_Time);
    }

    public String getMonth() {
        return format.format(video.V_Upload_Time);
    }
}
