/*
 * Lets the user pick music for the current draft from two groups in an expandable list: group 0
 * holds built-in tracks described by the JSON property file, group 1 holds device tracks from
 * MediaStore larger than 102400 bytes, and a header row above both stands for no music. The
 * selection is kept two ways: path, seeded from the draft, drives the highlight in getChildView by
 * string equality, while groupPos and childPos decide what save() writes. Tapping a child plays
 * it; tapping the header stops playback and clears the choice. The OK action saves and finishes
 * with result code 666, while Back closes without saving. The player is stopped in onStop and
 * released only in onDestroy.
 */
package cc.pelvavio.lovemaker.create;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.MediaStore.Audio.Media;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ExpandableListView.OnGroupExpandListener;
import android.widget.ImageView;
import android.widget.TextView;

import cc.pelvavio.lovemaker.BaseActivity;
import cc.pelvavio.lovemaker.R;
import cc.pelvavio.lovemaker.bean.Draft;
import cc.pelvavio.lovemaker.bean.LocalMusic;
import cc.pelvavio.lovemaker.bean.Music;
import cc.pelvavio.lovemaker.bean.Property;
import cc.pelvavio.lovemaker.utils.GsonUtil;
import cc.pelvavio.lovemaker.utils.StorageUtil;
import cc.pelvavio.lovemaker.widget.MusicPlayer;

import java.io.File;
import java.util.ArrayList;

public class MusicOldActivity extends BaseActivity implements
		OnGroupExpandListener, OnChildClickListener, OnClickListener {
	// ---数据库字段
	protected String[] musicColumns = { Media.TITLE, Media.ARTIST, Media.DATA };
	// ---播放器
	private MusicPlayer player;
	// ---当前草稿
	private Draft draft;
	// ---内置音乐数据保存列表
	private ArrayList<LocalMusic> internalMusicList = new ArrayList<LocalMusic>();
	// ---本地音乐数据保存列表
	private ArrayList<LocalMusic> localMusicList = new ArrayList<LocalMusic>();

	// 可扩展列表视图
	private ExpandableListView listView;
	/**
	 * Header row meaning no music; it is added in initData before setAdapter, which older platform
	 * versions require for list headers.
	 */
	private View headerView;
	// ---适配器
	private MusicAdapter adapter;
	/**
	 * The header's title and marker, highlighted whenever no track is chosen.
	 */
	private TextView musicTitle;
	private ImageView tag;
	// ---当前播放音乐的复制,辅助选中状态
	private String path;
	/**
	 * groupPos and childPos are both -1 when nothing is chosen or the header was tapped; save()
	 * then clears the draft's music if the header was tapped, and keeps it otherwise.
	 */
	private int groupPos = -1;
	/**
	 * Index within the list that groupPos selects: internalMusicList for 0, localMusicList for 1.
	 */
	private int childPos = -1;

	// --------------------------------逻辑代码----------------------------

	@Override
	protected void setContent() {
		setContentView(R.layout.activity_music_old);
	}

	@SuppressLint("InflateParams")
	@Override
	protected void initView() {
		listView = (ExpandableListView) findViewById(R.id.listview);
		headerView = getLayoutInflater().inflate(R.layout.header_music, null);
		musicTitle = (TextView) headerView.findViewById(R.id.tv_title);
		tag = (ImageView) headerView.findViewById(R.id.tag);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
	}

	@Override
	protected void initData() {
		// 对Actionbar的处理
		getSupportActionBar().setTitle(R.string.music_title);
		listView.addHeaderView(headerView);

		draft = readDraft();
		if (draft == null) {
			showToast("\u914d\u7f6e\u6587\u4ef6\u5df2\u635f\u574f,\u8bf7\u91cd\u542f\u5e94\u7528");
			finish();
		}
		// Seeding path from the draft makes the previously saved track show as highlighted on
		// open; a missing draft yields an empty path.
		path = draft == null ? "" : draft.musicPath;

		// Built before the adapter is attached, because getChildrenCount and getChildView read
		// this list.
		internalMusicList = loadInternalMusic();
		player = new MusicPlayer();
		adapter = new MusicAdapter();

		listView.setAdapter(adapter);

		loadLocalMusic();
		// Local tracks are loaded eagerly here so group 1 is filled when it is expanded just
		// below.
		adapter.notifyDataSetChanged();

		// 展开两个分组
		listView.expandGroup(0);
		listView.expandGroup(1);
		listView.setOnChildClickListener(this);
		headerView.setOnClickListener(this);

		// 当前没有选择音乐时，标记头部项
		if (path.length() == 0) {
			musicTitle.setTextColor(getResources()
					.getColor(R.color.BaseColor));
			tag.setVisibility(View.VISIBLE);
		}
	}

	// 加载内置音乐
	private ArrayList<LocalMusic> loadInternalMusic() {
		// The property file is parsed from JSON; if that yields null, the user is told, the screen
		// closes and an empty list is returned so the adapter still has a list to read.
		Property property = GsonUtil.getObj(StorageUtil.readProperty(),
				Property.class);
		if (property == null) {
			showToast("\u914d\u7f6e\u6587\u4ef6\u5df2\u635f\u574f,\u8bf7\u91cd\u542f\u5e94\u7528");
			finish();
			return new ArrayList<LocalMusic>();
		}
		ArrayList<Music> mList = property.musicList;
		ArrayList<LocalMusic> lmList = new ArrayList<LocalMusic>();
		for (Music m : mList) {
			LocalMusic music = new LocalMusic();
			music.artist = m.musicArtist;
			// The stored file name is appended to MUSICDIR as is, with no separator added here.
			music.path = StorageUtil.MUSICDIR + m.musicPath;
			music.title = m.musicName;
			lmList.add(music);
		}
		return lmList;
	}

	// 创建OptionMenu
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.music, menu);
		return true;
	}

	// 处理OptionsItem的选择
	public boolean onOptionsItemSelected(MenuItem item) {
		// No selection guard is needed here: save() handles the -1 case itself.
		if (item.getItemId() == R.id.action_ok) {
			// 保存草稿
			save();
			// 设置回调
			setResult(666);
			finish();
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	// 展开列表
	@Override
	public void onGroupExpand(int groupPosition) {
		// Reloads only when the local list is still empty, since loadLocalMusic appends and would
		// otherwise duplicate rows.
		if (groupPosition == 1 && localMusicList.size() == 0) {
			// 展开得同时加载信息
			loadLocalMusic();
			adapter.notifyDataSetChanged();
		}
	}

	// 加载本地音乐
	private void loadLocalMusic() {
		Cursor musicCursor = getMusicCursor();
		if (musicCursor != null) {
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
				// Same filter as the other picker: keeps files over 102400 bytes, and drops
				// missing files because their length reads as 0.
				if (file.length() > 100 * 1024)
					localMusicList.add(localMusic);
			}
			musicCursor.close();
		}
	}

	// 返回Cursor
	private Cursor getMusicCursor() {
		Cursor cursor = null;
		try {
			ContentResolver cr = this.getContentResolver();
			cursor = cr.query(Media.EXTERNAL_CONTENT_URI, musicColumns, null,
					null, null);
		} catch (Exception e) {
		}
		// Null when the query threw; loadLocalMusic then adds nothing.
		return cursor;
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v,
			int groupPosition, int childPosition, long id) {
		// Both indices are kept for save(), and path for the highlight; childPosition is relative
		// to its own group, so the group decides which list it indexes.
		groupPos = groupPosition;
		childPos = childPosition;
		if (groupPos == 0) {
			path = internalMusicList.get(childPosition).path;
		} else {
			path = localMusicList.get(childPosition).path;
		}
		player.play(path);
		// Any child choice clears the header's selected look.
		musicTitle
				.setTextColor(getResources().getColor(R.color.GrayForText));
		tag.setVisibility(View.INVISIBLE);
		adapter.notifyDataSetChanged();
		// Returning false leaves the click unconsumed, so the list's default handling still runs.
		return false;
	}

	@Override
	protected void onStop() {
		// Only stopped here, so the same player can be reused if the screen comes back.
		player.stop();
		super.onStop();
	}
	@Override
	protected void onDestroy() {
		// Released when the activity is destroyed, after its last possible use.
		player.release();
		super.onDestroy();
	}

	// 保存草稿
	private void save() {
		// Without a selection, the -1 case, the draft's music fields are reset to empty strings
		// only when the header ("no music") cleared path; otherwise they are left unchanged.
		if (groupPos == 1) {
			// Title, artist and path are copied into the draft; musicCover is not written on this
			// screen.
			LocalMusic localMusic = localMusicList.get(childPos);
			draft.musicName = localMusic.title;
			draft.musicArtist = localMusic.artist;
			draft.musicPath = localMusic.path;
		} else if (groupPos == 0) {
			LocalMusic music = internalMusicList.get(childPos);
			draft.musicName = music.title;
			draft.musicArtist = music.artist;
			draft.musicPath = music.path;
		} else if (path.length() == 0) {
			draft.musicName = "";
			draft.musicArtist = "";
			draft.musicPath = "";
		}
		saveDraft(draft);
	}

	// ----------------------------逻辑代码完------------------------------

	@Override
	public void onClick(View v) {

		// Resets both indices and path so save() takes its empty-path branch and clears the
		// draft's music.
		groupPos = -1;
		childPos = -1;
		path = "";
		player.stop();
		musicTitle.setTextColor(getResources().getColor(R.color.BaseColor));
		tag.setVisibility(View.VISIBLE);
		adapter.notifyDataSetChanged();
	}

	// 列表适配器
	@SuppressLint("InflateParams")
	class MusicAdapter extends BaseExpandableListAdapter {

		@Override
		public int getGroupCount() {
			// Always two groups; the header row is not a group and is not counted.
			return 2;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return groupPosition == 0 ? internalMusicList.size()
					: localMusicList.size();
		}

		@Override
		public Object getGroup(int groupPosition) {
			return null;
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return null;
		}

		@Override
		public long getGroupId(int groupPosition) {
			return 0;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return 0;
		}

		@Override
		public boolean hasStableIds() {
			// Ids cannot be stable because every group and child id is 0.
			return false;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			GroupHolder holder;
			if (convertView == null) {
				holder = new GroupHolder();
				convertView = getLayoutInflater().inflate(
						R.layout.list_item_music_group, null);
				holder.text = (TextView) convertView.findViewById(R.id.tv_title);
				holder.arrow = (ImageView) convertView.findViewById(R.id.ic_arrow);
				convertView.setTag(holder);
			} else {
				holder = (GroupHolder) convertView.getTag();
			}
			// Group 0 and group 1 each get their own fixed title string.
			if (groupPosition == 0) {
				holder.text.setText("\u63a8\u8350\u97f3\u4e50");
			} else {
				holder.text.setText("\u672c\u5730\u97f3\u4e50");
			}
			// The arrow image follows the group's expanded state on every bind.
			if (isExpanded) {
				holder.arrow
						.setImageResource(R.drawable.ic_arrow_down);
			} else {
				holder.arrow
						.setImageResource(R.drawable.ic_arrow);
			}
			return convertView;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			ChildHolder holder;
			if (convertView == null) {
				holder = new ChildHolder();
				convertView = getLayoutInflater().inflate(
						R.layout.list_item_music_child, null);
				holder.cover = (ImageView) convertView
						.findViewById(R.id.iv_cover);
				holder.title = (TextView) convertView
						.findViewById(R.id.tv_title);
				holder.singer = (TextView) convertView
						.findViewById(R.id.tv_singer);
				holder.tag = (ImageView) convertView.findViewById(R.id.tag);
				convertView.setTag(holder);
			} else {
				holder = (ChildHolder) convertView.getTag();
			}
			String musicPath;
			if (groupPosition == 0) {
				LocalMusic music = internalMusicList.get(childPosition);
				musicPath = music.path;
				holder.title.setText(music.title);
				holder.singer.setText(music.artist);
			} else {
				LocalMusic localMusic = localMusicList.get(childPosition);
				musicPath = localMusic.path;
				holder.title.setText(localMusic.title);
				holder.singer.setText(localMusic.artist);
			}
			// Highlight is by path equality, so the draft's saved track is marked on open, and a
			// track whose path occurs more than once is marked at each occurrence.
			if (path.equals(musicPath)) {
				holder.title.setTextColor(getResources().getColor(
						R.color.BaseColor));
				holder.singer.setTextColor(getResources().getColor(
						R.color.BaseColor));
				holder.tag.setVisibility(View.VISIBLE);
			} else {
				holder.title.setTextColor(getResources().getColor(
						R.color.GrayForText));
				holder.singer.setTextColor(getResources().getColor(
						R.color.GrayForText));
				holder.tag.setVisibility(View.INVISIBLE);
			}
			return convertView;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			// Children must be selectable, or onChildClick would not be called for them.
			return true;
		}
	}

	/**
	 * Caches a group row's title and arrow in its tag for reuse.
	 */
	class GroupHolder {
		TextView text;
		ImageView arrow;
	}

	/**
	 * Caches a child row's views in its tag; tag is the marker shown next to the chosen track.
	 */
	class ChildHolder {
		ImageView cover;
		TextView title;
		TextView singer;
		ImageView tag;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes without calling save() or setResult, so the draft keeps its earlier music.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			finishNoAnim();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
