/*
 * Walks the app from its launcher screen through each screen it opens by itself, with a StubServer
 * serving its requests. start loops: show builds and pictures each screen, then the looper is
 * advanced while the test polls for the next activity started. The walk ends at the first screen
 * that starts none in time. Nothing is asserted; the printed classes and the PNG files are the
 * output.
 */
package cc.pelvavio.lovemaker;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import cc.pelvavio.backend.StubServer;
import cn.niven.web4app.Request;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as a device would, with Robolectric as the host: launches the manifest's
 * launcher screen with the stand-in backend running, runs the main looper, swipes through the first-launch guide, and for each
 * screen reached prints its class and writes a picture of it to target/screens/.
 * Run: mvn test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

	@Test
	public void start() throws Exception {
		// Port 0 takes any free port, so the address is known only through url().
		StubServer backend = new StubServer(0);
		backend.start();
		// The app finds the server through these properties, so they are set before the first
		// screen is built.
		System.setProperty(Request.SERVER_PROPERTY, backend.url());
		System.setProperty("webbridge.base", backend.url() + "/files/web");
		// A main/launcher intent limited to this package resolves to whichever activity the
		// manifest marks as launcher.
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.resolveActivity(launch, 0);
		Activity screen = show(launch.setClassName(launcher.activityInfo.packageName,
				launcher.activityInfo.name));
		while (screen != null) {
			Intent next = null;
			// Each pass sleeps 50 ms and advances the looper 100 ms, so at 100 passes a screen
			// gets about 5 s of real time and 10 s of looper time to start the next one.
			for (int i = 0; i < 100 && next == null; i++) {
				Thread.sleep(50);
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
				if (screen instanceof GuideActivity) {
					View image = screen.findViewById(R.id.iv_guide);
					image.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 400, 100, 0));
					image.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 100, 100, 0));
				}
				// getNextStartedActivity removes the intent it returns, so each start is handled
				// once.
				next = shadowOf(screen).getNextStartedActivity();
			}
			screen = next == null ? null : show(next);
		}
	}

	/**
	 * Builds the activity named by the intent's component and idles the looper 500 ms. It then
	 * lays the window out at 480×800 to match the bitmap, draws it and writes
	 * target/screens/<simple class name>.png, so a class visited twice overwrites its earlier
	 * file.
	 */
	private static Activity show(Intent intent) throws Exception {
		@SuppressWarnings("unchecked")
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(
				intent.getComponent().getClassName());
		Activity activity = Robolectric.buildActivity(type, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		View root = activity.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File dir = new File("target/screens");
		dir.mkdirs();
		File png = new File(dir, type.getSimpleName() + ".png");
		FileOutputStream out = new FileOutputStream(png);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("screen: " + type.getName() + " -> " + png);
		return activity;
	}
}
