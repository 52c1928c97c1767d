package cn.sharesdk.framework;

import android.content.Context;

/**
 * Stand-in for ShareSDK, a closed sharing service that can't be had here: nothing to set up.
 */
public class ShareSDK {

	public static void initSDK(Context context) {
	}
}
