package cx.makaveli.flashoncall;

import android.hardware.Camera;
import android.os.AsyncTask;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.FutureTask;

/**
 * Camera shadow that writes down what the app does with the camera light, in order.
 */
@Implements(Camera.class)
public class CameraLog extends ShadowCamera {
	static final List<String> steps = Collections.synchronizedList(new ArrayList<>());
	/** Camera.open() fails, as while another app holds the camera. */
	static volatile boolean busy;
	/** Camera.open() gives null, as on a device without a back-facing camera. */
	static volatile boolean noBackCamera;

	/** What one blink sequence of the given count writes down. */
	static List<String> blinks(int count) {
		List<String> expected = new ArrayList<>();
		expected.add("startPreview");
		for (int i = 0; i < count; i++) {
			expected.add(Camera.Parameters.FLASH_MODE_TORCH);
			expected.add(Camera.Parameters.FLASH_MODE_OFF);
		}
		expected.add("stopPreview");
		expected.add("release");
		return expected;
	}

	/** Waits until the flashes handed to AsyncTask's serial executor have run. */
	static void awaitFlashes() throws Exception {
		FutureTask<Void> done = new FutureTask<>(() -> null);
		AsyncTask.SERIAL_EXECUTOR.execute(done);
		done.get();
	}

	@Implementation
	protected static Camera open() {
		if (busy) {
			throw new RuntimeException("Fail to connect to camera service");
		}
		return noBackCamera ? null : ShadowCamera.open();
	}

	@Implementation
	protected void setParameters(Camera.Parameters params) {
		steps.add(params.getFlashMode());
		super.setParameters(params);
	}

	@Implementation
	protected void startPreview() {
		steps.add("startPreview");
		super.startPreview();
	}

	@Implementation
	protected void stopPreview() {
		steps.add("stopPreview");
		super.stopPreview();
	}

	/** Camera.finalize() releases again when the garbage collector runs; only the first release counts. */
	@Implementation
	protected void release() {
		if (!isReleased()) {
			steps.add("release");
		}
		super.release();
	}
}
