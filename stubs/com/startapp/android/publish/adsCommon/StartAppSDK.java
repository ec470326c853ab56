/*
 * Stand-in for the ad SDK's start-up call: an ad service is not rebuilt here, so it does nothing.
 */
package com.startapp.android.publish.adsCommon;

import android.content.Context;

public class StartAppSDK {
	public static void init(Context context, String appId, boolean returnAds) {
	}
}
