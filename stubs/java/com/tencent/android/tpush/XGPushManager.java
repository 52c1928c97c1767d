package com.tencent.android.tpush;

import android.content.Context;

/**
 * Stand-in for Tencent XG push, a closed outside service: registering reaches nothing.
 */
public class XGPushManager {

	public static void registerPush(Context context) {
	}

	public static void registerPush(Context context, String account) {
	}
}
