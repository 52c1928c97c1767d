/*
 * Lets the user pick a time range of a video by dragging two handles over a horizontal strip of
 * one-second frame cells, with ten cells to the screen width. The picto read from the intent
 * carries the clip and any earlier selection. Once the player is prepared, the strip is scrolled
 * and the handles are placed from that selection. Each handle release or strip scroll turns the
 * handle pixels back into seconds through computePosition, writes them into picto and narrows the
 * player's range. Confirming returns picto and the list position with result code 201.
 */
package cc.pelvavio.lovemaker.create;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cc.pelvavio.ccplus.VideoInfo;
import cc.pelvavio.lovemaker.BaseActivity;
import cc.pelvavio.lovemaker.MyHandler;
import cc.pelvavio.lovemaker.R;
import cc.pelvavio.lovemaker.bean.Picto;
import cc.pelvavio.lovemaker.utils.DensityUtil;
import cc.pelvavio.lovemaker.widget.CutterPlayer;

import java.io.File;
import java.text.DecimalFormat;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class VideoEditActivity extends BaseActivity implements View.OnTouchListener {
	/**
	 * Whole seconds in the clip, and so the number of cells; the duration is truncated, e.g. 9800
	 * ms gives 9, and a clip under one second gives 0.
	 */
	private int count;
	private int size;
	/**
	 * Smallest gap allowed between the left handle's left edge and the right handle's right edge:
	 * three cells, i.e. three seconds.
	 */
	private int minSpace;
	private int handleWidth;
	/**
	 * Index received from the caller, returned unchanged in the result.
	 */
	private int position;
	private int width;
	/**
	 * Offset between the finger and the dragged handle's margin, captured on ACTION_DOWN so the
	 * handle keeps its grip point while it moves.
	 */
	private int xDelta;

	private Picto picto;

	private ImageView handleLeft;
	private ImageView handleRight;
	private RelativeLayout rootLayout;
	private RecyclerView recyclerView;
	private LinearLayoutManager manager;
	private TextView textTime;
	/**
	 * A single worker, so frame extraction for the cells runs one frame at a time off the main
	 * thread.
	 */
	private ExecutorService threadPool = Executors.newFixedThreadPool(1);
	private MyHandler handler;
	private CutterPlayer player;
	private LinearLayout layoutPlayer;

	@Override
	protected void setContent() {
		setContentView(R.layout.activity_video_edit);
	}

	@Override
	protected void initView() {
		recyclerView = (RecyclerView) findViewById(R.id.recycler_video);
		handleLeft = (ImageView) findViewById(R.id.handle_left);
		handleRight = (ImageView) findViewById(R.id.handle_right);
		rootLayout = (RelativeLayout) findViewById(R.id.rl_root);
		layoutPlayer = (LinearLayout) findViewById(R.id.layout_player);
		textTime = (TextView) findViewById(R.id.tv_time);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
	}

	@Override
	protected void initData() {
		getSupportActionBar().setTitle(R.string.video_edit_title);
		position = getIntent().getIntExtra("position", 0);
		picto = getIntent().getParcelableExtra("picto");
		// A zero duration means the caller did not measure the clip, so it is read from the file
		// before the cell count is derived.
		if (picto.duration == 0) {
			VideoInfo videoInfo = new VideoInfo(new File(picto.path));
			picto.duration = videoInfo.duration();
		}
		count = picto.duration / 1000;
		handler = new MyHandler();
		// 初始化布局管理器
		manager = new LinearLayoutManager(this);
		// 设置布局管理器
		manager.setOrientation(LinearLayoutManager.HORIZONTAL);
		recyclerView.setLayoutManager(manager);
		recyclerView.setAdapter(new VideoRecyclerAdapter());
		Display display = getWindowManager().getDefaultDisplay();
		width = display.getWidth();
		// Ten cells fill the screen, so at 1080 px each cell is 108 px and stands for one second.
		size = width / 10;
		minSpace = size * 3;
		handleWidth = DensityUtil.dip2px(this, 28.4f);
		handleLeft.setOnTouchListener(this);
		handleRight.setOnTouchListener(this);
		// Scrolling moves the frames under fixed handles, so the selected times change and are
		// recomputed on every scroll step.
		recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);
				savePosition();
			}
		});
		addPlayer();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.imageedit, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.action_ok:
				Intent mIntent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putParcelable("picto", picto);
				bundle.putInt("position", position);
				mIntent.putExtras(bundle);
				// Result code 201 together with the "picto" and "position" extras is what the
				// calling screen receives.
				setResult(201, mIntent);
				finish();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private void addPlayer() {
		player = new CutterPlayer(this, picto.path);
		player.setOnPreparedListener(new CutterPlayer.OnPreparedListener() {
			@Override
			public void onPrepared() {
				// With no earlier selection, default to the first ten seconds, or to the whole
				// clip when it is shorter.
				if (picto.videoDuration == 0) {
					if (count >= 10) {
						textTime.setText("10.0秒");
						picto.videoStart = 0;
						picto.videoDuration = 10;
					} else {
						picto.videoStart = 0;
						picto.videoDuration = count;
						textTime.setText(count + ".0秒");
					}
				} else {
					// With pattern ".0", 4.5 prints as "4.5" and 0.5 as ".5", since no integer
					// digit is required.
					DecimalFormat decimalFormat = new DecimalFormat(".0");
					textTime.setText(decimalFormat.format(picto.videoDuration)
							+ " 秒");
				}
				// Brings the tenth cell of a window starting at videoStart into view, clamped to
				// the last cell; e.g. count 12 and start 5 gives 14, which is clamped to 11.
				int position = (int) picto.videoStart + 9;
				if (position >= count) {
					position = count - 1;
				}
				recyclerView.scrollToPosition(position);
				restorePosition(picto.videoStart, picto.videoDuration);
				// The player takes milliseconds, while picto holds seconds.
				player.setDuration((int) (picto.videoStart * 1000),
						(int) ((picto.videoStart + picto.videoDuration) * 1000));
			}
		});
		layoutPlayer.addView(player);
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Raw screen x, so the margins are measured against the full display width rather than the
		// handle's own coordinates.
		final int x = (int) event.getRawX();
		boolean isLeft = false;
		switch (v.getId()) {
			case R.id.handle_left:
				isLeft = true;
				break;
			case R.id.handle_right:
				isLeft = false;
				break;
		}
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams) v
						.getLayoutParams();
				if (isLeft) {
					// The left handle tracks its leftMargin; the right handle tracks its
					// rightMargin, which is measured from the screen's right edge, hence width -
					// x.
					xDelta = x - lParams.leftMargin;
				} else {
					xDelta = width - x - lParams.rightMargin;
				}
				break;
			case MotionEvent.ACTION_UP:
				// The selection is committed to picto and the player only when the finger lifts;
				// moves just reposition the handle.
				savePosition();
				break;
			case MotionEvent.ACTION_MOVE:
				RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) v
						.getLayoutParams();
				// Gap before this move; it decides whether the handle may still move once the gap
				// is already under minSpace.
				int space = handleRight.getRight() - handleLeft.getLeft();
				if (isLeft) {
					int value = x - xDelta;
					// Clamp so the left edge never comes closer than minSpace to the right
					// handle's right edge.
					if (handleRight.getRight() - value < minSpace) {
						value = handleRight.getRight() - minSpace;
					}
					// The margin is kept inside the screen minus one handle width; when the gap
					// has fallen below minSpace, the move is applied only while the finger is more
					// than minSpace from the other handle.
					if (value < (width - handleWidth) && value > 0) {
						if (space >= minSpace) {
							layoutParams.leftMargin = value;
						} else if (handleRight.getRight() - x > minSpace) {
							layoutParams.leftMargin = value;
						}
					}
				} else {
					int value = width - x - xDelta;
					// Mirror of the left-side clamp, measured from the right edge.
					if (width - handleLeft.getLeft() - value < minSpace) {
						value = width - handleLeft.getLeft() - minSpace;
					}
					// When the video is shorter than 10 seconds the strip does not fill the
					// screen. Once the right handle passes the last frame, it is held at least (10
					// - count) cells from the right edge. A clip under one second has no cells and is
					// held the same way.
					if (count < 10) {
						if (recyclerView.getChildCount() == 0
								|| (computePosition(handleRight.getRight())) > count) {
							// Example: count 6 at 108 px per cell gives a minimum rightMargin of
							// 432 px, so the right edge stops at 648 px, the end of the sixth
							// cell.
							if (value < ((10 - count) * size)) {
								value = ((10 - count) * size);
							}
						}
					}

					if (value > 0 && value < (width - handleWidth)) {
						if (space >= minSpace) {
							layoutParams.rightMargin = value;
						} else if (x - handleLeft.getLeft() > minSpace) {
							layoutParams.rightMargin = value;
						}
					}
				}
				v.setLayoutParams(layoutParams);
				break;
		}
		rootLayout.invalidate();
		// Returning true consumes the whole gesture, so the handle receives every move and up
		// event.
		return true;
	}

	private void savePosition() {
		// a clip under one second has no cells to measure against, so its selection stays
		if (recyclerView.getChildCount() == 0) {
			return;
		}
		// The left edge of the left handle and the right edge of the right handle bound the
		// selection.
		int left = handleLeft.getLeft();
		int right = handleRight.getRight();
		float videoStart = computePosition(left);
		float videoEnd = computePosition(right);
		// computePosition gives milliseconds and picto stores seconds, so a 1000 ms start becomes
		// 1.0.
		picto.videoStart = videoStart / 1000;
		picto.videoDuration = videoEnd / 1000 - picto.videoStart;
		if (player != null) {
			player.setDuration((int) videoStart, (int) videoEnd);
		}
		DecimalFormat decimalFormat = new DecimalFormat(".0");
		textTime.setText(decimalFormat.format(picto.videoDuration) + "秒");
	}

	/**
	 * Maps a screen x to milliseconds. It adds the strip's scroll offset (cells scrolled past
	 * times the cell width, plus how far the first visible cell is cut off) and scales by total
	 * milliseconds over total strip pixels. Example: count 20, size 108, first visible cell 2 with
	 * left -30, x 100 gives an offset of 216 + 30 + 100 = 346 px, and 20000 * 346 / 2160 ≈ 3203
	 * ms. The strip must have at least one child.
	 */
	private float computePosition(int position) {
		View firstView = recyclerView.getChildAt(0);
		int left = firstView.getLeft();
		int firstCount = manager.findFirstVisibleItemPosition();
		// computed in float so long videos do not overflow int
		float duration = count * 1000;
		return (duration * (firstCount * size
				+ Math.abs(left) + position)) / (count * size);
	}

	/**
	 * Places the handles from a saved selection in seconds at one cell per second; a zero duration
	 * leaves them where they are. The three cases match where onPrepared scrolled the strip.
	 */
	private void restorePosition(float videoStart, float videoDuration) {
		if (videoDuration != 0) {
			RelativeLayout.LayoutParams leftParams = (RelativeLayout.LayoutParams) handleLeft
					.getLayoutParams();
			RelativeLayout.LayoutParams rightParams = (RelativeLayout.LayoutParams) handleRight
					.getLayoutParams();
			// When the strip is scrolled to its end, the right margin comes from the seconds left
			// after the selection; e.g. count 12, start 5, duration 4 at 108 px gives rightMargin
			// 324 and leftMargin 1080 - 324 - 432 = 324.
			if (count >= 10 && (videoStart + 9.0f) >= count) {
				rightParams.rightMargin = (int) ((count - videoStart - videoDuration) * size);
				leftParams.leftMargin = (int) (width - rightParams.rightMargin - size
						* videoDuration);
			} else if (count < 10) {
				leftParams.leftMargin = (int) (size * videoStart);
				rightParams.rightMargin = width
						- (int) (leftParams.leftMargin + size * videoDuration);
			} else {
				leftParams.leftMargin = 0;
				rightParams.rightMargin = width
						- (int) (leftParams.leftMargin + size * videoDuration);
			}
			rootLayout.invalidate();
		}
	}

	@Override
	public void onStop() {
		// Stops and resets the player and removes its view; any exception is printed and onStop
		// still completes.
		try {
			if (player != null) {
				player.stop();
				destroyPlayer();
				layoutPlayer.removeAllViews();
			}
		} catch (Exception e) {
			System.out.println(e);
		}
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// Drops queued frame extractions and interrupts the one that is running.
		threadPool.shutdownNow();
		super.onDestroy();
	}

	public void destroyPlayer() {
		try {
			if (player != null) {
				player.reset();
			}
		} catch (Exception e) {
			System.out.println(e);
		}
	}

	/**
	 * One cell per whole second of the clip, each size pixels wide.
	 */
	class VideoRecyclerAdapter extends
			RecyclerView.Adapter<VideoRecyclerAdapter.ViewHolder> {

		@Override
		public int getItemCount() {
			return count;
		}

		@Override
		public void onBindViewHolder(final ViewHolder holder,
				final int position) {

			// Shows a placeholder at once, then extracts the frame for this second on the worker
			// and hands the bitmap to handler.submitTask to be set on the view.
			holder.cover.setImageResource(R.drawable.bg_default_small);
			threadPool.submit(new Runnable() {
				@Override
				public void run() {
					final Bitmap bmp = getVideoFrame(picto, position);
					handler.submitTask(new Runnable() {
						@Override
						public void run() {
							holder.cover.setImageBitmap(bmp);
						}
					});
				}
			});
		}

		@Override
		public ViewHolder onCreateViewHolder(ViewGroup parent, int itemType) {
			View v = LayoutInflater.from(parent.getContext()).inflate(
					R.layout.grid_item_video_edit, parent, false);
			return new ViewHolder(v);
		}

		public class ViewHolder extends RecyclerView.ViewHolder {

			public ImageView cover;

			public ViewHolder(View view) {
				super(view);
				cover = (ImageView) view.findViewById(R.id.iv_cover);
				// The cell width is size, so ten cells span the screen.
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size,
						LinearLayout.LayoutParams.MATCH_PARENT);
				cover.setLayoutParams(params);
			}

		}

	}

}
