/*
 * Describes one render job and drives it through CCPlus's native calls, each keyed by an index
 * taken from a static counter when the object is built. The caller sets fps, inputPath, outputPath
 * and mode, then calls render, which also hands the Context to CCPlus. Status queries pass
 * straight to native code.
 */
package cc.pelvavio.ccplus;

import android.content.Context;

public class RenderController {
	private static int counter = 1;
	private final int index = counter++;
	private volatile boolean stopped = false;
	public int fps = 18;
	public String inputPath = "";
	public String outputPath = "tmp";
	public int mode = CCPlus.FINAL_MODE;

	public void stop() {
		stopped = true;
		CCPlus.stop(index);
	}

	public void waitFinish() {
		CCPlus.waitFinish(index);
	}

	public int getProgress() {
		return CCPlus.getProgress(index);
	}

	public boolean isActive() {
		return CCPlus.isActive(index);
	}

	public boolean isPending() {
		return CCPlus.isPending(index);
	}

	public boolean isProcessing() {
		return CCPlus.isProcessing(index);
	}

	public void render(Context ctx) {
		CCPlus.appContext = ctx;
		CCPlus.go(index, fps, inputPath, outputPath, mode);
	}

	/**
	 * Starts a thread that checks isProcessing every second and posts progress each round. When
	 * processing ends, finish is posted unless stop was called. If isProcessing is already false,
	 * no progress is posted and finish follows at once. A null listener starts nothing.
	 */
	public void setOnRenderStatusChangedListener(
			final OnRenderStatusChangedListener listener) {
		if (listener == null)
			return;
		new Thread() {
			@Override
			public void run() {
				while (isProcessing()) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					PreviewPlayer.mainThreadHandler.post(new Runnable() {
						@Override
						public void run() {
							listener.onRenderProgress(RenderController.this,
									getProgress());
						}
					});
				}
				if (!stopped) {
					PreviewPlayer.mainThreadHandler.post(new Runnable() {
						@Override
						public void run() {
							listener.onRenderFinish(RenderController.this);
						}
					});
				}
			}
		}.start();
	}
}
