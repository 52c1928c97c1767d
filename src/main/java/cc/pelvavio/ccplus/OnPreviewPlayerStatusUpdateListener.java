/*
 * Callbacks PreviewPlayer posts through its handler: playback time, loading percent and end of
 * preview.
 */
package cc.pelvavio.ccplus;

public interface OnPreviewPlayerStatusUpdateListener {
	void onPreviewPlaying(PreviewPlayer player, float currentTimeInSec);
	void onPreviewLoading(PreviewPlayer player, int percent);
	void onPreviewEnded(PreviewPlayer player);
}
