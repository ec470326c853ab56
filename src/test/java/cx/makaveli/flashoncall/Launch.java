/*
 * Finds the app's launcher activity the way the system does, by resolving a MAIN/LAUNCHER intent
 * through the PackageManager, then takes it through create, start and resume and draws its window
 * into a PNG file. Native graphics mode is needed for the drawing to produce real pixels, and the
 * fixed screen qualifiers give the window a known size.
 */
package cx.makaveli.flashoncall;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app as Android does: the manifest's launcher activity, found through the
 * PackageManager, is created, started and resumed, and its screen is written to target/screen.png.
 * Run it with: mvn -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w412dp-h915dp")
public class Launch {
	@Test
	public void start() throws Exception {
		// setPackage limits resolution to this app's own manifest, so the match is this app's
		// launcher entry and not another installed app's.
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		// resolveActivity gives null when nothing matches, so a manifest without a launcher
		// activity fails on the next line.
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launcher, 0);
		Class<? extends Activity> activityClass = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
		// setup() runs create, start, resume and makes the activity visible, so the decor view is
		// laid out and has a width and height before it is measured below.
		Activity activity = Robolectric.buildActivity(activityClass, launcher).setup().get();

		View screen = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// The relative path resolves against the working directory, the project root under Maven,
		// so target must already exist there.
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Started " + info.activityInfo.name + "; its screen is in target/screen.png");
	}
}
