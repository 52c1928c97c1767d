/*
 * Pages the signed-in user's uploaded videos into a grid. load sends the request for the current
 * startId, onGetMyVideo merges the reply, the scroll listener fetches the next page, and onRefresh
 * starts over. onResume reloads whenever the stored uid differs from loadedUid, the uid of the
 * last load, so signing in, out or as someone else refreshes the list. When no one is signed in,
 * load empties the grid instead of asking.
 */
package cc.pelvavio.lovemaker.main;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import cc.pelvavio.lovemaker.BaseFragment;
import cc.pelvavio.lovemaker.R;
import cc.pelvavio.lovemaker.net.bean.Video;
import cc.pelvavio.lovemaker.net.service.MeVideo;
import cc.pelvavio.lovemaker.preference.Preference;
import cc.pelvavio.lovemaker.utils.VideoUtil;
import cc.pelvavio.lovemaker.video.DetailActivity;

import java.util.ArrayList;
import java.util.Collections;

/**
 * The studio's uploaded sub-tab: the user's uploaded videos, paged, as StudioActivity shows them.
 * A tap opens the video; a delete there reloads the list.
 */
public class AirStudioFragment extends BaseFragment implements MeVideo.OnGetMyVideoHandler,
		SwipeRefreshLayout.OnRefreshListener {

	private static final int COUNTPERPAGE = 20;
	/**
	 * The uid load last used, null if no one was signed in; onResume compares it with the current
	 * uid.
	 */
	private String loadedUid;
	private SwipeRefreshLayout swipeLayout;
	private AirVideoAdapter adapter;
	/** the last video's id, null before the first page */
	private Long startId = null;
	private boolean loadingMore = false;
	private boolean stopLoadingData = false;
	private ArrayList<Video> videoList = new ArrayList<Video>();
	/** when true, the next page replaces the list */
	private boolean clearFlag = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_studio_local, container, false);
		swipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
		GridView gridView = (GridView) view.findViewById(R.id.gridview);
		adapter = new AirVideoAdapter();
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				Intent intent = new Intent(getActivity(), DetailActivity.class);
				intent.putExtra("video", videoList.get(position));
				// Request 666 brings the detail screen's result back to onActivityResult.
				startActivityForResult(intent, 666);
			}
		});
		gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int first, int visible, int total) {
				// Bottom reached. total > 0 keeps an empty grid, e.g. when signed out, from
				// requesting on every scroll, and clearFlag is reset so this page appends.
				if (total > 0 && first + visible == total && !loadingMore && !stopLoadingData) {
					clearFlag = false;
					load();
				}
			}
		});
		swipeLayout.setColorScheme(R.color.SwipeOrange, R.color.SwipeBlue, R.color.SwipeGreen, R.color.SwipeRed);
		swipeLayout.setOnRefreshListener(this);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		String uid = Preference.pref.getUid();
		// A null-safe comparison. It refreshes on a login (null to an id), a logout (an id to
		// null) or a change of user, but not on a return with the same user. On the first resume
		// loadedUid is null, so a signed-in user gets the first load here and a signed-out one
		// gets none.
		if (uid == null ? loadedUid != null : !uid.equals(loadedUid)) {
			onRefresh();
		}
	}

	private void load() {
		// Recorded before the login check, so a signed-out load updates it too and onResume won't
		// repeat the load.
		loadedUid = Preference.pref.getUid();
		// Signed out: the list is emptied and the spinner stopped without a request, and
		// loadingMore stays false.
		if (!isLogin()) {
			videoList.clear();
			adapter.notifyDataSetChanged();
			swipeLayout.setRefreshing(false);
			return;
		}
		loadingMore = true;
		MeVideo.getMyVideo(loadedUid, startId, COUNTPERPAGE, 1).onResult(this);
	}

	@Override
	public void onRefresh() {
		startId = null;
		clearFlag = true;
		stopLoadingData = false;
		load();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The request code is not checked. Only result code 200 reloads, so backing out (result 0)
		// keeps the list as it is.
		if (resultCode == 200) {
			onRefresh();
		}
	}

	class AirVideoAdapter extends BaseAdapter {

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
				convertView = getActivity().getLayoutInflater().inflate(R.layout.grid_item_find_recommend, null);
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
	public void onGetMyVideo(int errno, String message, Video[] result) {
		// The spinner and loadingMore are released before the error check so a failed page can be
		// retried.
		swipeLayout.setRefreshing(false);
		loadingMore = false;
		if (errno != 0) {
			showToast(message);
			return;
		}
		// An empty page stops paging until a refresh; otherwise startId becomes the last video's
		// V_ID.
		if (result.length != 0)
			startId = result[result.length - 1].V_ID;
		else
			stopLoadingData = true;
		// Only a refresh's reply replaces the list; a scroll's reply appends.
		if (clearFlag)
			videoList.clear();
		Collections.addAll(videoList, result);
		adapter.notifyDataSetChanged();
	}
}
