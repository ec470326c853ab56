/*
 * Sends system broadcasts and calls service callbacks under Robolectric, with the CameraLog shadow
 * recording camera calls, to check how the phone-state receiver, FlashBlinkService, the SMS
 * receiver, NLService and BatteryStatusService act on the OPTIONS preferences. Broadcasts go
 * through send(), which idles the main looper so receivers have run before assertions; flashes run
 * off the main thread in the blink service and NLService are waited for before the log is checked.
 * setUp clears CameraLog's static log and flags, which outlive each test.
 */
package cx.makaveli.flashoncall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowTelephony;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraLog.class)
public class ReceiversAndServicesTest {
	private Application app;
	private SharedPreferences prefs;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		prefs = app.getSharedPreferences("OPTIONS", Context.MODE_PRIVATE);
		CameraLog.steps.clear();
		CameraLog.busy = CameraLog.noBackCamera = false;
	}

	private void send(Intent intent) {
		app.sendBroadcast(intent);
		// sendBroadcast only queues delivery; idling the main looper runs the receivers before the
		// test goes on.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void phoneState(String state) {
		send(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state));
	}

	private Intent startedService() {
		return shadowOf(app).getNextStartedService();
	}

	private void flashOnAndOn() {
		// Ringing starts the blink service only when the device reports a camera flash and
		// flashing is switched on.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
		prefs.edit().putBoolean("ON_OFF_STATUS", true).commit();
	}

	@Test
	public void ringingStartsTheBlinkServiceOncePerCall() {
		flashOnAndOn();
		phoneState(TelephonyManager.EXTRA_STATE_RINGING);
		assertEquals(FlashBlinkService.class.getName(), startedService().getComponent().getClassName());

		// A second RINGING with no IDLE in between starts nothing, so one call gives one start;
		// the other tests send IDLE to end each call.
		phoneState(TelephonyManager.EXTRA_STATE_RINGING);
		assertNull(startedService());
	}

	@Test
	public void ringingStartsNothingWithoutFlashOrWhenOff() {
		// Switched on but with no flash feature reported, so ringing must start nothing.
		prefs.edit().putBoolean("ON_OFF_STATUS", true).commit();
		phoneState(TelephonyManager.EXTRA_STATE_RINGING);
		assertNull(startedService());
		phoneState(TelephonyManager.EXTRA_STATE_IDLE);

		flashOnAndOn();
		prefs.edit().putBoolean("ON_OFF_STATUS", false).commit();
		phoneState(TelephonyManager.EXTRA_STATE_RINGING);
		assertNull(startedService());
	}

	@Test
	public void eachRingerModeFollowsItsSetting() {
		flashOnAndOn();
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		int[] modes = { AudioManager.RINGER_MODE_NORMAL, AudioManager.RINGER_MODE_VIBRATE, AudioManager.RINGER_MODE_SILENT };
		String[] keys = { "NORMAL_MODE", "VIBRATE_MODE", "SILENT_MODE" };
		for (int i = 0; i < modes.length; i++) {
			audio.setRingerMode(modes[i]);
			// Each ringer mode is gated by its own key: false starts nothing, true starts the
			// blink service, with IDLE ending each call.
			prefs.edit().putBoolean(keys[i], false).commit();
			phoneState(TelephonyManager.EXTRA_STATE_RINGING);
			assertNull(keys[i], startedService());
			phoneState(TelephonyManager.EXTRA_STATE_IDLE);

			prefs.edit().putBoolean(keys[i], true).commit();
			phoneState(TelephonyManager.EXTRA_STATE_RINGING);
			assertEquals(keys[i], FlashBlinkService.class.getName(), startedService().getComponent().getClassName());
			phoneState(TelephonyManager.EXTRA_STATE_IDLE);
		}
	}

	@Test
	public void idleAndOffhookStopARunningBlinkService() {
		// With no FlashBlinkService among the running services, IDLE stops nothing.
		phoneState(TelephonyManager.EXTRA_STATE_IDLE);
		assertNull(shadowOf(app).getNextStoppedService());

		ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
		running.service = new ComponentName(app, FlashBlinkService.class);
		// Listing FlashBlinkService as running in the ActivityManager shadow is what makes the
		// receiver stop it.
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
		for (String state : new String[] { TelephonyManager.EXTRA_STATE_IDLE, TelephonyManager.EXTRA_STATE_OFFHOOK }) {
			// CALL_STATUS is set again before each state, since each must both stop the service
			// and clear the flag.
			prefs.edit().putBoolean("CALL_STATUS", true).commit();
			phoneState(state);
			assertEquals(FlashBlinkService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
			assertFalse(prefs.getBoolean("CALL_STATUS", true));
		}
	}

	@Test
	public void blinkServiceRepeatsItsCycleOffTheMainThreadUntilDestroyed() throws Exception {
		prefs.edit().putInt("FLASHES_PER_INTERVAL", 2).putInt("FLASHING_SPEED", 10).commit();
		FlashBlinkService service = Robolectric.buildService(FlashBlinkService.class).get();
		// busy makes Camera.open throw, so the first cycle cannot get the camera.
		CameraLog.busy = true;
		long start = System.nanoTime();
		service.onCreate();
		assertTrue("onCreate waits for no cycle", System.nanoTime() - start < 400_000_000L);
		// A cycle that finds the camera busy is skipped, and the next ones go on 400 ms later.
		Thread.sleep(100);
		CameraLog.busy = false;
		List<String> cycle = CameraLog.blinks(2);
		// Polls for up to five seconds until two full cycles are logged; SystemClock.sleep moves
		// Robolectric's clock too, so delays posted to the service's handler can come due.
		for (long end = start + 5_000_000_000L; CameraLog.steps.size() < 2 * cycle.size() && System.nanoTime() < end;) {
			Thread.sleep(10);
			SystemClock.sleep(10);
		}

		service.onDestroy();
		// The handler field, read by reflection, leads to the thread that runs the cycles; joining
		// it checks that onDestroy ends that thread.
		Thread thread = ((Handler) ReflectionHelpers.getField(service, "handler")).getLooper().getThread();
		thread.join(5000);
		assertFalse(thread.isAlive());
		// Whole cycles only, at least two.
		List<String> cycles = new ArrayList<>();
		// Builds the expected log from whole cycles, at least two and at least as many steps as
		// were logged: a cycle of two blinks has 7 steps, so 14 logged expects two cycles, while
		// 15 logged expects 21 and fails, catching a cycle cut short.
		while (cycles.size() < Math.max(CameraLog.steps.size(), 2 * cycle.size())) {
			cycles.addAll(cycle);
		}
		assertEquals(cycles, CameraLog.steps);
	}

	@Test
	public void smsBlinksFlashesPerMessageWhenOnAndMessagesMode() {
		Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED");
		prefs.edit().putInt("FLASHES_PER_MESSAGE", 2).commit();
		// Flashing is off by default, and the next send has it on but messages mode off; neither
		// may blink.
		send(sms);
		prefs.edit().putBoolean("ON_OFF_STATUS", true).putBoolean("MESSAGES_MODE", false).commit();
		send(sms);
		assertTrue(CameraLog.steps.isEmpty());

		prefs.edit().putBoolean("MESSAGES_MODE", true).commit();
		// busy makes Camera.open throw and noBackCamera makes it give null; both sends must log
		// nothing and let the receiver return.
		CameraLog.busy = true;
		send(sms);
		CameraLog.busy = false;
		CameraLog.noBackCamera = true;
		send(sms);
		CameraLog.noBackCamera = false;
		assertTrue(CameraLog.steps.isEmpty());

		send(sms);
		// Checked right after send with no wait, so the SMS receiver finishes its flash within the
		// broadcast.
		assertEquals(CameraLog.blinks(2), CameraLog.steps);
	}

	private static StatusBarNotification posted(String packageName) {
		// Only the package name matters here: it is what NLService compares with the default SMS
		// app and the mail apps.
		return new StatusBarNotification(packageName, packageName, 1, null, 0, 0, new Notification(), Process.myUserHandle(), null, 0L);
	}

	@Test
	public void smsAndMailNotificationsBlinkEveryOtherPostOfOneApp() throws Exception {
		ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.example.sms");
		prefs.edit().putBoolean("ON_OFF_STATUS", true).putInt("FLASHES_PER_MESSAGE", 1).putInt("FLASHING_SPEED", 10).commit();
		NLService listener = Robolectric.buildService(NLService.class).create().get();
		String[] posts = { "com.example.sms", "com.example.other", "com.example.sms", "com.google.android.gm", "ru.mail.mailapp", "ru.mail.mailapp" };
		// Parallel to posts: the unrecognised package never blinks, and for each recognised app
		// the first post blinks while the next post from that same app does not.
		boolean[] blinks = { true, false, false, true, true, false };
		for (int i = 0; i < posts.length; i++) {
			// Clearing before each post lets every assertion see only that post's flash.
			CameraLog.steps.clear();
			listener.onNotificationPosted(posted(posts[i]));
			CameraLog.awaitFlashes();
			assertEquals(posts[i], blinks[i] ? CameraLog.blinks(1) : Collections.emptyList(), CameraLog.steps);
		}
	}

	@Test
	public void notificationsBlinkNothingWhenOffOrMessagesModeOffOrNoSmsAppBeforeKitKat() throws Exception {
		ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.example.sms");
		NLService listener = Robolectric.buildService(NLService.class).create().get();
		// Two posts while flashing is off, then one with messages mode off; none may blink.
		listener.onNotificationPosted(posted("com.example.sms"));
		listener.onNotificationPosted(posted("com.example.sms"));
		prefs.edit().putBoolean("ON_OFF_STATUS", true).putBoolean("MESSAGES_MODE", false).commit();
		listener.onNotificationPosted(posted("com.example.sms"));

		// Android 4.3 with no default SMS app stored: no app's notification is taken for an SMS.
		prefs.edit().putBoolean("MESSAGES_MODE", true).commit();
		// SDK_INT is static and shared, so it is restored in finally; left lowered it would change
		// every later test in the run.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.JELLY_BEAN_MR2);
		try {
			listener.onNotificationPosted(posted(app.getPackageName()));
		} finally {
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", RuntimeEnvironment.getApiLevel());
		}
		CameraLog.awaitFlashes();
		assertTrue(CameraLog.steps.isEmpty());
	}

	private ServiceController<BatteryStatusService> batteryAt(int level) {
		// Creates and starts the service before the battery broadcast is sent, so it is in place
		// to receive it.
		ServiceController<BatteryStatusService> service = Robolectric.buildService(BatteryStatusService.class).create().startCommand(0, 1);
		// With scale 100 the level reads directly as a percentage, 15 of 100 being 15%.
		send(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100));
		// Runs five seconds of main-looper time so delayed work posted by the service comes due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		return service;
	}

	@Test
	public void lowBatteryTurnsFlashingOffAndNotifies() throws Exception {
		prefs.edit().putBoolean("ON_OFF_STATUS", true).putInt("MIN_BATTERY_LEVEL", 15).commit();
		// A level equal to the minimum already counts as low: 15 against a minimum of 15 turns
		// flashing off.
		batteryAt(15);
		assertFalse(prefs.getBoolean("ON_OFF_STATUS", true));

		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(manager).getNotification(0);
		assertEquals(R.drawable.low_battery, notification.getSmallIcon().getResId());
		assertEquals(Uri.parse("android.resource://cx.makaveli.flashoncall/raw/sound"), notification.sound);
		// Sending the content intent opens MainActivity.
		notification.contentIntent.send();
		assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void batteryAboveMinimumOrFlashingOffChangesNothing() {
		// Level 10 while flashing is off changes nothing; destroy ends that service before the
		// next one is built.
		batteryAt(10).destroy();
		prefs.edit().putBoolean("ON_OFF_STATUS", true).commit();
		// Level 16 with no minimum stored leaves flashing on and posts no notification.
		batteryAt(16);
		assertTrue(prefs.getBoolean("ON_OFF_STATUS", false));
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
	}
}
