/*
 * Shows one video, passed in the intent as a serialized Video, with its titles, counts, cover and
 * avatar. It adds play, like and share buttons and an overflow menu for download, report and
 * delete. initData relies on the views found in initView and asks the server for the like state.
 * The MeVideo callbacks implemented here then keep isLike, the heart icon and the like count in
 * step. Each play builds a new SquarePlayer, adds it to layoutPlayer and seeks to the position
 * saved in onStop. onResume rebuilds the player the same way, except right after a share, when
 * isShare makes it resume the existing player instead.
 */
package cc.pelvavio.lovemaker.video;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import cc.pelvavio.lovemaker.BaseActivity;
import cc.pelvavio.lovemaker.R;
import cc.pelvavio.lovemaker.login.LoginActivity;
import cc.pelvavio.lovemaker.net.bean.Video;
import cc.pelvavio.lovemaker.net.service.MeVideo;
import cc.pelvavio.lovemaker.preference.Preference;
import cc.pelvavio.lovemaker.utils.DownloadUtil;
import cc.pelvavio.lovemaker.utils.TimeUtil;
import cc.pelvavio.lovemaker.utils.VideoUtil;
import cc.pelvavio.lovemaker.widget.SquareLayout;
import cc.pelvavio.lovemaker.widget.SquarePlayer;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.onekeyshare.ShareContentCustomizeCallback;

/**
 * 视频详情
 */
public class DetailActivity extends BaseActivity implements View.OnClickListener, MeVideo.OnIsLikeHandler,
		MeVideo.OnDisLikeHandler, MeVideo.OnLikeHandler, MeVideo.OnDeleteVideoHandler {

	/**
	 * Read from the intent in initData; it supplies every value shown and the ids sent to MeVideo.
	 */
	private Video video;
	/**
	 * The overflow menu, created anew on each popUpMyOverflow and dismissed after any of its items
	 * is tapped.
	 */
	private PopupWindow popWind; 

	private ImageButton btnBack, btnLight, btnOption, btnPlay;
	private ImageView cover, avatar, iconLike;
	private LinearLayout btnLike, btnShare;

	/**
	 * Null until play is first called; replaced on every later play, after the old one is reset
	 * and removed.
	 */
	private SquarePlayer player;
	private SquareLayout layoutPlayer;

	private TextView textMusic, textTemplate, textTitle, textName, textDate,textPlayCount,textLikeCount;

	/**
	 * HD or SD address, chosen once in initData from the quality preference; used for playback,
	 * download and the share text.
	 */
	private String videoUrl;
	
	/**
	 * Position saved in onStop and passed to seekTo when the next player is prepared; it starts at
	 * 0 and is never reset.
	 */
	private int length = 0;

	/**
	 * isLike mirrors the server's like state and picks between like and dislike on a tap. isShare
	 * is set by showShare and cleared by the next onResume.
	 */
	private boolean isLike = false, isShare = false;
	
	@Override
	protected void setContent() {
		setContentView(R.layout.activity_detail);
	}

	@Override
	protected void initView(){
		btnBack = (ImageButton) findViewById(R.id.btn_back);	
		btnLight = (ImageButton) findViewById(R.id.btn_light);	
		btnOption = (ImageButton) findViewById(R.id.btn_option);
		btnLike = (LinearLayout) findViewById(R.id.btn_like);
		btnShare = (LinearLayout) findViewById(R.id.btn_share);
		btnPlay = (ImageButton) findViewById(R.id.btn_play);
		
		layoutPlayer = (SquareLayout) findViewById(R.id.sl_player);
		
		textMusic = (TextView) findViewById(R.id.tv_music);
		textTemplate = (TextView) findViewById(R.id.tv_template);
		textTitle = (TextView) findViewById(R.id.tv_title);
		textName = (TextView) findViewById(R.id.tv_name);
		textDate = (TextView) findViewById(R.id.tv_date);
		textLikeCount = (TextView) findViewById(R.id.tv_like_count);
		textPlayCount = (TextView) findViewById(R.id.tv_play_count);
		
		avatar = (ImageView) findViewById(R.id.iv_avatar);
		cover = (ImageView) findViewById(R.id.iv_cover);
		iconLike = (ImageView) findViewById(R.id.ic_like);
		
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
	}
	
	@Override
	protected void initData(){
		getSupportActionBar().hide();
		
		getWindow().setFormat(PixelFormat.TRANSLUCENT);

		// 获取传过来的video对象，从video对象中取出所有数据
		video = (Video) getIntent().getSerializableExtra("video");

		btnBack.setOnClickListener(this);
		btnPlay.setOnClickListener(this);
		btnLight.setOnClickListener(this);
		btnOption.setOnClickListener(this);
		btnLike.setOnClickListener(this);
		btnShare.setOnClickListener(this);

		textMusic.setText("音乐:" + video.M_Title);
		textTemplate.setText("模板:" + video.T_Title);
		textTitle.setText(video.V_Title);
		textName.setText(video.U_Nickname);
		// V_Upload_Time is a string of seconds, scaled by 1000 for TimeUtil. A non-numeric value
		// makes parseLong throw.
		textDate.setText(TimeUtil.longToString(Long.parseLong(video.V_Upload_Time) * 1000));
		textLikeCount.setText(VideoUtil.getShowCount(video.V_Like));
		// 显示的是缩写后的点赞数，原始数值保存在contentDescription中
		textLikeCount.setContentDescription(video.V_Like + "");
		

		textPlayCount.setText(video.V_Play_Time + "次播放");

		// The avatar loads only for URLs longer than five characters; null or shorter values leave
		// the view as laid out.
		if (video.U_Head_Portrait != null && video.U_Head_Portrait.length() > 5) {
			loadAvatar(avatar, video.U_Head_Portrait);
		}

		// 根据视频质量设置赋值videoUrl
		if (Preference.pref.getVideoQuality() == Preference.QUALITYHD) {
			videoUrl = video.V_URL_HD;
		} else {
			videoUrl = video.V_URL_SD;
		}

		loadImage(cover, video.V_Cover);

		// The reply arrives in onIsLike, which sets isLike and the heart icon.
		MeVideo.isLike(Preference.pref.getUid(), video.V_UUID).onResult(this);
	}
	
	@Override
	public void onClick(View v) {
		// One listener serves both the screen's buttons and the popup's items, so ids from both
		// layouts share this switch.
		switch (v.getId()) {
		case R.id.btn_option:
			popUpMyOverflow();
			break;
		case R.id.btn_back:
			finish();
			break;

		case R.id.btn_play: // 播放视频
			// a player already there goes first, as in onResume
			if (player != null) {
				player.reset();
				layoutPlayer.removeView(player);
			}
			play();
			break;
		case R.id.btn_like:
			// Like and share need a login; without one the user gets a toast and LoginActivity.
			if(isLogin() == false){
				showToast("请先登录");
				startActivity(LoginActivity.class);
			} else if(isLike){
				MeVideo.disLike(Preference.pref.getUid(), video.V_UUID).onResult(this);	
			} else {
				MeVideo.like(Preference.pref.getUid(), video.V_UUID).onResult(this);	
			}
			break;
		case R.id.btn_share:
			if(isLogin() == false){
				showToast("请先登录");
				startActivity(LoginActivity.class);
			} else {
				showShare(true);
			}
			break;
		case R.id.tv_download:
			try {
				// Any exception here is treated as the download service being disabled, and the
				// dialog offers settings, which onYes opens. The popup is closed either way.
				DownloadUtil.down.downloadVideo(videoUrl, textTitle.getText().toString());
				
			} catch (Exception e) {
				showConfirmDialog("下载功能已被禁用,是否现在前往设置页面启用?");
			}
			
			if (popWind != null && popWind.isShowing()) {
				popWind.dismiss();
			}
			
			break;
		case R.id.tv_delete:
			// The popup closes at once, without waiting for the reply; onDeleteVideo handles the
			// outcome.
			MeVideo.deleteVideo(Preference.pref.getUid(), video.V_UUID, 1).onResult(this);
			
			if (popWind != null && popWind.isShowing()) {
				popWind.dismiss();
			}
			break;
		case R.id.tv_report:
			Bundle bundle = new Bundle();
			bundle.putString("uuid", video.V_UUID);
			startActivity(bundle, VideoReportActivity.class);
			
			if (popWind != null && popWind.isShowing()) {
				popWind.dismiss();
			}
			break;
		case R.id.tv_cancel:
			if (popWind != null && popWind.isShowing()) {
				popWind.dismiss();
			}
			break;
		default:
			break;
		}
	}


	@SuppressLint("InflateParams")
	@SuppressWarnings("deprecation")
	public void popUpMyOverflow() { 
		Rect frame= new Rect(); 
		getWindow().getDecorView().getWindowVisibleDisplayFrame(frame); 

		View popView = getLayoutInflater().inflate(R.layout.option_detail, null);
		TextView textDownload = (TextView) popView.findViewById(R.id.tv_download);
		TextView textReport = (TextView) popView.findViewById(R.id.tv_report);
		TextView textDelete = (TextView) popView.findViewById(R.id.tv_delete);
		TextView textCancel = (TextView) popView.findViewById(R.id.tv_cancel);
		
		textDownload.setOnClickListener(this);
		textReport.setOnClickListener(this);
		textDelete.setOnClickListener(this);
		textCancel.setOnClickListener(this);

		// Delete is offered only when the video's uploader id matches the current user's id.
		if(video.U_ID.equals(Preference.pref.getUid())){
			textDelete.setVisibility(View.VISIBLE);
		} else {
			textDelete.setVisibility(View.GONE);
		}
		
		//生成PopupWindow对象   第二个参数是PopupWindow的宽 第三个参数是PopupWindow的高  
		popWind = new PopupWindow(popView, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT, true);
		// 设置透明背景
		popWind.setBackgroundDrawable(new BitmapDrawable(getResources(), (Bitmap) null));
		//设置外部可点击 
		popWind.setOutsideTouchable(true);             
		//取出在res/values/Styles.xml 里面设置好的 PopupWindow 的进动画 
		popWind.setAnimationStyle(R.style.AnimBottom);
		
		//在屏幕底部居中显示PopUpWindow
		popWind.showAtLocation((View) findViewById(R.id.main), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);  
	}	

	@Override
	public void onDestroy() {
		// The reset is wrapped so that a player error cannot stop super.onDestroy from running.
		try {
			if (player != null)
				player.reset();
		} catch (Exception e) {
			System.out.println(e);
		}

		super.onDestroy();
	}
	
	@Override
	protected void onYes() {
		// Runs when the download dialog is confirmed, and hands the system downloads provider's
		// package name to DownloadUtil.
		DownloadUtil.down.showInstalledAppDetails(this, "com.android.providers.downloads");
		
		super.onYes();
	}

	@Override
	public void onResume() {
		if(isShare == false){
			// Not returning from a share: an existing player is reset, removed and rebuilt, and
			// the new one seeks to length. On the first resume player is null, so nothing plays
			// until play is tapped.
			if (player != null) {
				player.reset();
				layoutPlayer.removeView(player);
				
				play();
			}
		} else {
			// After sharing, the existing player is resumed instead of being rebuilt, this once.
			isShare = false;
			if (player != null) {
				player.start();
			}
		}
		
		super.onResume();
	}

	@Override
	public void onStop() {
		try {
			// The position is saved only when the player is ready; otherwise length keeps its
			// previous value.
			if (player != null && player.isReady()) {
				length = player.getCurrentPosition();
				player.stop();
			}

		} catch (Exception e) {
			System.out.println(e);
		}

		super.onStop();
	}

	/** 播放视频 */
	private void play() {
		// A new player on every call, so callers must remove the old one first, as onClick and
		// onResume do.
		player = new SquarePlayer(this, videoUrl);
		
		player.setOnCompleteListener(new SquarePlayer.OnCompleteListener() {

			@Override
			public void onComplete() {
				// On completion the player is paused rather than reset, so it stays in the layout.
				player.pause();
			}
		});
		
		// 播放器添加播放视图
		layoutPlayer.addView(player);
		
		player.setOnPreparedListener(new SquarePlayer.OnPreparedListener() {
			
			@Override
			public void onPrepared() {
				// A later play therefore resumes at the position saved by the last onStop rather
				// than at 0.
				player.seekTo(length);
			}
		});
	}

	private void displayLike(){
		if(isLike){
			iconLike.setImageResource(R.drawable.ic_heart_p);		
		} else {
			iconLike.setImageResource(R.drawable.ic_heart_n);
		}
	}
	/**
	 * 这是分享
	 * @param silent 是否直接分享
	 */
	private void showShare(boolean silent) {
		// Set before the share UI opens, so the onResume that follows resumes the player instead
		// of rebuilding it.
		isShare = true;

		OnekeyShare oks = new OnekeyShare();

		// 分享时Notification的图标和文字
		oks.setNotification(R.drawable.ic_launcher, "me视频");
		
		// title标题
		oks.setTitle(video.V_Title);
		
		// The shared image is the thumbnail, and the link is the share page rather than the
		// playable address.
		oks.setImageUrl(video.V_Thumbnail);

		oks.setUrl(video.V_Share_URL);

		// 是否直接分享
		oks.setSilent(silent);
		
		oks.setShareContentCustomizeCallback(new ShareContentCustomize());
		// 启动分享GUI
		oks.show(this);
	}

	@Override
	public void onIsLike(int errorCode, String errorMsg, Integer result) {
		if(errorCode == 0){
			// Only a result of 1 counts as liked. On an error the flag and the icon stay as they
			// were.
			if(result == 1){
				isLike = true;
			} else {
				isLike = false;
			}
			
			displayLike();
		}
	}

	@Override
	public void onLike(int errorCode, String errorMsg, Integer result) {
		if(errorCode == 0 ){
			isLike = true;
			
			displayLike();
			
			// The raw count is read back from contentDescription, changed by one and abbreviated
			// again, so 999 becomes 1000 and shows "1k".
			int likeCount = Integer.parseInt(textLikeCount.getContentDescription().toString()) + 1;
			textLikeCount.setContentDescription(likeCount + "");
			textLikeCount.setText(VideoUtil.getShowCount(likeCount));
		} else {
			showToast(errorMsg);
		}
	}

	@Override
	public void onDisLike(int errorCode, String errorMsg, Integer result) {
		if(errorCode == 0 ){
			isLike = false;
			
			displayLike();
			
			// Mirrors onLike: 1000 becomes 999, which shows as plain "999".
			int likeCount = Integer.parseInt(textLikeCount.getContentDescription().toString()) - 1;
			textLikeCount.setContentDescription(likeCount + "");
			textLikeCount.setText(VideoUtil.getShowCount(likeCount));
		} else {
			showToast(errorMsg);
		}
	}

	@Override
	public void onDeleteVideo(int errorCode, String errorMsg, Integer result) {
		if(errorCode == 0){
			showToast("视频已删除");
			// Result code 200 tells the calling screen that the video was removed.
			setResult(200);
			finish();
		} else {
			showToast(errorMsg);
		}
	}
	
	/**
	 * 分享回调，按平台定制分享内容
	 */
	class ShareContentCustomize implements ShareContentCustomizeCallback {
		@Override
		public void onShare(Platform platform, Platform.ShareParams paramsToShare) {
			System.out.println(platform.getName());
			// Platform names are matched as plain strings. Sina Weibo text carries the title, the
			// playable URL and a mention; other platforms besides WeChat also get the share page
			// as their title URL.
			if ("SinaWeibo".equals(platform.getName())) {
				paramsToShare.text = textTitle.getText().toString() + " " + videoUrl + " @clipstudio官微 me视频-与你分享新视界";
			} else if("Wechat".equals(platform.getName())){
				// WeChat shares it as a video, with only the fixed tagline as text.
				paramsToShare.setShareType(Platform.SHARE_VIDEO);
				paramsToShare.setText("me视频-与你分享新视界");
			} else {
				paramsToShare.setTitleUrl(video.V_Share_URL);

				paramsToShare.text = textTitle.getText().toString() + " " + videoUrl + " me视频-与你分享新视界";
			}
		}
	}
}
