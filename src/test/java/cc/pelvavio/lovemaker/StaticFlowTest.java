/*
 * Runs the static-template flow with Robolectric. Before each test, a template zip from the
 * backend files is unpacked under the static template directory as template t1. Each screen is
 * built from the intent the previous one started, and its result is fed back with receiveResult.
 * The helpers do the user's part: next takes the started intent, menu presses an option item, pick
 * chooses gallery items and returns the gallery's result, and row finds a view in a list row.
 * Photos and videos are added before the screens that read them are built.
 */
package cc.pelvavio.lovemaker;

import static cc.pelvavio.lovemaker.Backend.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.os.PowerManager;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;

import cc.pelvavio.ccplus.VideoInfo;
import cc.pelvavio.lovemaker.bean.LocalVideo;
import cc.pelvavio.lovemaker.bean.Picto;
import cc.pelvavio.lovemaker.main.MainActivity;
import cc.pelvavio.lovemaker.statictemplate.JoinActivity;
import cc.pelvavio.lovemaker.statictemplate.StaticCoverActivity;
import cc.pelvavio.lovemaker.statictemplate.StaticGalleryActivity;
import cc.pelvavio.lovemaker.statictemplate.StaticImageActivity;
import cc.pelvavio.lovemaker.statictemplate.StaticImageEditActivity;
import cc.pelvavio.lovemaker.statictemplate.StaticVideoEditActivity;
import cc.pelvavio.lovemaker.utils.StorageUtil;
import cc.pelvavio.lovemaker.utils.ZipUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class StaticFlowTest {

	private static final String TEMPLATE = "t1";

	@Rule
	public Backend backend = new Backend();

	@Before
	public void downloadedTemplate() throws Exception {
		MediaProvider.register();
		// as the square leaves a downloaded template
		StorageUtil.checkStaticTemplatePath(TEMPLATE);
		// A relative path, so the tests must run from the project root.
		ZipUtils.upZipFile(new File("stubs/backend/files/web/static/1.zip"), StorageUtil.STATICTEMPLATEDIR + TEMPLATE);
	}

	/**
	 * Calls onOptionsItemSelected directly with a fake item, so no menu has to be inflated; only
	 * the id has to match.
	 */
	private static void menu(Activity activity, int id) {
		MenuItem item = new RoboMenuItem(id);
		activity.onOptionsItemSelected(item);
	}

	/**
	 * Removes the intent it returns, so a second call for the same start gives null.
	 */
	private static Intent next(Activity activity) {
		return shadowOf(activity).getNextStartedActivity();
	}

	/** Picks the first count items of the gallery the intent opens, and returns its result. */
	private static Intent pick(Intent intent, int count) throws Exception {
		StaticGalleryActivity gallery = Robolectric.buildActivity(StaticGalleryActivity.class, intent).setup().get();
		final GridView grid = (GridView) gallery.findViewById(R.id.gridview);
		// await polls until the adapter exists and holds at least count items, since clicks before
		// that would hit missing positions.
		await(() -> grid.getAdapter() != null && grid.getAdapter().getCount() >= count);
		for (int i = 0; i < count; i++) {
			// Items 0 to count-1 are clicked in order, each with a freshly made item view.
			grid.performItemClick(grid.getAdapter().getView(i, null, grid), i, 0);
		}
		menu(gallery, R.id.action_ok);
		// The result code travels as the extra resultCode, so callers can pass code and data to
		// receiveResult from the one intent.
		return shadowOf(gallery).getResultIntent().putExtra("resultCode", shadowOf(gallery).getResultCode());
	}

	private static View row(RecyclerView list, int position, int id) {
		// A measure spec of 0 is unspecified; laying out at 480×2000 makes the RecyclerView bind
		// its rows so findViewByPosition can find them, and a row below 2000 px would give null.
		list.measure(0, 0);
		list.layout(0, 0, 480, 2000);
		return list.getLayoutManager().findViewByPosition(position).findViewById(id);
	}

	@Test
	public void templateIsFilledRenderedAndSavedWithItsCover() throws Exception {
		MediaProvider.photo(80, 80);
		MediaProvider.photo(80, 60);
		Intent open = new Intent().putExtra("template", TEMPLATE).putExtra("topic", "一起来拍");
		ActivityController<JoinActivity> join = Robolectric.buildActivity(JoinActivity.class, open).setup();
		// Creating before any slot is filled is refused with a toast and starts nothing.
		join.get().findViewById(R.id.btn_create).performClick();
		assertEquals("\u60a8\u8fd8\u6ca1\u6709\u5c06\u56fe\u7247\u586b\u5145\u5b8c\u6bd5,\u4e0d\u80fd\u751f\u6210\u54e6", ShadowToast.getTextOfLatestToast());

		join.get().findViewById(R.id.btn_image).performClick();
		Intent slots = next(join.get());
		assertEquals(StaticImageActivity.class.getName(), slots.getComponent().getClassName());
		StaticImageActivity image = Robolectric.buildActivity(StaticImageActivity.class, slots).setup().get();
		RecyclerView list = (RecyclerView) image.findViewById(R.id.recycler_static);
		// The add button of row 0 opens the gallery for that one slot, with allowType 1.
		row(list, 0, R.id.iv_add).performClick();
		Intent one = next(image);
		assertEquals(1, one.getIntExtra("allowType", 0));
		Intent picked = pick(one, 1);
		shadowOf(image).receiveResult(one, picked.getIntExtra("resultCode", 0), picked);
		// After one slot is filled, batch asks for the rest: position -1 and total 1, the one
		// empty slot of two.
		image.findViewById(R.id.btn_batch).performClick();
		Intent batch = next(image);
		assertEquals(-1, batch.getIntExtra("position", 0));
		assertEquals(1, batch.getIntExtra("total", 0));
		picked = pick(batch, 1);
		shadowOf(image).receiveResult(batch, picked.getIntExtra("resultCode", 0), picked);
		menu(image, R.id.action_ok);
		Intent filled = shadowOf(image).getResultIntent();
		ArrayList<Picto> list2 = filled.getParcelableArrayListExtra("list");
		// Both slots hold photos, type 0; a video pick gives type 1, as
		// videoOnlySlotShowsTheVideos shows.
		assertEquals(0, list2.get(0).type);
		assertEquals(0, list2.get(1).type);

		// The join screen is paused and resumed after the result, as Android does when returning
		// to a screen, so it works from the filled slots.
		shadowOf(join.get()).receiveResult(slots, 200, filled);
		join.pause().resume();
		join.get().findViewById(R.id.btn_create).performClick();
		// Rendering finishes off the main thread: up to 250 rounds of one await call and a 40 ms
		// sleep, about 10 s, ending as soon as a start is queued. peek leaves the intent for next
		// to take.
		for (int i = 0; i < 250 && shadowOf(join.get()).peekNextStartedActivity() == null; i++) {
			await(() -> true);
			Thread.sleep(40);
		}
		Intent cover = next(join.get());
		assertEquals(StaticCoverActivity.class.getName(), cover.getComponent().getClassName());
		// the screen, left for the cover, no longer keeps the display on
		join.pause().stop().destroy();
		// The wake lock is read by reflection, by its field name mWakeLock.
		assertFalse(((PowerManager.WakeLock) ReflectionHelpers.getField(join.get(), "mWakeLock")).isHeld());
		LocalVideo video = join.get().readLocalVideos().localVideos.get(0);
		// two image slots of the stand-in engine's 3 s each
		assertEquals(6000, new VideoInfo(new File(video.videoPath)).duration());

		StaticCoverActivity coverScreen = Robolectric.buildActivity(StaticCoverActivity.class, cover).setup().get();
		((EditText) coverScreen.findViewById(R.id.et_title)).setText("我的模板视频");
		// Saving leads to MainActivity and stores the typed title and a cover file on the first
		// local video.
		coverScreen.findViewById(R.id.btn_create).performClick();
		Intent main = next(coverScreen);
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		video = coverScreen.readLocalVideos().localVideos.get(0);
		assertEquals("我的模板视频", video.videoName);
		assertTrue(new File(video.videoCoverPath).exists());
	}

	@Test
	public void corruptTemplateIsDeletedAndTheUserTold() throws Exception {
		// Without template.json the template can't be read: the join screen finishes at once with
		// a toast and removes the whole template directory.
		new File(StorageUtil.STATICTEMPLATEDIR + TEMPLATE + "/template.json").delete();
		Intent open = new Intent().putExtra("template", TEMPLATE).putExtra("topic", "t");
		JoinActivity join = Robolectric.buildActivity(JoinActivity.class, open).setup().get();
		assertTrue(join.isFinishing());
		assertEquals("\u6a21\u677f\u5df2\u635f\u574f,\u8bf7\u91cd\u65b0\u4e0b\u8f7d\u6a21\u677f", ShadowToast.getTextOfLatestToast());
		assertFalse(new File(StorageUtil.STATICTEMPLATEDIR + TEMPLATE).exists());
	}

	@Test
	public void videoOnlySlotShowsTheVideos() throws Exception {
		MediaProvider.photo(80, 80);
		// Clicking the recorder's first content child adds a video beside the photo; with
		// allowType 2 the first item picked is that video, type 1.
		Activity recorder = Robolectric.buildActivity(com.qd.recorder.FFmpegRecorderActivity.class).setup().get();
		((android.view.ViewGroup) recorder.findViewById(android.R.id.content)).getChildAt(0).performClick();
		// The gallery is opened as a slot would open it, without the join screen.
		Intent open = new Intent().putExtra("total", 1).putExtra("position", 0).putExtra("allowType", 2);
		Intent result = pick(open, 1);
		Picto picked = result.getParcelableExtra("picto");
		assertEquals(1, picked.type);
	}

	@Test
	public void maskSwitcherWrapsAround() throws Exception {
		Picto picto = new Picto();
		picto.path = MediaProvider.photo(80, 80);
		picto.type = 0;
		ArrayList<String> masks = new ArrayList<String>();
		masks.add("mask1.png");
		masks.add("mask2.png");
		// The cast picks the Parcelable overload of putExtra.
		Intent intent = new Intent().putExtra("position", 0).putExtra("picto", (android.os.Parcelable) picto)
				.putStringArrayListExtra("masks", masks)
				.putExtra("templatePath", StorageUtil.STATICTEMPLATEDIR + TEMPLATE + "/");
		StaticImageEditActivity edit = Robolectric.buildActivity(StaticImageEditActivity.class, intent).setup().get();
		// With two masks and maskPosition starting at 0, one step back wraps to the last mask,
		// index 1.
		edit.findViewById(R.id.btn_last).performClick();
		menu(edit, R.id.action_ok);
		Picto result = shadowOf(edit).getResultIntent().getParcelableExtra("picto");
		assertEquals(1, result.maskPosition);
	}

	@Test
	public void videoSlotIsTrimmedWithinItsSeconds() throws Exception {
		Activity recorder = Robolectric.buildActivity(com.qd.recorder.FFmpegRecorderActivity.class).setup().get();
		((android.view.ViewGroup) recorder.findViewById(android.R.id.content)).getChildAt(0).performClick();
		Intent open = new Intent().putExtra("template", TEMPLATE).putExtra("topic", "t");
		JoinActivity join = Robolectric.buildActivity(JoinActivity.class, open).setup().get();
		join.findViewById(R.id.btn_image).performClick();
		Intent slots = next(join);
		ArrayList<Picto> list = slots.getParcelableArrayListExtra("list");
		// Slot 1 is given a picked video so that its row offers the trim screen.
		Intent video = new Intent().putExtra("total", 1).putExtra("position", 1).putExtra("allowType", 2);
		list.set(1, (Picto) pick(video, 1).getParcelableExtra("picto"));
		// Put back so the slots screen is built with the video in slot 1.
		slots.putParcelableArrayListExtra("list", list);
		ActivityController<StaticImageActivity> imageScreen = Robolectric.buildActivity(StaticImageActivity.class, slots).setup();
		StaticImageActivity image = imageScreen.get();
		RecyclerView rows = (RecyclerView) image.findViewById(R.id.recycler_static);
		row(rows, 1, R.id.btn_edit).performClick();
		Intent trim = next(image);
		// the slots' pictures stop loading with their screen
		imageScreen.pause().stop().destroy();
		assertTrue(((ExecutorService) ReflectionHelpers.getField(image, "threadPool")).isShutdown());
		assertEquals(StaticVideoEditActivity.class.getName(), trim.getComponent().getClassName());
		// the slot lasts 5 s: the strip shows 5 one-second cells across the screen
		assertEquals(5, trim.getIntExtra("maxTime", 0));
		StaticVideoEditActivity edit = Robolectric.buildActivity(StaticVideoEditActivity.class, trim).setup().get();
		menu(edit, R.id.action_ok);
		// 201 is the code the trim screen returns on confirm.
		assertEquals(201, shadowOf(edit).getResultCode());

		// a clip under a second has no strip: a handle dragged and let go keeps its whole length
		Picto blink = shadowOf(edit).getResultIntent().getParcelableExtra("picto");
		// 800 ms and 0.8 s describe the same clip, under one second.
		blink.duration = 800;
		blink.videoDuration = 0.8f;
		trim.putExtra("picto", (android.os.Parcelable) blink);
		edit = Robolectric.buildActivity(StaticVideoEditActivity.class, trim).setup().get();
		View handle = edit.findViewById(R.id.handle_right);
		// Right handle pressed at x 5, moved to 3 and released: a 2 px drag left, after which the
		// clip must still last 0.8 s within 0.01.
		handle.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 10, 0));
		handle.dispatchTouchEvent(MotionEvent.obtain(0, 5, MotionEvent.ACTION_MOVE, 3, 10, 0));
		handle.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 3, 10, 0));
		menu(edit, R.id.action_ok);
		assertEquals(0.8f, ((Picto) shadowOf(edit).getResultIntent().getParcelableExtra("picto")).videoDuration, 0.01);
	}
}
