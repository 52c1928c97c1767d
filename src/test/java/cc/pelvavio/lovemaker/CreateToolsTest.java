/*
 * Exercises single create tools under Robolectric: the local music picker, template download,
 * photo crop, clip trim, the camera wrapper and the FFmpeg helpers. Each test builds its screen
 * from an intent or a saved draft, drives it with taps, touch events or surface callbacks, and
 * then reads the result code, the result Picto, the draft or private fields read by reflection.
 * recordClip, surfaceCreated and trim are package-level statics that CreateFlowTest also calls.
 * Each of them needs a Robolectric environment that has already been set up, with the media
 * provider registered.
 */
package cc.pelvavio.lovemaker;

import static cc.pelvavio.lovemaker.Backend.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import cc.pelvavio.camera.VideoCamera;
import cc.pelvavio.lovemaker.bean.Draft;
import cc.pelvavio.lovemaker.bean.Picto;
import cc.pelvavio.lovemaker.bean.Property;
import cc.pelvavio.lovemaker.create.DownloadTemplateActivity;
import cc.pelvavio.lovemaker.create.ImageEditActivity;
import cc.pelvavio.lovemaker.create.MusicActivity;
import cc.pelvavio.lovemaker.create.VideoEditActivity;
import cc.pelvavio.lovemaker.utils.GsonUtil;
import cc.pelvavio.lovemaker.utils.StorageUtil;
import cc.pelvavio.lovemaker.utils.VideoUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CreateToolsTest {

	@Rule
	public Backend backend = new Backend();

	/**
	 * Each test gets the media provider registered and the bundled templates copied before it
	 * runs.
	 */
	@Before
	public void device() {
		MediaProvider.register();
		StorageUtil.copyTemplate(RuntimeEnvironment.getApplication());
	}

	/**
	 * Selects the OK menu item directly, without inflating a menu.
	 */
	static void ok(android.app.Activity activity) {
		MenuItem ok = new RoboMenuItem(R.id.action_ok);
		activity.onOptionsItemSelected(ok);
	}

	/** A 200 KB song in the music folder, listed in the media store. */
	private static File song(String title) throws Exception {
		// Writes 200 KB of zero bytes into the public music folder and adds a row for it to the
		// audio media store. Title and artist are the only fields set beside the path.
		File song = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), title + ".mp3");
		song.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(song);
		out.write(new byte[200 * 1024]);
		out.close();
		ContentValues values = new ContentValues();
		values.put(MediaStore.Audio.Media.DATA, song.getPath());
		values.put(MediaStore.Audio.Media.TITLE, title);
		values.put(MediaStore.Audio.Media.ARTIST, "Band");
		RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
		return song;
	}

	@Test
	public void localMusicGoesIntoTheDraft() throws Exception {
		File song = song("Song");
		Draft draft = new Draft();
		draft.list = new ArrayList<Picto>();
		// An activity that is built but not set up is used only to write the draft; the set-up
		// instance below reads it.
		MusicActivity music = Robolectric.buildActivity(MusicActivity.class).get();
		music.saveDraft(draft);
		music = Robolectric.buildActivity(MusicActivity.class).setup().get();
		ok(music);
		// OK before any song is picked must show this toast and leave the screen open.
		assertEquals("\u60a8\u8fd8\u672a\u9009\u62e9\u6b4c\u66f2", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		ListView list = (ListView) music.findViewById(R.id.listview);
		assertEquals(1, list.getAdapter().getCount());
		list.performItemClick(null, 0, 0);
		// a pull once another song has arrived lists both, also when the list is laid out anew
		// at another size
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		song("Other");
		music.onRefresh();
		// A second layout at 600 px height must still show both songs.
		list.layout(0, 0, 480, 600);
		assertEquals(2, list.getChildCount());
		list.performItemClick(null, 0, 0);
		ok(music);
		// OK after a pick must finish the screen with code 666, storing the first song's path and
		// its title in the draft.
		assertEquals(666, shadowOf(music).getResultCode());
		Draft saved = music.readDraft();
		assertEquals(song.getPath(), saved.musicPath);
		assertEquals("Song", saved.musicName);
	}

	@Test
	public void downloadedTemplateJoinsTheInstalledOnes() throws Exception {
		DownloadTemplateActivity download = Robolectric.buildActivity(DownloadTemplateActivity.class).setup().get();
		final ListView list = (ListView) download.findViewById(R.id.listview);
		// The download list must hold one template before it is tapped, and the install must raise
		// the installed count to two.
		await(() -> list.getAdapter().getCount() == 1);
		list.performItemClick(null, 0, 0);
		await(() -> GsonUtil.getObj(StorageUtil.readProperty(), Property.class).templateList.size() == 2);
		Property p = GsonUtil.getObj(StorageUtil.readProperty(), Property.class);
		assertEquals("复古", p.templateList.get(1).templateName);
		assertEquals("老歌", p.musicList.get(1).musicName);
		// The template, its music and its cover must each be written to its own folder under the
		// names stored in the property.
		assertTrue(new File(StorageUtil.TEMPLATEDIR + p.templateList.get(1).templatePath).exists());
		assertTrue(new File(StorageUtil.MUSICDIR + p.musicList.get(1).musicPath).exists());
		assertTrue(new File(StorageUtil.COVERDIR + p.templateList.get(1).templateCover).exists());
	}

	@Test
	public void dragMovesTheSquareCropAcrossAWidePhoto() throws Exception {
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "wide.png");
		FileOutputStream out = new FileOutputStream(file);
		// A 200 x 100 PNG, twice as wide as it is high.
		android.graphics.Bitmap.createBitmap(200, 100, android.graphics.Bitmap.Config.ARGB_8888)
				.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		Picto picto = new Picto();
		picto.path = file.getPath();
		picto.type = 0;
		Intent intent = new Intent().putExtra("picto", (android.os.Parcelable) picto).putExtra("position", 2);
		// visible() attaches the activity's window, so the photo view is laid out and gets a
		// width.
		ImageEditActivity edit = Robolectric.buildActivity(ImageEditActivity.class, intent).setup().visible().get();
		View photo = edit.findViewById(R.id.pv_photo);
		await(() -> photo.getWidth() > 0);
		long t = SystemClock.uptimeMillis();
		float x = photo.getWidth() / 2f, y = photo.getHeight() / 2f;
		// Down at the centre, five moves of 20 px to the right, then up 100 px right of the start.
		photo.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 5; i++) {
			photo.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x + i * 20, y, 0));
		}
		photo.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x + 100, y, 0));
		ok(edit);
		// OK must return code 201 and pass the position extra back unchanged.
		assertEquals(201, shadowOf(edit).getResultCode());
		Picto cropped = shadowOf(edit).getResultIntent().getParcelableExtra("picto");
		assertEquals(2, shadowOf(edit).getResultIntent().getIntExtra("position", 0));
		// the photo covers the square at its height: a 100 px square that a drag to the right
		// moves left of centre (50)
		assertEquals(100, cropped.eWidth, 1);
		assertEquals(100, cropped.eHeight, 1);
		assertEquals(0, cropped.eTop, 0.5);
		// A centred 100 px square inside 200 px would start at (200 - 100) / 2 = 50. The rightward
		// drag must move it left, into the range 0 up to 50.
		assertTrue(cropped.eLeft < 50 && cropped.eLeft >= 0);
	}

	/** A 5 s clip from the recorder stand-in, in the media store, which the media player can play. */
	static File recordClip() {
		com.qd.recorder.FFmpegRecorderActivity recorder = Robolectric.buildActivity(
				com.qd.recorder.FFmpegRecorderActivity.class).setup().get();
		((android.view.ViewGroup) recorder.findViewById(android.R.id.content)).getChildAt(0).performClick();
		File clip = null;
		// Takes the last .mp4 in the listing order of the DCIM folder.
		for (File f : Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).listFiles()) {
			if (f.getName().endsWith(".mp4")) {
				clip = f;
			}
		}
		// Registers 5000 ms for the clip with ShadowMediaPlayer, so the media player can prepare
		// it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip.getPath()), new ShadowMediaPlayer.MediaInfo(5000, 0));
		return clip;
	}

	/** The screen's player surface comes up, as when it is shown. */
	static void surfaceCreated(android.app.Activity screen) {
		SurfaceView surface = (SurfaceView) screen.findViewById(R.id.surface);
		// Fires surfaceCreated on every callback registered with the surface's fake holder, with
		// nothing else of the surface lifecycle.
		for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(surface.getHolder());
		}
	}

	/** Opens the trim screen as the intent asks and drags one of its handles by whole seconds. */
	static VideoEditActivity trim(Intent intent, int handleId, int seconds) throws Exception {
		VideoEditActivity edit = Robolectric.buildActivity(VideoEditActivity.class, intent).setup().get();
		surfaceCreated(edit);
		final TextView time = (TextView) edit.findViewById(R.id.tv_time);
		// A non-empty time label is taken as the sign that the clip has loaded, before any handle
		// is touched.
		await(() -> time.getText().length() > 0);
		View handle = edit.findViewById(handleId);
		// Assumes a tenth of the display width per second. For a 480 px display, 1 s gives 5 + 480
		// / 10 = 53, and -2 s gives 5 + (-960) / 10 = -91.
		int x = 5 + seconds * edit.getWindowManager().getDefaultDisplay().getWidth() / 10;
		handle.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 10, 0));
		handle.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, x, 10, 0));
		// One looper pass between the move and the up lets posted updates from the move run first.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		handle.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, x, 10, 0));
		// Confirms the trim with OK; the result intent is read from the returned activity.
		ok(edit);
		return edit;
	}

	@Test
	public void draggedHandleTrimsTheClip() throws Exception {
		Picto picto = new Picto();
		picto.path = recordClip().getPath();
		picto.type = 1;
		Intent intent = new Intent().putExtra("picto", (android.os.Parcelable) picto).putExtra("position", 0);
		VideoEditActivity edit = trim(intent, R.id.handle_left, 1);
		Picto trimmed = shadowOf(edit).getResultIntent().getParcelableExtra("picto");
		// The left handle moved 1 s on a 5000 ms clip must give a start of 1 s and a length of 4
		// s, each within 0.05.
		assertEquals(5000, trimmed.duration);
		assertEquals(1, trimmed.videoStart, 0.05);
		assertEquals(4, trimmed.videoDuration, 0.05);
		// a clip under a second has no strip: a handle dragged and let go keeps its whole length
		picto.duration = 800;
		picto.videoDuration = 0.8f;
		intent.putExtra("picto", (android.os.Parcelable) picto);
		// The same intent is reused with the shorter picto, this time dragging the right handle 1
		// s to the left.
		trimmed = shadowOf(trim(intent, R.id.handle_right, -1)).getResultIntent().getParcelableExtra("picto");
		assertEquals(0.8f, trimmed.videoDuration, 0.01);
	}

	@Test
	public void trimPlayerIsRenewedWithItsSurfaceAndFramesStopWithTheScreen() throws Exception {
		Picto picto = new Picto();
		picto.path = recordClip().getPath();
		picto.type = 1;
		Intent intent = new Intent().putExtra("picto", (android.os.Parcelable) picto);
		ActivityController<VideoEditActivity> screen = Robolectric.buildActivity(VideoEditActivity.class, intent).setup();
		surfaceCreated(screen.get());
		View cutter = ((ViewGroup) screen.get().findViewById(R.id.layout_player)).getChildAt(0);
		// The player is read from the first child of the player layout by reflection before the
		// second surface callback.
		MediaPlayer first = ReflectionHelpers.getField(cutter, "mMediaPlayer");
		// the surface comes back after the app was in the background
		surfaceCreated(screen.get());
		// A second surfaceCreated must release the old player, leaving it in state END.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
		screen.pause().stop().destroy();
		// Destroying the screen must shut down its private thread pool, so no frame work outlives
		// it.
		assertTrue(((ExecutorService) ReflectionHelpers.getField(screen.get(), "threadPool")).isShutdown());
	}

	@Test
	public void clipThatWillNotOpenLeavesNoSpinner() throws Exception {
		Picto picto = new Picto();
		// Points at a file that is never created, with a 5000 ms duration set on the picto, so
		// opening it fails.
		picto.path = new File(RuntimeEnvironment.getApplication().getCacheDir(), "gone.mp4").getPath();
		picto.type = 1;
		picto.duration = 5000;
		Intent intent = new Intent().putExtra("picto", (android.os.Parcelable) picto);
		VideoEditActivity edit = Robolectric.buildActivity(VideoEditActivity.class, intent).setup().get();
		surfaceCreated(edit);
		// After the failed open, the loading view inside the player layout must be gone.
		assertEquals(View.GONE, edit.findViewById(R.id.layout_player).findViewById(R.id.loading).getVisibility());
	}

	@Test
	public void frontCameraFallsBackToTheOnlyCamera() {
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		// The only camera registered faces back.
		ShadowCamera.addCameraInfo(0, back);
		VideoCamera camera = new VideoCamera(new TextureView(RuntimeEnvironment.getApplication()), 640, 480);
		camera.setUseFrontCamera(true);
		camera.onSurfaceTextureAvailable(null, 640, 480);
		// Asking for the front camera must still start a preview on the one camera, read by
		// reflection.
		assertTrue(shadowOf((Camera) ReflectionHelpers.getField(camera, "camera")).isPreviewing());
	}

	@Test
	public void ffmpegFailureIsThrownAndTheSizeIsReadBeforeTheAspectRatio() throws Exception {
		File ffmpeg = new File(RuntimeEnvironment.getApplication().getCacheDir(), "ffmpeg");
		FileOutputStream out = new FileOutputStream(ffmpeg);
		// A shell script that prints one ffmpeg-style stream line to stderr and exits with code 1.
		out.write(("#!/bin/sh\necho '  Stream #0:0: Video: h264 (avc1 / 0x31637661), yuv420p, 1280x720 [SAR 1:1 DAR 16:9], 25 fps' >&2\n"
				+ "exit 1\n").getBytes("UTF-8"));
		out.close();
		ffmpeg.setExecutable(true);
		// Points VideoUtil's private binary at the script, so both calls below run it.
		ReflectionHelpers.setStaticField(VideoUtil.class, "ffmpegBinFile", ffmpeg);
		int[] size = VideoUtil.getVideoSize(ffmpeg);
		// The line carries both 1280x720 and the SAR and DAR ratios, and the size must be read as
		// 1280 by 720.
		assertEquals(1280, size[0]);
		assertEquals(720, size[1]);
		try {
			VideoUtil.cutVideo(ffmpeg, ffmpeg.getParentFile(), 0, 1000);
			fail("a failed cut gives no file");
		} catch (IOException e) {
			// The script's exit code 1 must surface as an IOException with this exact message.
			assertEquals("FFmpeg ended with code 1", e.getMessage());
		}
	}
}
