package cx.makaveli.flashoncall;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;

public class FlashBlinkService extends Service {

	private static Camera cam = null;
	private Camera.Parameters params;
	private boolean isLightOn;
	private Handler handler;
	private int flashCount;
	private int flashSpeed;

	/**
	 * One cycle is flashCount on/off pairs of flashSpeed ms each, then a 400 ms pause, then it
	 * reposts itself. With the defaults (5, 50) that is 500 ms of blinking per cycle.
	 */
	Runnable flashBlinkRunnable = new Runnable() {
		@Override
		public void run() {
			// The camera is opened and released within every cycle.
			try {
				cam = Camera.open();
			} catch (RuntimeException e) {
				// Another app, or another flash of this app, holds the camera: this cycle is skipped.
				handler.postDelayed(flashBlinkRunnable, 400L);
				return;
			}
			params = cam.getParameters();
			cam.startPreview();
			for (int i = 0; i < flashCount; i++) {
				flipFlash();
				try {
					Thread.sleep(flashSpeed);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				flipFlash();
				try {
					Thread.sleep(flashSpeed);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			cam.stopPreview();
			cam.release();
			try {
				Thread.sleep(400L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			handler.post(flashBlinkRunnable);
		}
	};

	/**
	 * Two calls per loop pass leave isLightOn as it was, so each cycle ends with the light off.
	 */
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
	public IBinder onBind(Intent intent) {
		return null;
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate() {
		super.onCreate();

		SharedPreferences sharedPreferences = getSharedPreferences("OPTIONS", MODE_PRIVATE);

		flashCount = sharedPreferences.getInt("FLASHES_PER_INTERVAL", 5);
		flashSpeed = sharedPreferences.getInt("FLASHING_SPEED", 50);

		// Every cycle runs on the service's own thread, so the main thread never sleeps.
		HandlerThread thread = new HandlerThread("FlashBlinkService");
		thread.start();
		handler = new Handler(thread.getLooper());
		handler.post(flashBlinkRunnable);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// This removes only the next queued cycle; a cycle already running finishes, and then its
		// thread drops the camera and ends.
		handler.removeCallbacks(flashBlinkRunnable);
		handler.post(new Runnable() {
			@Override
			public void run() {
				cam = null;
				handler.getLooper().quit();
			}
		});
	}

}
