/*
 * Stores app settings and the logged-in user's details in one private SharedPreferences file named
 * by SETTINGS. The single shared instance, pref, must have init called with a Context before any
 * getter or setter, because both the preferences and the editor are created there. Every setter
 * writes one key through the shared editor and commits at once, so each value is persisted
 * synchronously and on its own. Getters return a fixed default when a key is absent.
 */
package cc.pelvavio.lovemaker.preference;

import android.content.Context;
import android.content.SharedPreferences;

public class Preference {

    // 是否第一次启动APP
    public final static String ISFIRSTSTART = "ISFIRSTSTART";
    // 是否已经绑定APP
    public final static String HASBINDAPP = "HASBINDAPP";

    public final static String SETTINGS = "PROFILE";

    public final static String VIDEOCOUNT = "VIDEOCOUNT";

    public final static String NICKNAME = "NICKNAME";

    public final static String AVATAR = "AVATAR";

    // 用来保存又拍云上传时使用的令牌值
    public final static String UPLOADTOKEN = "UPLOADTOKEN";
    // 上次检查更新的版本号
    public final static String UPDATEVERSION = "UPDATEVERSION";

    // 用来保存登录的UID
    public final static String UID = "UID";

    public final static String USERNAME = "USERNAME";

    public final static String PASSWORD = "PASSWORD";

    public final static String SIGNATURE = "SIGNATURE";

    public final static String VIDEOQUALITY = "VIDEOQUALITY";

    public final static String DOWNLOADID = "DOWNLOADID";

    // 用来保存媒体元素包的版本号
    public final static String PROPERTYVERSION = "PROPERTYVERSION";

    /**
     * These are the values stored under VIDEOQUALITY; QUALITYHD is also what getVideoQuality
     * returns when nothing is stored.
     */
    public final static int QUALITYHD = 0;
    public final static int QUALITYSD = 1;

    /**
     * This instance is created eagerly, and the private constructor keeps other code from making a
     * second one.
     */
    public final static Preference pref = new Preference();

    private SharedPreferences preference;
    /**
     * One editor is reused by every setter and is replaced only when init is called again.
     */
    private SharedPreferences.Editor editor;

    private Preference() { }

    /**
     * Calling init again rebinds both fields to the same file name, so values stored earlier stay
     * readable.
     */
    public void init(Context context) {
        preference = context.getSharedPreferences(SETTINGS, Context.MODE_PRIVATE);
        editor = preference.edit();
    }


    public void setVideoCount(int count) {
        editor.putInt(VIDEOCOUNT, count);
        // commit writes synchronously and returns whether it succeeded; that result is not checked
        // here or in the other setters.
        editor.commit();
    }

    public void setHasBindApp(boolean b) {
        editor.putBoolean(HASBINDAPP, b);
        editor.commit();
    }

    public void setSignature(String signature) {
        editor.putString(SIGNATURE, signature);
        editor.commit();
    }

    public void setFirst(boolean firstTime) {
        editor.putBoolean(ISFIRSTSTART, firstTime);
        editor.commit();
    }

    public void setNickName(String nickName) {
        editor.putString(NICKNAME, nickName);
        editor.commit();
    }

    public void setAvatar(String avatar) {
        editor.putString(AVATAR, avatar);
        editor.commit();
    }

    public void setUploadToken(String uploadToken) {
        editor.putString(UPLOADTOKEN, uploadToken);
        editor.commit();
    }

    public void setUpdateVersion(int updateVersion) {
        editor.putInt(UPDATEVERSION, updateVersion);
        editor.commit();
    }

    public void setUid(String uid) {
        editor.putString(UID, uid);
        editor.commit();
    }

    public void setUsername(String username) {
        editor.putString(USERNAME, username);
        editor.commit();
    }

    public void setPassword(String password) {
        editor.putString(PASSWORD, password);
        editor.commit();
    }

    public void setVideoQuality(int quality) {
        editor.putInt(VIDEOQUALITY, quality);
        editor.commit();
    }

    public void setDownloadId(long downloadId) {
        editor.putLong(DOWNLOADID, downloadId);
        editor.commit();
    }

    public void setPropertyVersion(int propertyVersion) {
        editor.putInt(PROPERTYVERSION, propertyVersion);
        editor.commit();
    }

    public int getVideoCount() {
        // Returns 0 when no count has been stored.
        return preference.getInt(VIDEOCOUNT, 0);
    }

    public String getSignature() {
        return preference.getString(SIGNATURE, null);
    }

    public String getUploadToken() {
        return preference.getString(UPLOADTOKEN, null);
    }

    public int getUpdateVersion() {
        return preference.getInt(UPDATEVERSION, 0);
    }

    public String getUid() {
        return preference.getString(UID, null);
    }

    public String getUsername() {
        return preference.getString(USERNAME, null);
    }

    public String getPassword() {
        return preference.getString(PASSWORD, null);
    }

    public int getVideoQuality() {
        return preference.getInt(VIDEOQUALITY, QUALITYHD);
    }

    public long getDownloadId() {
        // Returns 0 when no download ID is stored, so callers cannot tell an unset value from a
        // stored 0.
        return preference.getLong(DOWNLOADID, 0);
    }

    public String getNickName() {
        // Returns the fixed placeholder nickname until setNickName stores a value.
        return preference.getString(NICKNAME, "未登录");
    }

    public String getAvatar() {
        return preference.getString(AVATAR, "");
    }

    public boolean getFirst() {
        // Defaults to true, so a fresh install reads as a first start until setFirst(false) is
        // stored.
        return preference.getBoolean(ISFIRSTSTART, true);
    }

    public boolean getHasBind() {
        // Reads the value written by setHasBindApp and returns false when it is unset.
        return preference.getBoolean(HASBINDAPP, false);
    }

    public int getPropertyVersion() {
        return preference.getInt(PROPERTYVERSION, 0);
    }
}
