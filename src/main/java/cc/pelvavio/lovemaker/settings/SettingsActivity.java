/*
 * Binds the quality radio group to Preference in both directions and writes each change at once.
 * It shows the logout button only while signed in, and clears the stored uid when MeVideo.logout
 * comes back without a blocking error.
 */
package cc.pelvavio.lovemaker.settings;

import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;

import cc.pelvavio.lovemaker.BaseActivity;
import cc.pelvavio.lovemaker.R;
import cc.pelvavio.lovemaker.net.service.MeVideo;
import cc.pelvavio.lovemaker.preference.Preference;

/**
 * The video quality played (HD or SD) and logging out.
 */
public class SettingsActivity extends BaseActivity implements MeVideo.OnLogoutHandler {

	private RadioGroup rgQuality;
	private Button btnLogout;

	@Override
	protected void setContent() {
		setContentView(R.layout.activity_settings);
	}

	@Override
	protected void initView() {
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		rgQuality = (RadioGroup) findViewById(R.id.rg_quality);
		btnLogout = (Button) findViewById(R.id.btn_logout);
	}

	@Override
	protected void initData() {
		getSupportActionBar().setTitle(R.string.settings_title);
		// Any stored value other than QUALITYSD checks the HD button.
		rgQuality.check(Preference.pref.getVideoQuality() == Preference.QUALITYSD ? R.id.rb_sd : R.id.rb_hd);
		rgQuality.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				Preference.pref.setVideoQuality(checkedId == R.id.rb_sd ? Preference.QUALITYSD
						: Preference.QUALITYHD);
			}
		});
		// Hidden for a signed-out user.
		btnLogout.setVisibility(isLogin() ? View.VISIBLE : View.GONE);
		btnLogout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MeVideo.logout(1).onResult(SettingsActivity.this);
			}
		});
	}

	@Override
	public void onLogout(int errno, String message, Integer result) {
		// Error 6 is handled like success, so the local uid is cleared for that code too; any
		// other error leaves the login in place.
		if (errno != 0 && errno != 6) {
			showToast(message);
			return;
		}
		// Only the uid is cleared; the other profile fields stay in Preference.
		Preference.pref.setUid(null);
		btnLogout.setVisibility(View.GONE);
		showToast("已退出登录");
	}
}
