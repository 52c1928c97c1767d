/*
 * Runs screens that talk to the server the Backend rule provides: the update prompt, like badges
 * and their polling, the studio list, likes, the detail player, deleting, downloading and the find
 * tab. video() fetches a Video through MeVideo and blocks until its callback delivers one, so
 * tests can put real server data into DetailActivity intents. Results of asynchronous work are
 * checked through await conditions rather than asserted at once.
 */
package cc.pelvavio.lovemaker;

import static cc.pelvavio.lovemaker.Backend.await;
import static cc.pelvavio.lovemaker.Backend.dialogView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import cc.pelvavio.ccplus.VideoInfo;
import cc.pelvavio.lovemaker.create.SquareActivity;
import cc.pelvavio.lovemaker.find.FindVideoActivity;
import cc.pelvavio.lovemaker.main.MainActivity;
import cc.pelvavio.lovemaker.main.StudioActivity;
import cc.pelvavio.lovemaker.net.bean.Video;
import cc.pelvavio.lovemaker.net.service.MeVideo;
import cc.pelvavio.lovemaker.preference.Preference;
import cc.pelvavio.lovemaker.utils.StorageUtil;
import cc.pelvavio.lovemaker.video.DetailActivity;
import cc.pelvavio.lovemaker.widget.SquarePlayer;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class OnlineTest {

	@Rule
	public Backend backend = new Backend();

	/**
	 * Calls getVideoByUUID with the uuid and 1. The callback may run on another thread, so its
	 * result passes through an AtomicReference. errno and message are ignored: only a non-null
	 * result ends the wait.
	 */
	private static Video video(String uuid) throws InterruptedException {
		final AtomicReference<Video> found = new AtomicReference<Video>();
		MeVideo.getVideoByUUID(uuid, 1).onResult(new MeVideo.OnGetVideoByUUIDHandler() {
			@Override
			public void onGetVideoByUUID(int errno, String message, Video result) {
				found.set(result);
			}
		});
		await(() -> found.get() != null);
		return found.get();
	}

	@Test
	public void squareOffersTheNewVersion() throws Exception {
		// Opening the square brings up the update dialog by itself; the test waits for its text,
		// presses the dismissing button and checks that the dialog is gone.
		Robolectric.buildActivity(SquareActivity.class).setup();
		await(() -> dialogView("修复了一些问题") != null);
		dialogView("以后再说").performClick();
		assertTrue(dialogView("修复了一些问题") == null);
	}

	@Test
	public void forcedUpdateDeclinedLeavesTheApp() throws Exception {
		// With minVersion set to 5 in the server's release data, the dialog offers an exit button,
		// and pressing it must finish the activity.
		backend.server.release.addProperty("minVersion", 5);
		final SquareActivity square = Robolectric.buildActivity(SquareActivity.class).setup().get();
		await(() -> dialogView("退出") != null);
		dialogView("退出").performClick();
		await(() -> square.isFinishing());
	}

	@Test
	public void likeBadgeShowsOnTheSquareAndMessagesClearIt() throws Exception {
		Preference.pref.setUid("u2");
		// The like is made as u2 and the square is then opened as u1, so the badge counts a like
		// made by another user.
		MeVideo.like("u2", "v-1");
		Preference.pref.setUid("u1");
		SquareActivity square = Robolectric.buildActivity(SquareActivity.class).setup().get();
		final TextView badge = (TextView) square.findViewById(R.id.tv_message_count);
		await(() -> badge.getVisibility() == View.VISIBLE);
		assertEquals("1", badge.getText().toString());
		// Tapping messages hides the badge at once. The server's count is then fetched again and
		// must be 0, so the tap cleared it on the server as well.
		square.findViewById(R.id.btn_message).performClick();
		assertEquals(View.GONE, badge.getVisibility());
		final AtomicReference<Integer> unread = new AtomicReference<Integer>();
		MeVideo.getNotificationNum("u1").onResult(new MeVideo.OnGetNotificationNumHandler() {
			@Override
			public void onGetNotificationNum(int errno, String message, Integer result) {
				unread.set(result);
			}
		});
		await(() -> unread.get() != null);
		assertEquals(0, (int) unread.get());
	}

	@Test
	public void squareStopsAskingForItsBadgeOnceClosed() throws Exception {
		Preference.pref.setUid("u1");
		ActivityController<SquareActivity> square = Robolectric.buildActivity(SquareActivity.class).setup();
		// The private handler is read by reflection. Messages with what 5 are treated as the badge
		// poll: one must be queued while the screen is open and none after destroy.
		final Handler poll = ReflectionHelpers.getField(square.get(), "mHandler");
		await(() -> poll.hasMessages(5));
		square.pause().stop().destroy();
		assertFalse(poll.hasMessages(5));
	}

	@Test
	public void studioListsTheUsersVideosAndOpensOne() throws Exception {
		Preference.pref.setUid("u1");
		StudioActivity studio = Robolectric.buildActivity(StudioActivity.class).setup().get();
		final GridView grid = (GridView) studio.findViewById(R.id.gridview);
		// The grid fills asynchronously with u1's two videos; clicking the first must pass its
		// Video to DetailActivity under "video".
		await(() -> grid.getAdapter().getCount() == 2);
		assertEquals("Alice", ((TextView) studio.findViewById(R.id.tv_nickname)).getText().toString());
		grid.performItemClick(null, 0, 0);
		Intent detail = shadowOf(studio).getNextStartedActivity();
		assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("生日", ((Video) detail.getSerializableExtra("video")).V_Title);
	}

	@Test
	public void likeAndUnlikeChangeTheCount() throws Exception {
		Preference.pref.setUid("u2");
		// The Video is fetched from the server, so the detail screen starts from the current like
		// count.
		Intent intent = new Intent().putExtra("video", video("v-1"));
		DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
		final TextView count = (TextView) detail.findViewById(R.id.tv_like_count);
		Thread.sleep(200);
		detail.findViewById(R.id.btn_like).performClick();
		// Each tap toggles the like, and the label is awaited because it updates asynchronously; a
		// fresh fetch then confirms the server's count is back to 0.
		await(() -> "1".equals(count.getText().toString()));
		detail.findViewById(R.id.btn_like).performClick();
		await(() -> "0".equals(count.getText().toString()));
		assertEquals(0, (int) video("v-1").V_Like);
	}

	@Test
	public void detailPlaysInOnePlayerThatGoesFullScreenAndRenewsWithItsSurface() throws Exception {
		// Every data source now prepares as a 5000 ms clip with no delay, so the server's video
		// URL can be played.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
		Intent intent = new Intent().putExtra("video", video("v-1"));
		DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
		ViewGroup players = (ViewGroup) detail.findViewById(R.id.sl_player);
		// The container's existing children are counted first; two taps on play must add exactly
		// one player, placed after them.
		int others = players.getChildCount();
		detail.findViewById(R.id.btn_play).performClick();
		detail.findViewById(R.id.btn_play).performClick();
		assertEquals(others + 1, players.getChildCount());
		SquarePlayer player = (SquarePlayer) players.getChildAt(others);
		ToggleButton full = (ToggleButton) player.findViewById(R.id.btn_full);
		// The full screen toggle is checked after each tap: on, then off.
		full.performClick();
		assertTrue(full.isChecked());
		full.performClick();
		assertFalse(full.isChecked());
		// the surface comes back after the app was in the background
		CreateToolsTest.surfaceCreated(detail);
		// The player read after the first re-creation of the surface must be released, in state
		// END, by the second.
		MediaPlayer first = ReflectionHelpers.getField(player, "mMediaPlayer");
		CreateToolsTest.surfaceCreated(detail);
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
	}

	@Test
	public void deletingOwnVideoClosesTheDetailForAReload() throws Exception {
		// Signed in as u1, the options popup offers delete. Deleting finishes the screen with
		// result code 200 and a toast, so the screen that opened it can reload.
		Preference.pref.setUid("u1");
		Intent intent = new Intent().putExtra("video", video("v-1"));
		ActivityController<DetailActivity> controller = Robolectric.buildActivity(DetailActivity.class, intent).setup();
		final DetailActivity detail = controller.get();
		detail.findViewById(R.id.btn_option).performClick();
		// The popup is found through the application shadow and searched for the button by its
		// text.
		View delete = Backend.find(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), "删除");
		assertNotNull(delete);
		delete.performClick();
		await(() -> detail.isFinishing());
		assertEquals(200, shadowOf(detail).getResultCode());
		assertEquals("视频已删除", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void seededVideoDownloadsIntoTheVideoFolder() throws Exception {
		Intent intent = new Intent().putExtra("video", video("v-2"));
		DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
		detail.findViewById(R.id.btn_option).performClick();
		Backend.find(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), "下载")
				.performClick();
		// The file is named after the video's title in the video folder; the test waits until it
		// has content, then reads a 5000 ms duration from it.
		final File saved = new File(StorageUtil.VIDEODIR + "生日.mp4");
		await(() -> saved.length() > 0);
		assertEquals(5000, new VideoInfo(saved).duration());
	}

	@Test
	public void findTabShowsThemesAndOpensOne() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		final ListView rows = (ListView) main.findViewById(R.id.listview);
		// The theme list loads asynchronously, and a single row is expected.
		await(() -> rows.getAdapter().getCount() == 1);
		// The row is built straight from the adapter with no recycled view, so its cells can be
		// checked outside list layout.
		View row = rows.getAdapter().getView(0, null, rows);
		assertEquals("萌宠", ((TextView) row.findViewById(R.id.tv_02)).getText().toString());
		// two themes: the row's last two cells stay empty
		assertEquals(View.INVISIBLE, row.findViewById(R.id.iv_03).getVisibility());
		assertEquals(View.INVISIBLE, row.findViewById(R.id.tv_04).getVisibility());
		// Clicking the second cell's image opens FindVideoActivity with themeId 2.
		row.findViewById(R.id.iv_02).performClick();
		Intent find = shadowOf(main).getNextStartedActivity();
		assertEquals(FindVideoActivity.class.getName(), find.getComponent().getClassName());
		assertEquals(2L, find.getLongExtra("themeId", 0));
	}

}
