/*
 * Runs the splash screen. On the main thread it sets up sharing and push registration, tying push
 * to the stored user id when one exists. A background thread then prepares libraries and local
 * template data. It checks that each template and music file named in the stored property list
 * exists and copies the bundled set when any is missing. It then sends a delayed message so the
 * splash lasts at least two seconds. The handler opens the guide on first run, otherwise
 * SquareActivity, and finishes.
 */
package cc.pelvavio.lovemaker;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import cc.pelvavio.ccplus.CCPlus;
import cc.pelvavio.lovemaker.bean.Music;
import cc.pelvavio.lovemaker.bean.Property;
import cc.pelvavio.lovemaker.bean.Template;
import cc.pelvavio.lovemaker.create.SquareActivity;
import cc.pelvavio.lovemaker.preference.Preference;
import cc.pelvavio.lovemaker.utils.DownloadUtil;
import cc.pelvavio.lovemaker.utils.GsonUtil;
import cc.pelvavio.lovemaker.utils.StorageUtil;

import cn.sharesdk.framework.ShareSDK;

import com.tencent.android.tpush.XGPushManager;
import com.tencent.android.tpush.service.XGPushService;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;

public class HomeActivity extends BaseActivity {

	long startTime;
	boolean hasInitFinished = false;
	boolean hasLogin = false;
	/** handler to process message. */
	@SuppressLint("HandlerLeak") 
	Handler handler = new Handler() {
		
		// The handler is created on the main thread along with the activity, so this runs there
		// even though the worker thread sends the message.
		@Override
		public void handleMessage (Message msg) {
			if (Preference.pref.getFirst()) {
				startActivity(GuideActivity.class);
			} else {
				startActivity(SquareActivity.class);
			}
			finishRight();
		}
	};

	@Override
	protected void setContent() {
		setContentView(R.layout.activity_home);
	}

	@Override
	protected void initView() {

	}

	@Override
	protected void initData() {
		// Start of the two-second minimum splash time that the worker measures against.
		startTime = System.currentTimeMillis();
		ShareSDK.initSDK(this);
		Context context = getApplicationContext();
		if (!TextUtils.isEmpty(Preference.pref.getUid())) {
			XGPushManager.registerPush(context, Preference.pref.getUid());
		} else {
			XGPushManager.registerPush(context);
		}
		Intent service = new Intent(context, XGPushService.class);
		context.startService(service);
		new Thread(new Runnable() {
			@Override
			public void run() {
				CCPlus.init(getApplicationContext());
				DownloadUtil.down.init(HomeActivity.this);
				hasInitFinished = true;

				// A stored property version below 2 wipes the internal templates once and records
				// 2, so later launches skip the wipe.
				if (Preference.pref.getPropertyVersion() < 2) {
					StorageUtil.clearInternalTemplate();
					Preference.pref.setPropertyVersion(2);
				}
				
				// A null parse result forces the bundled copy below.
				Property p = GsonUtil.getObj(StorageUtil.readProperty(), Property.class);

				// copy the bundled templates when any template or music file is missing
				boolean noProperty = false;
				if (p != null) {
					ArrayList<Template> temps = p.templateList;
					ArrayList<Music> musics = p.musicList;
					for (Template temp : temps) {
						File file = new File(StorageUtil.TEMPLATEDIR
								+ temp.templatePath);
						if (!file.exists()) {
							noProperty = true;
							break;
						}
					}
					// Music files are checked only when every template file exists, since one
					// missing file already decides the copy.
					if (!noProperty)
						for (Music music : musics) {
							File file = new File(StorageUtil.MUSICDIR
									+ music.musicPath);
							if (!file.exists()) {
								noProperty = true;
								break;
							}
						}
				} else {
					noProperty = true;
				}
				if (noProperty)
					StorageUtil.copyTemplate(HomeActivity.this);
				long endTime = System.currentTimeMillis();
				// Example: if init took 1500 ms the message waits 500 ms; if it took 2500 ms, the
				// negative delay is clamped to 0 and routing happens at once.
				long time = 2000 - (endTime - startTime);
				if (time < 0) {
					time = 0;
				}
				handler.sendEmptyMessageDelayed(0, time);
			}

		}).start();
	}

	@Override
	protected void onResume() {
		// Page tracking starts before the session resume, and onPause ends them in the reverse
		// order.
		MobclickAgent.onPageStart("home");
		MobclickAgent.onResume(this);
		super.onResume();
	}

	@Override
	protected void onPause() {
		MobclickAgent.onPause(this);
		MobclickAgent.onPageEnd("home");
		super.onPause();
	}
}
