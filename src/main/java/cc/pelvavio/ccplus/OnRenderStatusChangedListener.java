/*
 * Callbacks a RenderController's watcher thread posts: progress percent, then finish.
 */
package cc.pelvavio.ccplus;

public interface OnRenderStatusChangedListener {
	public void onRenderProgress(RenderController render, int percent);
	public void onRenderFinish(RenderController render);
}
