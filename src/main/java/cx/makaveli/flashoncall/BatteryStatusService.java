/*
 * Polls the battery level every five seconds while flashing is switched on. When the level has
 * fallen to the user's minimum, it clears the ON_OFF_STATUS preference and posts a notification
 * that opens MainActivity. A battery broadcast receiver keeps batteryLevel current, and the
 * Runnable reads it on the main-thread Handler and then reposts itself. onCreate starts both and
 * onDestroy stops both.
 */
package cx.makaveli.flashoncall;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

public class BatteryStatusService extends Service {

	/**
	 * 5000 ms between checks.
	 */
	private static final int CHECK_BATTERY_INTERVAL = 500 * 10;

	private Handler handler;
	/**
	 * Percentage from 0 to 100, written by the receiver and read by the polling Runnable, both on
	 * the main thread. It keeps its last value when a broadcast lacks a valid level or scale.
	 */
	private double batteryLevel;

	private BroadcastReceiver batInfoReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
			int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

			if (level >= 0 && scale > 0) {
				// Converts to a percentage whatever the device's scale is: level 74 of scale 200
				// gives 37.0.
				batteryLevel = (level * 100) / (double) scale;
			}

			Log.e("Battery status is", batteryLevel + "mm");

		}

	};

	@SuppressLint("NewApi")
	private Runnable checkBatteryStatusRunnable = new Runnable() {

		@Override
		public void run() {

			SharedPreferences sharedPreferences = getSharedPreferences("OPTIONS", MODE_PRIVATE);
			boolean onOffStatus = sharedPreferences.getBoolean("ON_OFF_STATUS", false);
			if (onOffStatus) {
				int minBatteryLevel = sharedPreferences.getInt("MIN_BATTERY_LEVEL", 15);
				// Turning ON_OFF_STATUS off here makes later checks skip this block, so the
				// notification is posted once until the user switches flashing on again.
				if (batteryLevel <= minBatteryLevel) {
					SharedPreferences.Editor editor = getSharedPreferences("OPTIONS", MODE_PRIVATE).edit();
					editor.putBoolean("ON_OFF_STATUS", false);
					editor.apply();

					Context context = getApplicationContext();
					PendingIntent contentIntent = PendingIntent.getActivity(context, 0, new Intent(context,
							MainActivity.class), 0);

					Notification.Builder notifyBuilder = new Notification.Builder(context)
							.setContentTitle("Flash On Call was turned OFF")
							.setContentText("Low battery level. Tap to change settings.")
							.setSmallIcon(R.drawable.low_battery)
							.setSound(Uri.parse("android.resource://cx.makaveli.flashoncall/raw/sound"))
							.setContentIntent(contentIntent).setAutoCancel(true);

					Notification notification = notifyBuilder.build();
					NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
					notificationManager.notify(0, notification);
				}
			}
			// Reposts whatever the outcome, so checks go on every interval until onDestroy removes
			// the callback.
			handler.postDelayed(checkBatteryStatusRunnable, CHECK_BATTERY_INTERVAL);

			Log.e("Battery status is", batteryLevel + "mm cached");
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		handler = new Handler();
		handler.postDelayed(checkBatteryStatusRunnable, CHECK_BATTERY_INTERVAL);
		this.registerReceiver(this.batInfoReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
	}

	@Override
	public void onDestroy() {
		this.unregisterReceiver(this.batInfoReceiver);
		handler.removeCallbacks(checkBatteryStatusRunnable);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return Service.START_STICKY;
	}
}
