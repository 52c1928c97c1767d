/*
 * Shows the profile header and two nested tabs, local and air, each with a count badge.
 * onCreateView inflates the views and tab indicators. onViewCreated builds the tabs and requests
 * the profile from MeVideo. Both the profile reply and every onResume redraw the header through
 * setUserInfo. The air count comes from the video count saved in preferences, and the local count
 * from the list returned by readLocalVideos.
 */
package cc.pelvavio.lovemaker.main;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import cc.pelvavio.lovemaker.BaseFragment;
import cc.pelvavio.lovemaker.R;
import cc.pelvavio.lovemaker.bean.LocalVideos;
import cc.pelvavio.lovemaker.login.LoginActivity;
import cc.pelvavio.lovemaker.net.bean.User;
import cc.pelvavio.lovemaker.net.service.MeVideo;
import cc.pelvavio.lovemaker.preference.Preference;
import cc.pelvavio.lovemaker.settings.SettingsActivity;

public class StudioFragment extends BaseFragment implements View.OnClickListener, MeVideo.OnGetMyUserInfoHandler {

    private TabHost tabHost;
    private View tabSelectorLocal;
    private View tabSelectorAir;
    private ImageButton btnOption;
    private ImageView avatar;
    private TextView textNickName;
    private TextView textSignature;
    /**
     * Both count badges sit inside the tab indicator views rather than the fragment layout, so
     * they are looked up from those views.
     */
    private TextView textLocalCount;
    private TextView textAirCount;

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_studio, container, false);
        LayoutInflater mInflater = LayoutInflater.from(getActivity());
        // Indicators are inflated with no parent because the TabHost attaches them when the tabs
        // are added.
        tabSelectorLocal = mInflater.inflate(R.layout.tabselector_studio_local, null);
        tabSelectorAir = mInflater.inflate(R.layout.tabselector_studio_air, null);
        textLocalCount = (TextView) tabSelectorLocal.findViewById(R.id.tv_count);
        textAirCount = (TextView) tabSelectorAir.findViewById(R.id.tv_count);
        tabHost = (TabHost) view.findViewById(android.R.id.tabhost);
        btnOption = (ImageButton) view.findViewById(R.id.btn_option);
        avatar = (ImageView) view.findViewById(R.id.iv_avatar);
        textNickName = (TextView) view.findViewById(R.id.tv_nickname);
        textSignature = (TextView) view.findViewById(R.id.tv_signature);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // setup must come before addTab for a TabHost found by id; the local tab becomes index 0
        // and the air tab index 1.
        tabHost.setup();
        tabHost.addTab(tabHost.newTabSpec("local").setIndicator(tabSelectorLocal)
                .setContent(R.id.fragment_studio_local));
        tabHost.addTab(tabHost.newTabSpec("air").setIndicator(tabSelectorAir).setContent(R.id.fragment_studio_air));
        tabHost.setCurrentTab(0);
        btnOption.setOnClickListener(this);
        avatar.setOnClickListener(this);
        // Requested each time the view is created; the reply arrives in onGetMyUserInfo.
        MeVideo.getMyUserInfo(Preference.pref.getUid(), 1).onResult(this);
    }

    public void setUserInfo() {
        if (isLogin()) {
            loadRoundedImage(avatar, Preference.pref.getAvatar());
            textNickName.setText(Preference.pref.getNickName());
            if (Preference.pref.getSignature() == null || Preference.pref.getSignature().length() <= 0) {
                textSignature.setText("这个人很懒,什么都没留下");
            } else {
                textSignature.setText(Preference.pref.getSignature());
            }
            textAirCount.setText(Preference.pref.getVideoCount() + "");
        } else {
            avatar.setImageResource(R.drawable.avatar_default);
            textNickName.setText("未登录");
            textSignature.setText("这个人很懒,什么都没留下");
            textAirCount.setText("0");
        }
        // The local count stays 0 when readLocalVideos returns null or its list is null, so the
        // badge always shows a number.
        int localVideoCount = 0;
        LocalVideos localVideos = readLocalVideos();
        if (localVideos != null && localVideos.localVideos != null) {
            localVideoCount = localVideos.localVideos.size();
        }
        // localVideoCount is an int, so appending an empty string makes setText receive text
        // instead of an int, which it would treat as a resource id.
        textLocalCount.setText(localVideoCount + "");
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_option:
                startActivity(SettingsActivity.class);
                break;
            case R.id.iv_avatar:
                if (!isLogin())
                    startActivity(LoginActivity.class);
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redrawn on every resume so that changes to login state, profile or local videos made on
        // other screens appear.
        setUserInfo();
    }

    @Override
    public void onGetMyUserInfo(int result, String message, User data) {
        // Saves the profile fields but not the uid, unlike StudioActivity's handler; a failed
        // reply is ignored and the header keeps its stored values.
        if (result == 0) {
            Preference.pref.setAvatar(data.U_Head_Portrait);
            Preference.pref.setNickName(data.U_Nickname);
            Preference.pref.setSignature(data.U_Signature);
            Preference.pref.setVideoCount(data.video_num);
            setUserInfo();
        }
    }

}
