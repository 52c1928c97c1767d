/*
 * Drives the main screen under Robolectric: its tab bars, the create button's draft prompt, local
 * videos being listed and played, and the upload flow when it succeeds, repeats and fails.
 * fragmentView finds a fragment's view either at top level or inside the studio fragment.
 * saveLocalVideo writes a small file and appends its record to the list the activity stores. Tests
 * that need a server point the "upload.server" system property at one and clear it in a finally
 * block, because system properties outlive a single test.
 */
package cc.pelvavio.lovemaker;

import static cc.pelvavio.lovemaker.Backend.await;
import static cc.pelvavio.lovemaker.Backend.dialogView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.ToggleButton;

import cc.pelvavio.lovemaker.bean.Draft;
import cc.pelvavio.lovemaker.bean.LocalVideo;
import cc.pelvavio.lovemaker.bean.LocalVideos;
import cc.pelvavio.lovemaker.bean.Picto;
import cc.pelvavio.lovemaker.bean.TaskInfo;
import cc.pelvavio.lovemaker.create.GalleryActivity;
import cc.pelvavio.lovemaker.create.NewPreviewActivity;
import cc.pelvavio.lovemaker.database.DaoImpl;
import cc.pelvavio.lovemaker.main.MainActivity;
import cc.pelvavio.lovemaker.preference.Preference;
import cc.pelvavio.lovemaker.upload.UploadActivity;
import cc.pelvavio.lovemaker.video.LocalDetailActivity;
import cc.pelvavio.lovemaker.widget.LocalPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

	/**
	 * The rule supplies the server whose URL the successful upload test hands to the app.
	 */
	@Rule
	public Backend backend = new Backend();

	/**
	 * Looks the id up in the activity's fragment manager first, then in the studio fragment's
	 * child manager; an id found in neither makes the final call throw a NullPointerException.
	 */
	private static View fragmentView(MainActivity main, int id) {
		Fragment fragment = main.getSupportFragmentManager().findFragmentById(id);
		if (fragment == null) {
			// the studio's sub-tabs are the studio fragment's own
			fragment = main.getSupportFragmentManager().findFragmentById(R.id.fragment_studio_main)
					.getChildFragmentManager().findFragmentById(id);
		}
		return fragment.getView();
	}

	/**
	 * Writes name + ".mp4" into the app's files folder, reads the stored list, appends one record
	 * and saves the whole list back, so calling it twice with the same name leaves two records.
	 */
	private static void saveLocalVideo(MainActivity main, String name) throws Exception {
		File video = new File(RuntimeEnvironment.getApplication().getFilesDir(), name + ".mp4");
		FileOutputStream out = new FileOutputStream(video);
		// The file holds only the name's bytes; the playback test gets its duration from
		// ShadowMediaPlayer media info registered for this path, not from the file's contents.
		out.write(name.getBytes("UTF-8"));
		out.close();
		LocalVideos videos = main.readLocalVideos();
		// When nothing is stored yet the read can come back null, so a fresh list is started.
		if (videos == null) {
			videos = new LocalVideos();
			videos.localVideos = new ArrayList<LocalVideo>();
		}
		LocalVideo v = new LocalVideo();
		v.videoName = name;
		v.videoPath = video.getPath();
		v.musicName = "轻音乐";
		v.templateName = "简约";
		videos.localVideos.add(v);
		main.saveLocalVideos(videos);
	}

	/** Empty shadows, so that the framework's own tab code runs instead of Robolectric's fakes. */
	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	@Implements(className = "android.widget.TabHost$TabSpec")
	public static class RealTabSpec {
	}

	/**
	 * The empty shadows replace Robolectric's own TabHost handling for this test only, so clicks
	 * on tab views really switch tabs.
	 */
	@Test
	@Config(shadows = { RealTabHost.class, RealTabSpec.class })
	public void opensOnHomeAndOnTheStudioAfterASave() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		TabHost tabs = (TabHost) main.findViewById(android.R.id.tabhost);
		// Index 1, the middle of the three bottom tabs, is selected when the activity first opens.
		assertEquals(1, tabs.getCurrentTab());
		// the bottom strip holds the three main tabs, the studio's strip its own two
		TabWidget bottom = tabs.getTabWidget();
		TabHost studio = (TabHost) fragmentView(main, R.id.fragment_studio_main).findViewById(android.R.id.tabhost);
		TabWidget inner = studio.getTabWidget();
		assertEquals(3, bottom.getTabCount());
		assertEquals(2, inner.getTabCount());
		// The first three labels belong to the bottom tabs in order, and the last two to the
		// studio's inner tabs, reached as words[3 + i].
		String[] words = { "发现", "创作", "工作室", "本地", "已上传" };
		for (int i = 0; i < 3; i++) {
			assertNotNull(Backend.find(bottom.getChildTabViewAt(i), words[i]));
			bottom.getChildTabViewAt(i).performClick();
			assertEquals(i, tabs.getCurrentTab());
		}
		// Runs from inner index 1 down to 0: the inner host starts on index 0, so clicking 0 first
		// would not show that a click switches tabs.
		for (int i = 1; i >= 0; i--) {
			assertNotNull(Backend.find(inner.getChildTabViewAt(i), words[3 + i]));
			inner.getChildTabViewAt(i).performClick();
			assertEquals(i, studio.getCurrentTab());
			// The outer host stays on index 2, the studio, where the last pass of the loop above
			// left it.
			assertEquals(2, tabs.getCurrentTab());
		}
		main.findViewById(R.id.ll_setting).performClick();
		// The settings activity is known here only by its class name string.
		assertEquals("cc.pelvavio.lovemaker.settings.SettingsActivity",
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		// A fresh activity started with "shouldSwitch" set to true opens straight on index 2.
		MainActivity saved = Robolectric.buildActivity(MainActivity.class,
				new Intent().putExtra("shouldSwitch", true)).setup().get();
		assertEquals(2, ((TabHost) saved.findViewById(android.R.id.tabhost)).getCurrentTab());
	}

	@Test
	public void createResumesTheDraftOrClearsIt() throws Exception {
		// The controller is kept so the activity can be paused and resumed after data is stored
		// behind its back.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = controller.get();
		View create = fragmentView(main, R.id.fragment_home).findViewById(R.id.btn_create);
		// With no draft stored, the create button goes straight to the gallery.
		create.performClick();
		assertEquals(GalleryActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		// A draft holding three empty Picto entries is stored; the next click must then ask
		// whether to resume it.
		Draft draft = new Draft();
		draft.list = new ArrayList<Picto>();
		for (int i = 0; i < 3; i++) {
			draft.list.add(new Picto());
		}
		main.saveDraft(draft);
		// The draft is saved after setup, so a pause and resume cycle runs before the click that
		// should find it.
		controller.pause().resume();
		create.performClick();
		// The first dialog button resumes into the preview screen; the second one, below, goes to
		// the gallery and deletes the draft, so readDraft then gives null.
		dialogView("是").performClick();
		assertEquals(NewPreviewActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		create.performClick();
		dialogView("否").performClick();
		assertEquals(GalleryActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertNull(main.readDraft());
	}

	@Test
	public void localVideoIsListedAndOpened() throws Exception {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = controller.get();
		saveLocalVideo(main, "海边");
		// As with the draft, the list is written after setup, and a pause and resume cycle comes
		// before the grid is read.
		controller.pause().resume();
		final GridView grid = (GridView) fragmentView(main, R.id.fragment_studio_local).findViewById(R.id.gridview);
		// The grid fills asynchronously, so the test waits for its single entry instead of
		// checking at once.
		await(() -> grid.getAdapter().getCount() == 1);
		// performItemClick calls the grid's item listener directly, so a null view, position 0 and
		// id 0 are accepted.
		grid.performItemClick(null, 0, 0);
		Intent detail = shadowOf(main).getNextStartedActivity();
		assertEquals(LocalDetailActivity.class.getName(), detail.getComponent().getClassName());
		String path = ((LocalVideo) detail.getSerializableExtra("localVideo")).videoPath;
		// Registers a 5000 ms clip with no preparation delay for exactly this path, so the detail
		// screen's player can prepare from the saved file.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(5000, 0));
		ActivityController<LocalDetailActivity> screenController = Robolectric.buildActivity(LocalDetailActivity.class, detail).setup();
		LocalDetailActivity screen = screenController.get();
		assertEquals("海边", ((TextView) screen.findViewById(R.id.tv_title)).getText().toString());
		// On the local video screen the setter button must be hidden.
		assertEquals(View.GONE, screen.findViewById(R.id.btn_setter).getVisibility());
		// it plays, and stops when the screen is left
		SurfaceView surface = (SurfaceView) screen.findViewById(R.id.surface);
		// Robolectric's fake holder does not report a surface on its own, so each registered
		// callback is told here that the surface was created.
		for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(surface.getHolder());
		}
		// Runs the work those callbacks posted to the main looper before play is pressed.
		shadowOf(Looper.getMainLooper()).idle();
		((ToggleButton) screen.findViewById(R.id.btn_play)).setChecked(true);
		// The player widget is the first child of the sl_player container.
		LocalPlayer player = (LocalPlayer) ((android.view.ViewGroup) screen.findViewById(R.id.sl_player)).getChildAt(0);
		assertTrue(player.isPlaying());
		// a 320x240 clip, back from full screen at the size it had
		MediaPlayer first = ReflectionHelpers.getField(player, "mMediaPlayer");
		// Reporting a 320x240 clip sets the surface's width. Leaving full screen must restore that
		// same width, and width > 0 shows the size was applied at all.
		player.onVideoSizeChanged(first, 320, 240);
		int width = surface.getLayoutParams().width;
		player.setFull();
		player.quitFull();
		assertTrue(width > 0);
		assertEquals(width, surface.getLayoutParams().width);
		// the surface comes back after the app was in the background
		CreateToolsTest.surfaceCreated(screen);
		// END is the state ShadowMediaPlayer gives a released player, so the old player must have
		// been released once the surface was created again.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
		shadowOf(Looper.getMainLooper()).idle();
		((ToggleButton) screen.findViewById(R.id.btn_play)).setChecked(true);
		// Play is pressed again on the new surface, and pausing then stopping the screen must
		// leave nothing playing.
		screenController.pause().stop();
		assertFalse(player.isPlaying());
	}

	@Test
	public void uploadedVideoShowsInTheUploadedListAndIsNotSentTwice() throws Exception {
		// Uploads go to the rule's server; the property is cleared in finally so later tests do
		// not inherit it.
		System.setProperty("upload.server", backend.server.url());
		try {
			Preference.pref.setUid("u2");
			ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
			MainActivity main = controller.get();
			saveLocalVideo(main, "猫2");
			// The upload button's intent is passed unchanged into the UploadActivity that is built
			// next.
			main.findViewById(R.id.ll_upload).performClick();
			Intent open = shadowOf(main).getNextStartedActivity();
			assertEquals(UploadActivity.class.getName(), open.getComponent().getClassName());
			UploadActivity upload = Robolectric.buildActivity(UploadActivity.class, open).setup().get();
			ListView local = (ListView) upload.findViewById(R.id.lv_local);
			local.performItemClick(null, 0, 0);
			// Success shows only as a toast, so the test waits for its text; after that the task
			// store must hold no entries.
			await(() -> "上传成功".equals(ShadowToast.getTextOfLatestToast()));
			assertTrue(new DaoImpl(upload).queryAll().isEmpty());
			// Clicking the same local video again must not upload it a second time, which shows as
			// a different toast.
			local.performItemClick(null, 0, 0);
			await(() -> "该视频已上传".equals(ShadowToast.getTextOfLatestToast()));

			final GridView air = (GridView) fragmentView(main, R.id.fragment_studio_air).findViewById(R.id.gridview);
			// a pull on the list
			((android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener) main.getSupportFragmentManager()
					.findFragmentById(R.id.fragment_studio_main).getChildFragmentManager()
					.findFragmentById(R.id.fragment_studio_air)).onRefresh();
			// The refresh completes asynchronously, so the uploaded grid is awaited until it lists
			// two videos.
			await(() -> air.getAdapter().getCount() == 2);
		} finally {
			System.clearProperty("upload.server");
		}
	}

	@Test
	public void failedUploadStaysQueuedAsFailed() throws Exception {
		// Port 1 on loopback is an address where nothing is expected to listen, so the upload
		// fails to connect.
		System.setProperty("upload.server", "http://127.0.0.1:1");
		try {
			Preference.pref.setUid("u2");
			MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
			saveLocalVideo(main, "狗");
			// Built without the intent the main screen would send; position 0 is still the record
			// saved just above.
			final UploadActivity upload = Robolectric.buildActivity(UploadActivity.class).setup().get();
			((ListView) upload.findViewById(R.id.lv_local)).performItemClick(null, 0, 0);
			await(() -> "上传失败".equals(ShadowToast.getTextOfLatestToast()));
			ArrayList<TaskInfo> tasks = new DaoImpl(upload).queryAll();
			// The failed task stays in the store: exactly one entry, with status FAILED.
			assertEquals(1, tasks.size());
			assertEquals(TaskInfo.FAILED, tasks.get(0).status);
		} finally {
			System.clearProperty("upload.server");
		}
	}
}
