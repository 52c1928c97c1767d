package cc.pelvavio.lovemaker.find;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;

import cc.pelvavio.lovemaker.BaseActivity;
import cc.pelvavio.lovemaker.R;
import cc.pelvavio.lovemaker.net.bean.Video;
import cc.pelvavio.lovemaker.net.service.MeVideo;
import cc.pelvavio.lovemaker.video.DetailActivity;
import cc.pelvavio.lovemaker.widget.VideoGridAdapter;

/**
 * The videos of one theme, paged by the last video's id; a tap opens the video.
 */
public class FindVideoActivity extends BaseActivity implements
		MeVideo.OnGetFindVideosByClassIDHandler, SwipeRefreshLayout.OnRefreshListener {

	private static final int COUNTPERPAGE = 20;
	private long themeId;
	private SwipeRefreshLayout swipeLayout;
	private GridView gridView;
	private VideoGridAdapter adapter;

	@Override
	protected void setContent() {
		setContentView(R.layout.activity_find_video);
	}

	@Override
	protected void initView() {
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setTitle(getIntent().getStringExtra("name"));
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		swipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
		gridView = (GridView) findViewById(R.id.gridview);
	}

	@Override
	protected void initData() {
		themeId = getIntent().getLongExtra("themeId", 0);
		adapter = new VideoGridAdapter(this, new VideoGridAdapter.CoverLoader() {
			@Override
			public void loadCover(ImageView view, String url) {
				loadImage(view, url);
			}
		});
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Bundle bundle = new Bundle();
				bundle.putSerializable("video", adapter.getItem(position));
				startActivity(bundle, DetailActivity.class);
			}
		});
		gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int first, int visible, int total) {
				if (total > 0 && first + visible == total && !adapter.loading && !adapter.end) {
					load();
				}
			}
		});
		swipeLayout.setColorScheme(R.color.SwipeOrange, R.color.SwipeBlue, R.color.SwipeGreen, R.color.SwipeRed);
		swipeLayout.setOnRefreshListener(this);
		swipeLayout.setRefreshing(true);
		load();
	}

	private void load() {
		adapter.loading = true;
		MeVideo.getFindVideosByClassID(themeId, adapter.startId, COUNTPERPAGE, 1).onResult(this);
	}

	@Override
	public void onRefresh() {
		adapter.restart();
		load();
	}

	@Override
	public void onGetFindVideosByClassID(int errno, String message, Video[] result) {
		swipeLayout.setRefreshing(false);
		if (errno != 0) {
			adapter.loading = false;
			showToast(message);
			return;
		}
		adapter.addPage(result);
	}
}
