/*
 * Shows locally saved videos in a grid, each with its cover and name, and opens
 * LocalDetailActivity for the one tapped. The list comes from readLocalVideos and is reversed
 * before display. It is reloaded the same way on pull-to-refresh and when a "resume" broadcast
 * arrives; in the broadcast case the reload is posted through a Handler before the adapter is
 * notified. The receiver is registered on the activity in onViewCreated and unregistered in
 * onDestroy.
 */
package cc.pelvavio.lovemaker.main;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import cc.pelvavio.lovemaker.BaseFragment;
import cc.pelvavio.lovemaker.R;
import cc.pelvavio.lovemaker.bean.LocalVideo;
import cc.pelvavio.lovemaker.bean.LocalVideos;
import cc.pelvavio.lovemaker.video.LocalDetailActivity;

import java.util.ArrayList;
import java.util.Collections;

public class LocalStudioFragment extends BaseFragment implements AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener {

	private SwipeRefreshLayout	swipeLayout;
	private GridView			gridView;
	private LocalVideoAdapter		adapter;
	/**
	 * Replaced whenever a read returns a list; if the read returns null or holds no list, the
	 * previous contents stay on screen.
	 */
	private ArrayList<LocalVideo>	videoList	= new ArrayList<LocalVideo>();
	/**
	 * Static, so every instance of this fragment shares one Handler; the receiver posts its reload
	 * through it.
	 */
	public static Handler		mainThread	= new Handler();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_studio_local, container, false);
		gridView = (GridView) view.findViewById(R.id.gridview);
		swipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		LocalVideos localVideos = readLocalVideos();
		if (localVideos != null && localVideos.localVideos != null) {
			videoList = localVideos.localVideos;
			// Reverses the stored order in place, so the last stored video is shown first.
			Collections.reverse(videoList);
		}
		adapter = new LocalVideoAdapter();
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(this);
		swipeLayout.setColorScheme(R.color.SwipeOrange, R.color.SwipeBlue, R.color.SwipeGreen, R.color.SwipeRed);
		swipeLayout.setOnRefreshListener(this);

		IntentFilter filter = new IntentFilter();
		filter.addAction("resume");
		// Registered on the activity; the unregisterReceiver call in onDestroy must use the same
		// activity and receiver.
		getActivity().registerReceiver(myReceiver, filter);
	}

	class LocalVideoAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return videoList.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the LocalVideo itself, which onItemClick needs to get the tapped video.
			return videoList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@SuppressLint("InflateParams")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = getActivity().getLayoutInflater().inflate(R.layout.grid_item_local_video, null);
				holder.cover = (ImageView) convertView.findViewById(R.id.iv_cover);
				holder.title = (TextView) convertView.findViewById(R.id.tv_title);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			LocalVideo localVideo = videoList.get(position);
			// Title and cover are set on every call, so a recycled cell never keeps another
			// video's content.
			holder.title.setText(localVideo.videoName);
			loadLocalImage(holder.cover, localVideo.videoCoverPath);
			return convertView;
		}
	}

	class ViewHolder {
		public ImageView	cover;
		public TextView		title;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		LocalVideo localVideo = (LocalVideo) parent.getAdapter().getItem(position);
		Bundle bundle = new Bundle();
		// The LocalVideo is passed in the bundle as a Serializable under "localVideo".
		bundle.putSerializable("localVideo", localVideo);
		startActivity(bundle, LocalDetailActivity.class);
	}

	@Override
	public void onRefresh() {
		LocalVideos localVideos = readLocalVideos();
		if (localVideos != null && localVideos.localVideos != null) {
			videoList = localVideos.localVideos;
			Collections.reverse(videoList);
		}
		// Notifies even when nothing was read, then stops the spinner that the pull gesture
		// started.
		adapter.notifyDataSetChanged();
		swipeLayout.setRefreshing(false);
	}

	private BroadcastReceiver	myReceiver	= new BroadcastReceiver() {
												@Override
												public void onReceive(Context context, Intent intent) {
													String action = intent.getAction();
													if (action.equals("resume")) {
														// Instead of reloading inside onReceive, the reload
														// is posted to the Handler, which then updates
														// videoList and the adapter.
														mainThread.post(new Runnable() {
															@Override
															public void run() {
																LocalVideos localVideos = readLocalVideos();
																if (localVideos != null && localVideos.localVideos != null) {
																	videoList = localVideos.localVideos;
																	Collections.reverse(videoList);
																}
																adapter.notifyDataSetChanged();
															}
														});
													}
												}
											};

	@Override
	public void onDestroy() {
		// Pairs with the registerReceiver call in onViewCreated.
		getActivity().unregisterReceiver(myReceiver);
		super.onDestroy();
	}
}
