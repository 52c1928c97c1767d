/*
 * Shows one Picto from the list extra as the cover, and the switch button cycles through them; the
 * title starts as the topic extra. Create renames the last entry of the local video list, saves
 * the bitmap on screen as its cover, writes the list back, and returns to MainActivity with
 * shouldSwitch set.
 */
package cc.pelvavio.lovemaker.statictemplate;

import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;

import cc.pelvavio.lovemaker.BaseActivity;
import cc.pelvavio.lovemaker.R;
import cc.pelvavio.lovemaker.bean.LocalVideo;
import cc.pelvavio.lovemaker.bean.LocalVideos;
import cc.pelvavio.lovemaker.bean.Picto;
import cc.pelvavio.lovemaker.main.MainActivity;
import cc.pelvavio.lovemaker.utils.FileUtil;
import cc.pelvavio.lovemaker.utils.StorageUtil;

import java.util.ArrayList;

/**
 * After a static template is rendered: the cover, chosen among the template's items, and the
 * title go onto the local video JoinActivity has just added; then the studio tab opens.
 */
public class StaticCoverActivity extends BaseActivity implements View.OnClickListener {

	private ImageView cover;
	private ImageButton btnSwitch;
	private EditText editTitle;
	private Button btnCreate;
	private ArrayList<Picto> list;
	private int currentIndex = 0;
	/**
	 * The bitmap on screen; create saves this one as the cover.
	 */
	private Bitmap bmp;

	@Override
	protected void setContent() {
		setContentView(R.layout.activity_create_cover);
	}

	@Override
	protected void initView() {
		cover = (ImageView) findViewById(R.id.iv_cover);
		btnSwitch = (ImageButton) findViewById(R.id.btn_switch);
		editTitle = (EditText) findViewById(R.id.et_title);
		btnCreate = (Button) findViewById(R.id.btn_create);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
	}

	@Override
	protected void initData() {
		getSupportActionBar().setTitle(R.string.create_cover_title);
		list = getIntent().getParcelableArrayListExtra("list");
		editTitle.setText(getIntent().getStringExtra("topic"));
		btnSwitch.setOnClickListener(this);
		btnCreate.setOnClickListener(this);
		showCover();
	}

	private void showCover() {
		Picto picto = list.get(currentIndex);
		// A zero size is measured from the file once and kept on the Picto, so switching back to
		// it skips the measuring.
		if (picto.width == 0 || picto.height == 0) {
			picto.width = (int) FileUtil.getImageWidth(picto.path);
			picto.height = (int) FileUtil.getImageHeight(picto.path);
		}
		bmp = getCover(picto);
		cover.setImageBitmap(bmp);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_switch:
			// Wraps after the last item, e.g. with 3 items the index runs 0, 1, 2, 0.
			currentIndex = (currentIndex + 1) % list.size();
			showCover();
			break;
		case R.id.btn_create:
			String title = editTitle.getText().toString().trim();
			// A blank title is refused and nothing is written.
			if (TextUtils.isEmpty(title)) {
				showToast("视频标题不能为空");
				return;
			}
			LocalVideos localVideos = readLocalVideos();
			// The last entry is taken as the new video. If the list is missing or empty nothing is
			// changed, but MainActivity still opens.
			if (localVideos != null && localVideos.localVideos != null && !localVideos.localVideos.isEmpty()) {
				LocalVideo video = localVideos.localVideos.get(localVideos.localVideos.size() - 1);
				video.videoName = title;
				String name = FileUtil.saveCover(bmp);
				// If the cover can't be saved, the video keeps its earlier cover path.
				if (name != null) {
					video.videoCoverPath = StorageUtil.COVERDIR + name;
				}
				saveLocalVideos(localVideos);
			}
			Intent intent = new Intent(this, MainActivity.class);
			intent.putExtra("shouldSwitch", true);
			// With CLEAR_TOP and SINGLE_TOP, the screens above an existing MainActivity are closed
			// and the intent is delivered to it instead of creating a new one.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
			finish();
			break;
		default:
			break;
		}
	}
}
