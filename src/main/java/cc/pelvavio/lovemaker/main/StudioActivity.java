/*
 * Shows the signed-in user's profile and a pull-to-refresh grid of their videos, loaded page by
 * page through MeVideo. Every request passes a cursor, startId, which is null for the first page
 * and otherwise the V_ID of the last video received. clearFlag decides whether onGetMyVideo
 * replaces or appends to videoList, and stopLoadingData ends paging after an empty page.
 * First-page reloads come from the swipe gesture, from onResume when the stored uid has changed,
 * and from a detail screen returning result code 200; scrolling to the end loads the next page.
 * The adapter reads videoList directly, so changes appear after notifyDataSetChanged.
 */
package cc.pelvavio.lovemaker.main;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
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
import cc.pelvavio.lovemaker.login.LoginActivity;
import cc.pelvavio.lovemaker.net.bean.User;
import cc.pelvavio.lovemaker.net.bean.Video;
import cc.pelvavio.lovemaker.net.service.MeVideo;
import cc.pelvavio.lovemaker.preference.Preference;
import cc.pelvavio.lovemaker.settings.SettingsActivity;
import cc.pelvavio.lovemaker.utils.VideoUtil;
import cc.pelvavio.lovemaker.video.DetailActivity;

import java.util.ArrayList;
import java.util.Collections;

public class StudioActivity extends BaseActivity implements View.OnClickListener, MeVideo.OnGetMyUserInfoHandler,
        AdapterView.OnItemClickListener, MeVideo.OnGetMyVideoHandler, SwipeRefreshLayout.OnRefreshListener {

    private ImageView avatar;
    private TextView textNickName;
    private TextView textSignature;
    private GridView gridView;
    private AirVideoAdapter adapter;
    private SwipeRefreshLayout swipeLayout;
    /**
     * Page size sent with every request; it is also the threshold below which the scroll listener
     * assumes there is no further page.
     */
    public static final int COUNTPERPAGE = 20;
    /**
     * Paging cursor: null asks for the first page, otherwise it holds the V_ID of the last video
     * in the list.
     */
    private Long startId = null;
    /**
     * Set while a next-page request is outstanding, so repeated onScroll calls at the bottom do
     * not send duplicates; cleared in onGetMyVideo on success.
     */
    private boolean loadingMore = false;
    /**
     * Set when a page comes back empty, which stops scroll paging until a reload resets it.
     */
    private boolean stopLoadingData = false;
    private ArrayList<Video> videoList = new ArrayList<Video>();
    /**
     * True for reloads from the first page, so the reply replaces the list; false for scroll
     * paging, so the reply is appended.
     */
    private boolean clearFlag = false;
    /**
     * Public static flag that is cleared after each successful video load; nothing in this class
     * sets it to true.
     */
    public static boolean shouldRefresh = false;
    /**
     * Replaced with the stored uid in initData; onResume compares it with the current uid to
     * detect a change of account.
     */
    private String currentUid = "fgsb";

    @Override
    protected void setContent() {
        setContentView(R.layout.activity_studio);
    }

    @SuppressLint("InflateParams")
    protected void initView() {
        avatar = (ImageView) findViewById(R.id.iv_avatar);
        textNickName = (TextView) findViewById(R.id.tv_nickname);
        textSignature = (TextView) findViewById(R.id.tv_signature);
        gridView = (GridView) findViewById(R.id.gridview);
        swipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
    }

    protected void initData() {
        // getSupportActionBar returns the toolbar here only because initView installed it as the
        // action bar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.studio_title);
        // Recording the uid here means onResume reloads only when the uid differs from this one,
        // so an unchanged account does not trigger another first-page request.
        currentUid = Preference.pref.getUid();
        avatar.setOnClickListener(this);
        // The profile reply goes to onGetMyUserInfo, which saves it to preferences and redraws the
        // header.
        MeVideo.getMyUserInfo(Preference.pref.getUid(), 1).onResult(this);
        adapter = new AirVideoAdapter();
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(this);
        gridView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Example: with items 14 to 19 on screen, 14 + 6 = 20 equals a total of 20, so the
                // end of the grid is visible.
                int lastInScreen = firstVisibleItem + visibleItemCount;
                if (lastInScreen == totalItemCount) {
                    if (loadingMore)
                        return;
                    // A total below one page means the first page was already short, so there is
                    // nothing more to fetch.
                    if (totalItemCount == 0 || totalItemCount < COUNTPERPAGE || stopLoadingData)
                        return;
                    loadingMore = true;
                    // This request appends to the list rather than replacing it, since it is the
                    // next page of the same list.
                    clearFlag = false;
                    if (isLogin())
                        MeVideo.getMyVideo(Preference.pref.getUid(), startId, COUNTPERPAGE, 1).onResult(
                                StudioActivity.this);
                }
            }
        });
        if (isLogin()) {
            MeVideo.getMyVideo(Preference.pref.getUid(), startId, StudioActivity.COUNTPERPAGE, 1).onResult(this);
            // Shows the spinner for the initial load; onGetMyVideo hides it.
            swipeLayout.setRefreshing(true);
        }
        swipeLayout.setColorScheme(R.color.SwipeOrange, R.color.SwipeBlue, R.color.SwipeGreen, R.color.SwipeRed);
        swipeLayout.setOnRefreshListener(this);
    }

    /**
     * Fills the header from preferences, using the default avatar and placeholder texts when
     * logged out; a null or empty signature gets the same placeholder text.
     */
    public void setUserInfo() {
        if (isLogin()) {
            loadRoundedImage(avatar, Preference.pref.getAvatar());
            textNickName.setText(Preference.pref.getNickName());
            if (Preference.pref.getSignature() == null || Preference.pref.getSignature().length() <= 0) {
                textSignature.setText("这个人很懒,什么都没留下");
            } else {
                textSignature.setText(Preference.pref.getSignature());
            }
        } else {
            avatar.setImageResource(R.drawable.avatar_default);
            textNickName.setText("未登录");
            textSignature.setText("这个人很懒,什么都没留下");
        }
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_avatar:
                if (!isLogin())
                    startActivity(LoginActivity.class);
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        setUserInfo();
        if (isLogin()) {
            // Reloads from the first page only when the account differs from the one last seen,
            // for example after logging in as another user; otherwise the current list is kept.
            if (currentUid == null || !currentUid.equals(Preference.pref.getUid())) {
                startId = null;
                clearFlag = true;
                stopLoadingData = false;
                MeVideo.getMyVideo(Preference.pref.getUid(), startId, COUNTPERPAGE, 1).onResult(
                        StudioActivity.this);
            }
        } else {
            // When logged out, the grid is emptied and any running spinner is stopped.
            videoList.clear();
            adapter.notifyDataSetChanged();
            swipeLayout.setRefreshing(false);
        }
        currentUid = Preference.pref.getUid();
    }

    @Override
    public void onGetMyUserInfo(int result, String message, User data) {
        if (result == 0) {
            // The returned uid is stored along with the rest of the profile.
            Preference.pref.setUid(data.U_ID);
            Preference.pref.setAvatar(data.U_Head_Portrait);
            Preference.pref.setNickName(data.U_Nickname);
            Preference.pref.setSignature(data.U_Signature);
            Preference.pref.setVideoCount(data.video_num);
            setUserInfo();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.studio, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();
        if (id == R.id.action_settings) {
            startActivity(SettingsActivity.class);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRefresh() {
        // Pull to refresh restarts paging: the cursor is cleared, the list is marked for
        // replacement and the end-of-data flag is reset.
        startId = null;
        clearFlag = true;
        stopLoadingData = false;
        if (isLogin())
            MeVideo.getMyVideo(Preference.pref.getUid(), startId, COUNTPERPAGE, 1).onResult(StudioActivity.this);
        else
            swipeLayout.setRefreshing(false);
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The adapter returns the videoList entry at this position.
        Video video = (Video) parent.getAdapter().getItem(position);
        Bundle bundle = new Bundle();
        bundle.putSerializable("video", video);
        // The result handler reloads the list when the detail screen returns result code 200,
        // whatever the request code.
        startActivityForResult(bundle, DetailActivity.class, 666);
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
            return 0;
        }

        @SuppressLint("InflateParams")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Rows are recycled: a new view and holder are built only when convertView is null,
            // otherwise the holder kept in the tag is reused, so findViewById runs once per row
            // view.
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
    public void onGetMyVideo(int result, String message, Video[] data) {
        if (result == 0) {
            shouldRefresh = false;
            swipeLayout.setRefreshing(false);
            loadingMore = false;
            // Example: a page of 20 videos sets startId to the 20th video's V_ID for the next
            // request, while an empty page leaves startId as it was and sets stopLoadingData.
            if (data.length != 0)
                startId = data[data.length - 1].V_ID;
            else
                stopLoadingData = true;
            ArrayList<Video> tempList = new ArrayList<Video>();
            Collections.addAll(tempList, data);
            // Clearing only once the reply has arrived keeps the old list on screen while a
            // refresh is in progress.
            if (clearFlag)
                videoList.clear();
            videoList.addAll(tempList);
            adapter.notifyDataSetChanged();
        } else {
            swipeLayout.setRefreshing(false);
            showToast(message);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Result code 200 from the detail screen triggers a full reload from the first page.
        if (resultCode == 200) {
            startId = null;
            clearFlag = true;
            stopLoadingData = false;
            MeVideo.getMyVideo(Preference.pref.getUid(), startId, COUNTPERPAGE, 1).onResult(StudioActivity.this);
        }
    }
}
