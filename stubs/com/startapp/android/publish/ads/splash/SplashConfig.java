/*
 * Stand-in for the ad SDK's splash settings: an ad service is not rebuilt here, and no splash ad
 * is shown, so the settings are taken and left unused.
 */
package com.startapp.android.publish.ads.splash;

public class SplashConfig {
	public enum Theme {
		USER_DEFINED
	}

	public void setTheme(Theme theme) {
	}

	public void setCustomScreen(int customScreen) {
	}
}
