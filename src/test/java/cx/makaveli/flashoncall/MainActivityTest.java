package cx.makaveli.flashoncall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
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
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraLog.class)
public class MainActivityTest {
	private Application app;
	private SharedPreferences prefs;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		prefs = app.getSharedPreferences("OPTIONS", 0);
		CameraLog.steps.clear();
	}

	private MainActivity open() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	private static int imageOf(MainActivity activity, int id) {
		return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private static String textOf(MainActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static int footerColor(MainActivity activity) {
		return ((ColorDrawable) activity.findViewById(R.id.layout_footer).getBackground()).getColor();
	}

	private static Intent nextService(boolean started) {
		ShadowApplication shadowApp = shadowOf(RuntimeEnvironment.getApplication());
		return started ? shadowApp.getNextStartedService() : shadowApp.getNextStoppedService();
	}

	@Test
	public void screenShowsSavedSettingsAndStartsBatteryService() {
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
		assertEquals(View.GONE, activity.findViewById(R.id.layout_message).getVisibility());
		assertEquals(BatteryStatusService.class.getName(), nextService(true).getComponent().getClassName());
	}

	@Test
	public void batterySaverOffStopsTheServiceOnOpen() {
		prefs.edit().putBoolean("BATTERY_SAVER_MODE", false).commit();
		MainActivity activity = open();

		assertEquals(R.drawable.checkbox_unchecked, imageOf(activity, R.id.checkbox_battery_saver_mode));
		assertNull(nextService(true));
		assertEquals(BatteryStatusService.class.getName(), nextService(false).getComponent().getClassName());
		assertEquals(Color.parseColor("#FF6666"), footerColor(activity));
		assertEquals("Tap to turn on", textOf(activity, R.id.tv_on_off_status_text));
	}
}
