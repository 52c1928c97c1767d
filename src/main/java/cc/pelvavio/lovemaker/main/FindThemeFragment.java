/*
 * Shows video themes in a list, four per row, and pages them in from MeVideo.getFindVideoClass. A
 * request is sent from onViewCreated for the first page, from onRefresh on pull-to-refresh, and
 * from the scroll listener when the last row comes into view. Each answer reaches
 * onGetFindVideoClass, which moves the startId cursor and either appends to themeList or, after a
 * refresh, replaces it. FindAdapter turns themeList into rows and tags every image with its theme
 * index as a content description. onClick reads that index back and opens FindVideoActivity for
 * the tapped theme.
 */
package cc.pelvavio.lovemaker.main;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cc.pelvavio.lovemaker.BaseFragment;
import cc.pelvavio.lovemaker.R;
import cc.pelvavio.lovemaker.find.FindVideoActivity;
import cc.pelvavio.lovemaker.net.bean.FindVideoClass;
import cc.pelvavio.lovemaker.net.service.MeVideo;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Collections;

public class FindThemeFragment extends BaseFragment implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener,
		MeVideo.OnGetFindVideoClassHandler {
	/**
	 * Number of themes asked for per request; the scroll listener also waits for themeList to
	 * reach this size before it asks for more.
	 */
	public final static int		COUNTPERPAGE	= 100;
	private SwipeRefreshLayout	swipeLayout;
	private ListView			listView;
	private FindAdapter			adapter;
	private ArrayList<FindVideoClass>			themeList		= new ArrayList<FindVideoClass>();
	/**
	 * Paging cursor: the FVC_ID of the last theme received, sent as the start of the next request;
	 * null asks for the first page.
	 */
	private Long				startId			= null;
	/**
	 * True while a load-more request is out, so further scroll events send no duplicate; only a
	 * successful answer clears it.
	 */
	private boolean				loadingMore		= false;
	/**
	 * Set when a page comes back empty, which stops load-more until onRefresh clears it again.
	 */
	private boolean				stopLoadingData	= false;
	/**
	 * Tells onGetFindVideoClass to replace themeList instead of appending to it; onRefresh sets
	 * it, and it stays set until the next load-more clears it.
	 */
	private boolean				clearFlag		= false;

	@SuppressLint("InlinedApi")
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The adapter is created here because onCreateView has already found listView; this same
		// instance is notified on every answer.
		listView.setAdapter(adapter = new FindAdapter());
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
					int totalItemCount) {
				// Loads more only when the last row is visible, no load is in flight and paging
				// has not stopped. Rows hold four themes, so a full page is counted in themes.
				if (firstVisibleItem + visibleItemCount == totalItemCount && loadingMore == false && totalItemCount != 0 && themeList.size() >= COUNTPERPAGE && !stopLoadingData) {
					loadingMore = true;
					clearFlag = false;
					// Resends with the current startId, so the next page starts after the last
					// theme received; clearFlag was reset just above, so the answer is appended.
					MeVideo.getFindVideoClass(startId, COUNTPERPAGE, 1).onResult(FindThemeFragment.this);
				}
			}
		});
		// startId is still null here and clearFlag is false, which works for the first page
		// because themeList starts empty.
		MeVideo.getFindVideoClass(startId, COUNTPERPAGE, 1).onResult(this);// 刷新
		// 设置加载进度条的颜色变化
		swipeLayout.setColorScheme(R.color.SwipeOrange, R.color.SwipeBlue, R.color.SwipeGreen, R.color.SwipeRed);
		swipeLayout.setOnRefreshListener(this);
		// Shows the spinner for the first load; onGetFindVideoClass hides it on success and on
		// error.
		swipeLayout.setRefreshing(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_find_theme, container, false);
		listView = (ListView) view.findViewById(R.id.listview);
		swipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Paired with onPageEnd in onPause under the same page name for MobclickAgent analytics.
		MobclickAgent.onPageStart("findFragment");
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("findFragment");
	}

	/**
	 * Maps themeList onto rows of four: row n shows themes 4n to 4n+3, and rows alternate between
	 * two item layouts.
	 */
	class FindAdapter extends BaseAdapter {
		static final int	TYPE_LEFT	= 1;
		static final int	TYPE_RIGHT	= 0;
		int					type;

		@Override
		public int getItemViewType(int position) {
			// Even rows get TYPE_RIGHT (0) and odd rows TYPE_LEFT (1), the two types that
			// getViewTypeCount declares, so a row only reuses a recycled view of its own layout.
			return position % 2;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public int getCount() {
			int count;
			// Row count is size / 4 rounded up: 8 themes give 2 rows, and 10 themes give 10 / 4 =
			// 2 plus 1 = 3 rows, with the last row holding themes 8 and 9.
			if (themeList.size() == 0) {
				count = 0;
			} else if (themeList.size() % 4 == 0) {
				count = themeList.size() / 4;
			} else {
				count = themeList.size() / 4 + 1;
			}
			return count;
		}

		@Override
		public Object getItem(int position) {
			// Clicks find their theme through the content description, not through getItem or
			// getItemId.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@SuppressLint({ "CutPasteId", "InflateParams" })
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The type decides which holder class the recycled convertView carries in its tag, so
			// the cast from getTag matches the layout.
			type = getItemViewType(position);
			switch (type) {
				case TYPE_RIGHT: {
					RightViewHolder rHolder;
					if (convertView == null) {
						rHolder = new RightViewHolder();
						convertView = getActivity().getLayoutInflater().inflate(R.layout.list_item_find_right, null);
						rHolder.iv01 = (ImageView) convertView.findViewById(R.id.iv_01);
						rHolder.iv02 = (ImageView) convertView.findViewById(R.id.iv_02);
						rHolder.iv03 = (ImageView) convertView.findViewById(R.id.iv_03);
						rHolder.iv04 = (ImageView) convertView.findViewById(R.id.iv_04);
						rHolder.tv01 = (TextView) convertView.findViewById(R.id.tv_01);
						rHolder.tv02 = (TextView) convertView.findViewById(R.id.tv_02);
						rHolder.tv03 = (TextView) convertView.findViewById(R.id.tv_03);
						rHolder.tv04 = (TextView) convertView.findViewById(R.id.tv_04);
						convertView.setTag(rHolder);
					} else {
						rHolder = (RightViewHolder) convertView.getTag();
					}
					// 这里将渲染viewHolder包在一个异常捕获模块中是为了处理这样的问题：listView滚动到底部，有的那行有3张图片，不能整除，本来只有一张还是空置，程序会找不到FVC_Cover，从而抛出异常
					// Cells past the end of themeList stay hidden, as the exception skips the rest
					// of the block; a recycled row would otherwise keep its old content there.
					for (View cell : new View[] { rHolder.iv01, rHolder.iv02, rHolder.iv03, rHolder.iv04, rHolder.tv01, rHolder.tv02, rHolder.tv03, rHolder.tv04 }) {
						cell.setVisibility(View.INVISIBLE);
					}
					try {
						// For the last row of 10 themes (position 2), this fills indices 8 and 9.
						// get(10) then throws, so cells 3 and 4 stay invisible.
						loadImageNoAnim(rHolder.iv01, themeList.get(position * 4 + 0).FVC_Cover);
						rHolder.tv01.setText(themeList.get(position * 4 + 0).FVC_Title);
						rHolder.iv01.setVisibility(View.VISIBLE);
						rHolder.tv01.setVisibility(View.VISIBLE);
						loadImageNoAnim(rHolder.iv02, themeList.get(position * 4 + 1).FVC_Cover);
						rHolder.tv02.setText(themeList.get(position * 4 + 1).FVC_Title);
						rHolder.iv02.setVisibility(View.VISIBLE);
						rHolder.tv02.setVisibility(View.VISIBLE);
						loadImageNoAnim(rHolder.iv03, themeList.get(position * 4 + 2).FVC_Cover);
						rHolder.tv03.setText(themeList.get(position * 4 + 2).FVC_Title);
						rHolder.iv03.setVisibility(View.VISIBLE);
						rHolder.tv03.setVisibility(View.VISIBLE);
						loadImageNoAnim(rHolder.iv04, themeList.get(position * 4 + 3).FVC_Cover);
						rHolder.tv04.setText(themeList.get(position * 4 + 3).FVC_Title);
						rHolder.iv04.setVisibility(View.VISIBLE);
						rHolder.tv04.setVisibility(View.VISIBLE);
					} catch (Exception e) {

					}
					try {
						// Each image is tagged with its theme index even when its cell is hidden;
						// onClick parses this back into an index.
						rHolder.iv01.setContentDescription(position * 4 + 0 + "");
						rHolder.iv02.setContentDescription(position * 4 + 1 + "");
						rHolder.iv03.setContentDescription(position * 4 + 2 + "");
						rHolder.iv04.setContentDescription(position * 4 + 3 + "");
					} catch (Exception e) {

					}
					// All image clicks in both layouts go to the fragment's onClick.
					rHolder.iv01.setOnClickListener(FindThemeFragment.this);
					rHolder.iv02.setOnClickListener(FindThemeFragment.this);
					rHolder.iv03.setOnClickListener(FindThemeFragment.this);
					rHolder.iv04.setOnClickListener(FindThemeFragment.this);
					break;
				}
				case TYPE_LEFT: {
					LeftViewHolder lHolder;
					if (convertView == null) {
						lHolder = new LeftViewHolder();
						convertView = getActivity().getLayoutInflater().inflate(R.layout.list_item_find_left, null);
						lHolder.iv01 = (ImageView) convertView.findViewById(R.id.iv_01);
						lHolder.iv02 = (ImageView) convertView.findViewById(R.id.iv_02);
						lHolder.iv03 = (ImageView) convertView.findViewById(R.id.iv_03);
						lHolder.iv04 = (ImageView) convertView.findViewById(R.id.iv_04);
						lHolder.tv01 = (TextView) convertView.findViewById(R.id.tv_01);
						lHolder.tv02 = (TextView) convertView.findViewById(R.id.tv_02);
						lHolder.tv03 = (TextView) convertView.findViewById(R.id.tv_03);
						lHolder.tv04 = (TextView) convertView.findViewById(R.id.tv_04);
						convertView.setTag(lHolder);
					} else {
						lHolder = (LeftViewHolder) convertView.getTag();
					}
					// Cells past the end of themeList stay hidden, as the exception skips the rest
					// of the block; a recycled row would otherwise keep its old content there.
					for (View cell : new View[] { lHolder.iv01, lHolder.iv02, lHolder.iv03, lHolder.iv04, lHolder.tv01, lHolder.tv02, lHolder.tv03, lHolder.tv04 }) {
						cell.setVisibility(View.INVISIBLE);
					}
					try {
						// Fills the cells the same way as the right-hand layout, reading the same
						// four indices from position * 4.
						loadImageNoAnim(lHolder.iv01, themeList.get(position * 4 + 0).FVC_Cover);
						lHolder.tv01.setText(themeList.get(position * 4 + 0).FVC_Title);
						lHolder.iv01.setVisibility(View.VISIBLE);
						lHolder.tv01.setVisibility(View.VISIBLE);
						loadImageNoAnim(lHolder.iv02, themeList.get(position * 4 + 1).FVC_Cover);
						lHolder.tv02.setText(themeList.get(position * 4 + 1).FVC_Title);
						lHolder.iv02.setVisibility(View.VISIBLE);
						lHolder.tv02.setVisibility(View.VISIBLE);
						loadImageNoAnim(lHolder.iv03, themeList.get(position * 4 + 2).FVC_Cover);
						lHolder.tv03.setText(themeList.get(position * 4 + 2).FVC_Title);
						lHolder.iv03.setVisibility(View.VISIBLE);
						lHolder.tv03.setVisibility(View.VISIBLE);
						loadImageNoAnim(lHolder.iv04, themeList.get(position * 4 + 3).FVC_Cover);
						lHolder.tv04.setText(themeList.get(position * 4 + 3).FVC_Title);
						lHolder.iv04.setVisibility(View.VISIBLE);
						lHolder.tv04.setVisibility(View.VISIBLE);
					} catch (Exception e) {

					}
					try {
						lHolder.iv01.setContentDescription(position * 4 + 0 + "");
						lHolder.iv02.setContentDescription(position * 4 + 1 + "");
						lHolder.iv03.setContentDescription(position * 4 + 2 + "");
						lHolder.iv04.setContentDescription(position * 4 + 3 + "");
					} catch (Exception e) {

					}
					lHolder.iv01.setOnClickListener(FindThemeFragment.this);
					lHolder.iv02.setOnClickListener(FindThemeFragment.this);
					lHolder.iv03.setOnClickListener(FindThemeFragment.this);
					lHolder.iv04.setOnClickListener(FindThemeFragment.this);
					break;
				}
			}
			return convertView;
		}
	}

	/**
	 * Holds the four images and four titles of one row and is kept as the row view's tag, so a
	 * recycled row skips findViewById. Both holder classes have the same fields; keeping them as
	 * separate types ties each tag to its own layout.
	 */
	class RightViewHolder {
		ImageView	iv01, iv02, iv03, iv04;
		TextView	tv01, tv02, tv03, tv04;
	}

	class LeftViewHolder {
		ImageView	iv01, iv02, iv03, iv04;
		TextView	tv01, tv02, tv03, tv04;
	}

	@Override
	public void onClick(View v) {
		// getView set this to the theme index, e.g. "9" for the second cell of row 2.
		int which = Integer.parseInt(v.getContentDescription().toString());
		if (which <= themeList.size() - 1) { // 有时候本来无法整除4,最后一行左右两边会有图片显示2张或者3张，但是都绑定了监听器，最后点击一个没有数据对应position的控件时，会导致异常：数组越界
			long themeId = themeList.get(which).FVC_ID;
			String name = themeList.get(which).FVC_Title;
			Bundle bundle = new Bundle();
			// FindVideoActivity receives the theme's FVC_ID under "themeId" and its title under
			// "name".
			bundle.putLong("themeId", themeId);
			bundle.putString("name", name);
			startActivity(bundle, FindVideoActivity.class);
		}
	}

	@Override
	public void onRefresh() {
		// Goes back to the first page and turns load-more on again; clearFlag makes the answer
		// replace the current list instead of adding to it.
		startId = null;
		clearFlag = true;
		stopLoadingData = false;
		MeVideo.getFindVideoClass(startId, COUNTPERPAGE, 1).onResult(this);
	}

	@Override
	public void onGetFindVideoClass(int errorCode, String errorMsg, FindVideoClass[] result) {
		// Zero means success; any other code stops the spinner and shows errorMsg as a toast.
		if (errorCode == 0) {
			// Hides the refresh spinner and releases the load-more guard before the list changes.
			swipeLayout.setRefreshing(false);
			loadingMore = false;
			if (result.length != 0) // 此为加载更多时执行的停止加载的判断逻辑——返回数据量达不到最大值也不需要停止加载，因为最后一批数据不一定能完成最大量的加载，可是这批数据并不是全部的数据
				startId = result[result.length - 1].FVC_ID;
			else {
				stopLoadingData = true; // 如果一条数据都没有，那么就表示已经取出所有数据了
			}

			// Copies the array into a list so it can be added in one addAll. With clearFlag set
			// the old themes are dropped first; otherwise the page goes after them.
			ArrayList<FindVideoClass> list = new ArrayList<FindVideoClass>();
			Collections.addAll(list, result);
			if (clearFlag) {
				themeList.clear();// 下拉刷新时清空原有数据
			}
			themeList.addAll(list);
			// The row count follows from the new size, so a page of 100 themes adds 25 rows.
			adapter.notifyDataSetChanged();

		} else {
			swipeLayout.setRefreshing(false);
			showToast(errorMsg);
		}
	}
}
