package org.xwalk.core;

import android.webkit.WebView;

/**
 * Stand-in for Crosswalk's navigation history, on a WebView's own.
 */
public class XWalkNavigationHistory {

	public enum Direction {
		BACKWARD, FORWARD
	}

	private final WebView view;

	XWalkNavigationHistory(WebView view) {
		this.view = view;
	}

	public boolean canGoBack() {
		return view.canGoBack();
	}

	public void navigate(Direction direction, int steps) {
		view.goBackOrForward(direction == Direction.BACKWARD ? -steps : steps);
	}

	public void clear() {
		view.clearHistory();
	}
}
