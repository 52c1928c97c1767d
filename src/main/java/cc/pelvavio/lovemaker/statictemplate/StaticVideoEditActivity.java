/*
 * Lets the user pick a time range from a video. A horizontal strip of one-second frame thumbnails
 * is sized so maxTime seconds fill the screen width, and two draggable handles over it mark the
 * start and end. The clip length comes from the passed Picto, measured from the file when it is
 * zero, and sets how many cells the strip holds. Dragging a handle or scrolling the strip turns
 * the handles' pixel positions into times through computePosition, stores them in the Picto's
 * videoStart and videoDuration, and limits the player to that range. When the player is prepared,
 * a saved range is turned back into handle margins; confirming returns the Picto and its list
 * position with result code 201.
 */
package cc.pelvavio.lovemaker.statictemplate;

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

/**
 * Also acts as the touch listener for both handles; onTouch tells them apart by view id.
 */
public class StaticVideoEditActivity extends BaseActivity implements
        View.OnTouchListener {
    private RecyclerView recyclerView;
    private ImageView handleLeft, handleRight;
    private RelativeLayout rootLayout;
    /**
     * Screen width in pixels, read in initData; the handles' margins are measured against it.
     */
    private int width;
    private int minSpace;// 裁剪框最小宽度
    // 允许最长时间
    private int maxTime;
    // 拖动起点的位置
    private int xDelta;
    private TextView textTime;

    private LinearLayoutManager manager;

    // 每秒钟item的宽度
    private int size;

    // 一共多少秒
    private int count;

    /**
     * Handle image width in pixels (28.4dp); a new margin must stay below width minus this, so the
     * handle stays on screen.
     */
    private int handleWidth;

    /**
     * Clip being edited; its videoStart and videoDuration are in seconds and are rewritten on
     * every savePosition.
     */
    private Picto picto;
    private CutterPlayer player;
    private LinearLayout layoutPlayer;
    /**
     * Index taken from the intent and handed back unchanged with the result.
     */
    private int position;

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
        maxTime = getIntent().getIntExtra("maxTime", 10);
        // A zero duration means it has not been measured yet, so it is read from the file.
        if (picto.duration == 0) {
            VideoInfo videoInfo = new VideoInfo(new File(picto.path));
            picto.duration = videoInfo.duration();
        }
        // Duration is in milliseconds and the division drops the part past the last whole second,
        // so a 9.8 s clip gives 9 cells.
        count = picto.duration / 1000;
        handler = new MyHandler();
        manager = new LinearLayoutManager(this);
        manager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(manager);
        recyclerView.setAdapter(new VideoRecyclerAdapter());

        Display display = getWindowManager().getDefaultDisplay();
        width = display.getWidth();
        // One cell per second with maxTime cells across the screen: a 1080 px screen and maxTime
        // 10 give size 108 and minSpace 324, so a range can't be shorter than three seconds.
        size = width / maxTime;
        minSpace = size * 3;
        handleWidth = DensityUtil.dip2px(this, 28.4f);

        handleLeft.setOnTouchListener(this);
        handleRight.setOnTouchListener(this);

        // Scrolling moves the frames under handles that stay put, so the selected times change and
        // are recomputed.
        recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                savePosition();
            }
        });
        // The player comes last, after size, count and maxTime, which its onPrepared callback
        // uses, are set.
        addPlayer();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.imageedit, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        int id = item.getItemId();
        if (id == R.id.action_ok) {
            //点击了确定按钮，那么就要执行setResult保存
            Intent mIntent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putParcelable("picto", picto);
            bundle.putInt("position", position);
            mIntent.putExtras(bundle);
            // Result code 201 carries the edited Picto and the unchanged position back to the
            // caller.
            setResult(201, mIntent);
            finish();
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    private void addPlayer() {
        player = new CutterPlayer(this, picto.path);
        player.setOnPreparedListener(new CutterPlayer.OnPreparedListener() {

            @Override
            public void onPrepared() {
                // No saved range: select from 0 up to the whole clip or maxTime seconds, whichever
                // is smaller.
                if (picto.videoDuration == 0) {
                    if (count >= maxTime) {
                        textTime.setText(maxTime + ".0秒");
                        picto.videoStart = 0;
                        picto.videoDuration = maxTime;
                    } else {
                        picto.videoStart = 0;
                        picto.videoDuration = count;
                        textTime.setText(count + ".0秒");
                    }
                } else {
                    // The pattern ".0" gives one decimal and no leading zero, so 0.5 shows as
                    // ".5".
                    DecimalFormat df = new DecimalFormat(".0");
                    textTime.setText(df.format(picto.videoDuration) + " 秒");
                }
                // Scroll to the cell maxTime-1 seconds after the start, clamped to the last cell;
                // restorePosition relies on where this scroll leaves the strip to place the
                // handles.
                int tempIndex = (int) picto.videoStart + maxTime - 1;
                if (tempIndex >= count) {
                    tempIndex = count - 1;
                }
                recyclerView.scrollToPosition(tempIndex);
                restorePosition(picto.videoStart,
                        picto.videoDuration);
                // Seconds are converted back to milliseconds for the player.
                player.setDuration((int) (picto.videoStart * 1000),
                        (int) ((picto.videoStart + picto.videoDuration) * 1000));
            }
        });
        layoutPlayer.addView(player);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Raw X is relative to the screen, so it stays steady while the touched handle itself
        // moves.
        final int X = (int) event.getRawX();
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
                    // The finger's offset from the margin is kept so the handle does not jump to
                    // the finger; ACTION_MOVE subtracts it again.
                    xDelta = X - lParams.leftMargin;
                } else {
                    xDelta = width - X - lParams.rightMargin;
                }
                break;
            case MotionEvent.ACTION_UP:
                // Releasing a handle commits the new range to the Picto and the player.
                savePosition();
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                break;
            case MotionEvent.ACTION_POINTER_UP:
                break;
            case MotionEvent.ACTION_MOVE:
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) v
                        .getLayoutParams();

                // Distance from the left handle's left edge to the right handle's right edge,
                // before this move is applied.
                int space = handleRight.getRight() - handleLeft.getLeft();
                if (isLeft) {
                    int leftMargin = X - xDelta;
                    // Clamp so the range keeps at least minSpace pixels: a right edge at 900 with
                    // minSpace 324 caps leftMargin at 576.
                    if (handleRight.getRight() - leftMargin < minSpace) {
                        leftMargin = handleRight.getRight() - minSpace;
                    }
                    // A margin off the screen is ignored and the handle stays put. If the handles
                    // are already closer than minSpace, only a finger more than minSpace from the
                    // right handle moves it.
                    if (leftMargin < width - handleWidth && leftMargin > 0) {
                        if (space >= minSpace) {
                            layoutParams.leftMargin = leftMargin;
                        } else {
                            if (handleRight.getRight() - X > minSpace) {
                                layoutParams.leftMargin = leftMargin;
                            }
                        }
                    }
                } else {
                    // With xDelta from ACTION_DOWN, the right margin grows by as much as the
                    // finger moves left.
                    int rightMargin = width - X - xDelta;
                    if (width - handleLeft.getLeft() - rightMargin < minSpace) {
                        rightMargin = width - handleLeft.getLeft() - minSpace;
                    }

                    // When the clip is shorter than the screen, the area past its end is empty, so
                    // the right handle is kept from going past the last second by a margin of
                    // (maxTime-count)*size. A clip under one second has no cells and is held the
                    // same way.
                    if (count < maxTime) {
                        if (recyclerView.getChildCount() == 0
                                || computePosition(handleRight.getRight()) > count) {
                            // With maxTime 10, count 6 and size 108 the right margin can't drop
                            // below 432 px.
                            if (rightMargin < ((maxTime - count) * size)) {
                                rightMargin = (maxTime - count) * size;
                            }
                        }
                    }

                    // Same bounds and closeness rule as for the left handle, mirrored.
                    if (rightMargin > 0 && rightMargin < width - handleWidth) {
                        if (space >= minSpace) {
                            layoutParams.rightMargin = rightMargin;
                        } else {
                            if (X - handleLeft.getLeft() > minSpace) {
                                layoutParams.rightMargin = rightMargin;
                            }
                        }
                    }
                }

                // Only the touched handle's params change; setting them again makes the layout
                // apply the new margin.
                v.setLayoutParams(layoutParams);
                break;
        }
        rootLayout.invalidate();
        // Returning true keeps the move and up events of this gesture coming to this handle.
        return true;
    }

    /**
     * Reads both handles' outer edges as times and stores them in seconds; runs after a drag ends
     * and on every scroll.
     */
    private void savePosition() {
        // a clip under one second has no cells to measure against, so its selection stays
        if (recyclerView.getChildCount() == 0) {
            return;
        }
        // For example left 3388.9 ms and right 8000 ms give videoStart 3.3889 and videoDuration
        // 4.6111 seconds.
        float left = computePosition(handleLeft.getLeft());
        float right = computePosition(handleRight.getRight());
        picto.videoStart = left / 1000;
        picto.videoDuration = right / 1000 - picto.videoStart;

        if (player != null) {
            // The int casts drop the fractions of a millisecond.
            player.setDuration((int) left, (int) right);
        }

        DecimalFormat df = new DecimalFormat(".0");

        textTime.setText(df.format(picto.videoDuration) + "秒");
    }

    // Converts a horizontal offset on screen into a time in milliseconds
    private float computePosition(int x) {
        // The first visible cell's index times size, plus how far that cell sits past the left
        // edge (its left is zero or negative), gives the pixels scrolled; adding x gives the
        // distance from the clip start. Dividing by count*size after multiplying by count*1000 is
        // 1000/size ms per pixel: size 108, cell 2, offset -50 and x 100 give 366 px, about 3388.9
        // ms. The long cast keeps the product from overflowing int.
        View firstView = recyclerView.getChildAt(0);
        int offset = firstView.getLeft();
        int position = manager.findFirstVisibleItemPosition();

        int start = size * position;
        return (float) ((long) count * 1000 * (start + Math.abs(offset) + x))
                / (count * size);
    }

    /**
     * Places both handles from a start and length in seconds, to match the scroll made in
     * onPrepared; a zero length leaves them as they are.
     */
    private void restorePosition(float left, float widthTime) {
        if (widthTime == 0) {
            return;
        }
        RelativeLayout.LayoutParams leftLayoutParams = (RelativeLayout.LayoutParams) handleLeft
                .getLayoutParams();
        RelativeLayout.LayoutParams rightLayoutParams = (RelativeLayout.LayoutParams) handleRight
                .getLayoutParams();
        // The clamped scroll leaves the strip's end at the right edge, so margins count back from
        // the clip end: count 15, maxTime 10, start 8, length 5 and size 108 give rightMargin 216
        // and leftMargin 324.
        if (count >= maxTime && (left + maxTime) - 1 >= count) {
            rightLayoutParams.rightMargin = (int) ((count - left - widthTime) * size);
            leftLayoutParams.leftMargin = (int) (width - rightLayoutParams.rightMargin - (size * widthTime));
        } else if (count < maxTime) {
            leftLayoutParams.leftMargin = (int) (size * left);
            rightLayoutParams.rightMargin = width
                    - (int) (leftLayoutParams.leftMargin + (size * widthTime));
        } else {
            // The start second is taken to sit at the left screen edge after the scroll, so the
            // left handle goes to 0: length 4 with width 1080 and size 108 gives rightMargin 648.
            leftLayoutParams.leftMargin = 0;
            rightLayoutParams.rightMargin = width
                    - (int) (leftLayoutParams.leftMargin + (size * widthTime));
        }
        rootLayout.invalidate();
    }

    private MyHandler handler;
    /**
     * A single worker thread, so frames are extracted one at a time in the order cells are bound.
     */
    private ExecutorService threadPool = Executors.newFixedThreadPool(1);

    class VideoRecyclerAdapter extends RecyclerView.Adapter<VideoRecyclerAdapter.ViewHolder> {

        @Override
        public int getItemCount() {
            // One cell per whole second of the clip.
            return count;
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder,
                                     final int position) {
            // The placeholder shows until the frame arrives and also covers a reused holder's old
            // image.
            holder.cover.setImageResource(R.drawable.bg_default_small);
            threadPool.submit(new Runnable() {
                @Override
                public void run() {
                    // getVideoFrame runs on the pool thread with the cell's index.
                    final Bitmap bmp = getVideoFrame(picto, position);
                    // The bitmap goes through handler, so setImageBitmap runs there and not on the
                    // pool thread.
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
        public ViewHolder onCreateViewHolder(ViewGroup parent, int itemtype) {
            View v = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.grid_item_video_edit, parent, false);
            return new ViewHolder(v);
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            public ImageView cover;

            public ViewHolder(View view) {
                super(view);
                cover = (ImageView) view.findViewById(R.id.iv_cover);
                // Each cover is size pixels wide, so every cell spans exactly one second of the
                // screen.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        size, LinearLayout.LayoutParams.MATCH_PARENT);
                cover.setLayoutParams(params);
            }
        }
    }

    @Override
    public void onStop() {
        // The player is stopped, reset and removed when the screen is left; any exception is only
        // printed, so super.onStop still runs.
        try {
            if (null != player) {
                player.stop();
                destroyPlayer();
                layoutPlayer.removeAllViews();
            }
        } catch (Exception e) {
            System.out.println(e);
        }
        super.onStop();
    }

    public void destroyPlayer() {
        try {
            if (null != player) {
                player.reset();
            }
        } catch (Exception e) {
            System.out.println(e);
        }
    }

    @Override
    protected void onDestroy() {
        // shutdownNow drops queued frame tasks and interrupts the one running.
        threadPool.shutdownNow();
        super.onDestroy();
    }
}
