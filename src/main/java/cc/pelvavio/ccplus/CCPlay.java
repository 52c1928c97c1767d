/*
 * Bridges to the native ccplus preview player. play, stop and the buffer setting go to native
 * code, and the two-argument play always passes autoloop false. The two static interface methods
 * take frame, audio and progress data and forward them unchanged to PreviewPlayer's static
 * dispatchers.
 */
package cc.pelvavio.ccplus;

public class CCPlay {
	public static native void play(int currentKey, String renderDir, boolean autoloop);
	public static void play(int currentKey, String renderDir) {
		play(currentKey, renderDir, false);
	}
    public static native void stop();
    public static native void setBufferDuration(int msec);
    
    static {
        System.loadLibrary("ccplus");
    }

    public static void playerInterfaceCall(int currentKey, float currentTime, int[] imageData, int width, int height, byte[] audioData, float bgmVolume) {
    	PreviewPlayer.playerInterfaceCall(currentKey, currentTime, imageData, width, height, audioData, bgmVolume);
    }
    public static void progressInterfaceCall(int currentKey, int progress) {
    	PreviewPlayer.progressInterfaceCall(currentKey, progress);
    }
}
