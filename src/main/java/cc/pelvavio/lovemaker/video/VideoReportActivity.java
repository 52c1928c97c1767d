/*
 * Reports the video whose uuid arrives in the intent, with a reason the user types. The OK menu
 * item trims the reason and refuses an empty one with a toast. Otherwise it sends the reason with
 * the logged-in uid through MeVideo.reportVideo. The reply comes back to onReportVideo, which
 * shows the server's message on an error, or confirms and closes the screen on success.
 */
package cc.pelvavio.lovemaker.video;

import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import cc.pelvavio.lovemaker.BaseActivity;
import cc.pelvavio.lovemaker.R;
import cc.pelvavio.lovemaker.net.service.MeVideo;
import cc.pelvavio.lovemaker.preference.Preference;

/**
 * Reports the video with the given uuid, with the reason the user writes.
 */
public class VideoReportActivity extends BaseActivity implements MeVideo.OnReportVideoHandler {

	private EditText etReason;
	private String uuid;

	@Override
	protected void setContent() {
		setContentView(R.layout.activity_report);
	}

	@Override
	protected void initView() {
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		etReason = (EditText) findViewById(R.id.et_reason);
	}

	@Override
	protected void initData() {
		getSupportActionBar().setTitle(R.string.report_title);
		uuid = getIntent().getStringExtra("uuid");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.textedit, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_ok) {
			String reason = etReason.getText().toString().trim();
			// Whitespace-only input counts as empty because it was trimmed above, and no request
			// is sent.
			if (TextUtils.isEmpty(reason)) {
				showToast("举报理由不能为空");
				return true;
			}
			MeVideo.reportVideo(uuid, Preference.pref.getUid(), reason, 1).onResult(this);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onReportVideo(int errno, String message, Integer result) {
		// Any nonzero errno is a failure; the screen stays open so the user can edit the reason
		// and try again.
		if (errno != 0) {
			showToast(message);
			return;
		}
		showToast("举报已提交");
		finish();
	}
}
