/*
 * Callback taking the two positions of a rearrangement, from and to.
 */
package cc.pelvavio.lovemaker.widget;

public interface OnRearrangeListener {
	public void onRearrange(int from, int to);
}
