package cx.makaveli.flashoncall;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.provider.Telephony;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

public class NLService extends NotificationListenerService {
    int postCount = 0;
    String lastPackage;
    Runnable flashTask = new Runnable() {
        @Override
        public void run() {
            // Another app, or another flash of this app, holds the camera (an exception), or the
            // device has no back-facing camera (null): no flash this time.
            try {camera = Camera.open();}
            catch (RuntimeException e) {return;}
            if (camera == null) return;
            // These parameters must be read before toggleFlash, which reuses them for every
            // change.
            cameraParams = camera.getParameters();
            camera.startPreview();
            // Each pass toggles twice, so flashOn ends where it began and the next run starts by
            // turning the torch on.
            for (int i = 0; i < flashCount; i ++) {
                toggleFlash();
                try {Thread.sleep(flashDelay);}
                catch (InterruptedException e) {e.printStackTrace();}
                toggleFlash();
                try {Thread.sleep(flashDelay);}
                catch (InterruptedException e) {e.printStackTrace();}
            }
            // Releasing lets the next run or another app open the camera again.
            camera.stopPreview(); camera.release(); camera = null;
        }
    };
    private int flashCount, flashDelay;
    private static Camera camera;
    private Camera.Parameters cameraParams;
    private boolean flashOn;

    private void toggleFlash() {
        if (flashOn) {
            cameraParams.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            camera.setParameters(cameraParams);
            flashOn = false;}
        else {
            cameraParams.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            camera.setParameters(cameraParams);
            flashOn = true;}
    }

    private String getDefaultSmsPackage() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) // KITKAT = 4.4
            return Telephony.Sms.getDefaultSmsPackage(this);

        else {
            String smsApplication = Settings.Secure.getString(getContentResolver(), "sms_default_application");
            PackageManager manager = getApplicationContext().getPackageManager();
            // Before KitKat, the package name comes from resolving the launch activity of the
            // stored default app. With no stored app, or one without a launch activity, there is
            // no default SMS package.
            Intent intent = smsApplication == null ? null : manager.getLaunchIntentForPackage(smsApplication);
            if (intent == null)
                return null;
            ResolveInfo resolveInfo = manager.resolveActivity(intent, 0);

            return resolveInfo.activityInfo.packageName;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onNotificationPosted(StatusBarNotification statusBarNotification) {

        String packageName = statusBarNotification.getPackageName();

        // Only every other post is handled, so the same notification doesn't get processed again and again
        if (packageName.equals(getDefaultSmsPackage()) || packageName.equals("ru.mail.mailapp") || packageName.equals("com.google.android.gm")) {
            // A post from another app than the last one starts the count again, so that a
            // distinct notification is never skipped.
            if (!packageName.equals(lastPackage)) {
                lastPackage = packageName;
                postCount = 0;
            }
            postCount = postCount + 1;
            if (postCount >= 2) {
                postCount = 0;
                return;
            } else {
                SharedPreferences prefs = getSharedPreferences("OPTIONS", MODE_PRIVATE);

                // Flashing stays off until ON_OFF_STATUS has been saved as true.
                boolean onOffStatus = prefs.getBoolean("ON_OFF_STATUS", false);
                boolean messagesMode = prefs.getBoolean("MESSAGES_MODE", true);

                if (onOffStatus && messagesMode) {
                    flashCount = prefs.getInt("FLASHES_PER_MESSAGE", 3);
                    flashDelay = prefs.getInt("FLASHING_SPEED", 50);
                    // This runs on AsyncTask's serial executor, so the service's main thread
                    // doesn't wait the whole sequence. With the defaults of 3 flashes at 50 ms,
                    // that is 3 × 2 × 50 = 300 ms.
                    AsyncTask.SERIAL_EXECUTOR.execute(flashTask);
                }
            }
        }
    }

    @Override
    public void onNotificationRemoved (StatusBarNotification statusBarNotification) {}
}
