/*
 * Drives MainActivity under Robolectric, with the CameraLog shadow recording camera calls, and
 * checks what the screen shows and what it writes to the OPTIONS preferences: settings loaded on
 * open, the permission chain behind the on/off footer, checkboxes, seek bars, flash tests, links
 * and the rate dialog on back. Each test builds a fresh activity through open(), reads views
 * through small helpers, and then checks preferences, started services and activities, toasts and
 * the camera step log. setUp must run first because CameraLog's log and flags are static and
 * outlive each test.
 */
package cx.makaveli.flashoncall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraLog.class)
public class MainActivityTest {
	private Application app;
	private SharedPreferences prefs;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// The tests seed and read the preference file named OPTIONS; their assertions hold only
		// while the app uses that same file.
		prefs = app.getSharedPreferences("OPTIONS", 0);
		// Without this, a previous test's camera steps or a busy flag left set would leak into the
		// next test's assertions.
		CameraLog.steps.clear();
		CameraLog.busy = CameraLog.noBackCamera = false;
	}

	private MainActivity open() {
		// setup() takes the activity through create, start and resume, so the preference reads and
		// the service start done on open have happened before any assertion runs.
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	private static int imageOf(MainActivity activity, int id) {
		// getCreatedFromResId gives the resource id the drawable was loaded from, which is how a
		// checkbox's state is compared with the checked and unchecked drawables.
		return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private static String textOf(MainActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static int footerColor(MainActivity activity) {
		// Relies on the footer background being a ColorDrawable; its colour is compared as an int
		// against Color.parseColor of the expected value.
		return ((ColorDrawable) activity.findViewById(R.id.layout_footer).getBackground()).getColor();
	}

	@Test
	public void screenShowsSavedSettingsAndStartsBatteryService() {
		// commit() writes synchronously, so every value is stored before open() reads it; vibrate
		// and battery saver are not written here, yet show checked below, so those settings
		// default to true.
		prefs.edit().putBoolean("NORMAL_MODE", false).putInt("FLASHES_PER_INTERVAL", 7).putInt("FLASHING_SPEED", 120)
				.putInt("FLASHES_PER_MESSAGE", 4).putInt("MIN_BATTERY_LEVEL", 20).putBoolean("ON_OFF_STATUS", true).commit();
		MainActivity activity = open();

		assertEquals(R.drawable.checkbox_unchecked, imageOf(activity, R.id.checkbox_normal_mode));
		assertEquals(R.drawable.checkbox_checked, imageOf(activity, R.id.checkbox_vibrate_mode));
		assertEquals(R.drawable.checkbox_checked, imageOf(activity, R.id.checkbox_battery_saver_mode));
		assertEquals(7, ((SeekBar) activity.findViewById(R.id.sb_flashes_per_interval)).getProgress());
		assertEquals("7", textOf(activity, R.id.tv_flashes_per_interval_indicator));
		assertEquals("120", textOf(activity, R.id.tv_flashing_speed_indicator));
		assertEquals("4", textOf(activity, R.id.tv_flashes_per_message_indicator));
		assertEquals("20%", textOf(activity, R.id.tv_battery_min_level_indicator));
		assertEquals(Color.parseColor("#66CC66"), footerColor(activity));
		assertEquals("Tap to turn off", textOf(activity, R.id.tv_on_off_status_text));
		assertEquals("ON", textOf(activity, R.id.tv_on_off_status_indicator));
		// The message box stays hidden until a permission explanation is needed.
		assertEquals(View.GONE, activity.findViewById(R.id.layout_message).getVisibility());
		// Battery saver left at its default, so opening starts BatteryStatusService.
		assertEquals(BatteryStatusService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void batterySaverOffStopsTheServiceOnOpen() {
		// With battery saver off, opening stops the service instead of starting it, and nothing is
		// started.
		prefs.edit().putBoolean("BATTERY_SAVER_MODE", false).commit();
		MainActivity activity = open();

		assertEquals(R.drawable.checkbox_unchecked, imageOf(activity, R.id.checkbox_battery_saver_mode));
		assertNull(shadowOf(app).getNextStartedService());
		assertEquals(BatteryStatusService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertEquals(Color.parseColor("#FF6666"), footerColor(activity));
		assertEquals("Tap to turn on", textOf(activity, R.id.tv_on_off_status_text));
	}

	/**
	 * Gives null while the activity has asked for no permission yet.
	 */
	private static PermissionsRequest lastRequest(MainActivity activity) {
		return shadowOf(activity).getLastRequestedPermission();
	}

	@Test
	public void turnOnOffAsksEachPermissionThenFlipsTheSwitch() {
		MainActivity activity = open();
		View footer = activity.findViewById(R.id.layout_footer);
		// Each row holds the permission, its request code, the toast shown on grant and the
		// preference key the grant is stored under; the order matters because each tap asks only
		// for the first permission still missing, camera with 100, then SMS with 200, then phone
		// state with 300.
		String[][] steps = { { Manifest.permission.CAMERA, "100", "Camera permission was granted!", "CAMERA_PERMISSION" },
				{ Manifest.permission.RECEIVE_SMS, "200", "SMS permission was granted!", "SMS_RECEIVE_PERMISSION" },
				{ Manifest.permission.READ_PHONE_STATE, "300", "Phone permission was granted!", "READ_PHONE_STATE_PERMISSION" } };
		for (String[] step : steps) {
			footer.performClick();
			PermissionsRequest request = lastRequest(activity);
			assertEquals(step[0], request.requestedPermissions[0]);
			assertEquals(Integer.parseInt(step[1]), request.requestCode);
			// While any of the three is missing, a tap asks instead of switching on.
			assertFalse(prefs.getBoolean("ON_OFF_STATUS", false));

			// Granting in the shadow before delivering the result mirrors the system, so the next
			// tap's permission check sees the grant.
			shadowOf(app).grantPermissions(step[0]);
			activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
					new int[] { PackageManager.PERMISSION_GRANTED });
			assertEquals(step[2], ShadowToast.getTextOfLatestToast());
			assertTrue(prefs.getBoolean(step[3], false));
		}

		// With all three granted, this tap flips ON_OFF_STATUS on and turns the footer to the on
		// colour and text.
		footer.performClick();
		assertTrue(prefs.getBoolean("ON_OFF_STATUS", false));
		assertEquals(Color.parseColor("#66CC66"), footerColor(activity));
		assertEquals("Tap to turn off", textOf(activity, R.id.tv_on_off_status_text));
		assertEquals("ON", textOf(activity, R.id.tv_on_off_status_indicator));

		footer.performClick();
		assertFalse(prefs.getBoolean("ON_OFF_STATUS", true));
		assertEquals(Color.parseColor("#FF6666"), footerColor(activity));
		assertEquals("Tap to turn on", textOf(activity, R.id.tv_on_off_status_text));
		assertEquals("OFF", textOf(activity, R.id.tv_on_off_status_indicator));

		// Revoked in the system settings: the next tap asks again instead of flipping.
		shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
		// CAMERA_PERMISSION is still stored as true here, yet the tap requests again, so the check
		// goes by the live permission and not the stored flag.
		footer.performClick();
		assertEquals(Manifest.permission.CAMERA, lastRequest(activity).requestedPermissions[0]);
		assertFalse(prefs.getBoolean("ON_OFF_STATUS", true));
	}

	@Test
	public void explanationBoxShowsAndItsTapAsks() {
		// With a rationale due for the camera, the first tap shows the explanation box and sends
		// no request.
		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
		MainActivity activity = open();
		View messageBox = activity.findViewById(R.id.layout_message);

		activity.findViewById(R.id.layout_footer).performClick();
		assertNull(lastRequest(activity));
		assertEquals(View.VISIBLE, messageBox.getVisibility());
		assertEquals("Camera permission is required.", textOf(activity, R.id.tv_message));

		// Tapping the box hides it and only then sends the camera request.
		messageBox.performClick();
		assertEquals(View.GONE, messageBox.getVisibility());
		assertEquals(Manifest.permission.CAMERA, lastRequest(activity).requestedPermissions[0]);
	}

	@Test
	public void deniedOrEmptyResultStoresNothing() {
		MainActivity activity = open();
		String[] camera = { Manifest.permission.CAMERA };

		// The request code alone picks the message: 200 with empty arrays still gives the SMS
		// denial toast, so an empty result counts as denied and stores no grant.
		activity.onRequestPermissionsResult(100, camera, new int[] { PackageManager.PERMISSION_DENIED });
		assertEquals("Camera permission denied!", ShadowToast.getTextOfLatestToast());
		activity.onRequestPermissionsResult(200, new String[0], new int[0]);
		assertEquals("SMS permission denied!", ShadowToast.getTextOfLatestToast());
		assertFalse(prefs.contains("CAMERA_PERMISSION"));
		assertFalse(prefs.contains("SMS_RECEIVE_PERMISSION"));
	}

	@Test
	public void checkboxesFlipTheirSettings() {
		MainActivity activity = open();
		// The two arrays are parallel; every checkbox starts checked, so the first tap must store
		// false and the second restore true.
		int[] checkboxes = { R.id.checkbox_normal_mode, R.id.checkbox_vibrate_mode, R.id.checkbox_silent_mode, R.id.checkbox_messages };
		String[] keys = { "NORMAL_MODE", "VIBRATE_MODE", "SILENT_MODE", "MESSAGES_MODE" };
		for (int i = 0; i < checkboxes.length; i++) {
			activity.findViewById(checkboxes[i]).performClick();
			assertFalse(keys[i], prefs.getBoolean(keys[i], true));
			assertEquals(R.drawable.checkbox_unchecked, imageOf(activity, checkboxes[i]));

			activity.findViewById(checkboxes[i]).performClick();
			assertTrue(keys[i], prefs.getBoolean(keys[i], false));
			assertEquals(R.drawable.checkbox_checked, imageOf(activity, checkboxes[i]));
		}
	}

	@Test
	public void batterySaverCheckboxStopsAndStartsTheService() {
		MainActivity activity = open();
		// Drains the start made on open, so the start checked after the second tap is that tap's
		// own.
		shadowOf(app).getNextStartedService();

		activity.findViewById(R.id.checkbox_battery_saver_mode).performClick();
		assertFalse(prefs.getBoolean("BATTERY_SAVER_MODE", true));
		assertEquals(R.drawable.checkbox_unchecked, imageOf(activity, R.id.checkbox_battery_saver_mode));
		assertEquals(BatteryStatusService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

		activity.findViewById(R.id.checkbox_battery_saver_mode).performClick();
		assertTrue(prefs.getBoolean("BATTERY_SAVER_MODE", false));
		assertEquals(R.drawable.checkbox_checked, imageOf(activity, R.id.checkbox_battery_saver_mode));
		assertEquals(BatteryStatusService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void seekBarsStoreAndShowTheirValues() {
		MainActivity activity = open();
		((SeekBar) activity.findViewById(R.id.sb_flashes_per_interval)).setProgress(9);
		((SeekBar) activity.findViewById(R.id.sb_flashing_speed)).setProgress(137);
		((SeekBar) activity.findViewById(R.id.sb_flashes_per_message)).setProgress(6);
		((SeekBar) activity.findViewById(R.id.sb_tv_battery_min_level)).setProgress(25);

		assertEquals(9, prefs.getInt("FLASHES_PER_INTERVAL", 0));
		assertEquals("9", textOf(activity, R.id.tv_flashes_per_interval_indicator));
		// Progress 137 is stored and shown as 130, so the speed is not kept as the raw progress;
		// the other three bars keep their values unchanged.
		assertEquals(130, prefs.getInt("FLASHING_SPEED", 0));
		assertEquals("130", textOf(activity, R.id.tv_flashing_speed_indicator));
		assertEquals(6, prefs.getInt("FLASHES_PER_MESSAGE", 0));
		assertEquals("6", textOf(activity, R.id.tv_flashes_per_message_indicator));
		assertEquals(25, prefs.getInt("MIN_BATTERY_LEVEL", 0));
		// Only the battery indicator adds a percent sign.
		assertEquals("25%", textOf(activity, R.id.tv_battery_min_level_indicator));
	}

	@Test
	public void flashTestsBlinkTheStoredCountsOffTheMainThread() throws Exception {
		// Granted in the system settings, not through the app's request.
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
		// Interval 2 and per message 1 give two and one torch on/off pairs; the low speed value
		// keeps each flash short.
		prefs.edit().putInt("FLASHES_PER_INTERVAL", 2).putInt("FLASHING_SPEED", 10).putInt("FLASHES_PER_MESSAGE", 1).commit();
		MainActivity activity = open();

		// The call test blinks FLASHES_PER_INTERVAL times: startPreview, two torch/off pairs,
		// stopPreview, release.
		activity.findViewById(R.id.tv_test_call).performClick();
		CameraLog.awaitFlashes();
		// awaitFlashes queues an empty task behind the flash on AsyncTask's serial executor, so
		// once it returns every earlier flash has finished.
		assertEquals(CameraLog.blinks(2), CameraLog.steps);

		CameraLog.steps.clear();
		long start = System.nanoTime();
		activity.findViewById(R.id.tv_test_messages).performClick();
		// The same bound is used both ways: the tap returns before it, while the finished flash
		// takes at least as long, so the flash ran on the executor and not inside the click.
		assertTrue("the tap waits for no flash", System.nanoTime() - start < 400_000_000L);
		CameraLog.awaitFlashes();
		assertTrue(System.nanoTime() - start >= 400_000_000L);
		assertEquals(CameraLog.blinks(1), CameraLog.steps);
	}

	@Test
	public void flashTestsAskForTheCameraFirst() throws Exception {
		// Also when a grant was stored once and has since been revoked in the system settings.
		prefs.edit().putBoolean("CAMERA_PERMISSION", true).commit();
		// Each test view gets a fresh activity, and both must request the camera before flashing.
		for (int test : new int[] { R.id.tv_test_call, R.id.tv_test_messages }) {
			MainActivity activity = open();
			activity.findViewById(test).performClick();
			assertEquals(Manifest.permission.CAMERA, lastRequest(activity).requestedPermissions[0]);
		}
		// Waiting on the executor proves no flash was queued by either tap, since the log is still
		// empty afterwards.
		CameraLog.awaitFlashes();
		assertTrue(CameraLog.steps.isEmpty());
	}

	@Test
	public void linksOpenTheirAddresses() {
		MainActivity activity = open();
		View moreFreeApps = activity.findViewById(R.id.tv_more_free_apps);
		ViewGroup column = (ViewGroup) moreFreeApps.getParent();
		// The three promo links are the children of the view group that follows the more-free-apps
		// label in its parent column; the fourth link is found by its id.
		ViewGroup promos = (ViewGroup) column.getChildAt(column.indexOfChild(moreFreeApps) + 1);
		View[] links = { promos.getChildAt(0), promos.getChildAt(1), promos.getChildAt(2), activity.findViewById(R.id.tv_facebook) };
		String[] addresses = { "https://play.google.com/store/apps/details?id=wowappz.andronizer",
				"https://play.google.com/store/apps/details?id=cx.makaveli.flashonmail",
				"https://play.google.com/store/apps/details?id=cx.makaveli.talkingcurrencyconverter",
				"https://www.facebook.com/ExamplePage" };
		for (int i = 0; i < links.length; i++) {
			links[i].performClick();
			// getNextStartedActivity takes each intent off the queue, so the loop sees them in
			// click order.
			Intent started = shadowOf(activity).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, started.getAction());
			assertEquals(addresses[i], started.getDataString());
		}
	}

	private static void pressBack(MainActivity activity) {
		// The down and up pair matches a real key press; the platform's default back handling acts
		// on the up event after a tracked down.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void backShowsTheRateDialogWhoseRateOpensTheStore() {
		MainActivity activity = open();
		pressBack(activity);
		// The first back shows the rate dialog and leaves the activity open.
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertFalse(activity.isFinishing());

		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The dialog button posts its click to the main looper, so idling it runs the handler
		// before the checks.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("https://play.google.com/store/apps/details?id=cx.makaveli.flashoncall",
				shadowOf(activity).getNextStartedActivity().getDataString());
		// Rating clears DISPLAY_RATEME_MESSAGE, so the dialog is not offered on a later back.
		assertFalse(prefs.getBoolean("DISPLAY_RATEME_MESSAGE", true));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void rateDialogCancelFinishesAndBackThenClosesWithoutIt() {
		MainActivity activity = open();
		pressBack(activity);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Cancel opens nothing but still clears the flag and finishes the activity.
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertFalse(prefs.getBoolean("DISPLAY_RATEME_MESSAGE", true));
		assertTrue(activity.isFinishing());

		MainActivity reopened = open();
		pressBack(reopened);
		// The latest dialog is still the earlier one, so the reopened activity showed none and
		// back finished it directly because DISPLAY_RATEME_MESSAGE is false.
		assertSame(dialog, ShadowAlertDialog.getLatestDialog());
		assertTrue(reopened.isFinishing());
	}
}
