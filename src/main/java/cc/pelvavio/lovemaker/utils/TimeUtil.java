package cc.pelvavio.lovemaker.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimeUtil {

	/**
	 * A play time in ms as mm:ss.
	 */
	public static String intToString(int ms) {
		int seconds = ms / 1000;
		return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
	}

	/**
	 * A date in ms as yyyy-MM-dd.
	 */
	public static String longToString(long ms) {
		return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(ms));
	}

	/**
	 * A time in ms as yyyyMMddHHmmss, to be used in a file name.
	 */
	public static String getVideoCreateDate(long ms) {
		return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date(ms));
	}
}
