/*
 * Fixed renderer settings: render and assets folders under the external cache directory, a log
 * switch, an assets marker and the preview audio sample rate.
 */
package cc.pelvavio.ccplus;

import android.content.Context;

import java.io.File;

class Config {
	public static final boolean displayLog = false;
	public static final File renderTmpDir(Context appContext) {
		return new File(appContext.getExternalCacheDir(), "(ccplus_render)");
	}
	public static final String assetsMarker = "2015-02-01-15-00";
	public static final File assetsDir(Context appContext) {
		return new File(appContext.getExternalCacheDir(), "(ccplus_assets)");
	}
	public static final int audioFreq = 44100;
}
