/*
 * Drives the app's create flow end to end under Robolectric, one screen at a time, against the
 * local backend that the Backend rule starts for each test. Each test seeds media or a saved
 * draft, opens an activity with open(), and clicks views or menu items. It catches the intent the
 * activity tried to start with next() and opens that intent as the next screen, or hands a result
 * straight back with receiveResult. Background work is waited for by polling the main looper with
 * Backend.await, or by the config() and save() loops. The tests then check toasts, drafts, the mix
 * config file and the finished video.
 */
package cc.pelvavio.lovemaker;

import static cc.pelvavio.lovemaker.Backend.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.ExifInterface;
import android.os.PowerManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListView;

import cc.pelvavio.ccplus.VideoInfo;
import cc.pelvavio.lovemaker.bean.Draft;
import cc.pelvavio.lovemaker.bean.LocalVideos;
import cc.pelvavio.lovemaker.bean.MediaItem;
import cc.pelvavio.lovemaker.bean.Picto;
import cc.pelvavio.lovemaker.bean.Property;
import cc.pelvavio.lovemaker.bean.VideoTemplateProject;
import cc.pelvavio.lovemaker.create.CreateCoverActivity;
import cc.pelvavio.lovemaker.create.DownloadTemplateActivity;
import cc.pelvavio.lovemaker.create.ElementEditActivity;
import cc.pelvavio.lovemaker.create.GalleryActivity;
import cc.pelvavio.lovemaker.create.MusicOldActivity;
import cc.pelvavio.lovemaker.create.NewPreviewActivity;
import cc.pelvavio.lovemaker.create.PickGalleryActivity;
import cc.pelvavio.lovemaker.create.SingleGalleryActivity;
import cc.pelvavio.lovemaker.create.TextEditActivity;
import cc.pelvavio.lovemaker.main.MainActivity;
import cc.pelvavio.lovemaker.utils.GsonUtil;
import cc.pelvavio.lovemaker.utils.StorageUtil;
import com.qd.recorder.FFmpegRecorderActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CreateFlowTest {

	@Rule
	public Backend backend = new Backend();
	private MediaProvider media;

	@Before
	public void device() {
		// Every test starts with the media provider registered and the bundled templates copied
		// into storage, as the splash would, so galleries, pickers and previews have something to
		// list.
		media = MediaProvider.register();
		// as the splash does at start
		StorageUtil.copyTemplate(RuntimeEnvironment.getApplication());
	}

	/**
	 * Calls onOptionsItemSelected directly with a fake item carrying only the id, so no menu has
	 * to be inflated or shown.
	 */
	private static void menu(Activity activity, int id) {
		MenuItem item = new RoboMenuItem(id);
		activity.onOptionsItemSelected(item);
	}

	/**
	 * Waits until the gallery's adapter exists and holds exactly count items; a count that never
	 * comes fails through Backend.await after its 1500 polls.
	 */
	private static GridView grid(Activity gallery, int count) throws InterruptedException {
		final GridView grid = (GridView) gallery.findViewById(R.id.gridview);
		await(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == count);
		return grid;
	}

	private static void pick(GridView grid, int position) {
		// Builds a fresh item view from the adapter and clicks it at that position, so the
		// gallery's item listener runs as it would on a real tap.
		grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, 0);
	}

	/**
	 * Pops the intent the activity last tried to start; a second call returns the one before it,
	 * or null once none are left.
	 */
	private static Intent next(Activity activity) {
		return shadowOf(activity).getNextStartedActivity();
	}

	private static <T extends Activity> ActivityController<T> open(Class<T> type, Intent intent) {
		// A null intent becomes an empty one; setup() takes the activity through create, start and
		// resume.
		return Robolectric.buildActivity(type, intent == null ? new Intent() : intent).setup();
	}

	@Test
	public void photosBecomeAVideoInTheLocalStudio() throws Exception {
		// Three 120 x 80 photos, all picked, make up the minimum the gallery accepts.
		for (int i = 0; i < 3; i++) {
			MediaProvider.photo(120, 80);
		}
		GalleryActivity gallery = open(GalleryActivity.class, null).get();
		GridView grid = grid(gallery, 3);
		for (int i = 0; i < 3; i++) {
			pick(grid, i);
		}
		menu(gallery, R.id.action_next);
		Intent preview = next(gallery);
		assertEquals(NewPreviewActivity.class.getName(), preview.getComponent().getClassName());

		ActivityController<NewPreviewActivity> previewScreen = open(NewPreviewActivity.class, preview);
		final File config = new File(StorageUtil.JSPATH);
		// The preview writes its mix config in the background; the template file in the preview
		// folder must exist alongside it before saving.
		await(() -> config.exists());
		assertTrue(new File(StorageUtil.PREVIEWDIR + "tpl.tml").exists());
		ActivityController<CreateCoverActivity> coverController = save(previewScreen, "海边");
		CreateCoverActivity coverScreen = coverController.get();
		LocalVideos videos = coverScreen.readLocalVideos();
		assertEquals(1, videos.localVideos.size());
		assertEquals("海边", videos.localVideos.get(0).videoName);
		File video = new File(videos.localVideos.get(0).videoPath);
		// Each photo is expected to last three seconds: 3 photos x 3000 ms = 9000 ms in the
		// finished file.
		assertEquals(3 * 3000, new VideoInfo(video).duration());
		assertTrue(new File(videos.localVideos.get(0).videoCoverPath).exists());
		// Saving a video is expected to clear the draft, so readDraft comes back null afterwards.
		assertTrue("the draft is done with", coverScreen.readDraft() == null);
		// the screen, hidden under the studio it opened, no longer keeps the display on
		coverController.pause().stop();
		// Reads the private wake lock by reflection; after pause and stop it must no longer be
		// held.
		assertFalse(((PowerManager.WakeLock) ReflectionHelpers.getField(coverScreen, "mWakeLock")).isHeld());
	}

	/** Goes on from the preview to the cover screen and makes the final video under the title. */
	private static ActivityController<CreateCoverActivity> save(ActivityController<NewPreviewActivity> previewScreen,
			String title) throws Exception {
		// Pauses the preview only after its next intent has been taken, as happens when the cover
		// screen opens over it.
		menu(previewScreen.get(), R.id.action_next);
		Intent cover = next(previewScreen.get());
		previewScreen.pause();
		assertEquals(CreateCoverActivity.class.getName(), cover.getComponent().getClassName());

		ActivityController<CreateCoverActivity> coverController = open(CreateCoverActivity.class, cover);
		final CreateCoverActivity coverScreen = coverController.get();
		((EditText) coverScreen.findViewById(R.id.et_title)).setText(title);
		coverScreen.findViewById(R.id.btn_create).performClick();
		// Polls for the started activity for up to 250 rounds of one looper pass plus 40 ms,
		// roughly 10 s or more. The loop ends without failing, so a missing intent shows up at the
		// assertions below.
		for (int i = 0; i < 250 && shadowOf(coverScreen).peekNextStartedActivity() == null; i++) {
			// With a condition that is always true, await runs exactly one main looper pass and
			// returns.
			await(() -> true);
			Thread.sleep(40);
		}
		Intent main = next(coverScreen);
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		// The cover screen must send MainActivity with shouldSwitch set to true.
		assertTrue(main.getBooleanExtra("shouldSwitch", false));
		return coverController;
	}

	/** The mix config that the preview wrote last, once it is whole. */
	private static VideoTemplateProject config() throws Exception {
		File file = new File(StorageUtil.JSPATH);
		// Retries up to 250 times, with one looper pass and 20 ms each, while the file is missing
		// or GsonUtil gives no project.
		for (int i = 0; i < 250; i++) {
			await(() -> true);
			VideoTemplateProject project = !file.exists() ? null : GsonUtil.getObj(
					new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8"), VideoTemplateProject.class);
			if (project != null) {
				return project;
			}
			Thread.sleep(20);
		}
		throw new AssertionError("no config");
	}

	@Test
	public void trimmedClipCaptionAndRotatedPhotoReachTheVideo() throws Exception {
		// The first photo carries an EXIF rotate-90 tag and must come out with rotate 90 in the
		// config.
		ExifInterface exif = new ExifInterface(MediaProvider.photo(120, 80));
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, "" + ExifInterface.ORIENTATION_ROTATE_90);
		exif.saveAttributes();
		MediaProvider.photo(60, 60);
		// The recorded clip lasts 5 s, and only on the video tab, which is why the video grid
		// holds one item.
		CreateToolsTest.recordClip();
		GalleryActivity gallery = open(GalleryActivity.class, null).get();
		GridView grid = grid(gallery, 2);
		pick(grid, 0);
		pick(grid, 1);
		gallery.findViewById(R.id.btn_video).performClick();
		pick(grid(gallery, 1), 0);
		menu(gallery, R.id.action_next);
		ActivityController<NewPreviewActivity> preview = open(NewPreviewActivity.class, next(gallery));
		// Waits for the first render, so the edit below starts from a finished config.
		config();

		menu(preview.get(), R.id.action_edit);
		Intent edit = next(preview.get());
		ElementEditActivity editor = open(ElementEditActivity.class, edit).get();
		ListView list = (ListView) editor.findViewById(R.id.listview);
		// the clip, last, keeps its first three of five seconds
		list.getAdapter().getView(2, null, list).findViewById(R.id.btn_edit).performClick();
		Intent trim = next(editor);
		// Code 201 and the trim screen's own result intent are passed back to the editor as if
		// that screen had finished.
		shadowOf(editor).receiveResult(trim, 201,
				shadowOf(CreateToolsTest.trim(trim, R.id.handle_right, -2)).getResultIntent());
		// a caption after the first photo
		list.getAdapter().getView(0, null, list).findViewById(R.id.btn_text).performClick();
		Intent caption = next(editor);
		TextEditActivity text = open(TextEditActivity.class, caption).get();
		((EditText) text.findViewById(R.id.et_title)).setText("生日快乐");
		((EditText) text.findViewById(R.id.et_subtitle)).setText("小明");
		menu(text, R.id.action_ok);
		// The caption screen's result comes back with code 200; the editor then inserts the
		// caption after the first photo.
		shadowOf(editor).receiveResult(caption, 200, shadowOf(text).getResultIntent());
		menu(editor, R.id.action_ok);
		// The old config is deleted before code 777 reaches the preview, so config() below can
		// only return the re-rendered one.
		new File(StorageUtil.JSPATH).delete();
		shadowOf(preview.get()).receiveResult(edit, 777, null);

		MediaItem[] items = config().medias;
		// The items are photo, caption, photo and clip, in that order, so the caption is at 1 and
		// the clip at 3.
		assertEquals(4, items.length);
		assertEquals(90, items[0].rotate);
		assertEquals("text", items[1].type);
		assertEquals("生日快乐", items[1].text[0]);
		assertEquals("小明", items[1].text[1]);
		assertEquals("video", items[3].type);
		assertEquals(0, items[3].start);
		assertEquals(3, (int) items[3].duration);
		LocalVideos videos = save(preview, "生日").get().readLocalVideos();
		// photo, caption and photo take three seconds each, the clip its window
		assertEquals(4 * 3000, new VideoInfo(new File(videos.localVideos.get(0).videoPath)).duration());
	}

	@Test
	public void previewPlaysTheMusicChosenAfterTheTemplate() throws Exception {
		final List<DataSource> played = new CopyOnWriteArrayList<DataSource>();
		// Every source the media player is given is logged in order, and each one reports 5000 ms.
		// The tests then read the last entry as the track now playing.
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			played.add(source);
			return new ShadowMediaPlayer.MediaInfo(5000, 0);
		});
		// a second template, 复古 with its music 老歌, besides 简约 with 轻音乐
		final ListView templates = (ListView) open(DownloadTemplateActivity.class, null).get().findViewById(R.id.listview);
		// The download list has one template; tapping it must bring the installed list to two.
		await(() -> templates.getAdapter().getCount() == 1);
		templates.performItemClick(null, 0, 0);
		await(() -> GsonUtil.getObj(StorageUtil.readProperty(), Property.class).templateList.size() == 2);
		Property p = GsonUtil.getObj(StorageUtil.readProperty(), Property.class);
		// Index 0 of the music list is the bundled track and index 1 the downloaded one, matching
		// the template order.
		final DataSource light = DataSource.toDataSource(StorageUtil.MUSICDIR + p.musicList.get(0).musicPath);
		final DataSource old = DataSource.toDataSource(StorageUtil.MUSICDIR + p.musicList.get(1).musicPath);

		// Saves a three-photo draft through the gallery, so the preview can open with a null
		// intent and read it.
		open(GalleryActivity.class, null).get().saveDraft(draftOf(3));
		ActivityController<NewPreviewActivity> preview = open(NewPreviewActivity.class, null);
		final RecyclerView templateView = (RecyclerView) preview.get().findViewById(R.id.recycler_template);
		final RecyclerView musicView = (RecyclerView) preview.get().findViewById(R.id.recycler_music);
		// Waits for three children in each strip before tapping, since child views exist only
		// after layout.
		await(() -> templateView.getChildCount() == 3 && musicView.getChildCount() == 3);
		templateView.getChildAt(1).performClick();
		// Choosing the second template must switch playback to its own track.
		await(() -> !played.isEmpty() && played.get(played.size() - 1).equals(old));
		musicView.getChildAt(0).performClick();
		// Choosing the first track afterwards must override the template's music.
		await(() -> played.get(played.size() - 1).equals(light));
		// a re-render keeps it
		new File(StorageUtil.JSPATH).delete();
		// Pause and resume after deleting the config force a new render, and config() waits for it
		// to finish. Then about 3 s of polling gives any late switch time to happen before the
		// last source is checked.
		preview.pause().resume();
		config();
		for (int i = 0; i < 10; i++) {
			await(() -> true);
			Thread.sleep(300);
		}
		assertEquals(light, played.get(played.size() - 1));
	}

	@Test
	public void oldMusicPickerListsItsTwoGroupsAndKeepsTheDraftsTrack() throws Exception {
		Draft draft = draftOf(3);
		draft.musicPath = "";
		open(GalleryActivity.class, null).get().saveDraft(draft);
		MusicOldActivity music = open(MusicOldActivity.class, null).get();
		ExpandableListView list = (ExpandableListView) music.findViewById(R.id.listview);
		// The old picker must show two groups when the draft has no track.
		assertEquals(2, list.getExpandableListAdapter().getGroupCount());
		// a track already chosen stays when OK comes without a tap
		draft.musicPath = StorageUtil.MUSICDIR + "1.mp3";
		// Rewrites the draft through the open picker; a freshly opened picker then reads it back.
		music.saveDraft(draft);
		music = open(MusicOldActivity.class, null).get();
		// OK with no tap must leave the draft's track unchanged.
		menu(music, R.id.action_ok);
		assertEquals(StorageUtil.MUSICDIR + "1.mp3", music.readDraft().musicPath);
	}

	@Test
	public void galleryWantsThreeToTwentyItems() throws Exception {
		// Twenty-one photos, one more than the gallery may take.
		for (int i = 0; i < 21; i++) {
			MediaProvider.photo(60, 60);
		}
		GalleryActivity gallery = open(GalleryActivity.class, null).get();
		GridView grid = grid(gallery, 21);
		pick(grid, 0);
		pick(grid, 1);
		menu(gallery, R.id.action_next);
		// Next with only two picks must show the minimum toast and stay on the gallery.
		assertEquals("最少选择3个哦", ShadowToast.getTextOfLatestToast());
		// Indices 2 to 20 are 19 more picks, 21 in all. The last one must be refused with the
		// limit toast, so 20 are kept.
		for (int i = 2; i < 21; i++) {
			pick(grid, i);
		}
		assertEquals("不能再选择啦", ShadowToast.getTextOfLatestToast());
		menu(gallery, R.id.action_next);
		assertEquals(20, gallery.readDraft().list.size());
	}

	@Test
	public void recordedClipShowsInTheGallery() throws Exception {
		GalleryActivity gallery = open(GalleryActivity.class, null).get();
		// The device starts with no media, so the image grid is empty.
		final GridView grid = grid(gallery, 0);
		// the video tab shows when the recorder opens, and again when it returns
		gallery.findViewById(R.id.btn_video).performClick();
		record(gallery, grid);
		grid(gallery, 1);
		gallery.findViewById(R.id.btn_image).performClick();
		// The clip appears only on the video tab; the image tab still shows none.
		grid(gallery, 0);
	}

	/** Records a clip from the gallery's shot button and waits for the gallery to reload. */
	private static void record(Activity gallery, GridView grid) throws Exception {
		// The gallery is taken to have reloaded once its adapter is a different object from this
		// one.
		final Object before = grid.getAdapter();
		gallery.findViewById(R.id.btn_shot).performClick();
		Intent record = next(gallery);
		assertEquals(FFmpegRecorderActivity.class.getName(), record.getComponent().getClassName());
		ActivityController<FFmpegRecorderActivity> recorder = open(FFmpegRecorderActivity.class, record);
		((android.view.ViewGroup) recorder.get().findViewById(android.R.id.content)).getChildAt(0).performClick();
		// RESULT_OK goes back on the recorder's own intent, as the gallery would get it when the
		// recorder finishes.
		shadowOf(gallery).receiveResult(record, Activity.RESULT_OK, null);
		await(() -> grid.getAdapter() != before);
	}

	@Test
	public void clipRecordedFromThePickerShowsOnItsVideoTab() throws Exception {
		// The picker is opened with total set to 5.
		PickGalleryActivity picker = open(PickGalleryActivity.class, new Intent().putExtra("total", 5)).get();
		GridView grid = grid(picker, 0);
		picker.findViewById(R.id.btn_video).performClick();
		record(picker, grid);
		grid(picker, 1);
	}

	@Test
	public void singleGalleryTakesTheVideoTabOnceItsListsAreIn() throws Exception {
		MediaProvider.photo(60, 60);
		// Only create() runs, so the tap below comes before the start and resume work that loads
		// the lists.
		SingleGalleryActivity gallery = Robolectric.buildActivity(SingleGalleryActivity.class).create().get();
		// a tap before the media store has answered
		gallery.findViewById(R.id.btn_video).performClick();
		// The grid first settles at one item, the single photo. A later tap then gives the empty
		// video list.
		grid(gallery, 1);
		gallery.findViewById(R.id.btn_video).performClick();
		grid(gallery, 0);
	}

	@Test
	public void previewTakesTheTrackPickedWhileALocalOneFailsToLoad() throws Exception {
		final DataSource broken = DataSource.toDataSource(StorageUtil.MUSICDIR + "broken.mp3");
		final DataSource light = DataSource.toDataSource(StorageUtil.MUSICDIR + "1.mp3");
		final List<DataSource> played = new CopyOnWriteArrayList<DataSource>();
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			played.add(source);
			// The broken path gets no media info and the rest report 5000 ms, so only that track
			// fails to load.
			return source.equals(broken) ? null : new ShadowMediaPlayer.MediaInfo(5000, 0);
		});
		open(GalleryActivity.class, null).get().saveDraft(draftOf(3));
		ActivityController<NewPreviewActivity> preview = open(NewPreviewActivity.class, null);
		final RecyclerView musicView = (RecyclerView) preview.get().findViewById(R.id.recycler_music);
		// Waits until both music children exist and the bundled track has been handed to the
		// player.
		await(() -> musicView.getChildCount() == 2 && played.contains(light));
		// a local track that the player can't open
		musicView.getChildAt(1).performClick();
		// The second music child starts another activity. The test writes the broken track into
		// the draft itself and answers with code 666, as that screen would.
		Intent local = next(preview.get());
		Draft draft = preview.get().readDraft();
		draft.musicPath = StorageUtil.MUSICDIR + "broken.mp3";
		preview.get().saveDraft(draft);
		shadowOf(preview.get()).receiveResult(local, 666, null);
		await(() -> played.contains(broken));
		// the bundled track again, while the local one is still being retried
		musicView.getChildAt(0).performClick();
		// The bundled track must be handed to the player again after the broken one's first
		// attempt.
		await(() -> played.lastIndexOf(light) > played.indexOf(broken));
	}

	private Draft draftOf(int images) throws Exception {
		Draft draft = new Draft();
		draft.list = new ArrayList<Picto>();
		// Each photo is 60 x 60, with type 0 and its index as its date, so the order is fixed.
		for (int i = 0; i < images; i++) {
			Picto p = new Picto();
			p.path = MediaProvider.photo(60, 60);
			p.type = 0;
			p.date = (long) i;
			draft.list.add(p);
		}
		return draft;
	}

	@Test
	public void elementsAreDeletedDownToThreeAndTheEditReRenders() throws Exception {
		// The preview is built first but set up only after the four-item draft is saved, so it
		// reads that draft on create.
		ActivityController<NewPreviewActivity> preview = Robolectric.buildActivity(NewPreviewActivity.class);
		GalleryActivity saver = open(GalleryActivity.class, null).get();
		saver.saveDraft(draftOf(4));
		preview.setup();
		menu(preview.get(), R.id.action_edit);
		Intent edit = next(preview.get());
		assertEquals(ElementEditActivity.class.getName(), edit.getComponent().getClassName());
		ElementEditActivity editor = open(ElementEditActivity.class, edit).get();
		ListView list = (ListView) editor.findViewById(R.id.listview);
		// The first delete takes four items to three. The second must be refused with a toast,
		// leaving three.
		list.getAdapter().getView(0, null, list).findViewById(R.id.btn_delete).performClick();
		assertEquals(3, list.getAdapter().getCount());
		list.getAdapter().getView(0, null, list).findViewById(R.id.btn_delete).performClick();
		assertEquals("最少三个哦,不能再删除啦!", ShadowToast.getTextOfLatestToast());
		menu(editor, R.id.action_ok);
		// OK must finish the editor with code 777, the same code then handed to the preview.
		assertEquals(777, shadowOf(editor).getResultCode());
		final File config = new File(StorageUtil.JSPATH);
		// Deleting the config means the await below can only pass once the preview has re-rendered
		// after the edit.
		config.delete();
		shadowOf(preview.get()).receiveResult(edit, 777, null);
		await(() -> config.exists());
		assertEquals(3, preview.get().readDraft().list.size());
	}

	@Test
	public void textNeedsATitleOfAtMostTwelveCharacters() throws Exception {
		// The screen is opened at position 1 with no title filled in.
		TextEditActivity text = open(TextEditActivity.class, new Intent().putExtra("position", 1)).get();
		menu(text, R.id.action_ok);
		assertEquals("标题不能为空哦", ShadowToast.getTextOfLatestToast());
		((EditText) text.findViewById(R.id.et_title)).setText("一二三四五六七八九十一二三");
		menu(text, R.id.action_ok);
		assertFalse(text.isFinishing());
		((EditText) text.findViewById(R.id.et_title)).setText("生日快乐");
		menu(text, R.id.action_ok);
		// A valid title finishes the screen with code 200, returning a type 2 Picto that carries
		// the title.
		assertEquals(200, shadowOf(text).getResultCode());
		Picto picto = shadowOf(text).getResultIntent().getParcelableExtra("picto");
		assertEquals(2, picto.type);
		assertEquals("生日快乐", picto.title);
	}
}
