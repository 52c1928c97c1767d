/*
 * Lets the user pick one track from the device's external audio store for the current draft.
 * initData reads the draft, creates the player and adapter, then fills localMusicList from
 * MediaStore, keeping only files larger than 100*1024 bytes; pull-to-refresh clears the list and
 * reloads it. Tapping a row plays that track and stores its index in musicPosition, which the
 * adapter uses to colour the chosen row. The OK menu action copies that track into the draft,
 * saves it, sets result code 666 and finishes. musicPosition is an index into localMusicList, so
 * it must be reset whenever the list is rebuilt.
 */
package cc.pelvavio.lovemaker.create;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.MediaStore.Audio.Media;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cc.pelvavio.lovemaker.BaseActivity;
import cc.pelvavio.lovemaker.R;
import cc.pelvavio.lovemaker.bean.Draft;
import cc.pelvavio.lovemaker.bean.LocalMusic;
import cc.pelvavio.lovemaker.widget.MusicPlayer;

import java.io.File;
import java.util.ArrayList;

public class MusicActivity extends BaseActivity implements
		OnRefreshListener, OnItemClickListener {
	// ---数据库字段
	protected String[] musicColumns = { Media.TITLE, Media.ARTIST, Media.DATA,
			Media.ALBUM_ID };
	// ---播放器
	private MusicPlayer player;
	// ---当前草稿
	private Draft draft;
	// ---本地音乐数据保存列表
	private ArrayList<LocalMusic> localMusicList = new ArrayList<LocalMusic>();
	// ---控件
	private SwipeRefreshLayout swipeLayout;
	private ListView listview;
	// ---适配器
	private MusicAdapter adapter;
	// ---确定标志
	private int musicPosition = -1;

	@Override
	protected void setContent() {
		setContentView(R.layout.activity_music);
	}

	@Override
	protected void initView() {
		listview = (ListView) findViewById(R.id.listview);
		swipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
	}

	@Override
	protected void initData() {
		// 对Actionbar的处理
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(R.string.music_title);

		// A null draft means there is nothing to attach music to, so the user is told and the
		// screen closes.
		draft = readDraft();
		if (draft == null) {
			showToast("\u8349\u7a3f\u4e0d\u5b58\u5728\u6216\u5df2\u635f\u574f");
			finish();
		}
		player = new MusicPlayer();
		adapter = new MusicAdapter();
		listview.setAdapter(adapter);

		// swipeLayout的颜色设置和刷新监听
		swipeLayout.setColorScheme(R.color.SwipeOrange, R.color.SwipeBlue,
				R.color.SwipeGreen, R.color.SwipeRed);
		swipeLayout.setOnRefreshListener(this);
		// 挂着刷新去取数据
		swipeLayout.setRefreshing(true);
		// 设置列表的点击监听
		listview.setOnItemClickListener(this);
		// 加载本地音乐
		loadLocalMusic();
	}

	// 创建OptionMenu
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.music, menu);
		return true;
	}

	// 处理OptionsItem的选择
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_ok) {
			// Without this guard save() would call localMusicList.get(-1) and throw.
			if (musicPosition == -1) {
				showToast("\u60a8\u8fd8\u672a\u9009\u62e9\u6b4c\u66f2");
			} else {
				// 保存草稿
				save();
				// 设置回调
				setResult(666);
				finish();
			}
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}


	// 加载本地音乐
	private void loadLocalMusic() {
		Cursor musicCursor = getMusicCursor();
		if (musicCursor != null) {
			// One MediaStore row per pass; each becomes a LocalMusic, but only some are kept.
			while (musicCursor.moveToNext()) {
				int name_index = musicCursor.getColumnIndexOrThrow(Media.TITLE);
				int path_index = musicCursor.getColumnIndexOrThrow(Media.DATA);
				int artist_index = musicCursor
						.getColumnIndexOrThrow(Media.ARTIST);
				String path = musicCursor.getString(path_index);
				String name = musicCursor.getString(name_index);
				String artist = musicCursor.getString(artist_index);
				LocalMusic localMusic = new LocalMusic();
				localMusic.path = path;
				localMusic.title = name;
				localMusic.artist = artist;
				File file = new File(path);
				// Only files over 102400 bytes are listed; File.length() returns 0 for a missing
				// file, so rows whose path no longer exists are dropped too. Example: a 50 KB clip
				// is skipped, a 3 MB song is kept.
				if(file.length()>100*1024) localMusicList.add(localMusic);
			}
			musicCursor.close();
		}
		// 音乐加载完毕之后关闭刷新动画
		swipeLayout.setRefreshing(false);
	}

	// 返回Cursor
	private Cursor getMusicCursor() {
		Cursor cursor = null;
		try {
			ContentResolver cr = this.getContentResolver();
			// Null selection and sort order query every external audio row; any exception is
			// swallowed and null is returned, which loadLocalMusic treats as no tracks while still
			// stopping the spinner.
			cursor = cr.query(Media.EXTERNAL_CONTENT_URI, musicColumns, null,
					null, null);
		} catch (Exception e) {
		}
		return cursor;
	}

	// 下拉刷新
	public void onRefresh() {
		// 处理刷新
		localMusicList.clear();
		// the old index may name another track, or none, in the new list
		musicPosition = -1;
		loadLocalMusic();
		// Redraws after the reload so the list picks up the new count and the reset highlight.
		adapter.notifyDataSetChanged();
	}

	// 列表点击事件
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The ListView has no header, so the click position indexes localMusicList directly.
		String path = localMusicList.get(position).path;
		musicPosition = position;
		player.play(path);
		// Redraws every visible row so the highlight moves from the old choice to this one.
		adapter.notifyDataSetChanged();
	}

	@Override
	protected void onStop() {
		System.out.println("stop is called");
		// The player is both stopped and released when the screen leaves view.
		player.stop();
		player.release();
		super.onStop();
	}

	// 保存草稿
	private void save() {
		// Safe to index here only because onOptionsItemSelected checks musicPosition against -1
		// first.
		LocalMusic localMusic = localMusicList.get(musicPosition);
		draft.musicName = localMusic.title;
		draft.musicArtist = localMusic.artist;
		draft.musicPath = localMusic.path;
		// Every track picked on this screen gets the same fixed cover value.
		draft.musicCover = "local";
		saveDraft(draft);
	}

	// ----------------------------逻辑代码完------------------------------

	// 列表适配器
	class MusicAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return localMusicList.size();
		}

		@Override
		public Object getItem(int position) {
			// getItem and getItemId return placeholders; row data is read from localMusicList by
			// position instead.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@SuppressLint("InflateParams")
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A recycled row already carries its ViewHolder in its tag, so views are looked up
			// only when a row is first inflated.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = getLayoutInflater().inflate(
						R.layout.list_item_music_child, null);
				holder.cover = (ImageView) convertView
						.findViewById(R.id.iv_cover);
				holder.title = (TextView) convertView
						.findViewById(R.id.tv_title);
				holder.singer = (TextView) convertView
						.findViewById(R.id.tv_singer);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Both colours are set on every bind because a recycled row keeps whatever colour it
			// last had.
			if (musicPosition == position) {
				holder.title.setTextColor(getResources().getColor(
						R.color.BaseColor));
				holder.singer.setTextColor(getResources().getColor(
						R.color.BaseColor));
			} else {
				holder.title.setTextColor(getResources().getColor(
						R.color.GrayForText));
				holder.singer.setTextColor(getResources().getColor(
						R.color.GrayForText));
			}
			LocalMusic localMusic = localMusicList.get(position);
			holder.title.setText(localMusic.title);
			holder.singer.setText(localMusic.artist);
			return convertView;
		}
	}

	/**
	 * Caches the row's child views in the row's tag so recycled rows skip findViewById.
	 */
	class ViewHolder {
		ImageView cover;
		TextView title;
		TextView singer;
	}
}
