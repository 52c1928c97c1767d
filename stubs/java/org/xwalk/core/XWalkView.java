package org.xwalk.core;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * Stand-in for Crosswalk's web view, a web runtime that can't be had here: Android's WebView with
 * the members the app calls.
 */
public class XWalkView extends WebView {

	private final XWalkNavigationHistory history = new XWalkNavigationHistory(this);

	public XWalkView(Context context, AttributeSet attrs) {
		super(context, attrs);
		getSettings().setJavaScriptEnabled(true);
	}

	/**
	 * Loads the url, or the content as the page of that url when it is given.
	 */
	public void load(String url, String content) {
		if (content == null) {
			loadUrl(url);
		} else {
			loadDataWithBaseURL(url, content, "text/html", "UTF-8", null);
		}
	}

	public XWalkNavigationHistory getNavigationHistory() {
		return history;
	}
}
