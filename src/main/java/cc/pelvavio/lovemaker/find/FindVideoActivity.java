/*
 * Shows one theme's videos in a grid and pages through them. initData starts the first request,
 * reaching the bottom asks for the next page, and pull-to-refresh starts over. Every request goes
 * through load and every reply through onGetFindVideosByClassID, so the scroll listener, onRefresh
 * and the reply handler share the paging state in startId, loadingMore, stopLoadingData and
 * clearFlag.
 */
package cc.pelvavio.lovemaker.find;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import cc.pelvavio.lovemaker.BaseActivity;
import cc.pelvavio.lovemaker.R;
import cc.pelvavio.lovemaker.net.bean.Video;
import cc.pelvavio.lovemaker.net.service.MeVideo;
import cc.pelvavio.lovemaker.utils.VideoUtil;
import cc.pelvavio.lovemaker.video.DetailActivity;

import java.util.ArrayList;
import java.util.Collections;

/**
 * The videos of one theme, paged by the last video's id; a tap opens the video.
 */
public class FindVideoActivity extends BaseActivity implements
		MeVideo.OnGetFindVideosByClassIDHandler, SwipeRefreshLayout.OnRefreshListener {

	private static final int COUNTPERPAGE = 20;
	private long themeId;
	private SwipeRefreshLayout swipeLayout;
	private GridView gridView;
	private VideoAdapter adapter;
	/** the last video's id, null before the first page */
	private Long startId = null;
	/**
	 * Set by load and cleared by the reply. The scroll listener fires many times while the bottom
	 * is visible, so this keeps it to one request at a time.
	 */
	private boolean loadingMore = false;
	/**
	 * Set when a page comes back empty. Only onRefresh clears it, so scrolling stops asking after
	 * the end.
	 */
	private boolean stopLoadingData = false;
	private ArrayList<Video> videoList = new ArrayList<Video>();
	/** when true, the next page replaces the list */
	private boolean clearFlag = false;

	@Override
	protected void setContent() {
		setContentView(R.layout.activity_find_video);
	}

	@Override
	protected void initView() {
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		swipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
		gridView = (GridView) findViewById(R.id.gridview);
	}

	@Override
	protected void initData() {
		getSupportActionBar().setTitle(getIntent().getStringExtra("name"));
		themeId = getIntent().getLongExtra("themeId", 0);
		adapter = new VideoAdapter();
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Bundle bundle = new Bundle();
				bundle.putSerializable("video", videoList.get(position));
				startActivity(bundle, DetailActivity.class);
			}
		});
		gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int first, int visible, int total) {
				// The last visible row is the last item, e.g. first 12 + visible 8 == total 20.
				// total > 0 keeps an empty grid (0 + 0 == 0) from requesting by itself, for
				// instance after a failed first load.
				if (total > 0 && first + visible == total && !loadingMore && !stopLoadingData) {
					// A scroll-triggered page appends, so a clearFlag still set from an earlier
					// refresh is reset here.
					clearFlag = false;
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
		loadingMore = true;
		// startId is null for the first page and afterwards the V_ID of the last video received,
		// so each request continues after the previous page.
		MeVideo.getFindVideosByClassID(themeId, startId, COUNTPERPAGE, 1).onResult(this);
	}

	@Override
	public void onRefresh() {
		// Starts over from the first page; the reply replaces the list, and paging resumes even if
		// an empty page had stopped it.
		startId = null;
		clearFlag = true;
		stopLoadingData = false;
		load();
	}

	class VideoAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return videoList.size();
		}

		@Override
		public Object getItem(int position) {
			return videoList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@SuppressLint("InflateParams")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = getLayoutInflater().inflate(R.layout.grid_item_find_recommend, null);
				holder.cover = (ImageView) convertView.findViewById(R.id.iv_cover);
				holder.title = (TextView) convertView.findViewById(R.id.tv_title);
				holder.count = (TextView) convertView.findViewById(R.id.tv_like_count);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			Video video = videoList.get(position);
			holder.title.setText(video.V_Title);
			holder.count.setText(VideoUtil.getShowCount(video.V_Like));
			loadImage(holder.cover, video.V_Cover);
			return convertView;
		}
	}

	class ViewHolder {
		ImageView cover;
		TextView title;
		TextView count;
	}

	@Override
	public void onGetFindVideosByClassID(int errno, String message, Video[] result) {
		// The spinner and loadingMore are released before the error check, so a failed request can
		// be retried by scrolling or refreshing.
		swipeLayout.setRefreshing(false);
		loadingMore = false;
		if (errno != 0) {
			showToast(message);
			return;
		}
		// An empty page marks the end. Otherwise startId moves on, e.g. a page whose last video
		// has V_ID 530 makes the next request start from 530.
		if (result.length != 0)
			startId = result[result.length - 1].V_ID;
		else
			stopLoadingData = true;
		// Only onRefresh sets clearFlag, so a refresh's reply replaces the list and a scroll's
		// reply appends.
		if (clearFlag)
			videoList.clear();
		Collections.addAll(videoList, result);
		adapter.notifyDataSetChanged();
	}
}
