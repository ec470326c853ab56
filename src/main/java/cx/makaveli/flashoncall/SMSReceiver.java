/*
 * Flashes the camera torch a set number of times when a broadcast arrives, if both ON_OFF_STATUS
 * and MESSAGES_MODE are on. onReceive loads FLASHES_PER_MESSAGE into flashCount and runs the
 * blinking Runnable directly; the Runnable opens the camera, toggles the torch through flipFlash
 * and releases the camera.
 */
package cx.makaveli.flashoncall;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;

public class SMSReceiver extends BroadcastReceiver {

	private Camera.Parameters params;
	private boolean isLightOn;
	private int flashCount;

	private static Camera cam = null;

	Runnable flashBlinkRunnable = new Runnable() {
		@Override
		public void run() {
			try {
				cam = Camera.open();
			} catch (RuntimeException e) {
				// Another app, or another flash of this app, holds the camera: no flash this time.
				return;
			}
			// Null on a device without a back-facing camera.
			if (cam == null) {
				return;
			}
			params = cam.getParameters();

			cam.startPreview();
			// Each pass turns the torch on and then off, sleeping 200 ms after each, so one flash
			// takes 400 ms and isLightOn ends as it began.
			for (int i = 0; i < flashCount; i++) {

				flipFlash();
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				flipFlash();
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			cam.stopPreview();
			cam.release();
			cam = null;
		}

	};

	private void flipFlash() {

		if (isLightOn) {
			params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
			cam.setParameters(params);
			isLightOn = false;
		} else {

			params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
			cam.setParameters(params);
			isLightOn = true;
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {

		SharedPreferences sharedPreferences = context.getSharedPreferences("OPTIONS", Context.MODE_PRIVATE);
		boolean onOffStatus = sharedPreferences.getBoolean("ON_OFF_STATUS", false);
		boolean messagesMode = sharedPreferences.getBoolean("MESSAGES_MODE", true);
		if (onOffStatus && messagesMode) {
			flashCount = sharedPreferences.getInt("FLASHES_PER_MESSAGE", 3);
			// Called directly, not posted, so onReceive does not return until every flash
			// finishes: the default of 3 takes 1.2 seconds.
			flashBlinkRunnable.run();
		}

	}

}
