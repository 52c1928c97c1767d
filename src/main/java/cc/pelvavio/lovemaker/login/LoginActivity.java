/*
 * Checks the two fields, sends them through MeVideo.login and handles the reply in onLogin. The
 * button stays disabled while a request is out, so one tap sends one request.
 */
package cc.pelvavio.lovemaker.login;

import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import cc.pelvavio.lovemaker.BaseActivity;
import cc.pelvavio.lovemaker.R;
import cc.pelvavio.lovemaker.net.bean.User;
import cc.pelvavio.lovemaker.net.service.MeVideo;
import cc.pelvavio.lovemaker.preference.Preference;

/**
 * Signs in with a username and password; on success the profile goes to Preference and the
 * screen closes, so the screen below sees the login when it resumes.
 */
public class LoginActivity extends BaseActivity implements MeVideo.OnLoginHandler {

	private EditText etUsername;
	private EditText etPassword;
	private Button btnLogin;

	@Override
	protected void setContent() {
		setContentView(R.layout.activity_login);
	}

	@Override
	protected void initView() {
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		etUsername = (EditText) findViewById(R.id.et_username);
		etPassword = (EditText) findViewById(R.id.et_password);
		btnLogin = (Button) findViewById(R.id.btn_login);
	}

	@Override
	protected void initData() {
		getSupportActionBar().setTitle(R.string.login_title);
		btnLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only the username is trimmed; the password is sent exactly as typed, spaces
				// included.
				String username = etUsername.getText().toString().trim();
				String password = etPassword.getText().toString();
				// Empty fields are refused here without any request.
				if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
					showToast("用户名和密码不能为空");
					return;
				}
				btnLogin.setEnabled(false);
				MeVideo.login(username, password, 1).onResult(LoginActivity.this);
			}
		});
	}

	@Override
	public void onLogin(int errno, String message, User result) {
		// Re-enabled before the error check so that a failed login can be tried again.
		btnLogin.setEnabled(true);
		if (errno != 0) {
			showToast(message);
			return;
		}
		Preference.pref.setUid(result.U_ID);
		Preference.pref.setUsername(result.U_Username);
		Preference.pref.setNickName(result.U_Nickname);
		Preference.pref.setAvatar(result.U_Head_Portrait);
		Preference.pref.setSignature(result.U_Signature);
		// video_num can be null in the reply; it is stored as 0 then.
		Preference.pref.setVideoCount(result.video_num == null ? 0 : result.video_num);
		finish();
	}
}
