package cc.pelvavio.lovemaker.find;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import cc.pelvavio.lovemaker.BaseActivity;
import cc.pelvavio.lovemaker.R;
import cc.pelvavio.lovemaker.net.bean.Video;
import cc.pelvavio.lovemaker.net.service.MeVideo;
import cc.pelvavio.lovemaker.utils.VideoUtil;
import cc.pelvavio.lovemaker.video.DetailActivity;

/**
 * The videos of one theme, paged by the last video's id; a tap opens the video.
 */
public class FindVideoActivity extends BaseActivity implements
		MeVideo.OnGetFindVideosByClassIDHandler, SwipeRefreshLayout.OnRefreshListener {

	private static final int COUNTPERPAGE = 20;
	private long themeId;
	private Long startId;
	private boolean loading;
	private boolean end;
	private SwipeRefreshLayout swipeLayout;
	private GridView gridView;
	private ArrayAdapter<Video> adapter;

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
		adapter = new ArrayAdapter<Video>(this, R.layout.grid_item_find_recommend) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					convertView = getLayoutInflater().inflate(R.layout.grid_item_find_recommend, parent, false);
				}
				Video video = getItem(position);
				((TextView) convertView.findViewById(R.id.tv_title)).setText(video.V_Title);
				((TextView) convertView.findViewById(R.id.tv_like_count)).setText(
						VideoUtil.getShowCount(video.V_Like));
				loadImage((ImageView) convertView.findViewById(R.id.iv_cover), video.V_Cover);
				return convertView;
			}
		};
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
				if (total > 0 && first + visible == total && !loading && !end) {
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
		loading = true;
		MeVideo.getFindVideosByClassID(themeId, startId, COUNTPERPAGE, 1).onResult(this);
	}

	@Override
	public void onRefresh() {
		startId = null;
		end = false;
		load();
	}

	@Override
	public void onGetFindVideosByClassID(int errno, String message, Video[] result) {
		loading = false;
		swipeLayout.setRefreshing(false);
		if (errno != 0) {
			showToast(message);
			return;
		}
		if (startId == null) {
			adapter.clear();
		}
		if (result.length == 0) {
			end = true;
			return;
		}
		startId = result[result.length - 1].V_ID;
		for (Video video : result) {
			adapter.add(video);
		}
	}
}
