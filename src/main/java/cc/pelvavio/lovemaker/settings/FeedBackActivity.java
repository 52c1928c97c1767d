/*
 * The toolbar's confirm action checks the text and sends it through MeVideo.feedback, together
 * with the uid from Preference, the device model, the Android release and the app version.
 * onFeedback closes the screen once the server accepts it.
 */
package cc.pelvavio.lovemaker.settings;

import android.os.Build;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import cc.pelvavio.lovemaker.BaseActivity;
import cc.pelvavio.lovemaker.R;
import cc.pelvavio.lovemaker.net.service.MeVideo;
import cc.pelvavio.lovemaker.preference.Preference;
import cc.pelvavio.lovemaker.utils.SystemInfoUtil;

/**
 * Sends the user's feedback, with an optional e-mail address, and the device's details.
 */
public class FeedBackActivity extends BaseActivity implements MeVideo.OnFeedbackHandler {

	private EditText etDetail;
	private EditText etEmail;

	@Override
	protected void setContent() {
		setContentView(R.layout.activity_feedback);
	}

	@Override
	protected void initView() {
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		etDetail = (EditText) findViewById(R.id.et_detail);
		etEmail = (EditText) findViewById(R.id.et_email);
	}

	@Override
	protected void initData() {
		getSupportActionBar().setTitle(R.string.feedback_title);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.textedit, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_ok) {
			String detail = etDetail.getText().toString().trim();
			// Empty or whitespace-only feedback is refused without a request, and the action still
			// counts as handled.
			if (TextUtils.isEmpty(detail)) {
				showToast("反馈内容不能为空");
				return true;
			}
			String email = etEmail.getText().toString().trim();
			// A blank e-mail is sent as null rather than as an empty string. The uid is whatever
			// Preference holds, which is null while no one is signed in.
			MeVideo.feedback(Preference.pref.getUid(), detail, email.isEmpty() ? null : email,
					Build.MODEL, Build.VERSION.RELEASE, SystemInfoUtil.getVersion(this), null)
					.onResult(this);
			return true;
		}
		// Other items, such as the up arrow, go to the superclass.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onFeedback(int errno, String message, Integer result) {
		// On an error the screen stays open with the text kept, so the user can send again.
		if (errno != 0) {
			showToast(message);
			return;
		}
		showToast("感谢您的反馈");
		finish();
	}
}
