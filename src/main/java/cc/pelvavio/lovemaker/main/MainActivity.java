/*
 * Hosts the main screen as a TabHost with find, home and studio tabs. initData uses the tab
 * indicators and tabHost set in initView, so it depends on initView having run first. initData
 * also starts a version check, whose reply comes back through onCheckVersion, and creates a screen
 * wake lock that onResume acquires and onPause releases, so the screen stays on only while the
 * activity is in the foreground. The back key needs two presses within two seconds to quit. A new
 * intent delivered to the running activity jumps to the studio tab.
 */
package cc.pelvavio.lovemaker.main;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TabHost;

import cc.pelvavio.lovemaker.BaseActivity;
import cc.pelvavio.lovemaker.R;
import cc.pelvavio.lovemaker.net.bean.Version;
import cc.pelvavio.lovemaker.net.service.AndroidUpdate;
import cc.pelvavio.lovemaker.settings.FeedBackActivity;
import cc.pelvavio.lovemaker.settings.SettingsActivity;
import cc.pelvavio.lovemaker.upload.UploadActivity;

import cn.sharesdk.framework.ShareSDK;

/**
 * Deprecation warnings are suppressed for the deprecated platform APIs used here, such as the
 * FULL_WAKE_LOCK flag.
 */
@SuppressWarnings("deprecation")
public class MainActivity extends BaseActivity implements View.OnClickListener, AndroidUpdate.OnCheckVersionHandler {
    private TabHost tabHost;
    private View tabSelectorFind;
    private View tabSelectorHome;
    private View tabSelectorStudio;
    /**
     * Time in milliseconds of the last back press that showed the exit hint; starting at 0 makes
     * the first press always more than 2000 ms later, so it only shows the hint.
     */
    private long exitTime = 0;
    /**
     * Created in initData and held only between onResume and onPause; it is null until initData
     * runs, which the null checks in those callbacks allow for.
     */
    private PowerManager.WakeLock mWakeLock;

    @Override
    protected void setContent() {
        setContentView(R.layout.activity_main);
    }

    @Override
    @SuppressLint("InflateParams")
    protected void initView() {
        LayoutInflater mInflater = LayoutInflater.from(this);
        // Indicators are inflated with no parent because TabHost attaches each one when its tab
        // spec is added.
        tabSelectorFind = mInflater.inflate(R.layout.tabselector_find_parent, null);
        tabSelectorHome = mInflater.inflate(R.layout.tabselector_home, null);
        tabSelectorStudio = mInflater.inflate(R.layout.tabselector_studio, null);
        tabHost = (TabHost) findViewById(android.R.id.tabhost);
    }

    @Override
    protected void initData() {
        ShareSDK.initSDK(this);
        // setup must be called before addTab when the TabHost is found by id rather than hosted by
        // a TabActivity.
        tabHost.setup();
        // Tabs take indexes in the order they are added (find 0, home 1, studio 2), and the
        // setCurrentTab calls here and in onNewIntent rely on that order.
        tabHost.addTab(tabHost.newTabSpec("find").setIndicator(tabSelectorFind).setContent(R.id.fragment_find_parent));
        tabHost.addTab(tabHost.newTabSpec("home").setIndicator(tabSelectorHome).setContent(R.id.fragment_home));
        tabHost.addTab(tabHost.newTabSpec("studio").setIndicator(tabSelectorStudio).setContent(R.id.fragment_studio));
        // Index 1 is the "home" tab, the second one added, so the app opens on home rather than on
        // find; a saved video (shouldSwitch) opens it on the studio, index 2.
        tabHost.setCurrentTab(getIntent().getBooleanExtra("shouldSwitch", false) ? 2 : 1);

        // 屏幕常亮
        PowerManager pm = (PowerManager) this
                .getSystemService(Context.POWER_SERVICE);
        // The tag only labels the lock; the lock is created but not acquired here.
        mWakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK,
                "My Tag");
        // The result of the check is delivered to onCheckVersion, which this activity implements.
        AndroidUpdate.checkVersion(getVersionCode(this)).onResult(this);
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_setting:
                startActivity(SettingsActivity.class);
                break;
            case R.id.ll_upload:
                startActivity(UploadActivity.class);
                break;
            case R.id.ll_feedback:
                startActivity(FeedBackActivity.class);
                break;
            case R.id.ll_exit:
                // Exit only finishes this activity, whereas the double back press also ends the
                // process.
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            // Example: a press at 10,000 ms with exitTime 0 shows the hint and stores 10,000; a
            // second press at 11,500 is only 1,500 ms later and quits, while one at 12,500 shows
            // the hint again.
            if ((System.currentTimeMillis() - exitTime) > 2000) {
                showToast("再按一次退出程序");
                exitTime = System.currentTimeMillis();
            } else {
                finish();
                // System.exit(0) ends the whole process after finish, not just this activity.
                System.exit(0);
            }
            // Returning true consumes the back key, so the default handling never closes the
            // activity on the first press.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        // Broadcasts an intent with the bare action "resume" each time the activity comes to the
        // foreground, notifying any receiver registered for that action.
        Intent intent = new Intent("resume");
        sendBroadcast(intent);

        // This acquire pairs with the release in onPause.
        if (mWakeLock != null)
            mWakeLock.acquire();
        super.onResume();

        super.onResume();
    }

    protected void onPause() {
        if (mWakeLock != null)
            mWakeLock.release();
        super.onPause();
    }

    @Override
    public void onCheckVersion(int result, String message, Version data) {
        // Any nonzero result is ignored, so a failed check shows nothing.
        if (result == 0) {
            // A required upgrade shows the forced dialog whatever the installed version is.
            // Otherwise the optional dialog appears only when the installed version code is lower:
            // 12 against a latestVersion of 13 prompts, while 13 does not.
            if (data.mustUpgrade) {
                showForceUpdateDialog(data);
            } else {
                if (getVersionCode(this) < data.latestVersion) {
                    showUpdateDialog(data);
                }
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Index 2 is the studio tab; this runs when the already running activity receives a new
        // intent.
        tabHost.setCurrentTab(2);
        super.onNewIntent(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intentData) {
        super.onActivityResult(requestCode, resultCode, intentData);
    }

}
