package cn.sharesdk.onekeyshare;

import android.app.AlertDialog;
import android.content.Context;

import cn.sharesdk.framework.Platform;

/**
 * Stand-in for ShareSDK's share dialog. Sharing is an outside service: this one only shows what
 * would be shared, after the app's callback has adapted it for a platform.
 */
public class OnekeyShare {

	/** the platform the stand-in shares to */
	private static final String PLATFORM = "Stand-in";

	private final Platform.ShareParams params = new Platform.ShareParams();
	private ShareContentCustomizeCallback callback;

	public void setNotification(int icon, String title) {
	}

	public void setSilent(boolean silent) {
	}

	public void setTitle(String title) {
		params.title = title;
	}

	public void setImageUrl(String imageUrl) {
		params.imageUrl = imageUrl;
	}

	public void setUrl(String url) {
		params.url = url;
	}

	public void setShareContentCustomizeCallback(ShareContentCustomizeCallback callback) {
		this.callback = callback;
	}

	public void show(Context context) {
		if (callback != null) {
			callback.onShare(new Platform(PLATFORM), params);
		}
		new AlertDialog.Builder(context).setTitle(params.title)
				.setMessage(params.text + "\n" + params.url + "\n" + params.imageUrl)
				.setPositiveButton(android.R.string.ok, null).show();
	}
}
