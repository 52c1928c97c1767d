package cc.pelvavio.lovemaker.main;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;

import cc.pelvavio.lovemaker.BaseFragment;
import cc.pelvavio.lovemaker.R;
import cc.pelvavio.lovemaker.net.bean.Video;
import cc.pelvavio.lovemaker.net.service.MeVideo;
import cc.pelvavio.lovemaker.preference.Preference;
import cc.pelvavio.lovemaker.video.DetailActivity;
import cc.pelvavio.lovemaker.widget.VideoGridAdapter;

/**
 * The studio's uploaded sub-tab: the user's uploaded videos, paged, as StudioActivity shows them.
 * A tap opens the video; a delete there reloads the list.
 */
public class AirStudioFragment extends BaseFragment implements MeVideo.OnGetMyVideoHandler,
		SwipeRefreshLayout.OnRefreshListener {

	private static final int COUNTPERPAGE = 20;
	private String loadedUid;
	private SwipeRefreshLayout swipeLayout;
	private VideoGridAdapter adapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_studio_local, container, false);
		swipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
		GridView gridView = (GridView) view.findViewById(R.id.gridview);
		adapter = new VideoGridAdapter(getActivity(), new VideoGridAdapter.CoverLoader() {
			@Override
			public void loadCover(ImageView view, String url) {
				loadImage(view, url);
			}
		});
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				Intent intent = new Intent(getActivity(), DetailActivity.class);
				intent.putExtra("video", adapter.getItem(position));
				startActivityForResult(intent, 666);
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
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		String uid = Preference.pref.getUid();
		if (uid == null ? loadedUid != null : !uid.equals(loadedUid)) {
			onRefresh();
		}
	}

	private void load() {
		loadedUid = Preference.pref.getUid();
		if (!isLogin()) {
			adapter.clear();
			swipeLayout.setRefreshing(false);
			return;
		}
		adapter.loading = true;
		MeVideo.getMyVideo(loadedUid, adapter.startId, COUNTPERPAGE, 1).onResult(this);
	}

	@Override
	public void onRefresh() {
		adapter.restart();
		load();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == 200) {
			onRefresh();
		}
	}

	@Override
	public void onGetMyVideo(int errno, String message, Video[] result) {
		swipeLayout.setRefreshing(false);
		if (errno != 0) {
			adapter.loading = false;
			showToast(message);
			return;
		}
		adapter.addPage(result);
	}
}
