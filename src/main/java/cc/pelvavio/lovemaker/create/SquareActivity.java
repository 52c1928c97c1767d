/*
 * Hosts the app's web feed in an XWalkView and links it to native controls through WebBridge.
 * Calls from the page arrive in handleBridgeAction, which changes the header and bars, starts
 * shares, downloads or other screens, and returns a string answer to the page. Tab and toolbar
 * clicks go through onClick, which mostly sends the web view to a named page. At start it checks
 * the app version and, for a logged-in user, starts a 30-second loop that fetches the unread
 * notification count, driven by mHandler message 5 and stopped in onDestroy. Page actions also
 * store values in fields for later use: the make-video action keeps url and topic for gotoPreview,
 * the video-play title keeps uuid for shareVideo, and share-page keeps the web* fields for
 * sharePage.
 */
package cc.pelvavio.lovemaker.create;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cc.pelvavio.lovemaker.BaseActivity;
import cc.pelvavio.lovemaker.R;
import cc.pelvavio.lovemaker.login.LoginActivity;
import cc.pelvavio.lovemaker.net.bean.Version;
import cc.pelvavio.lovemaker.net.bean.Video;
import cc.pelvavio.lovemaker.net.service.AndroidUpdate;
import cc.pelvavio.lovemaker.net.service.MeVideo;
import cc.pelvavio.lovemaker.preference.Preference;
import cc.pelvavio.lovemaker.settings.SettingsActivity;
import cc.pelvavio.lovemaker.statictemplate.JoinActivity;
import cc.pelvavio.lovemaker.utils.DensityUtil;
import cc.pelvavio.lovemaker.utils.DownloadUtil;
import cc.pelvavio.lovemaker.utils.MD5;
import cc.pelvavio.lovemaker.utils.StorageUtil;
import cc.pelvavio.lovemaker.utils.ZipUtils;
import cc.pelvavio.webbridge.WebBridge;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.onekeyshare.ShareContentCustomizeCallback;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.zip.ZipException;

import org.xwalk.core.XWalkNavigationHistory;
import org.xwalk.core.XWalkView;

public class SquareActivity extends BaseActivity implements View.OnClickListener,
		AndroidUpdate.OnCheckVersionHandler, WebBridge.BridgeActionHandler, MeVideo.OnGetNotificationNumHandler {
	/**
	 * Values for currentSelection: which tab is highlighted, or SELECTIONNONE when the error page
	 * is shown and neither tab is.
	 */
	public static final int SELECTIONSQUARE = 0;
	public static final int SELECTIONHOT = 1;
	public static final int SELECTIONNONE = -1;
	/**
	 * Lets onClick ignore a click on the tab already shown; handleBridgeAction also sets it when
	 * the page reports its title.
	 */
	private int currentSelection = SELECTIONSQUARE;
	private XWalkView webView;
	
	private RelativeLayout titleHide;
	private ImageButton btnCreate;
	private ImageButton btnMessage;
	private ImageButton btnStudio;
	private TextView textSquare;
	private TextView textHot;
	private LinearLayout layoutOptionBar;
	private TextView textTitle;
	private ImageButton btnBack;
	private ImageButton btnShare;
	private ImageButton btnMore;
	private ImageButton btnSettings;
	private ImageButton btnHome;
	
	private TextView messageCount;
	
	/**
	 * Set when the video-play title arrives and read by shareVideo() to fetch the video to share.
	 */
	private String uuid;
	private Video video;
	private ImageView line;
	private LinearLayout layoutLightOff;
	/**
	 * Cleared by the dialog's close listener so the download polling task stops at its next pass;
	 * set again before each new download.
	 */
	private boolean shouldRun = true;
	
	/**
	 * Id of the template download being polled; also used to cancel it when the dialog is closed.
	 */
	private long downloadId;
	private CreateDialog dialog;
	private String topic;
	
	@Override
	protected void setContent() {
		setContentView(R.layout.activity_square);
	}

	@Override
	protected void initView() {
		webView = (XWalkView) this.findViewById(R.id.webview);

		btnCreate = (ImageButton) findViewById(R.id.btn_create);
		btnMessage = (ImageButton) findViewById(R.id.btn_message);
		btnStudio = (ImageButton) findViewById(R.id.btn_studio);
		textSquare = (TextView) findViewById(R.id.tv_square);
		textHot = (TextView) findViewById(R.id.tv_hot);
		
		messageCount = (TextView)findViewById(R.id.tv_message_count);
		
		btnBack = (ImageButton) findViewById(R.id.btn_back);
		textTitle = (TextView) findViewById(R.id.tv_title);
		titleHide = (RelativeLayout) findViewById(R.id.title_hide);
		layoutOptionBar = (LinearLayout) findViewById(R.id.layout_option_bar);

		btnShare = (ImageButton) findViewById(R.id.btn_share);
		btnMore = (ImageButton) findViewById(R.id.btn_more);

		btnSettings = (ImageButton) findViewById(R.id.btn_settings);
		btnHome = (ImageButton) findViewById(R.id.btn_home);
		
		layoutLightOff = (LinearLayout) this.findViewById(R.id.title_light_off);
		line = (ImageView) findViewById(R.id.line);
	}

	@Override
	protected void initData() {
		// ShareSDK is initialised here, before any OnekeyShare is built by the share methods.
		ShareSDK.initSDK(this);
		
		btnCreate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				 Bundle mBundle = new Bundle();
				 mBundle.putString("topic", "shit");
				 startActivity(mBundle,GalleryActivity.class);
			}
		});
		
		// Starts the bridge in this web view and makes this activity its handler, so calls from
		// the page reach handleBridgeAction.
		WebBridge.startInWebView(webView);
		WebBridge.setBridgeActionHandler(this);
		
		btnStudio.setOnClickListener(this);
		textSquare.setOnClickListener(this);
		textHot.setOnClickListener(this);
		btnBack.setOnClickListener(this);
		btnShare.setOnClickListener(this);
		btnMore.setOnClickListener(this);
		btnMessage.setOnClickListener(this);
		btnSettings.setOnClickListener(this);
		btnHome.setOnClickListener(this);
		
		// The answer comes back in onCheckVersion.
		AndroidUpdate.checkVersion(getVersionCode(this)).onResult(this);
		
		// This first request starts the notification poll: each answer in onGetNotificationNum
		// queues the next one, so a user who is not logged in gets no loop.
		if(isLogin()){
			MeVideo.getNotificationNum(Preference.pref.getUid()).onResult(this);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			// Back only moves within the web view's history; with nothing to go back to, the click
			// does nothing and the activity stays open.
			if (webView.getNavigationHistory().canGoBack()) {
				webView.getNavigationHistory().navigate(
						XWalkNavigationHistory.Direction.BACKWARD, 1);
			}
			break;
		case R.id.btn_share:
			sharePage();
			break;
		case R.id.tv_square:
			// A click on the tab already selected is ignored, so the page is not reloaded.
			if (currentSelection != SELECTIONSQUARE) {
				currentSelection = SELECTIONSQUARE;
				textSquare.setTextColor(getResources().getColor(R.color.BaseColor));
				textHot.setTextColor(getResources().getColor(R.color.textColor));
				// 广场不存入历史列表
				WebBridge.navigateTo("index", false, webView);
				webView.getNavigationHistory().clear();
			}
			break;
		case R.id.tv_hot:
			if (currentSelection != SELECTIONHOT) {
				currentSelection = SELECTIONHOT;
				textSquare.setTextColor(getResources().getColor(R.color.textColor));
				textHot.setTextColor(getResources().getColor(R.color.BaseColor));
				// 热门清空历史列表
				WebBridge.navigateTo("hot", false, webView);
				webView.getNavigationHistory().clear();
			}
			break;
		case R.id.btn_home:
			WebBridge.navigateTo("index", false, webView);
			break;
		case R.id.btn_settings:
			startActivity(SettingsActivity.class);
			break;
		case R.id.btn_message:
			// The badge is hidden and the server count cleared before the notification page opens;
			// the next poll shows the badge again if new items have come in.
			messageCount.setVisibility(View.GONE);
			MeVideo.cleanNotificationNum(Preference.pref.getUid());
			WebBridge.navigateTo("notification_center", false, webView);
			break;
		case R.id.btn_studio:
			// The studio page needs a logged-in user; otherwise the login screen opens instead.
			if(isLogin()){
				WebBridge.navigateTo("studio", false, webView);
			}else{
				showToast("请先登录");
				startActivity(LoginActivity.class);
			}
			break;
		 default:break;
		}
	}

	@Override
	public void onCheckVersion(int errorCode, String errorMsg, Version result) {
		// A failed check is ignored. A forced upgrade shows its dialog whatever the installed
		// version; otherwise a prompt shows only when the installed code is lower, e.g. 12 against
		// latest 13 prompts and 13 against 13 does not.
		if(errorCode == 0){
			if(result.mustUpgrade){
				showForceUpdateDialog(result);
			}else {
				if (getVersionCode(this) < result.latestVersion) {
					showUpdateDialog(result);
				}
			}
		}
	}

	@Override
	public String handleBridgeAction(String action, Map<String, String> params) {
		System.out.println("action:" + action);
		if (action.equals("title-changed")) {
			// Share and settings buttons are hidden on each title change; they show again only
			// when the page sends share-page or settings.
			btnShare.setVisibility(View.GONE);
			btnSettings.setVisibility(View.GONE);
			String title = params.get("title");
			// Titles are matched exactly. The two tab titles and the error title keep the tab bar;
			// the error title highlights neither tab and sets SELECTIONNONE so either tab click
			// reloads.
			if (title.equals("#广场")) {
				currentSelection = SELECTIONSQUARE;
				titleHide.setVisibility(View.GONE);
				layoutOptionBar.setVisibility(View.VISIBLE);
				textSquare.setTextColor(getResources().getColor(R.color.BaseColor));
				textHot.setTextColor(getResources().getColor(R.color.textColor));
			} else if (title.equals("#热门")) {
				currentSelection = SELECTIONHOT;
				titleHide.setVisibility(View.GONE);
				layoutOptionBar.setVisibility(View.VISIBLE);
				textSquare.setTextColor(getResources().getColor(R.color.textColor));
				textHot.setTextColor(getResources().getColor(R.color.BaseColor));
			} else if (title.equals("#错误")) {
				currentSelection = SELECTIONNONE;
				titleHide.setVisibility(View.GONE);
				layoutOptionBar.setVisibility(View.VISIBLE);
				textSquare.setTextColor(getResources().getColor(R.color.textColor));
				textHot.setTextColor(getResources().getColor(R.color.textColor));
			} else if(title.equals("#视频播放")) {
				titleHide.setVisibility(View.VISIBLE);
				layoutOptionBar.setVisibility(View.GONE);
				// substring(1) drops the leading '#' before the title is shown.
				textTitle.setText(title.substring(1, title.length()));
				// Kept so a later share-video action knows which video to fetch.
				uuid = params.get("UUID");
			}else{
				titleHide.setVisibility(View.VISIBLE);
				layoutOptionBar.setVisibility(View.GONE);
				textTitle.setText(title);
			}
		} else {
			if (action.equals("user-id")) {
				// A missing uid is returned as an empty string.
				return (Preference.pref.getUid()==null)?"":Preference.pref.getUid();
			} else if(action.equals("bottom-height")){
				// Tells the page the height of the native bottom bar, 50 dp converted to pixels,
				// as a decimal string.
				return DensityUtil.dip2px(this, 50.0F)+"";
			}else if(action.equals("share-video")){
				shareVideo();
			}else if(action.equals("direct-share-page")){
				String shareurl = params.get("url");
				String sharethumb = params.get("thumb");
				String sharetitle = params.get("title");
				shareDirectPage(shareurl, sharethumb, sharetitle);
			}else if(action.equals("settings")){
				btnSettings.setVisibility(View.VISIBLE);
			}else if (action.equals("like-video")) {
				// The page gets "true" to go on with the like; a user who is not logged in is sent
				// to the login screen and the page gets "false".
				if(isLogin()){
					return "true";
				}else{
					showToast("请登录后再进行此操作");
					startActivity(LoginActivity.class);
					return "false";
				}
			}else if(action.equals("login")){
				startActivity(LoginActivity.class);
				return "ok";
			}else if(action.equals("alert")){
				String msg = params.get("msg");
				showToast(msg);			
			}else if(action.equals("download")){
				String url = params.get("url");
				DownloadUtil.down.downloadVideo(url, System.currentTimeMillis()+"");
				showToast("已开始下载,请在通知栏查看下载进度");
			}else if(action.equals("light-on")){
				layoutLightOff.setVisibility(View.GONE);
				line.setVisibility(View.VISIBLE);
			}else if(action.equals("light-off")){
				layoutLightOff.setVisibility(View.VISIBLE);
				line.setVisibility(View.GONE);
			}else if(action.equals("share-page")){
				// Stored for sharePage(); the share button uses whatever values are current when
				// it is pressed.
				webUrl = params.get("url");
				webThumb = params.get("thumb");
				webTitle = params.get("title");
				btnShare.setVisibility(View.VISIBLE);
			}else if(action.equals("make-video")){
				// Kept in fields because gotoPreview() reads them later, possibly from the
				// download polling task.
				url = params.get("template");
				topic = params.get("topic");
				// A missing template, or one of five characters or fewer, means no template: the
				// plain gallery flow opens.
				if(url == null || url.length() <=5){
					gotoNormalCreate();
				}else{
					// Templates are cached in a directory named by the MD5 of their URL; if it
					// already exists, the download is skipped and the preview opens.
					File file = new File(StorageUtil.STATICTEMPLATEDIR+MD5.getMD5(url));
					if(!file.exists()){
						downloadId = DownloadUtil.down.downloadStaticTemplate(url, topic);
						dialog = new CreateDialog(this, topic);
						dialog.setOnCloseListener(new CreateDialog.OnCloseListener() {				
							@Override
							public void onClose() {
								// Closing the dialog cancels the download and stops the polling
								// loop.
								DownloadUtil.down.cancelDownload(downloadId);
								shouldRun = false;
							}
						});
						// Reset before the first poll, because closing an earlier dialog may have
						// cleared it.
						shouldRun = true;
						dialog.show();
						// The first progress poll runs at once; each pass then queues the next.
						handler.postDelayed(runnable,0);
					}else{
						gotoPreview();
					}
				}
			}else{
				return "NOT SUPPORTED";
			}
		}
		return "";
	}
	
	/**
	 * Passes the MD5 name, which is also the template's directory under STATICTEMPLATEDIR.
	 */
	private void gotoPreview(){
		Bundle mBundle = new Bundle();
		mBundle.putString("topic", topic);
		mBundle.putString("template", MD5.getMD5(url));
		startActivity(mBundle,JoinActivity.class);
	}
	
	private void gotoNormalCreate(){
		Bundle mBundle = new Bundle();
		mBundle.putString("topic", topic);
		startActivity(mBundle,GalleryActivity.class);
	}
	
	private String url;
	
	private void shareVideo(){
		// The fetched video is stored in the video field before sharing, because
		// ShareContentCustomize reads that field when a platform is chosen.
		MeVideo.getVideoByUUID(uuid, 1).onResult(new MeVideo.OnGetVideoByUUIDHandler() {	
			@Override
			public void onGetVideoByUUID(int errorCode, String errorMsg,
					Video result) {
				if(errorCode == 0){
					video = result;
					shareVideo(video);
				}else{
					showToast("获取视频信息失败");
				}
			}
		}).holdListener();
	}
	
	private void shareVideo(Video video) {
		OnekeyShare oks = new OnekeyShare();
		oks.setNotification(R.drawable.ic_launcher, "me视频");
		oks.setSilent(true);
		oks.setTitle(video.V_Title);
		oks.setImageUrl(video.V_Thumbnail);
		oks.setUrl(video.V_Share_URL);
		oks.setShareContentCustomizeCallback(new ShareContentCustomize());
		oks.show(this);
	}
	
	/**
	 * Builds the text for each platform from the video field: Weibo gets the HD URL and tagline,
	 * Wechat shares it as a video, others get the share URL as title link plus HD URL and tagline.
	 */
	class ShareContentCustomize implements ShareContentCustomizeCallback {			
		@Override
		public void onShare(Platform platform, Platform.ShareParams paramsToShare) {
			if("SinaWeibo".equals(platform.getName())) {
				paramsToShare.text = video.V_URL_HD + " @exampleuser官微 me视频-与你分享新视界";
			}else if("Wechat".equals(platform.getName())){
				paramsToShare.setShareType(Platform.SHARE_VIDEO);				
				paramsToShare.setText("me视频-与你分享新视界");
			}else{
				paramsToShare.setTitleUrl(video.V_Share_URL);
				paramsToShare.text = video.V_URL_HD + " me视频-与你分享新视界";
			}
		}
	}
	
	/**
	 * Set by the share-page action and read by sharePage() and PageShareContentCustomize.
	 */
	private String webUrl;
	private String webThumb;
	private String webTitle;
	
	private void sharePage(){
		OnekeyShare oks = new OnekeyShare();
		oks.setNotification(R.drawable.ic_launcher, "me视频");
		oks.setSilent(true);
		oks.setTitle(webTitle);
		oks.setImageUrl(webThumb);
		oks.setUrl(webUrl);
		oks.setShareContentCustomizeCallback(new PageShareContentCustomize());
		oks.show(this);
	}
	
	/**
	 * Same per-platform split as ShareContentCustomize, but reads the web* fields and shares a web
	 * page rather than a video.
	 */
	class PageShareContentCustomize implements ShareContentCustomizeCallback {			
		@Override
		public void onShare(Platform platform, Platform.ShareParams paramsToShare) {
			if("SinaWeibo".equals(platform.getName())) {
				paramsToShare.text = webUrl + " " + webTitle +" @exampleuser官微 me视频-与你分享新视界";
			}else if("Wechat".equals(platform.getName())){
				paramsToShare.setShareType(Platform.SHARE_WEBPAGE);				
				paramsToShare.setText(webTitle+" me视频-与你分享新视界");
			}else{
				paramsToShare.setTitleUrl(webUrl);
				paramsToShare.text = webTitle + " " + webUrl +" me视频-与你分享新视界";
			}
		}
	}
	
	/**
	 * Unlike sharePage(), the values are not stored; the callback captures the parameters
	 * directly.
	 */
	private void shareDirectPage(String url,String thumb,String title){
		OnekeyShare oks = new OnekeyShare();
		oks.setNotification(R.drawable.ic_launcher, "me视频");
		oks.setSilent(true);
		oks.setTitle(title);
		oks.setImageUrl(thumb);
		oks.setUrl(url);
		oks.setShareContentCustomizeCallback(new ShareContentCustomizeCallback() {
			@Override
			public void onShare(Platform platform, Platform.ShareParams paramsToShare) {
				if("SinaWeibo".equals(platform.getName())) {
					paramsToShare.text = title + " " + url +" @exampleuser官微 me视频-与你分享新视界";
				}else if("Wechat".equals(platform.getName())){
					paramsToShare.setShareType(Platform.SHARE_WEBPAGE);				
					paramsToShare.setText(title+" me视频-与你分享新视界");
				}else{
					paramsToShare.setTitleUrl(url);
					paramsToShare.text = title + " " + url + " me视频-与你分享新视界";
				}
			}
		});
		oks.show(this);
	}
	
	// message 5 polls the unread notification count again
	@SuppressLint("HandlerLeak") private Handler mHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 5:
				// The login check is repeated on each tick; after logout no request is sent, so no
				// further message is queued and the loop ends.
				if(isLogin()){
					MeVideo.getNotificationNum(Preference.pref.getUid()).onResult(SquareActivity.this);
				}
				break;			
			}
			
		}
		
	};

	@Override
	public void onGetNotificationNum(int errorCode, String errorMsg,
			Integer result) {	
		// On an error the badge is left as it was, but the next poll is still queued.
		if(errorCode == 0){
			// Zero hides the badge; any other count is shown as text, e.g. 3 shows "3".
			if(result != 0){
				messageCount.setVisibility(View.VISIBLE);
				messageCount.setText(result+"");
			}else{
				messageCount.setVisibility(View.GONE);
			}
		}
		
		// No new poll is queued once the activity is destroyed.
		if (!isDestroyed()) {
			mHandler.sendEmptyMessageDelayed(5, 30 * 1000);
		}
	}

	@Override
	protected void onDestroy() {
		// Removes any queued poll so none fires after the activity is gone.
		mHandler.removeMessages(5);
		super.onDestroy();
	}
	/**
	 * Brings progress updates back to the thread that created it and schedules the next poll.
	 */
	static Handler handler = new Handler();
	
	/**
	 * A single worker thread, so progress queries run one at a time and never on the handler's
	 * thread.
	 */
	Executor executor = Executors.newSingleThreadExecutor();
	
	// polls the template download progress and unpacks the template once it is complete
	Runnable runnable = new Runnable() {	
		@Override
		public void run() {
			// Each pass reads progress on the worker, posts the UI update, and queues the next
			// pass 100 ms later; the loop ends once shouldRun is false or the dialog is no longer
			// showing.
			executor.execute(new Runnable(){
				@Override
				public void run() {
					if(shouldRun){
						final int progress = DownloadUtil.down.getStaticTemplateDownloadProgress(downloadId);	
						if(dialog != null && dialog.isShowing()){
							handler.post(new Runnable() {
								@Override
								public void run() {				
									dialog.setProgress(progress);
									// At 100 the dialog is dismissed first, so the next queued
									// pass finds it hidden and stops.
									if(progress == 100){
										dialog.dismiss();
										String name = MD5.getMD5(url);
										StorageUtil.checkStaticTemplatePath(name);
										
										// a template that doesn't unzip whole is not kept, so the next try downloads it again
										try {
											// Unpacks the downloaded archive from the temp
											// directory into the cache directory that the
											// make-video action checks.
											ZipUtils.upZipFile(new File(StorageUtil.DATATEMPDIR+name+".zip"), StorageUtil.STATICTEMPLATEDIR+name);
										} catch (ZipException e) {
											System.out.println("zip error:" + e);
											e.printStackTrace();
											StorageUtil.clearStaticTemplate(name);
											showToast("模板解压失败");
											return;
										} catch (IOException e) {
											System.out.println("io error:" + e);
											e.printStackTrace();
											StorageUtil.clearStaticTemplate(name);
											showToast("模板解压失败");
											return;
										}
										
										// The .nomedia file keeps Android's media scanner out of
										// the template's default folder; if it cannot be created,
										// that is only logged.
										File f = new File(StorageUtil.STATICTEMPLATEDIR+name+File.separator+"default"+File.separator+".nomedia");
										if(!f.exists()){
											try {
												f.createNewFile();
											} catch (IOException e) {
												e.printStackTrace();
											}
										}
										
										// The archive is deleted only after a successful unpack;
										// the failure paths above return before this step.
										File zip = new File(StorageUtil.DATATEMPDIR+name+".zip");
										if(zip.exists()){
											zip.delete();
										}
										
										// Opens the preview with the url and topic stored by the
										// make-video action.
										gotoPreview();
									}
								}
							});
							handler.postDelayed(runnable, 100);
						}
					}
					
				}
			});
		}
	};
}
