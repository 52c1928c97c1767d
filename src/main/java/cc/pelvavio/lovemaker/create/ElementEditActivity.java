/*
 * Lets the user reorder, insert, delete and edit the items of a draft in a drag-sortable list,
 * where each row is an image, video or text item. initData loads the draft and binds its item
 * list, which is the same object as draft.list, so every drag, insert, replace and delete changes
 * the draft in place. Row buttons open picking or editing screens with the row position, and their
 * replies come back through onActivityResult, keyed by result code, to be spliced into the list.
 * The confirm menu action saves the draft and finishes with result code 777, while the back key
 * leaves without saving.
 */
package cc.pelvavio.lovemaker.create;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cc.pelvavio.lovemaker.BaseActivity;
import cc.pelvavio.lovemaker.MyHandler;
import cc.pelvavio.lovemaker.R;
import cc.pelvavio.lovemaker.bean.Draft;
import cc.pelvavio.lovemaker.bean.Picto;

import com.mobeta.android.dslv.DragSortListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ElementEditActivity extends BaseActivity {

	DragSortListView listView;

	/**
	 * 当前展开的ITEM
	 */
	private int currentExpandItem = -1;

	private ArrayList<Picto> list;
	private ElementEditAdapter adapter;
	private Draft draft;
	private MyHandler handler;
	/**
	 * Two worker threads decode row covers away from the UI thread that runs getView; onDestroy
	 * shuts them down.
	 */
	private ExecutorService threadPool = Executors.newFixedThreadPool(2);

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.edit, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean flag = false;
		// Saves the draft, which already holds every change made in the list, then returns result
		// code 777 to the caller.
		if (item.getItemId() == R.id.action_ok) {
			saveDraft(draft);
			setResult(777);
			finish();
			flag = true;
		} else {
			flag = super.onOptionsItemSelected(item);
		}
		return flag;
	}

	@Override
	protected void setContent() {
		setContentView(R.layout.activity_element_edit);
	}

	@Override
	protected void initView() {
		listView = (DragSortListView) findViewById(R.id.listview);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	protected void initData() {
		getSupportActionBar().setTitle(R.string.edit_title);
		// When readDraft gives null the activity closes and returns early, so nothing below runs
		// with a null draft or list.
		this.draft = readDraft();
		if (draft == null) {
			showToast("出现意外错误");
			finish();
			return;
		}
		// The list is shared with the draft, not copied, so edits here are what saveDraft(draft)
		// later receives.
		this.list = draft.list;
		this.handler = new MyHandler();
		adapter = new ElementEditAdapter();
		listView.setAdapter(adapter);

		listView.setDropListener(new DragSortListView.DropListener() {

			@Override
			public void drop(int from, int to) {
				// The swaps walk the dragged item one step at a time: from 1 to 3 on [a,b,c,d]
				// gives [a,c,b,d] then [a,c,d,b], so b lands at 3 and c and d each move up one.
				Picto temp = list.get(from);
				if (from < to) {
					for (int i = from; i < to; i++) {
						Collections.swap(list, i, i + 1);
					}
				}
				else if (from > to) {
					for (int i = from; i > to; i--) {
						Collections.swap(list, i, i - 1);
					}
				}
				list.set(to, temp);
				// The expanded item follows the move: the dragged one goes to to, and those from
				// from to to shift one place toward from.
				if (currentExpandItem == from) {
					currentExpandItem = to;
				}
				else if (from < to && currentExpandItem > from && currentExpandItem <= to) {
					currentExpandItem--;
				}
				else if (from > to && currentExpandItem >= to && currentExpandItem < from) {
					currentExpandItem++;
				}
				adapter.notifyDataSetChanged();
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Code 200 inserts one returned item just after the row it was requested from: position 2
		// puts it at index 3 and shifts the later items down.
		if (resultCode == 200) {
			Bundle bundle = data.getExtras();
			int position = bundle.getInt("position");
			Picto picto = bundle.getParcelable("picto");
			list.add(position + 1, picto);
			adapter.notifyDataSetChanged();
		}
		else if (resultCode == 201) {
			Bundle bundle = data.getExtras();
			int position = bundle.getInt("position");
			Picto picto = bundle.getParcelable("picto");
			list.set(position, picto);
			adapter.notifyDataSetChanged();
		}
		else if (resultCode == 202) {
			Bundle bundle = data.getExtras();
			int position = bundle.getInt("position");
			ArrayList<Picto> tmpList = bundle.getParcelableArrayList("list");
			list.addAll(position + 1, tmpList);
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = false;
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			// 返回时直接退出,不保存
			finishNoAnim();
			// Consumes the event so the base class does not also handle the back key.
			flag = true;
		} else {
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}

	@Override
	protected void onDestroy() {
		// Interrupts running cover loads and drops queued ones once the activity is destroyed.
		threadPool.shutdownNow();
		super.onDestroy();
	}

	/**
	 * Binds one row per list item straight from the outer list, so each change to that list must
	 * be followed by notifyDataSetChanged for the rows and their captured positions to refresh.
	 */
	class ElementEditAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@SuppressLint("InflateParams")
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final ViewHolder holder;
			// Rows are inflated once and then reused, with their child views kept in a ViewHolder
			// stored as the row's tag.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = getLayoutInflater().inflate(R.layout.grid_item_element_edit, null);
				holder.cover = (ImageView) convertView.findViewById(R.id.cover);
				holder.btnAdd = (TextView) convertView.findViewById(R.id.btn_add);
				holder.btnDelete = (TextView) convertView.findViewById(R.id.btn_delete);
				holder.btnEdit = (TextView) convertView.findViewById(R.id.btn_edit);
				holder.layoutHide = (LinearLayout) convertView.findViewById(R.id.ll_hide);
				holder.btnText = (TextView) convertView.findViewById(R.id.btn_text);
				holder.btnImage = (TextView) convertView.findViewById(R.id.btn_image);
				holder.layoutText = (LinearLayout) convertView.findViewById(R.id.ll_text);
				holder.textTitle = (TextView) convertView.findViewById(R.id.tv_title);
				holder.textSubtitle = (TextView) convertView.findViewById(R.id.tv_subtitle);
				holder.btnPlay = (ImageView) convertView.findViewById(R.id.btn_play);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			final Picto picto = (Picto) getItem(position);
			// Tagging the cover with its item lets the async load below check whether the row
			// still shows that item before setting the bitmap.
			holder.cover.setTag(picto);
			// type: 0 图片, 1 视频, 2 文字
			if (picto.type != 2) {
				holder.cover.setVisibility(View.VISIBLE);
				holder.layoutText.setVisibility(View.GONE);
				// Image rows get the crop icon and no play badge; video rows show the play badge
				// and the video edit icon.
				if (picto.type == 0) {
					holder.btnEdit.setText("裁切");
					holder.btnPlay.setVisibility(View.GONE);
					Drawable drawable = getResources().getDrawable(R.drawable.ic_crop);
					drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
					holder.btnEdit.setCompoundDrawables(null, drawable, null, null);
				} else {
					holder.btnPlay.setVisibility(View.VISIBLE);
					holder.btnEdit.setText("剪辑");
					Drawable drawable = getResources().getDrawable(R.drawable.ic_video_edit);
					drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
					holder.btnEdit.setCompoundDrawables(null, drawable, null, null);
				}

				// The cover is loaded on the two-thread pool and handed back through the handler
				// to be set, unless the row has been recycled for another item meanwhile.
				threadPool.submit(new Runnable() {

					@Override
					public void run() {
						final Bitmap bmp = getPicture(picto,size);
						handler.submitTask(new Runnable() {

							@Override
							public void run() {
								if (holder.cover.getTag() == picto) {
									holder.cover.setImageBitmap(bmp);
								}
							}
						});
					}
				});
			} else {
				// Text rows hide the cover with INVISIBLE rather than GONE, so its space is kept,
				// and show the title and subtitle instead.
				holder.btnPlay.setVisibility(View.GONE);
				holder.cover.setVisibility(View.INVISIBLE);
				holder.layoutText.setVisibility(View.VISIBLE);
				holder.textTitle.setText(picto.title);
				holder.textSubtitle.setText(picto.subTitle);
				holder.btnEdit.setText("修改");
				Drawable drawable = getResources().getDrawable(R.drawable.ic_edit);
				drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
				holder.btnEdit.setCompoundDrawables(null, drawable, null, null);
			}

			// Listeners are set again on every bind, so the position they capture is refreshed
			// each time the row is bound.
			holder.btnAdd.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// At 25 items the add panel does not open; otherwise a tap toggles this row's
					// panel, with -1 meaning no row is open, so tapping row 4 while row 2 is open
					// moves the single open panel to row 4.
					if (list.size() == 25) {
						showToast("不能再添加啦!");
					} else {
						if (currentExpandItem != position) {
							currentExpandItem = position;
						} else {
							currentExpandItem = -1;
						}
						adapter.notifyDataSetChanged();
					}
				}
			});
			// Only the row whose position equals currentExpandItem shows its hidden panel; every
			// other reused row must be hidden again here.
			if (currentExpandItem == position) {
				holder.layoutHide.setVisibility(View.VISIBLE);
			} else {
				holder.layoutHide.setVisibility(View.GONE);
			}

			holder.btnText.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					currentExpandItem = -1;
					// The panel closes first; at five text items no more can be added, otherwise
					// the text editor opens with this row as its position, under request code 999.
					if (getTextCount() == 5) {
						showToast("最多添加5段文字哦");
					} else {
						Bundle bundle = new Bundle();
						bundle.putInt("position", position);
						startActivityForResultNoAnim(bundle, TextEditActivity.class, 999);
						// 开启文字编辑界面
						adapter.notifyDataSetChanged();
					}
				}
			});

			holder.btnImage.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					currentExpandItem = -1;
					// Only non-text items count toward GalleryActivity.TOTALNUM, and the picker is
					// told how many slots remain: with 8 items of which 2 are text it receives
					// TOTALNUM minus 6.
					if (list.size() - getTextCount() == GalleryActivity.TOTALNUM) {
						showToast("最多选择20个图片和视频哦");
					} else {
						Bundle bundle = new Bundle();
						bundle.putInt("position", position);
						bundle.putInt("total", GalleryActivity.TOTALNUM - list.size() + getTextCount());
						startActivityForResultNoAnim(bundle, PickGalleryActivity.class, 999);
						adapter.notifyDataSetChanged();
					}
				}
			});

			holder.btnDelete.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Deleting stops once the list is down to GalleryActivity.MINIMUMNUM items.
					if (list.size() > GalleryActivity.MINIMUMNUM) {
						list.remove(position);
						adapter.notifyDataSetChanged();
					} else {
						showToast("最少三个哦,不能再删除啦!");
					}
				}
			});

			holder.btnEdit.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Bundle mBundle;
					// Each type opens its own editor with the row position and its item under
					// request code 888; type 0 goes to the image editor, type 2 to the text editor
					// and type 1 to the video editor.
					switch (picto.type) {
						case 0:
							// 开启图片编辑界面
							mBundle = new Bundle();
							mBundle.putInt("position", position);
							mBundle.putParcelable("picto", picto);
							startActivityForResultNoAnim(mBundle, ImageEditActivity.class, 888);
							break;
						case 2:
							// 开启文字编辑界面
							Bundle bundle = new Bundle();
							bundle.putInt("position", position);
							bundle.putParcelable("picto", picto);
							startActivityForResultNoAnim(bundle, TextEditActivity.class, 888);
							break;
						case 1:
							Bundle videoBundle = new Bundle();
							videoBundle.putInt("position", position);
							videoBundle.putParcelable("picto", picto);
							startActivityForResultNoAnim(videoBundle, VideoEditActivity.class, 888);

							break;
					}
				}
			});
			return convertView;
		}
	}

	/**
	 * Caches one row's child views so rebinding skips the findViewById lookups.
	 */
	class ViewHolder {
		ImageView cover;
		TextView btnAdd;
		TextView btnDelete;
		TextView btnEdit;
		TextView btnText;
		TextView btnImage;
		LinearLayout layoutHide;
		LinearLayout layoutText;
		TextView textTitle;
		TextView textSubtitle;
		ImageView btnPlay;
	}

	/**
	 * 获取列表中的文字数
	 */
	private int getTextCount() {
		// Scans the whole list on each call, so the text and image limits are checked against the
		// list as it stands at the moment of the tap.
		int count = 0;
		for (Picto picto : list) {
			if (picto.type == 2) {
				count++;
			}
		}
		return count;
	}
}
