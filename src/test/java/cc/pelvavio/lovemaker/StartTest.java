/*
 * Checks where the splash screen sends the user and how the first-launch guide pages. Each test
 * builds HomeActivity or GuideActivity with Robolectric, then drives the main looper through
 * splashHandsOver or sends touches directly. The class of the next started activity shows which
 * branch was taken. Tests that need a later launch call Preference.pref.setFirst(false) before
 * building the splash; the first test relies on a fresh first launch being the default.
 */
package cc.pelvavio.lovemaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import cc.pelvavio.lovemaker.bean.Property;
import cc.pelvavio.lovemaker.create.SquareActivity;
import cc.pelvavio.lovemaker.preference.Preference;
import cc.pelvavio.lovemaker.utils.GsonUtil;
import cc.pelvavio.lovemaker.utils.StorageUtil;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	/** Runs the main looper until the splash starts its next screen. */
	static Intent splashHandsOver(Activity splash) throws InterruptedException {
		// At most 100 rounds of a 50 ms sleep plus 100 ms of looper time, about 5 s of real time;
		// null if the splash started nothing by then.
		for (int i = 0; i < 100; i++) {
			// The real sleep gives work off the main thread time to run, since idleFor only
			// advances the main looper.
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Intent next = shadowOf(splash).getNextStartedActivity();
			if (next != null) {
				return next;
			}
		}
		return null;
	}

	@Test
	public void firstLaunchGoesFromSplashToGuide() throws Exception {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		Intent next = splashHandsOver(home);
		assertEquals(GuideActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(home.isFinishing());
		// the bundled templates and music are installed on the way
		Property p = GsonUtil.getObj(StorageUtil.readProperty(), Property.class);
		assertTrue(new File(StorageUtil.TEMPLATEDIR + p.templateList.get(0).templatePath).isFile());
		assertTrue(new File(StorageUtil.MUSICDIR + p.musicList.get(0).musicPath).isFile());
	}

	@Test
	public void laterLaunchGoesFromSplashToSquare() throws Exception {
		// Set before the splash is built, because the splash reads it when choosing its next
		// screen.
		Preference.pref.setFirst(false);
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		Intent next = splashHandsOver(home);
		assertEquals(SquareActivity.class.getName(), next.getComponent().getClassName());
	}

	/**
	 * A DOWN and an UP at y 100 with no MOVE between them, so the whole horizontal distance
	 * arrives at once; fromX above toX is a leftward swipe.
	 */
	private static void swipe(View view, float fromX, float toX) {
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, 100, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, toX, 100, 0));
	}

	@Test
	public void guideSwipesThroughThreeImagesToTheSquare() {
		GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
		assertTrue("the guide shows once", !Preference.pref.getFirst());
		View image = guide.findViewById(R.id.iv_guide);
		// Left, right, left, left: image 1 to 2, back to 1, then to 2 and 3 with nothing started;
		// the next left swipe, from image 3, starts the square.
		swipe(image, 400, 100);
		swipe(image, 100, 400);
		swipe(image, 400, 100);
		swipe(image, 400, 100);
		assertNull("two left swipes after one back reach the third image", shadowOf(guide).getNextStartedActivity());
		swipe(image, 400, 100);
		Intent next = shadowOf(guide).getNextStartedActivity();
		assertEquals(SquareActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(guide.isFinishing());
	}

	@Test
	public void missingBundledFileIsCopiedAgain() throws Exception {
		// Bundled files are installed directly so that one can be deleted before the splash runs.
		StorageUtil.copyTemplate(RuntimeEnvironment.getApplication());
		Property p = GsonUtil.getObj(StorageUtil.readProperty(), Property.class);
		File music = new File(StorageUtil.MUSICDIR + p.musicList.get(0).musicPath);
		assertTrue(music.delete());
		// A later launch, so the file comes back even when the guide branch is not taken.
		Preference.pref.setFirst(false);
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		splashHandsOver(home);
		assertTrue(music.exists());
	}
}
