/*
 * Reacts to phone-state broadcasts. On ringing it starts FlashBlinkService once per call, if the
 * device has a camera flash, flashing is switched on and the current ringer mode is enabled in
 * preferences. On idle or off-hook it stops the service. A CALL_STATUS preference latches the
 * ringing state between broadcasts, and the running-service check keeps start and stop from being
 * repeated.
 */
package cx.makaveli.flashoncall;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.telephony.TelephonyManager;

public class CallReceiver extends BroadcastReceiver {

	/**
	 * CALL_STATUS is kept in preferences rather than in a field, so it lasts from one broadcast to
	 * the next whatever receiver object handles it.
	 */
	private boolean getCallStatus(Context context) {
		return context.getSharedPreferences("OPTIONS", Context.MODE_PRIVATE).getBoolean("CALL_STATUS", false);
	}

	private void setCallStatus(boolean status, Context context) {
		SharedPreferences.Editor editor = context.getSharedPreferences("OPTIONS", Context.MODE_PRIVATE).edit();
		editor.putBoolean("CALL_STATUS", status);
		editor.apply();
	}

	public boolean isBlinkServiceRunning(Context context) {

		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			// Matched by the fully qualified class name, so renaming or moving FlashBlinkService
			// needs this string changed too.
			if ("cx.makaveli.flashoncall.FlashBlinkService".equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void onReceive(Context context, Intent intent) {

		if (intent.getStringExtra(TelephonyManager.EXTRA_STATE).equals(TelephonyManager.EXTRA_STATE_RINGING)) {
			if (!getCallStatus(context)) {
				// Set before the flash checks, so further RINGING broadcasts for the same call are
				// ignored even when nothing flashes; it is cleared only on IDLE or OFFHOOK.
				setCallStatus(true, context);

				// Check if phone has flash, if not, do nothing
				PackageManager pm = context.getPackageManager();

				if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
					SharedPreferences sharedPreferences = context
							.getSharedPreferences("OPTIONS", Context.MODE_PRIVATE);
					boolean onOffStatus = sharedPreferences.getBoolean("ON_OFF_STATUS", false);
					if (onOffStatus) {
						AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
						// Each ringer mode has its own preference, which defaults to enabled; any
						// other ringer value starts nothing.
						switch (am.getRingerMode()) {
							case AudioManager.RINGER_MODE_SILENT:
								if (sharedPreferences.getBoolean("SILENT_MODE", true)) {
									startFlashBlinkService(context);
								}
								break;
							case AudioManager.RINGER_MODE_NORMAL:
								if (sharedPreferences.getBoolean("NORMAL_MODE", true)) {
									startFlashBlinkService(context);
								}
								break;
							case AudioManager.RINGER_MODE_VIBRATE:
								if (sharedPreferences.getBoolean("VIBRATE_MODE", true)) {
									startFlashBlinkService(context);
								}
								break;
						}
					}
				}
			}
		} else if (intent.getStringExtra(TelephonyManager.EXTRA_STATE).equals(TelephonyManager.EXTRA_STATE_IDLE)
				|| intent.getStringExtra(TelephonyManager.EXTRA_STATE).equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
			// Off-hook counts too, so answering the call stops the flashing.
			stopFlashBlinkService(context);
			setCallStatus(false, context);
		}
	}

	public void startFlashBlinkService(Context context) {

		if (!isBlinkServiceRunning(context)) {
			Intent blinkService = new Intent(context, FlashBlinkService.class);
			context.startService(blinkService);
		}
	}

	public void stopFlashBlinkService(Context context) {

		if (isBlinkServiceRunning(context)) {
			Intent blinkService = new Intent(context, FlashBlinkService.class);
			context.stopService(blinkService);
		}
	}

}
