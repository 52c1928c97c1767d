/*
 * Robolectric tests of the account-related screens against the Backend rule. They cover logging in
 * from the main screen, refused logins, settings quality and logout, feedback, a theme's video
 * grid, and reporting a video. Helpers fill EditTexts, drive LoginActivity and fire the OK menu
 * item. Results that arrive later are waited for with Backend.await on a condition. Checks read
 * Preference.pref and the latest toast.
 */
package cc.pelvavio.lovemaker;

import static cc.pelvavio.lovemaker.Backend.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import cc.pelvavio.lovemaker.find.FindVideoActivity;
import cc.pelvavio.lovemaker.login.LoginActivity;
import cc.pelvavio.lovemaker.main.MainActivity;
import cc.pelvavio.lovemaker.preference.Preference;
import cc.pelvavio.lovemaker.settings.FeedBackActivity;
import cc.pelvavio.lovemaker.settings.SettingsActivity;
import cc.pelvavio.lovemaker.video.DetailActivity;
import cc.pelvavio.lovemaker.video.VideoReportActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	/**
	 * JUnit requires a rule field to be public.
	 */
	@Rule
	public Backend backend = new Backend();

	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/**
	 * Submits the form and returns at once. The outcome arrives later, so callers await the screen
	 * finishing or a toast.
	 */
	private static LoginActivity login(String username, String password) throws Exception {
		final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.et_username, username);
		type(login, R.id.et_password, password);
		login.findViewById(R.id.btn_login).performClick();
		return login;
	}

	/**
	 * Simulates tapping the toolbar's OK item; VideoReportActivity, for one, handles action_ok by
	 * validating the text and sending it.
	 */
	private static void ok(Activity activity) {
		MenuItem ok = new RoboMenuItem(R.id.action_ok);
		activity.onOptionsItemSelected(ok);
	}

	@Test
	public void loginFromTheStudioTabFillsItsHeader() throws Exception {
		Intent intent = new Intent().putExtra("shouldSwitch", true);
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, intent).setup();
		TextView nickname = (TextView) main.get().findViewById(R.id.tv_nickname);
		assertEquals("未登录", nickname.getText().toString());
		main.get().findViewById(R.id.iv_avatar).performClick();
		assertEquals(LoginActivity.class.getName(),
				shadowOf(main.get()).getNextStartedActivity().getComponent().getClassName());
		final LoginActivity login = login("alice", "alice123");
		await(() -> login.isFinishing());
		assertEquals("u1", Preference.pref.getUid());
		// The nickname is checked only after a pause and resume, so the header is expected to
		// update on resuming.
		main.pause().resume();
		assertEquals("Alice", nickname.getText().toString());
	}

	@Test
	public void loginRefusesEmptyFieldsAndAWrongPassword() throws Exception {
		// An empty password is refused without a request, so its toast is checked at once with no
		// await.
		login("alice", "");
		assertEquals("用户名和密码不能为空", ShadowToast.getTextOfLatestToast());
		login("alice", "nope");
		// A wrong password fails only after the backend answers, and a uid that stays null shows
		// that nothing was stored.
		await(() -> "用户名或密码错误".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(Preference.pref.getUid());
	}

	@Test
	public void settingsLogOutAndChooseTheQuality() throws Exception {
		final LoginActivity login = login("bob", "bob123");
		await(() -> login.isFinishing());
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		// The quality is stored as soon as the button is clicked, while logout completes later, so
		// the null uid is awaited.
		settings.findViewById(R.id.rb_sd).performClick();
		assertEquals(Preference.QUALITYSD, Preference.pref.getVideoQuality());
		settings.findViewById(R.id.btn_logout).performClick();
		await(() -> Preference.pref.getUid() == null);
	}

	@Test
	public void feedbackIsSentAndAnEmptyOneRefused() throws Exception {
		final FeedBackActivity feedback = Robolectric.buildActivity(FeedBackActivity.class).setup().get();
		ok(feedback);
		assertEquals("反馈内容不能为空", ShadowToast.getTextOfLatestToast());
		// A refused feedback keeps the screen open; once text is entered and sent, it finishes.
		assertFalse(feedback.isFinishing());
		type(feedback, R.id.et_detail, "很好用");
		ok(feedback);
		await(() -> feedback.isFinishing());
	}

	@Test
	public void themeListsItsVideosAndOpensOne() throws Exception {
		Intent intent = new Intent().putExtra("themeId", 2L).putExtra("name", "萌宠");
		FindVideoActivity find = Robolectric.buildActivity(FindVideoActivity.class, intent).setup().get();
		final GridView grid = (GridView) find.findViewById(R.id.gridview);
		// The grid fills once the backend answers, and theme 2 is expected to hold two videos.
		await(() -> grid.getAdapter().getCount() == 2);
		// Position 1 is the second video, and clicking it should start DetailActivity.
		grid.performItemClick(null, 1, 0);
		Intent detail = shadowOf(find).getNextStartedActivity();
		assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
	}

	@Test
	public void reportIsSentAndAnEmptyReasonRefused() throws Exception {
		Intent intent = new Intent().putExtra("uuid", "v-3");
		final VideoReportActivity report = Robolectric.buildActivity(VideoReportActivity.class, intent).setup().get();
		// An empty reason gives the toast and sends no request. With a reason, success finishes
		// the screen and shows the confirmation toast.
		ok(report);
		assertEquals("举报理由不能为空", ShadowToast.getTextOfLatestToast());
		type(report, R.id.et_reason, "广告");
		ok(report);
		await(() -> report.isFinishing());
		assertEquals("举报已提交", ShadowToast.getTextOfLatestToast());
	}
}
