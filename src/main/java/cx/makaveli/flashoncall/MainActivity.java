package cx.makaveli.flashoncall;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.startapp.android.publish.ads.splash.SplashConfig;
import com.startapp.android.publish.adsCommon.StartAppAd;
import com.startapp.android.publish.adsCommon.StartAppSDK;

public class MainActivity extends Activity {
	/**
	 * Static, so it is shared by every instance of the activity; it is non-null only while
	 * flashBlinkRunnable is running.
	 */
	private static Camera cam = null;
	private boolean isLightOn;
	private Parameters params;
	
	private ImageView checkboxNormalMode, checkboxVibrateMode, checkboxSilentMode, checkboxMessages, checkboxBatterySaverMode;
	private RelativeLayout footer, messageBox;

	private SharedPreferences prefs;
	private Editor prefsEditor;

	private int colorOn = Color.parseColor("#66CC66"), colorOff = Color.parseColor("#FF6666");

	private int flashCount, flashSleep;

	// Default values
	private final int DEFAULT_FLASHES_PER_INTERVAL = 5, DEFAULT_FLASHING_SPEED = 50, DEFAULT_FLASHES_PER_MESSAGE = 3;
	private TextView tvFlashesPerIntervalIndicator, tvFlashingSpeedIndicator, tvFlashesPerMessageIndicator, tvMinBatteryLevelIndicator, tvOnOffStatus, tvOnOffStatusIndicator, tvPermissionMessage;

	// Permission requests
	private final int PERMISSIONS_REQUEST_CAMERA = 100;
	private final int PERMISSIONS_REQUEST_SMS_RECEIVE = 200;
	private final int PERMISSIONS_READ_PHONE_STATE = 300;

	/**
	 * Check for camera permissions
	 */
	private void checkForCameraPermission() {
		// Nothing happens when this result equals PERMISSION_GRANTED.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
				// Show an explanation to the user *asynchronously* -- don't block
				// this thread waiting for the user's response! After the user
				// sees the explanation, try again to request the permission.
				
				messageBox.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						hidePermissionMessage();
						
						ActivityCompat.requestPermissions(MainActivity.this, new String[] { Manifest.permission.CAMERA }, PERMISSIONS_REQUEST_CAMERA);
					}
				});
				
				showPermissionMessage("Camera permission is required.");
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.CAMERA }, PERMISSIONS_REQUEST_CAMERA);

				// PERMISSIONS_REQUEST_CAMERA is an
				// app-defined int constant. The method callback is returned.
			}
		}
	}

	/**
	 * Check for read phone state permissions
	 */
	private void checkForReadPhoneStatePermission() {
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_PHONE_STATE)) {
				// Show an explanation to the user *asynchronously* -- don't block
				// this thread waiting for the user's response! After the user
				// sees the explanation, try again to request the permission.

				messageBox.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						hidePermissionMessage();

						ActivityCompat.requestPermissions(MainActivity.this, new String[] { Manifest.permission.READ_PHONE_STATE }, PERMISSIONS_READ_PHONE_STATE);
					}
				});

				showPermissionMessage("Phone permission is required.");
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.READ_PHONE_STATE }, PERMISSIONS_READ_PHONE_STATE);

				// PERMISSIONS_READ_PHONE_STATE is an
				// app-defined int constant. The method callback is returned.
			}
		}
	}

	/**
	 * Check for sms receive permissions
	 */
	private void checkForSMSReceivePermission() {
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECEIVE_SMS) != PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECEIVE_SMS)) {
				// Show an explanation to the user *asynchronously* -- don't block
				// this thread waiting for the user's response! After the user
				// sees the explanation, try again to request the permission.

				messageBox.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						hidePermissionMessage();

						ActivityCompat.requestPermissions(MainActivity.this, new String[] { Manifest.permission.RECEIVE_SMS }, PERMISSIONS_REQUEST_SMS_RECEIVE);
					}
				});

				showPermissionMessage("SMS permission is required.");
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.RECEIVE_SMS }, PERMISSIONS_REQUEST_SMS_RECEIVE);

				// PERMISSIONS_REQUEST_SMS_RECEIVE is an
				// app-defined int constant. The method callback is returned.
			}
		}
	}

	/**
	 * Flip flash state
	 */
	private void flipFlash() {
		// Needs cam and params from the current flashBlinkRunnable run; outside a run cam is null.
		// isLightOn is never reset when the camera opens, so it stays correct only because every
		// run makes an even number of flips.
		if (isLightOn) {
			params.setFlashMode(Parameters.FLASH_MODE_OFF);
			cam.setParameters(params);

			isLightOn = false;
		} else {
			params.setFlashMode(Parameters.FLASH_MODE_TORCH);
			cam.setParameters(params);

			isLightOn = true;
		}
	}

	/**
	 * Hide permission message
	 */
	private void hidePermissionMessage() {
		messageBox.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_down));
		// The slide-down animation is started before the view is set to GONE.
		messageBox.setVisibility(View.GONE);
	}
	
	private void initAds(Bundle savedInstanceState) {
		StartAppSDK.init(this, "YOUR_STARTAPP_APP_ID", true);

		SplashConfig splashConfig = new SplashConfig();
        splashConfig.setTheme(SplashConfig.Theme.USER_DEFINED);
        splashConfig.setCustomScreen(R.layout.splash_screen);

		StartAppAd.showSplash(this, savedInstanceState, splashConfig);
	}
	
	/**
	 * Initialize UI elements
	 */
	private void initializeComponents() {
		prefs = getSharedPreferences("OPTIONS", MODE_PRIVATE);
		// Both calls name the same file in the same mode, so prefs and prefsEditor share one
		// store. Every put through this editor is followed by apply or commit.
		prefsEditor = getSharedPreferences("OPTIONS", MODE_PRIVATE).edit();

		TextView tvEnableFlash = (TextView) findViewById(R.id.tv_enable_flash);
		
		TextView tvNormalMode = (TextView) findViewById(R.id.tv_normal_mode);
		TextView tvVibrateMode = (TextView) findViewById(R.id.tv_vibrate_mode);
		TextView tvSilentMode = (TextView) findViewById(R.id.tv_silent_mode);
		TextView tvBatterySaverMode = (TextView) findViewById(R.id.tv_battery_saver_mode);
		
		TextView tvFlashesPerInterval = (TextView) findViewById(R.id.tv_flashes_per_interval);
		TextView tvFlashingSpeed = (TextView) findViewById(R.id.tv_flashing_speed);

		TextView tvMessages = (TextView) findViewById(R.id.tv_messages);
		TextView tvFlashesPerMessage = (TextView) findViewById(R.id.tv_flashes_per_message);
		TextView tvBatteryMinLevel = (TextView) findViewById(R.id.tv_battery_min_level);

		TextView tvTestCall = (TextView) findViewById(R.id.tv_test_call);
		TextView tvTestMessages = (TextView) findViewById(R.id.tv_test_messages);
		
		TextView tvMoreFreeApps = (TextView) findViewById(R.id.tv_more_free_apps);
		TextView tvFacebook = (TextView) findViewById(R.id.tv_facebook);
		
		TextView tvMessageOk= (TextView) findViewById(R.id.tv_message_ok);
		
		tvFlashesPerIntervalIndicator = (TextView) findViewById(R.id.tv_flashes_per_interval_indicator);
		tvFlashingSpeedIndicator = (TextView) findViewById(R.id.tv_flashing_speed_indicator);
		tvFlashesPerMessageIndicator = (TextView) findViewById(R.id.tv_flashes_per_message_indicator);
		tvMinBatteryLevelIndicator = (TextView) findViewById(R.id.tv_battery_min_level_indicator);

		tvOnOffStatus = (TextView) findViewById(R.id.tv_on_off_status_text);
		tvOnOffStatusIndicator = (TextView) findViewById(R.id.tv_on_off_status_indicator);

		tvPermissionMessage = (TextView) findViewById(R.id.tv_message);
		
		// Set new font
		Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/232mkm.ttf");
		
		tvEnableFlash.setTypeface(typeface);
		
		tvNormalMode.setTypeface(typeface);
		tvVibrateMode.setTypeface(typeface);
		tvSilentMode.setTypeface(typeface);
		
		tvFlashesPerInterval.setTypeface(typeface);
		tvFlashesPerIntervalIndicator.setTypeface(typeface);
		tvFlashingSpeed.setTypeface(typeface);
		tvFlashingSpeedIndicator.setTypeface(typeface);
		
		tvMessages.setTypeface(typeface);
		tvFlashesPerMessage.setTypeface(typeface);
		tvFlashesPerMessageIndicator.setTypeface(typeface);
		
		tvOnOffStatus.setTypeface(typeface);
		tvOnOffStatusIndicator.setTypeface(typeface);
		
		tvTestCall.setTypeface(typeface);
		tvTestMessages.setTypeface(typeface);
		
		tvBatterySaverMode.setTypeface(typeface);
		tvBatteryMinLevel.setTypeface(typeface);
		tvMinBatteryLevelIndicator.setTypeface(typeface);
		
		tvMoreFreeApps.setTypeface(typeface);
		tvFacebook.setTypeface(typeface);
		
		tvPermissionMessage.setTypeface(typeface);
		tvMessageOk.setTypeface(typeface);
		
		// Checkboxes
		checkboxNormalMode = (ImageView) findViewById(R.id.checkbox_normal_mode);
		checkboxVibrateMode = (ImageView) findViewById(R.id.checkbox_vibrate_mode);
		checkboxSilentMode = (ImageView) findViewById(R.id.checkbox_silent_mode);
		checkboxMessages = (ImageView) findViewById(R.id.checkbox_messages);
		checkboxBatterySaverMode = (ImageView) findViewById(R.id.checkbox_battery_saver_mode);

		// Check checkboxes
		boolean isNormalMode = prefs.getBoolean("NORMAL_MODE", true);
		boolean isVibrateMode = prefs.getBoolean("VIBRATE_MODE", true);
		boolean isSilentMode = prefs.getBoolean("SILENT_MODE", true);
		boolean isMessagesMode = prefs.getBoolean("MESSAGES_MODE", true);
		boolean isBatterySaverMode = prefs.getBoolean("BATTERY_SAVER_MODE", true);

		if (isNormalMode) {
			checkboxNormalMode.setImageResource(R.drawable.checkbox_checked);
		} else {
			checkboxNormalMode.setImageResource(R.drawable.checkbox_unchecked);
		}

		if (isVibrateMode) {
			checkboxVibrateMode.setImageResource(R.drawable.checkbox_checked);
		} else {
			checkboxVibrateMode.setImageResource(R.drawable.checkbox_unchecked);
		}

		if (isSilentMode) {
			checkboxSilentMode.setImageResource(R.drawable.checkbox_checked);
		} else {
			checkboxSilentMode.setImageResource(R.drawable.checkbox_unchecked);
		}

		if (isMessagesMode) {
			checkboxMessages.setImageResource(R.drawable.checkbox_checked);
		} else {
			checkboxMessages.setImageResource(R.drawable.checkbox_unchecked);
		}
		
		// The battery service is started or stopped on every create to match the saved flag.
		// Starting a service that is already running does not create a second instance.
		if (isBatterySaverMode) {
			Intent intent = new Intent(this, BatteryStatusService.class);
			
			startService(intent);
			
			checkboxBatterySaverMode.setImageResource(R.drawable.checkbox_checked);
		} else {
			Intent intent = new Intent(this, BatteryStatusService.class);
			
			stopService(intent);
			
			checkboxBatterySaverMode.setImageResource(R.drawable.checkbox_unchecked);
		}

		// Seek bars
		SeekBar sbFlashesPerInterval = (SeekBar) findViewById(R.id.sb_flashes_per_interval);
		int savedFlashesPerInterval = prefs.getInt("FLASHES_PER_INTERVAL", DEFAULT_FLASHES_PER_INTERVAL);
		sbFlashesPerInterval.setProgress(savedFlashesPerInterval);
		tvFlashesPerIntervalIndicator.setText("" + savedFlashesPerInterval);

		// The listener is attached after setProgress, so restoring the saved value fires no
		// callback and does not write the preference back.
		sbFlashesPerInterval.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				prefsEditor.putInt("FLASHES_PER_INTERVAL", progress);
				// This bar uses apply, which writes in the background; the other bars use commit,
				// which writes before returning.
				prefsEditor.apply();

				tvFlashesPerIntervalIndicator.setText("" + progress);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});

		SeekBar sbFlashingSpeed = (SeekBar) findViewById(R.id.sb_flashing_speed);
		int savedFlashingSpeed = prefs.getInt("FLASHING_SPEED", DEFAULT_FLASHING_SPEED);
		sbFlashingSpeed.incrementProgressBy(10);
		sbFlashingSpeed.setProgress(savedFlashingSpeed);
		tvFlashingSpeedIndicator.setText("" + savedFlashingSpeed);

		sbFlashingSpeed.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Round down to a multiple of 10
				int newProgress = (progress / 10) * 10;

				prefsEditor.putInt("FLASHING_SPEED", newProgress);
				prefsEditor.commit();

				tvFlashingSpeedIndicator.setText("" + newProgress);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});

		SeekBar sbFlashesPerMessage = (SeekBar) findViewById(R.id.sb_flashes_per_message);
		int savedFlashesPerMessage = prefs.getInt("FLASHES_PER_MESSAGE", DEFAULT_FLASHES_PER_MESSAGE);
		sbFlashesPerMessage.setProgress(savedFlashesPerMessage);
		tvFlashesPerMessageIndicator.setText("" + savedFlashesPerMessage);

		sbFlashesPerMessage.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				prefsEditor.putInt("FLASHES_PER_MESSAGE", progress);
				prefsEditor.commit();

				tvFlashesPerMessageIndicator.setText("" + progress);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
		
		SeekBar sbBatteryMinLevel = (SeekBar) findViewById(R.id.sb_tv_battery_min_level);
		// The minimum battery level defaults to 15 and is shown with a percent sign.
		int savedBatteryMinLevel = prefs.getInt("MIN_BATTERY_LEVEL", 15);
		sbBatteryMinLevel.setProgress(savedBatteryMinLevel);
		tvMinBatteryLevelIndicator.setText(savedBatteryMinLevel + "%");

		sbBatteryMinLevel.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				prefsEditor.putInt("MIN_BATTERY_LEVEL", progress);
				prefsEditor.commit();

				tvMinBatteryLevelIndicator.setText(progress + "%");
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});

		/**
		 * Switch On/Off button
		 */
		footer = (RelativeLayout) findViewById(R.id.layout_footer);

		// ON_OFF_STATUS defaults to false, so the first launch shows colorOff with the
		// tap-to-turn-on text.
		boolean onOffStatus = prefs.getBoolean("ON_OFF_STATUS", false);

		if (onOffStatus) {
			footer.setBackgroundColor(colorOn);
			tvOnOffStatus.setText(getResources().getString(R.string.tap_to_turn_off));
			tvOnOffStatusIndicator.setText(getResources().getString(R.string.on));
		} else {
			footer.setBackgroundColor(colorOff);
			tvOnOffStatus.setText(getResources().getString(R.string.tap_to_turn_on));
			tvOnOffStatusIndicator.setText(getResources().getString(R.string.off));
		}

		// Permission dialog
		messageBox = (RelativeLayout) findViewById(R.id.layout_message);
	}

	/**
	 * Make flash test with users preferences
	 */
	private void makeCallFlashTest() {
		// The call test uses both stored bar values: flashes per interval, and flashing speed as
		// ms per half cycle.
		flashCount = prefs.getInt("FLASHES_PER_INTERVAL", DEFAULT_FLASHES_PER_INTERVAL);
		flashSleep = prefs.getInt("FLASHING_SPEED", DEFAULT_FLASHING_SPEED);

		AsyncTask.SERIAL_EXECUTOR.execute(flashBlinkRunnable);
	}

	/**
	 * Make messages flash test
	 */
	private void makeMessageFlashTest() {
		flashCount = prefs.getInt("FLASHES_PER_MESSAGE", DEFAULT_FLASHES_PER_MESSAGE);
		// The message test uses a fixed 200 ms rather than the speed setting: the default 3
		// flashes take about 1200 ms.
		flashSleep = 200;

		AsyncTask.SERIAL_EXECUTOR.execute(flashBlinkRunnable);
	}

	/**
	 * Set OnOff Status
	 */
	private void makeTurnOnOff() {
		// Reads the old value, stores its negation, then updates the UI from the old value: old
		// true means now off, so the footer gets colorOff.
		boolean onOffStatus = prefs.getBoolean("ON_OFF_STATUS", false);

		prefsEditor.putBoolean("ON_OFF_STATUS", !onOffStatus);
		prefsEditor.commit();

		if (onOffStatus) {
			footer.setBackgroundColor(colorOff);
			tvOnOffStatus.setText(getResources().getString(R.string.tap_to_turn_on));
			tvOnOffStatusIndicator.setText(getResources().getString(R.string.off));
		} else {
			footer.setBackgroundColor(colorOn);
			tvOnOffStatus.setText(getResources().getString(R.string.tap_to_turn_off));
			tvOnOffStatusIndicator.setText(getResources().getString(R.string.on));
		}
		
		// An ad is shown on every toggle, after the new state is committed.
		StartAppAd.showAd(this); 
	}

	/**
	 * Check if we need to ask for permissions
	 */
	private boolean shouldAskPermission() {
		// Runtime permission requests apply only above LOLLIPOP_MR1 (API 22). On older releases
		// permissions are granted at install, so actions run directly.
		return (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1);
	}

	/**
	 * Show permission message
	 */
	private void showPermissionMessage(String message) {
		// The text is set before the box slides up, so the old message is never shown.
		tvPermissionMessage.setText(message);
		messageBox.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_up));
		messageBox.setVisibility(View.VISIBLE);
	}

	/**
	 * Test call flash
	 */
	public void callFlashTest(View v) {
		if (shouldAskPermission()) {
			// The permission itself is checked, as it may be granted or revoked in the system
			// settings too.
			boolean isPermissionGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;

			if (!isPermissionGranted) {
				checkForCameraPermission();
			} else {
				makeCallFlashTest();
			}
		} else {
			makeCallFlashTest();
		}
	}
	
	/*
	 * Start Andronizer Market activity
	 */
	public void downloadAndronizer(View v) {
		Intent goToMarket = new Intent();

		goToMarket.setAction(Intent.ACTION_VIEW);
		goToMarket.addCategory(Intent.CATEGORY_BROWSABLE);
		goToMarket.setData(Uri.parse("https://play.google.com/store/apps/details?id=wowappz.andronizer"));
		startActivity(goToMarket);
	}

	/*
	 * Start FlashOnMail Market activity
	 */
	public void downloadFlashOnMail(View v) {
		Intent goToMarket = new Intent();

		goToMarket.setAction(Intent.ACTION_VIEW);
		goToMarket.addCategory(Intent.CATEGORY_BROWSABLE);
		goToMarket.setData(Uri.parse("https://play.google.com/store/apps/details?id=cx.makaveli.flashonmail"));
		startActivity(goToMarket);
	}

	/*
	 * Start Talking Currency Converter Market activity
	 */
	public void downloadTalkingCurrencyConverter(View v) {
		Intent goToMarket = new Intent();

		goToMarket.setAction(Intent.ACTION_VIEW);
		goToMarket.addCategory(Intent.CATEGORY_BROWSABLE);
		goToMarket.setData(Uri.parse("https://play.google.com/store/apps/details?id=cx.makaveli.talkingcurrencyconverter"));
		startActivity(goToMarket);
	}

	/**
	 * Test messages flash
	 */
	public void messagesFlashTest(View v) {
		if (shouldAskPermission()) {
			boolean isPermissionGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;

			if (!isPermissionGranted) {
				checkForCameraPermission();
			} else {
				makeMessageFlashTest();
			}
		} else {
			makeMessageFlashTest();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		initAds(savedInstanceState);

		setContentView(R.layout.activity_main);

		// Runs after setContentView because every findViewById here needs the inflated layout.
		initializeComponents();
	}

	/**
	 * Intercept hardware back button to display a message
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)  {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Both buttons clear the flag and finish, so the dialog appears at most once.
			// Dismissing it without a button leaves the flag set, and it returns on the next back
			// press.
			boolean displayRateMeMessage = prefs.getBoolean("DISPLAY_RATEME_MESSAGE", true);

			if (displayRateMeMessage) {
				// Show dialog message and close the application
				AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);

				builder.setTitle(R.string.rate_dialog_title);
				builder.setIcon(R.drawable.star);
	            builder.setMessage(R.string.rate_dialog_message);

	            builder.setPositiveButton(R.string.rate_dialog_button, new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int which) {
	                	// rate and closing the application
	                	Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=cx.makaveli.flashoncall"));
	                	startActivity(i);

						prefsEditor.putBoolean("DISPLAY_RATEME_MESSAGE", false);
						prefsEditor.commit();
	                    // closing the application
	                    finish();
	                }
	            });

	            builder.setNegativeButton(R.string.rate_dialog_cancel, new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int which) {
	                    dialog.cancel();

	    				prefsEditor.putBoolean("DISPLAY_RATEME_MESSAGE", false);
	    				prefsEditor.commit();

	                    // closing the application without rating
	                    finish();
	                }
	            });

	            builder.show();

	            // Consumes the back key, so the activity stays open until a dialog button finishes
	            // it.
	            return true;
	        }
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Callback received when a permissions request has been completed.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case PERMISSIONS_REQUEST_CAMERA: {
				// grantResults can be empty if the request is interrupted. Only index 0 is checked
				// because each request asks for a single permission.
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					// Permission was granted!
					Toast.makeText(this, "Camera permission was granted!", Toast.LENGTH_LONG).show();

					prefsEditor.putBoolean("CAMERA_PERMISSION", true);
					prefsEditor.commit();
				} else {
					// Permission denied!
					Toast.makeText(this, "Camera permission denied!", Toast.LENGTH_LONG).show();
				}
				
				break;
			}
			case PERMISSIONS_REQUEST_SMS_RECEIVE: {
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					// Permission was granted!
					Toast.makeText(this, "SMS permission was granted!", Toast.LENGTH_LONG).show();

					prefsEditor.putBoolean("SMS_RECEIVE_PERMISSION", true);
					prefsEditor.commit();
				} else {
					// Permission denied!
					Toast.makeText(this, "SMS permission denied!", Toast.LENGTH_LONG).show();
				}
				
				break;
			}
			case PERMISSIONS_READ_PHONE_STATE: {
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					// Permission was granted!
					Toast.makeText(this, "Phone permission was granted!", Toast.LENGTH_LONG).show();

					prefsEditor.putBoolean("READ_PHONE_STATE_PERMISSION", true);
					prefsEditor.commit();
				} else {
					// Permission denied!
					Toast.makeText(this, "Phone permission denied!", Toast.LENGTH_LONG).show();
				}
				
				break;
			}
		}
	}

	/*
	 * Open Facebook page activity
	 */
	public void openFacebookPage(View v) {
		Intent goToFacebookPage = new Intent();

		goToFacebookPage.setAction(Intent.ACTION_VIEW);
		goToFacebookPage.addCategory(Intent.CATEGORY_BROWSABLE);
		goToFacebookPage.setData(Uri.parse("https://www.facebook.com/ExamplePage"));
		startActivity(goToFacebookPage);
	}

	/**
	 * Battery saver mode
	 * 
	 * Toggle the battery status service
	 */
	public void setBatterySaverMode(View v) {
		// Same toggle pattern as the mode setters: store the negation, then start the service and
		// check the box only if the old value was false.
		boolean isBatterySaverMode = prefs.getBoolean("BATTERY_SAVER_MODE", true);

		prefsEditor.putBoolean("BATTERY_SAVER_MODE", !isBatterySaverMode);
		prefsEditor.commit();

		if (!isBatterySaverMode) {
			Intent intent = new Intent(this, BatteryStatusService.class);

			startService(intent);

			checkboxBatterySaverMode.setImageResource(R.drawable.checkbox_checked);
		} else {
			Intent intent = new Intent(this, BatteryStatusService.class);

			stopService(intent);

			checkboxBatterySaverMode.setImageResource(R.drawable.checkbox_unchecked);
		}
	}

	/**
	 * Flash on messages
	 */
	public void setMessagesMode(View v) {
		boolean isMessagesMode = prefs.getBoolean("MESSAGES_MODE", true);

		prefsEditor.putBoolean("MESSAGES_MODE", !isMessagesMode);
		prefsEditor.commit();

		if (!isMessagesMode) {
			checkboxMessages.setImageResource(R.drawable.checkbox_checked);
		} else {
			checkboxMessages.setImageResource(R.drawable.checkbox_unchecked);
		}
	}

	/**
	 * Set normal flash mode while calling
	 */
	public void setNormalMode(View v) {
		boolean isNormalMode = prefs.getBoolean("NORMAL_MODE", true);

		prefsEditor.putBoolean("NORMAL_MODE", !isNormalMode);
		prefsEditor.commit();

		// Update checkboxes
		if (!isNormalMode) {
			checkboxNormalMode.setImageResource(R.drawable.checkbox_checked);
		} else {
			checkboxNormalMode.setImageResource(R.drawable.checkbox_unchecked);
		}
	}

	/**
	 * Set silent flash mode while calling
	 */
	public void setSilentMode(View v) {
		boolean isSilentMode = prefs.getBoolean("SILENT_MODE", true);

		prefsEditor.putBoolean("SILENT_MODE", !isSilentMode);
		prefsEditor.commit();

		// Update checkboxes
		if (!isSilentMode) {
			checkboxSilentMode.setImageResource(R.drawable.checkbox_checked);
		} else {
			checkboxSilentMode.setImageResource(R.drawable.checkbox_unchecked);
		}
	}

	/**
	 * Set vibrate flash mode while calling
	 */
	public void setVibrateMode(View v) {
		boolean isVibrateMode = prefs.getBoolean("VIBRATE_MODE", true);

		prefsEditor.putBoolean("VIBRATE_MODE", !isVibrateMode);
		prefsEditor.commit();

		// Update checkboxes
		if (!isVibrateMode) {
			checkboxVibrateMode.setImageResource(R.drawable.checkbox_checked);
		} else {
			checkboxVibrateMode.setImageResource(R.drawable.checkbox_unchecked);
		}
	}

	/**
	 * Set ON/OFF
	 */
	public void turnOnOff(View v) {
		if (shouldAskPermission()) {
			boolean isCameraPermissionGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
			boolean isSMSReceivePermissionGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.RECEIVE_SMS) == PackageManager.PERMISSION_GRANTED;
			boolean isReadPhoneStatePermissionGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;

			// One permission is handled per tap, in the order camera, SMS, phone. The switch flips
			// only once all three are granted.
			if (!isCameraPermissionGranted) {
				checkForCameraPermission();
			} else if (!isSMSReceivePermissionGranted) {
				checkForSMSReceivePermission();
			} else if (!isReadPhoneStatePermissionGranted) {
				checkForReadPhoneStatePermission();
			} else {
				makeTurnOnOff();
			}
		} else {
			makeTurnOnOff();
		}
	}
	
	/**
	 * Both callers hand it to AsyncTask's serial executor, so the screen stays responsive and
	 * tests run one after another. Each run opens the camera, flashes, then stops the preview
	 * and releases it, leaving cam null again. Total time is about 2 × flashCount × flashSleep ms:
	 * the defaults of 5 and 50 give 500 ms.
	 */
	Runnable flashBlinkRunnable = new Runnable() {
		@Override
		public void run() {
			try {
				cam = Camera.open();
			} catch (RuntimeException e) {
				// Another app, or another flash of this app, holds the camera: no test flash.
				return;
			}
			// Null on a device without a back-facing camera.
			if (cam == null) {
				return;
			}
			params = cam.getParameters();
			cam.startPreview();

			// Each pass flips twice, so the light and isLightOn end where they started. A
			// flashCount of 0 skips the loop, but the camera is still opened and released.
			for (int i = 0; i < flashCount; i++) {
				flipFlash();

				try {
					Thread.sleep(flashSleep);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				flipFlash();

				try {
					Thread.sleep(flashSleep);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			// The preview is stopped before release, and cam is nulled so nothing else uses the
			// released camera.
			cam.stopPreview();
			cam.release();
			cam = null;
		}
	};
}
