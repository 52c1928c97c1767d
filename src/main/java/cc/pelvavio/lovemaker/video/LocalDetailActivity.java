/*
 * Plays a video made on this device and labels it. The LocalVideo passed in the intent under
 * "localVideo" supplies the title, the music and template lines, and the path for a LocalPlayer.
 * That player is added into the square player area. initData fills the views that initView looks
 * up. onStop stops the player only when it reports ready.
 */
package cc.pelvavio.lovemaker.video;

import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import cc.pelvavio.lovemaker.BaseActivity;
import cc.pelvavio.lovemaker.R;
import cc.pelvavio.lovemaker.bean.LocalVideo;
import cc.pelvavio.lovemaker.widget.LocalPlayer;
import cc.pelvavio.lovemaker.widget.SquareLayout;

/**
 * A video made on this device: plays it and shows its name, music and template.
 */
public class LocalDetailActivity extends BaseActivity {

	private SquareLayout playerLayout;
	private TextView tvTitle;
	private TextView tvMusic;
	private TextView tvTemplate;
	private LocalVideo localVideo;
	private LocalPlayer player;

	@Override
	protected void setContent() {
		setContentView(R.layout.activity_local_detail);
	}

	@Override
	protected void initView() {
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		playerLayout = (SquareLayout) findViewById(R.id.sl_player);
		tvTitle = (TextView) findViewById(R.id.tv_title);
		tvMusic = (TextView) findViewById(R.id.tv_music);
		tvTemplate = (TextView) findViewById(R.id.tv_template);
	}

	@Override
	protected void initData() {
		// The intent must carry this extra; without it localVideo is null and the next line fails.
		localVideo = (LocalVideo) getIntent().getSerializableExtra("localVideo");
		getSupportActionBar().setTitle(localVideo.videoName);
		tvTitle.setText(localVideo.videoName);
		tvMusic.setText("音乐:" + localVideo.musicName);
		tvTemplate.setText("模板:" + localVideo.templateName);
		player = new LocalPlayer(this, localVideo.videoPath);
		// nothing takes a start time from this screen
		player.findViewById(R.id.btn_setter).setVisibility(View.GONE);
		player.findViewById(R.id.time_setter).setVisibility(View.GONE);
		playerLayout.addView(player);
	}

	@Override
	public void onStop() {
		// Stopping is attempted only once the player is ready, so leaving the screen before the
		// video has loaded skips it.
		if (player.isReady()) {
			player.stop();
		}
		super.onStop();
	}
}
