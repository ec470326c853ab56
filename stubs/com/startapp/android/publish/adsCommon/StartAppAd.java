/*
 * Stand-in for the ad SDK's splash and interstitial ads: an ad service is not rebuilt here, so it
 * shows no ad and lets the app's code run on.
 */
package com.startapp.android.publish.adsCommon;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.startapp.android.publish.ads.splash.SplashConfig;

public class StartAppAd {
	public static void showSplash(Activity activity, Bundle savedInstanceState, SplashConfig splashConfig) {
	}

	public static void showAd(Context context) {
	}
}
