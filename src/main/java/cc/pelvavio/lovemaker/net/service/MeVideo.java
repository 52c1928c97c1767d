/*
 * Builds and fires one request per remote operation of a video service, and declares one callback
 * interface per operation for its reply. Each static method creates a new Request typed by its
 * handler interface and sets the endpoint URL. It also records the handler class and the Java type
 * the reply is read as, copies every non-null argument into params under a key spelled exactly
 * like the argument, calls fire(), and returns the request. The class keeps no fields, so nothing
 * here imposes an order between calls. Each nested handler interface has a single method taking an
 * int errno, a String message and a result whose type equals the resultType its request sets.
 */
package cc.pelvavio.lovemaker.net.service;

import cc.pelvavio.lovemaker.net.bean.Comment;
import cc.pelvavio.lovemaker.net.bean.FindVideoClass;
import cc.pelvavio.lovemaker.net.bean.Music;
import cc.pelvavio.lovemaker.net.bean.SlightShow;
import cc.pelvavio.lovemaker.net.bean.Template;
import cc.pelvavio.lovemaker.net.bean.Topic;
import cc.pelvavio.lovemaker.net.bean.User;
import cc.pelvavio.lovemaker.net.bean.Video;

import cn.niven.web4app.Request;

/**
 * Holds only static methods and nested interfaces, so it is never instantiated for its behaviour.
 * Every method repeats the same steps, and every URL ends in the method's own name. A new endpoint
 * is added by copying one method and its interface, then changing the URL, the handler type, the
 * result type and the keys together.
 */
public class MeVideo {
    
    //登陆
    public static Request<OnLoginHandler> login(String username, String password, Integer interfaceVersion) {
        // Each call constructs its own Request whose type argument is the handler interface for
        // this endpoint, which ties the returned object to OnLoginHandler at compile time.
        Request<OnLoginHandler> r = new Request<>();
        // login uses an https URL, as do regist and editPassword, the three calls that carry a
        // password. The other endpoints in this class use http, and each URL is a separate
        // literal, so a host change means editing every method.
        r.url = "https://www.videoapp.example/service/MeVideo/login";
        // resultInterfaceType names the handler class and resultType names the Java type of the
        // reply payload. Here User.class matches the User parameter of OnLoginHandler.onLogin, and
        // the two should be changed together.
        r.resultInterfaceType = OnLoginHandler.class;
        r.resultType = User.class;
        
        // Each argument is added only when non-null, so a null leaves its key out of params rather
        // than sending a null value. For example, login("u1", null, 2) puts only username and
        // interfaceVersion. Only null is filtered, so an empty string is still sent.
        if (username != null) r.params.put("username", username);
        if (password != null) r.params.put("password", password);
        // interfaceVersion is a boxed Integer rather than an int precisely so callers can pass
        // null to omit it. It is put as an Integer object, not converted to text here.
        if (interfaceVersion != null) r.params.put("interfaceVersion", interfaceVersion);
        
        // fire() is called before the request is returned, so the caller always receives a request
        // on which fire has already run. Nothing after this line in the method touches r.
        r.fire();
        return r;
    }
    
    //登出
    public static Request<OnLogoutHandler> logout(Integer interfaceVersion) {
        Request<OnLogoutHandler> r = new Request<>();
        // Only interfaceVersion is sent. No user id is part of this request, so the request itself
        // names no account.
        r.url = "http://www.videoapp.example/service/MeVideo/logout";
        r.resultInterfaceType = OnLogoutHandler.class;
        // The reply is read as an Integer, matching the Integer parameter of
        // OnLogoutHandler.onLogout.
        r.resultType = Integer.class;
        
        if (interfaceVersion != null) r.params.put("interfaceVersion", interfaceVersion);
        
        r.fire();
        return r;
    }
    
    //获取用户信息
    public static Request<OnGetMyUserInfoHandler> getMyUserInfo(String uid, Integer interfaceVersion) {
        Request<OnGetMyUserInfoHandler> r = new Request<>();
        // Fetches a single user; the reply is read as one User, not an array.
        r.url = "http://www.videoapp.example/service/MeVideo/getMyUserInfo";
        r.resultInterfaceType = OnGetMyUserInfoHandler.class;
        r.resultType = User.class;
        
        // uid selects the user. Passing null omits the key entirely instead of sending an empty
        // value.
        if (uid != null) r.params.put("uid", uid);
        if (interfaceVersion != null) r.params.put("interfaceVersion", interfaceVersion);
        
        r.fire();
        return r;
    }
    
    //获取用户信息（含关注关系）
    public static Request<OnGetMyUserInfoWithFollowHandler> getMyUserInfoWithFollow(String uid, String myuid, Integer interfaceVersion) {
        Request<OnGetMyUserInfoWithFollowHandler> r = new Request<>();
        // Differs from getMyUserInfo only by its URL and the extra myuid key; the reply is still a
        // single User.
        r.url = "http://www.videoapp.example/service/MeVideo/getMyUserInfoWithFollow";
        r.resultInterfaceType = OnGetMyUserInfoWithFollowHandler.class;
        r.resultType = User.class;
        
        // uid and myuid are two separate keys, and either may be left out independently by passing
        // null, so a request may carry one id, both or neither.
        if (uid != null) r.params.put("uid", uid);
        if (myuid != null) r.params.put("myuid", myuid);
        if (interfaceVersion != null) r.params.put("interfaceVersion", interfaceVersion);
        
        r.fire();
        return r;
    }
    
    //第三方账号登陆
    public static Request<OnLoginWithThirdPartyHandler> loginWithThirdParty(String thirdPartyId, String platform, String nickname, String headPortrait, Integer interfaceVersion) {
        Request<OnLoginWithThirdPartyHandler> r = new Request<>();
        // The reply is read as a User, like the password login, so both login paths hand the
        // handler the same type.
        r.url = "http://www.videoapp.example/service/MeVideo/loginWithThirdParty";
        r.resultInterfaceType = OnLoginWithThirdPartyHandler.class;
        r.resultType = User.class;
        
        // Up to five keys are sent: thirdPartyId, platform, nickname, headPortrait and
        // interfaceVersion, each skipped when its argument is null.
        if (thirdPartyId != null) r.params.put("thirdPartyId", thirdPartyId);
        if (platform != null) r.params.put("platform", platform);
        if (nickname != null) r.params.put("nickname", nickname);
        // The key here is headPortrait with a capital P, as in editMyheadPortrait; regist sends
        // headportrait in lower case, and keys are compared as exact strings.
        if (headPortrait != null) r.params.put("headPortrait", headPortrait);
        if (interfaceVersion != null) r.params.put("interfaceVersion", interfaceVersion);
        
        r.fire();
        return r;
    }
    
    //绑定第三方账号
    public static Request<OnBindingAccountHandler> bindingAccount(String uid, String thirdPartyId, String platform, Integer interfaceVersion) {
        Request<OnBindingAccountHandler> r = new Request<>();
        // Replies with a User, the same type as the login calls.
        r.url = "http://www.videoapp.example/service/MeVideo/bindingAccount";
        r.resultInterfaceType = OnBindingAccountHandler.class;
        r.resultType = User.class;
        
        // uid, thirdPartyId and platform are sent as given; nothing here checks that platform
        // matches the one used in loginWithThirdParty.
        if (uid != null) r.params.put("uid", uid);
        if (thirdPartyId != null) r.params.put("thirdPartyId", thirdPartyId);
        if (platform != null) r.params.put("platform", platform);
        if (interfaceVersion != null) r.params.put("interfaceVersion", interfaceVersion);
        
        r.fire();
        return r;
    }
    
    //注册
    public static Request<OnRegistHandler> regist(String username, String password, String nickname, String headportrait, Integer interfaceVersion) {
        Request<OnRegistHandler> r = new Request<>();
        // Uses https, like login and editPassword, because a password is among its parameters.
        r.url = "https://www.videoapp.example/service/MeVideo/regist";
        r.resultInterfaceType = OnRegistHandler.class;
        r.resultType = User.class;
        
        if (username != null) r.params.put("username", username);
        if (password != null) r.params.put("password", password);
        if (nickname != null) r.params.put("nickname", nickname);
        // This request's key is the all-lowercase headportrait, matching its parameter name; it
        // must stay spelled this way even though other calls use headPortrait.
        if (headportrait != null) r.params.put("headportrait", headportrait);
        if (interfaceVersion != null) r.params.put("interfaceVersion", interfaceVersion);
        
        r.fire();
        return r;
    }
    
    //编辑自己的用户信息
    public static Request<OnEditMyUserInfoHandler> editMyUserInfo(String uid, String nickname, String sex, String signature, String address, Integer interfaceVersion) {
        Request<OnEditMyUserInfoHandler> r = new Request<>();
        // Replies with the updated User object type, the same as getMyUserInfo.
        r.url = "http://www.videoapp.example/service/MeVideo/editMyUserInfo";
        r.resultInterfaceType = OnEditMyUserInfoHandler.class;
        r.resultType = User.class;
        
        // Because only non-null arguments are sent, a call that sets just signature sends only
        // uid, signature and interfaceVersion. For example, editMyUserInfo("u1", null, null, "hi",
        // null, 2) yields those three keys.
        if (uid != null) r.params.put("uid", uid);
        if (nickname != null) r.params.put("nickname", nickname);
        // sex is a String here, not a number or enum, so whatever text the caller passes is sent
        // unchanged.
        if (sex != null) r.params.put("sex", sex);
        if (signature != null) r.params.put("signature", signature);
        if (address != null) r.params.put("address", address);
        if (interfaceVersion != null) r.params.put("interfaceVersion", interfaceVersion);
        
        r.fire();
        return r;
    }
    
    //变更头像
    public static Request<OnEditMyheadPortraitHandler> editMyheadPortrait(String uid, String headPortrait, Integer interfaceVersion) {
        Request<OnEditMyheadPortraitHandler> r = new Request<>();
        // The head portrait is passed as a String value; this method sends no image bytes itself.
        r.url = "http://www.videoapp.example/service/MeVideo/editMyheadPortrait";
        r.resultInterfaceType = OnEditMyheadPortraitHandler.class;
        r.resultType = User.class;
        
        if (uid != null) r.params.put("uid", uid);
        // headPortrait uses a capital P, matching loginWithThirdParty rather than regist.
        if (headPortrait != null) r.params.put("headPortrait", headPortrait);
        if (interfaceVersion != null) r.params.put("interfaceVersion", interfaceVersion);
        
        r.fire();
        return r;
    }
    
    //修改密码
    public static Request<OnEditPasswordHandler> editPassword(String uid, String oldPassword, String newPassword, Integer interfaceVersion) {
        Request<OnEditPasswordHandler> r = new Request<>();
        // One of the three https endpoints, since both the old and new passwords travel in params.
        r.url = "https://www.videoapp.example/service/MeVideo/editPassword";
        r.resultInterfaceType = OnEditPasswordHandler.class;
        // The reply is an Integer rather than a User, matching
        // OnEditPasswordHandler.onEditPassword.
        r.resultType = Integer.class;
        
        if (uid != null) r.params.put("uid", uid);
        // oldPassword and newPassword are put as given, with no check here that they differ or are
        // non-empty. An empty string is still sent because only null is filtered.
        if (oldPassword != null) r.params.put("oldPassword", oldPassword);
        if (newPassword != null) r.params.put("newPassword", newPassword);
        if (interfaceVersion != null) r.params.put("interfaceVersion", interfaceVersion);
        
        r.fire();
        return r;
    }
    
    //获取发现的精选视频（首页）
    public static Request<OnGetFindVideosOnHomeHandler> getFindVideosOnHome(Long startid, Integer limit, Integer interfaceVersion) {
        Request<OnGetFindVideosOnHomeHandler> r = new Request<>();
        r.url = "http://www.videoapp.example/service/MeVideo/getFindVideosOnHome";
        r.resultInterfaceType = OnGetFindVideosOnHomeHandler.class;
        // Video[].class asks for an array reply, matching the Video[] parameter of
        // onGetFindVideosOnHome.
        r.resultType = Video[].class;
        
        // startid and limit are forwarded unchanged. No range check is done, so a limit of zero or
        // a negative number reaches params as given, and null omits the key.
        if (startid != null) r.params.put("startid", startid);
        if (limit != null) r.params.put("limit", limit);
        if (interfaceVersion != null) r.params.put("interfaceVersion", interfaceVersion);
        
        r.fire();
        return r;
    }
    
    //获取热门的精选视频（首页）
    public static Request<OnGetHotVideosOnHomeHandler> getHotVideosOnHome(Long starthvid, Integer limit, Integer interfaceVersion) {
        Request<OnGetHotVideosOnHomeHandler> r = new Request<>();
        // Same shape as getFindVideosOnHome, but with its own URL and handler type.
        r.url = "http://www.videoapp.example/service/MeVideo/getHotVideosOnHome";
        r.resultInterfaceType = OnGetHotVideosOnHomeHandler.class;
        r.resultType = Video[].class;
        
        // The cursor key here is starthvid, not startid; the key string must stay exactly as
        // spelled.
        if (starthvid != null) r.params.put("starthvid", starthvid);
        if (limit != null) r.params.put("limit", limit);
        if (interfaceVersion != null) r.params.put("interfaceVersion", interfaceVersion);
        
        r.fire();
        return r;
    }
    
    //获取缤纷
    public static Request<OnGetSlightShowHandler> getSlightShow(Long startsortid, Integer limit, Integer interfaceVersion) {
        Request<OnGetSlightShowHandler> r = new Request<>();
        r.url = "http://www.videoapp.example/service/MeVideo/getSlightShow";
        r.resultInterfaceType = OnGetSlightShowHandler.class;
        // Replies with an array of SlightShow, matching onGetSlightShow.
        r.resultType = SlightShow[].class;
        
        // The cursor key is startsortid, shared with getTopics but unlike the startid used by most
        // list calls.
        if (startsortid != null) r.params.put("startsortid", startsortid);
        if (limit != null) r.params.put("limit", limit);
        if (interfaceVersion != null) r.params.put("interfaceVersion", interfaceVersion);
        
        r.fire();
        return r;
    }
    
    //获取话题列表
    public static Request<OnGetTopicsHandler> getTopics(Long startsortid, Integer limit, Integer interfaceVersion) {
        Request<OnGetTopicsHandler> r = new Request<>();
        r.url = "http://www.videoapp.example/service/MeVideo/getTopics";
        r.resultInterfaceType = OnGetTopicsHandler.class;
        // Same keys as getSlightShow (startsortid, limit, interfaceVersion), but with a different
        // URL and a Topic[] reply.
        r.resultType = Topic[].class;
        
        if (startsortid != null) r.params.put("startsortid", startsortid);
        if (limit != null) r.params.put("limit", limit);
        if (interfaceVersion != null) r.params.put("interfaceVersion", interfaceVersion);
        
        r.fire();
        return r;
    }
    
    //获取一个指定话题
    public static Request<OnGetTopicByTopicHandler> getTopicByTopic(String topic, Integer interfaceVersion) {
        Request<OnGetTopicByTopicHandler> r = new Request<>();
        r.url = "http://www.videoapp.example/service/MeVideo/getTopicByTopic";
        r.resultInterfaceType = OnGetTopicByTopicHandler.class;
        // Returns a single Topic, whereas getTopics and searchTopic return arrays.
        r.resultType = Topic.class;
        
        // The lookup key is the topic text itself, sent under the key topic; no id is involved.
        if (topic != null) r.params.put("topic", topic);
        if (interfaceVersion != null) r.params.put("interfaceVersion", interfaceVersion);
        
        r.fire();
        return r;
    }
    
    //获取分类中的视频
    public static Request<OnGetFindVideosByClassIDHandler> getFindVideosByClassID(Long fvcid, Long startid, Integer limit, Integer interfaceVersion) {
        Request<OnGetFindVideosByClassIDHandler> r = new Request<>();
        r.url = "http://www.videoapp.example/service/MeVideo/getFindVideosByClassID";
        r.resultInterfaceType = OnGetFindVideosByClassIDHandler.class;
        // Replies with Video[], the same element type as the home lists.
        r.resultType = Video[].class;
        
        // fvcid is a Long that selects the class. Like every argument, it is skipped when null, so
        // a call without it still fires with only the paging keys.
        if (fvcid != null) r.params.put("fvcid", fvcid);
        if (startid != null) r.params.put("startid", startid);
        if (limit != null) r.params.put("limit", limit);
        if (interfaceVersion != null) r.params.put("interfaceVersion", interfaceVersion);
        
        r.fire();
        return r;
    }
    
    //获取发现分类
    public static Request<OnGetFindVideoClassHandler> getFindVideoClass(Long startid, Integer limit, Integer interfaceVersion) {
        Request<OnGetFindVideoClassHandler> r = new Request<>();
        r.url = "http://www.videoapp.example/service/MeVideo/getFindVideoClass";
        r.resultInterfaceType = OnGetFindVideoClassHandler.class;
        // Replies with the list of classes as FindVideoClass[].
        r.resultType = FindVideoClass[].class;
        
        // The startid and limit paging keys are sent the same way as in the video list calls.
        if (startid != null) r.params.put("startid", startid);
        if (limit != null) r.params.put("limit", limit);
        if (interfaceVersion != null) r.params.put("interfaceVersion", interfaceVersion);
        
        r.fire();
        return r;
    }
    
    //获取模板
    public static Request<OnGetTemplateHandler> getTemplate(Long startid, Integer limit, Integer interfaceVersion) {
        Request<OnGetTemplateHandler> r = new Request<>();
        r.url = "http://www.videoapp.example/service/MeVideo/getTemplate";
        r.resultInterfaceType = OnGetTemplateHandler.class;
        // Replies with Template[], matching onGetTemplate.
        r.resultType = Template[].class;
        
        if (startid != null) r.params.put("startid", startid);
        if (limit != null) r.params.put("limit", limit);
        if (interfaceVersion != null) r.params.put("interfaceVersion", interfaceVersion);
        
        r.fire();
        return r;
    }
    
    //获取所有模板
    public static Request<OnGetAllTemplateHandler> getAllTemplate(Long startid, Integer limit, Integer interfaceVersion) {
        Request<OnGetAllTemplateHandler> r = new Request<>();
        // Takes and sends exactly the same keys as getTemplate; only the URL and the handler type
        // differ.
        r.url = "http://www.videoapp.example/service/MeVideo/getAllTemplate";
        r.resultInterfaceType = OnGetAllTemplateHandler.class;
        r.resultType = Template[].class;
        
        if (startid != null) r.params.put("startid", startid);
        if (limit != null) r.params.put("limit", limit);
        if (interfaceVersion != null) r.params.put("interfaceVersion", interfaceVersion);
        
        r.fire();
        return r;
    }
    
    //获取指定模板
    public static Request<OnGetTemplateByIDHandler> getTemplateByID(Long tid, Integer interfaceVersion) {
        Request<OnGetTemplateByIDHandler> r = new Request<>();
        r.url = "http://www.videoapp.example/service/MeVideo/getTemplateByID";
        r.resultInterfaceType = OnGetTemplateByIDHandler.class;
        // Returns a single Template, unlike the two list calls above.
        r.resultType = Template.class;
        
        // tid is a boxed Long, so null omits the key rather than sending zero.
        if (tid != null) r.params.put("tid", tid);
        if (interfaceVersion != null) r.params.put("interfaceVersion", interfaceVersion);
        
        r.fire();
        return r;
    }
    
    //获取音乐
    public static Request<OnGetMusicHandler> getMusic(Long startid, Integer limit, Integer interfaceVersion) {
        Request<OnGetMusicHandler> r = new Request<>();
        r.url = "http://www.videoapp.example/service/MeVideo/getMusic";
        r.resultInterfaceType = OnGetMusicHandler.class;
        // resultType is Music.class, a single object, and OnGetMusicHandler receives a Music. The
        // two must stay in step if either is changed, even though startid and limit are sent as in
        // the list calls.
        r.resultType = Music.class;
        
        if (startid != null) r.params.put("startid", startid);
        if (limit != null) r.params.put("limit", limit);
        if (interfaceVersion != null) r.params.put("interfaceVersion", interfaceVersion);
        
        r.fire();
        return r;
    }
    
    //根据音乐ID获取音乐信息
    public static Request<OnGetMusicByIDHandler> getMusicByID(Long mid, Integer interfaceVersion) {
        Request<OnGetMusicByIDHandler> r = new Request<>();
        r.url = "http://www.videoapp.example/service/MeVideo/getMusicByID";
        r.resultInterfaceType = OnGetMusicByIDHandler.class;
        // Returns one Music, the same type as getMusic.
        r.resultType = Music.class;
        
        // mid is sent under the key mid as a Long.
        if (mid != null) r.params.put("mid", mid);
        if (interfaceVersion != null) r.params.put("interfaceVersion", interfaceVersion);
        
        r.fire();
        return r;
    }
    
    //上传视频信息
    public static Request<OnUploadVideoHandler> uploadVideo(String uid, String title, String cover, String videoUrl, Integer isPrivate, String mTitle, String tTitle, String device, String system, String softwareVersion, String md5, Integer interfaceVersion) {
        Request<OnUploadVideoHandler> r = new Request<>();
        // Sends only the metadata of a video, as strings and numbers; no file content is placed in
        // params.
        r.url = "http://www.videoapp.example/service/MeVideo/uploadVideo";
        r.resultInterfaceType = OnUploadVideoHandler.class;
        // The reply is an Integer, matching OnUploadVideoHandler.onUploadVideo.
        r.resultType = Integer.class;
        
        // Twelve parameters map one to one onto twelve keys. Since most are positional Strings,
        // swapping two arguments at a call site compiles but sends the values under the wrong
        // keys.
        if (uid != null) r.params.put("uid", uid);
        if (title != null) r.params.put("title", title);
        if (cover != null) r.params.put("cover", cover);
        if (videoUrl != null) r.params.put("videoUrl", videoUrl);
        // isPrivate is an Integer, not a boolean, so a caller passes a number and null omits the
        // key.
        if (isPrivate != null) r.params.put("isPrivate", isPrivate);
        if (mTitle != null) r.params.put("mTitle", mTitle);
        if (tTitle != null) r.params.put("tTitle", tTitle);
        if (device != null) r.params.put("device", device);
        if (system != null) r.params.put("system", system);
        if (softwareVersion != null) r.params.put("softwareVersion", softwareVersion);
        // md5 is passed through as text; this method computes no digest, so the caller must supply
        // it. checkVideoIsUpload sends the same md5 key.
        if (md5 != null) r.params.put("md5", md5);
        // interfaceVersion is last both in the signature and in params.
        if (interfaceVersion != null) r.params.put("interfaceVersion", interfaceVersion);
        
        r.fire();
        return r;
    }
    
    //搜索话题
    public static Request<OnSearchTopicHandler> searchTopic(Integer limit, String search, Integer interfaceVersion) {
        Request<OnSearchTopicHandler> r = new Request<>();
        r.url = "http://www.videoapp.example/service/MeVideo/searchTopic";
        r.resultInterfaceType = OnSearchTopicHandler.class;
        r.resultType = Topic[].class;
        
        if (limit != null) r.params.put("limit", limit);
        if (search != null) r.params.put("search", search);
        if (interfaceVersion != null) r.params.put("interfaceVersion", interfaceVersion);
        
        r.fire();
        return r;
    }
    
    //搜索视频
    public static Request<OnSearchVideoHandler> searchVideo(Long startid, Integer limit, String search, Integer interfaceVersion) {
        Request<OnSearchVideoHandler> r = new Request<>();
        r.url = "http://www.videoapp.example/service/MeVideo/searchVideo";
        r.resultInterfaceType = OnSearchVideoHandler.class;
        r.resultType = Video[].class;
        
        if (startid != null) r.params.put("startid", startid);
        if (limit != null) r.params.put("limit", limit);
        if (search != null) r.params.put("search", search);
        if (interfaceVersion != null) r.params.put("interfaceVersion", interfaceVersion);
        
        r.fire();
        return r;
    }
    
    //搜索用户
    public static Request<OnSearchUserHandler> searchUser(Integer limit, String search, Integer interfaceVersion) {
        Request<OnSearchUserHandler> r = new Request<>();
        r.url = "http://www.videoapp.example/service/MeVideo/searchUser";
        r.resultInterfaceType = OnSearchUserHandler.class;
        r.resultType = User[].class;
        
        if (limit != null) r.params.put("limit", limit);
        if (search != null) r.params.put("search", search);
        if (interfaceVersion != null) r.params.put("interfaceVersion", interfaceVersion);
        
        r.fire();
        return r;
    }
    
    //上传视频信息（Youpai）
    public static Request<OnUploadVideoYoupaiHandler> uploadVideoYoupai(String uid, String title, String cover, String videoUrl, Integer isPrivate,
            String mTitle, String tTitle, String device, String system, String softwareVersion, String md5, Integer interfaceVersion) {
        Request<OnUploadVideoYoupaiHandler> r = new Request<>();
        // Builds the same twelve keys, in the same order, as uploadVideo; only the URL and the
        // handler type differ. A key change in one method should be mirrored in the other.
        r.url = "http://www.videoapp.example/service/MeVideo/uploadVideoYoupai";
        r.resultInterfaceType = OnUploadVideoYoupaiHandler.class;
        // The reply is an Integer, the same type as uploadVideo.
        r.resultType = Integer.class;
        
        if (uid != null) r.params.put("uid", uid);
        if (title != null) r.params.put("title", title);
        if (cover != null) r.params.put("cover", cover);
        if (videoUrl != null) r.params.put("videoUrl", videoUrl);
        if (isPrivate != null) r.params.put("isPrivate", isPrivate);
        if (mTitle != null) r.params.put("mTitle", mTitle);
        if (tTitle != null) r.params.put("tTitle", tTitle);
        if (device != null) r.params.put("device", device);
        if (system != null) r.params.put("system", system);
        if (softwareVersion != null) r.params.put("softwareVersion", softwareVersion);
        if (md5 != null) r.params.put("md5", md5);
        if (interfaceVersion != null) r.params.put("interfaceVersion", interfaceVersion);
        
        r.fire();
        return r;
    }
    
    //检查视频是否上传过
    public static Request<OnCheckVideoIsUploadHandler> checkVideoIsUpload(String uid, String md5, Integer interfaceVersion) {
        Request<OnCheckVideoIsUploadHandler> r = new Request<>();
        r.url = "http://www.videoapp.example/service/MeVideo/checkVideoIsUpload";
        r.resultInterfaceType = OnCheckVideoIsUploadHandler.class;
        // Replies with a single Video, not an Integer flag, matching onCheckVideoIsUpload.
        r.resultType = Video.class;
        
        // Sends uid and md5, the same keys and spelling used by the two upload calls.
        if (uid != null) r.params.put("uid", uid);
        if (md5 != null) r.params.put("md5", md5);
        if (interfaceVersion != null) r.params.put("interfaceVersion", interfaceVersion);
        
        r.fire();
        return r;
    }
    
    //删除视频
    public static Request<OnDeleteVideoHandler> deleteVideo(String uid, String vuuid, Integer interfaceVersion) {
        Request<OnDeleteVideoHandler> r = new Request<>();
        r.url = "http://www.videoapp.example/service/MeVideo/deleteVideo";
        r.resultInterfaceType = OnDeleteVideoHandler.class;
        // The reply is an Integer, matching onDeleteVideo.
        r.resultType = Integer.class;
        
        if (uid != null) r.params.put("uid", uid);
        // The video is named by the vuuid key, while getVideoByUUID and the counter calls use the
        // key uuid.
        if (vuuid != null) r.params.put("vuuid", vuuid);
        if (interfaceVersion != null) r.params.put("interfaceVersion", interfaceVersion);
        
        r.fire();
        return r;
    }
    
    //获取自己发表过的视频
    public static Request<OnGetMyVideoHandler> getMyVideo(String uid, Long startid, Integer limit, Integer interfaceVersion) {
        Request<OnGetMyVideoHandler> r = new Request<>();
        r.url = "http://www.videoapp.example/service/MeVideo/getMyVideo";
        r.resultInterfaceType = OnGetMyVideoHandler.class;
        // Replies with Video[], matching onGetMyVideo.
        r.resultType = Video[].class;
        
        // uid selects whose videos are listed; startid and limit page as in the other list calls.
        if (uid != null) r.params.put("uid", uid);
        if (startid != null) r.params.put("startid", startid);
        if (limit != null) r.params.put("limit", limit);
        if (interfaceVersion != null) r.params.put("interfaceVersion", interfaceVersion);
        
        r.fire();
        return r;
    }
    
    //获取某一个人发表过的视频
    public static Request<OnGetVideosByUidWithLikeHandler> getVideosByUidWithLike(String uid, String myuid, Long startid, Integer limit, Integer interfaceVersion) {
        Request<OnGetVideosByUidWithLikeHandler> r = new Request<>();
        r.url = "http://www.videoapp.example/service/MeVideo/getVideosByUidWithLike";
        r.resultInterfaceType = OnGetVideosByUidWithLikeHandler.class;
        // Replies with Video[], the same as getMyVideo.
        r.resultType = Video[].class;
        
        // Both uid and myuid are sent, as two separate keys, alongside the paging keys.
        if (uid != null) r.params.put("uid", uid);
        if (myuid != null) r.params.put("myuid", myuid);
        if (startid != null) r.params.put("startid", startid);
        if (limit != null) r.params.put("limit", limit);
        if (interfaceVersion != null) r.params.put("interfaceVersion", interfaceVersion);
        
        r.fire();
        return r;
    }
    
    //获取视频信息
    public static Request<OnGetVideoByUUIDHandler> getVideoByUUID(String uuid, Integer interfaceVersion) {
        Request<OnGetVideoByUUIDHandler> r = new Request<>();
        r.url = "http://www.videoapp.example/service/MeVideo/getVideoByUUID";
        r.resultInterfaceType = OnGetVideoByUUIDHandler.class;
        // Returns a single Video, matching onGetVideoByUUID.
        r.resultType = Video.class;
        
        // The key here is uuid, not vuuid.
        if (uuid != null) r.params.put("uuid", uuid);
        if (interfaceVersion != null) r.params.put("interfaceVersion", interfaceVersion);
        
        r.fire();
        return r;
    }
    
    //获取视频信息
    public static Request<OnGetVideoByUUIDWhithLikeHandler> getVideoByUUIDWhithLike(String uuid, String myuid, Integer interfaceVersion) {
        Request<OnGetVideoByUUIDWhithLikeHandler> r = new Request<>();
        // The URL path segment is spelled exactly as the method name, getVideoByUUIDWhithLike, and
        // must stay that way for the two to match.
        r.url = "http://www.videoapp.example/service/MeVideo/getVideoByUUIDWhithLike";
        r.resultInterfaceType = OnGetVideoByUUIDWhithLikeHandler.class;
        r.resultType = Video.class;
        
        // Sends the same uuid key as getVideoByUUID, plus myuid.
        if (uuid != null) r.params.put("uuid", uuid);
        if (myuid != null) r.params.put("myuid", myuid);
        if (interfaceVersion != null) r.params.put("interfaceVersion", interfaceVersion);
        
        r.fire();
        return r;
    }
    
    //视频下载统计
    public static Request<OnDownloadHandler> download(String uuid) {
        Request<OnDownloadHandler> r = new Request<>();
        // Sends no interfaceVersion at all, unlike most calls above; the reply is an Integer.
        r.url = "http://www.videoapp.example/service/MeVideo/download";
        r.resultInterfaceType = OnDownloadHandler.class;
        r.resultType = Integer.class;
        
        // The only key is uuid, and if it is null the request fires with empty params.
        if (uuid != null) r.params.put("uuid", uuid);
        
        r.fire();
        return r;
    }
    
    //视频分享统计
    public static Request<OnShareHandler> share(String uuid) {
        Request<OnShareHandler> r = new Request<>();
        r.url = "http://www.videoapp.example/service/MeVideo/share";
        r.resultInterfaceType = OnShareHandler.class;
        // Same shape as download: one uuid key, an Integer reply, and no interfaceVersion.
        r.resultType = Integer.class;
        
        if (uuid != null) r.params.put("uuid", uuid);
        
        r.fire();
        return r;
    }
    
    //统计使用模板的手机信息
    public static Request<OnStatisticsPhoneInfoWithTemplateHandler> statisticsPhoneInfoWithTemplate(String tTitle, String device, String system, String softwareVersion) {
        Request<OnStatisticsPhoneInfoWithTemplateHandler> r = new Request<>();
        // Takes no user or video id; only tTitle and the three device fields are sent.
        r.url = "http://www.videoapp.example/service/MeVideo/statisticsPhoneInfoWithTemplate";
        r.resultInterfaceType = OnStatisticsPhoneInfoWithTemplateHandler.class;
        r.resultType = Integer.class;
        
        // tTitle, device, system and softwareVersion use the same key names as in the upload
        // calls.
        if (tTitle != null) r.params.put("tTitle", tTitle);
        if (device != null) r.params.put("device", device);
        if (system != null) r.params.put("system", system);
        if (softwareVersion != null) r.params.put("softwareVersion", softwareVersion);
        
        r.fire();
        return r;
    }
    
    //视频播放统计
    public static Request<OnPlayTimeHandler> playTime(String uuid) {
        Request<OnPlayTimeHandler> r = new Request<>();
        // Same single-key shape as download and share, with its own URL and handler.
        r.url = "http://www.videoapp.example/service/MeVideo/playTime";
        r.resultInterfaceType = OnPlayTimeHandler.class;
        r.resultType = Integer.class;
        
        if (uuid != null) r.params.put("uuid", uuid);
        
        r.fire();
        return r;
    }
    
    //查看是否喜欢
    public static Request<OnIsLikeHandler> isLike(String uid, String vuuid) {
        Request<OnIsLikeHandler> r = new Request<>();
        r.url = "http://www.videoapp.example/service/MeVideo/isLike";
        r.resultInterfaceType = OnIsLikeHandler.class;
        // The answer is read as an Integer, not a boolean; this code gives its values no meaning.
        r.resultType = Integer.class;
        
        // uid and vuuid are the two keys shared by isLike, like, disLike and toggleLike; none of
        // the four sends interfaceVersion.
        if (uid != null) r.params.put("uid", uid);
        if (vuuid != null) r.params.put("vuuid", vuuid);
        
        r.fire();
        return r;
    }
    
    //喜欢某一个视频
    public static Request<OnLikeHandler> like(String uid, String vuuid) {
        Request<OnLikeHandler> r = new Request<>();
        // Same keys and reply type as isLike; only the URL and the handler differ.
        r.url = "http://www.videoapp.example/service/MeVideo/like";
        r.resultInterfaceType = OnLikeHandler.class;
        r.resultType = Integer.class;
        
        if (uid != null) r.params.put("uid", uid);
        if (vuuid != null) r.params.put("vuuid", vuuid);
        
        r.fire();
        return r;
    }
    
    //取消喜欢
    public static Request<OnDisLikeHandler> disLike(String uid, String vuuid) {
        Request<OnDisLikeHandler> r = new Request<>();
        // Same keys and reply type as like.
        r.url = "http://www.videoapp.example/service/MeVideo/disLike";
        r.resultInterfaceType = OnDisLikeHandler.class;
        r.resultType = Integer.class;
        
        if (uid != null) r.params.put("uid", uid);
        if (vuuid != null) r.params.put("vuuid", vuuid);
        
        r.fire();
        return r;
    }
    
    //喜欢和取消喜欢
    public static Request<OnToggleLikeHandler> toggleLike(String uid, String vuuid) {
        Request<OnToggleLikeHandler> r = new Request<>();
        // Same keys as like and disLike, sent to a separate toggleLike URL.
        r.url = "http://www.videoapp.example/service/MeVideo/toggleLike";
        r.resultInterfaceType = OnToggleLikeHandler.class;
        r.resultType = Integer.class;
        
        if (uid != null) r.params.put("uid", uid);
        if (vuuid != null) r.params.put("vuuid", vuuid);
        
        r.fire();
        return r;
    }
    
    //为视频添加一条评论
    public static Request<OnAddVideoCommentHandler> addVideoComment(String vuuid, String uid, String text, Integer interfaceVersion) {
        Request<OnAddVideoCommentHandler> r = new Request<>();
        r.url = "http://www.videoapp.example/service/MeVideo/addVideoComment";
        r.resultInterfaceType = OnAddVideoCommentHandler.class;
        // Replies with an Integer, matching onAddVideoComment.
        r.resultType = Integer.class;
        
        // The parameter order is vuuid, then uid, which is the reverse of most methods here, so
        // callers must watch argument order.
        if (vuuid != null) r.params.put("vuuid", vuuid);
        if (uid != null) r.params.put("uid", uid);
        // text is sent as given; an empty string is still sent because only null is skipped.
        if (text != null) r.params.put("text", text);
        if (interfaceVersion != null) r.params.put("interfaceVersion", interfaceVersion);
        
        r.fire();
        return r;
    }
    
    //为视频删除一条评论
    public static Request<OnDeleteVideoCommentHandler> deleteVideoComment(String vcid, Integer interfaceVersion) {
        Request<OnDeleteVideoCommentHandler> r = new Request<>();
        r.url = "http://www.videoapp.example/service/MeVideo/deleteVideoComment";
        r.resultInterfaceType = OnDeleteVideoCommentHandler.class;
        // The reply is an Integer, matching onDeleteVideoComment.
        r.resultType = Integer.class;
        
        // vcid is the only id sent, as a String; no uid goes with it.
        if (vcid != null) r.params.put("vcid", vcid);
        if (interfaceVersion != null) r.params.put("interfaceVersion", interfaceVersion);
        
        r.fire();
        return r;
    }
    
    //获取视频的评论
    public static Request<OnGetVideoCommentsByVUUIDHandler> getVideoCommentsByVUUID(String vuuid, Long startid, Integer limit, Integer interfaceVersion) {
        Request<OnGetVideoCommentsByVUUIDHandler> r = new Request<>();
        r.url = "http://www.videoapp.example/service/MeVideo/getVideoCommentsByVUUID";
        r.resultInterfaceType = OnGetVideoCommentsByVUUIDHandler.class;
        // resultType is a single Comment, and onGetVideoCommentsByVUUID receives a Comment, even
        // though startid and limit are sent.
        r.resultType = Comment.class;
        
        // vuuid picks the video, and the paging keys follow as in the other list calls.
        if (vuuid != null) r.params.put("vuuid", vuuid);
        if (startid != null) r.params.put("startid", startid);
        if (limit != null) r.params.put("limit", limit);
        if (interfaceVersion != null) r.params.put("interfaceVersion", interfaceVersion);
        
        r.fire();
        return r;
    }
    
    //获取消息提醒的个数
    public static Request<OnGetNotificationNumHandler> getNotificationNum(String uid) {
        Request<OnGetNotificationNumHandler> r = new Request<>();
        r.url = "http://www.videoapp.example/service/MeVideo/getNotificationNum";
        r.resultInterfaceType = OnGetNotificationNumHandler.class;
        // The count is read as an Integer. Only uid is sent, with no interfaceVersion.
        r.resultType = Integer.class;
        
        if (uid != null) r.params.put("uid", uid);
        
        r.fire();
        return r;
    }
    
    //清空提醒数
    public static Request<OnCleanNotificationNumHandler> cleanNotificationNum(String uid) {
        Request<OnCleanNotificationNumHandler> r = new Request<>();
        r.url = "http://www.videoapp.example/service/MeVideo/cleanNotificationNum";
        r.resultInterfaceType = OnCleanNotificationNumHandler.class;
        r.resultType = Integer.class;
        
        // The same single uid key as getNotificationNum, sent to its own URL.
        if (uid != null) r.params.put("uid", uid);
        
        r.fire();
        return r;
    }
    
    //获取提醒信息
    public static Request<OnGetNotificationHandler> getNotification(String uid, Long startid, Integer limit) {
        Request<OnGetNotificationHandler> r = new Request<>();
        r.url = "http://www.videoapp.example/service/MeVideo/getNotification";
        r.resultInterfaceType = OnGetNotificationHandler.class;
        // The reply is read as a plain String, so any structure in it is left for the handler to
        // parse.
        r.resultType = String.class;
        
        // Unlike the other paged calls, this one sends no interfaceVersion.
        if (uid != null) r.params.put("uid", uid);
        if (startid != null) r.params.put("startid", startid);
        if (limit != null) r.params.put("limit", limit);
        
        r.fire();
        return r;
    }
    
    //删除提醒
    public static Request<OnDeleteNotificationByIdHandler> deleteNotificationById(String uid, String nid) {
        Request<OnDeleteNotificationByIdHandler> r = new Request<>();
        r.url = "http://www.videoapp.example/service/MeVideo/deleteNotificationById";
        r.resultInterfaceType = OnDeleteNotificationByIdHandler.class;
        // Also replies with a String, like getNotification, not an Integer.
        r.resultType = String.class;
        
        if (uid != null) r.params.put("uid", uid);
        // nid is sent as a String alongside uid.
        if (nid != null) r.params.put("nid", nid);
        
        r.fire();
        return r;
    }
    
    //获取用户的关注和粉丝
    public static Request<OnGetFollowByUIDHandler> getFollowByUID(String uid, String uidfollow, String myuid, Long startid, Integer limit, Integer interfaceVersion) {
        Request<OnGetFollowByUIDHandler> r = new Request<>();
        r.url = "http://www.videoapp.example/service/MeVideo/getFollowByUID";
        r.resultInterfaceType = OnGetFollowByUIDHandler.class;
        // Replies with User[], matching onGetFollowByUID.
        r.resultType = User[].class;
        
        // Three separate user keys are sent (uid, uidfollow, myuid); any of them may be omitted by
        // passing null.
        if (uid != null) r.params.put("uid", uid);
        if (uidfollow != null) r.params.put("uidfollow", uidfollow);
        if (myuid != null) r.params.put("myuid", myuid);
        // startid and limit page the list, as in the other list calls.
        if (startid != null) r.params.put("startid", startid);
        if (limit != null) r.params.put("limit", limit);
        if (interfaceVersion != null) r.params.put("interfaceVersion", interfaceVersion);
        
        r.fire();
        return r;
    }
    
    //关注--添加关注者
    public static Request<OnAddFollowHandler> addFollow(String uid, String uidfollow, Integer interfaceVersion) {
        Request<OnAddFollowHandler> r = new Request<>();
        r.url = "http://www.videoapp.example/service/MeVideo/addFollow";
        r.resultInterfaceType = OnAddFollowHandler.class;
        // The reply is an Integer, matching onAddFollow.
        r.resultType = Integer.class;
        
        // uid and uidfollow are two distinct keys; swapping the arguments at a call site still
        // compiles.
        if (uid != null) r.params.put("uid", uid);
        if (uidfollow != null) r.params.put("uidfollow", uidfollow);
        if (interfaceVersion != null) r.params.put("interfaceVersion", interfaceVersion);
        
        r.fire();
        return r;
    }
    
    //取消关注--删除关注者
    public static Request<OnDeleteFollowHandler> deleteFollow(String uid, String uidfollow, Integer interfaceVersion) {
        Request<OnDeleteFollowHandler> r = new Request<>();
        r.url = "http://www.videoapp.example/service/MeVideo/deleteFollow";
        r.resultInterfaceType = OnDeleteFollowHandler.class;
        r.resultType = Integer.class;
        
        // Sends the same keys as addFollow, to a different URL.
        if (uid != null) r.params.put("uid", uid);
        if (uidfollow != null) r.params.put("uidfollow", uidfollow);
        if (interfaceVersion != null) r.params.put("interfaceVersion", interfaceVersion);
        
        r.fire();
        return r;
    }
    
    //举报视频
    public static Request<OnReportVideoHandler> reportVideo(String vuuid, String uid, String reason, Integer interfaceVersion) {
        Request<OnReportVideoHandler> r = new Request<>();
        r.url = "http://www.videoapp.example/service/MeVideo/reportVideo";
        r.resultInterfaceType = OnReportVideoHandler.class;
        // The reply is an Integer, matching onReportVideo.
        r.resultType = Integer.class;
        
        // vuuid comes first and uid second, the same order as addVideoComment.
        if (vuuid != null) r.params.put("vuuid", vuuid);
        if (uid != null) r.params.put("uid", uid);
        // reason is free text, sent unchanged when non-null.
        if (reason != null) r.params.put("reason", reason);
        if (interfaceVersion != null) r.params.put("interfaceVersion", interfaceVersion);
        
        r.fire();
        return r;
    }
    
    //反馈信息
    public static Request<OnFeedbackHandler> feedback(String uid, String detail, String email, String device, String system, String softwareVersion, String otherInfo) {
        Request<OnFeedbackHandler> r = new Request<>();
        r.url = "http://www.videoapp.example/service/MeVideo/feedback";
        r.resultInterfaceType = OnFeedbackHandler.class;
        // The reply is an Integer, matching onFeedback. No interfaceVersion is sent.
        r.resultType = Integer.class;
        
        // Seven optional keys are sent. device, system and softwareVersion share their names with
        // the upload and statistics calls.
        if (uid != null) r.params.put("uid", uid);
        if (detail != null) r.params.put("detail", detail);
        if (email != null) r.params.put("email", email);
        if (device != null) r.params.put("device", device);
        if (system != null) r.params.put("system", system);
        if (softwareVersion != null) r.params.put("softwareVersion", softwareVersion);
        if (otherInfo != null) r.params.put("otherInfo", otherInfo);
        
        r.fire();
        return r;
    }
    
    //测试接口
    public static Request<OnTestHandler> test(String test) {
        Request<OnTestHandler> r = new Request<>();
        r.url = "http://www.videoapp.example/service/MeVideo/test";
        r.resultInterfaceType = OnTestHandler.class;
        // Replies with a String, matching onTest.
        r.resultType = String.class;
        
        // The single key is named test, like its parameter.
        if (test != null) r.params.put("test", test);
        
        r.fire();
        return r;
    }
    
    
    /**
     * One callback per endpoint starts here. Each has exactly one method whose third parameter has
     * the same type as the resultType its request sets, and errno and message come first in every
     * one.
     */
    public interface OnLoginHandler {
        /**
         * Receives a User, the same type set by login's resultType.
         */
        void onLogin(int errno, String message, User result);
    }
    
    public interface OnLogoutHandler {
        /**
         * result is a boxed Integer, so it can be null, unlike the primitive errno.
         */
        void onLogout(int errno, String message, Integer result);
    }
    
    public interface OnGetMyUserInfoHandler {
        void onGetMyUserInfo(int errno, String message, User result);
    }
    
    public interface OnGetMyUserInfoWithFollowHandler {
        void onGetMyUserInfoWithFollow(int errno, String message, User result);
    }
    
    public interface OnLoginWithThirdPartyHandler {
        void onLoginWithThirdParty(int errno, String message, User result);
    }
    
    public interface OnBindingAccountHandler {
        void onBindingAccount(int errno, String message, User result);
    }
    
    public interface OnRegistHandler {
        void onRegist(int errno, String message, User result);
    }
    
    public interface OnEditMyUserInfoHandler {
        void onEditMyUserInfo(int errno, String message, User result);
    }
    
    public interface OnEditMyheadPortraitHandler {
        void onEditMyheadPortrait(int errno, String message, User result);
    }
    
    public interface OnEditPasswordHandler {
        /**
         * Receives an Integer, not a User, in line with editPassword's resultType.
         */
        void onEditPassword(int errno, String message, Integer result);
    }
    
    public interface OnGetFindVideosOnHomeHandler {
        /**
         * The array element type, Video, matches Video[].class in getFindVideosOnHome.
         */
        void onGetFindVideosOnHome(int errno, String message, Video[] result);
    }
    
    public interface OnGetHotVideosOnHomeHandler {
        void onGetHotVideosOnHome(int errno, String message, Video[] result);
    }
    
    public interface OnGetSlightShowHandler {
        /**
         * Receives SlightShow[], in step with getSlightShow.
         */
        void onGetSlightShow(int errno, String message, SlightShow[] result);
    }
    
    public interface OnGetTopicsHandler {
        void onGetTopics(int errno, String message, Topic[] result);
    }
    
    public interface OnGetTopicByTopicHandler {
        /**
         * Receives one Topic, while OnGetTopicsHandler and OnSearchTopicHandler receive arrays.
         */
        void onGetTopicByTopic(int errno, String message, Topic result);
    }
    
    public interface OnGetFindVideosByClassIDHandler {
        void onGetFindVideosByClassID(int errno, String message, Video[] result);
    }
    
    public interface OnGetFindVideoClassHandler {
        /**
         * Receives the FindVideoClass[] set by getFindVideoClass.
         */
        void onGetFindVideoClass(int errno, String message, FindVideoClass[] result);
    }
    
    public interface OnGetTemplateHandler {
        void onGetTemplate(int errno, String message, Template[] result);
    }
    
    public interface OnGetAllTemplateHandler {
        void onGetAllTemplate(int errno, String message, Template[] result);
    }
    
    public interface OnGetTemplateByIDHandler {
        void onGetTemplateByID(int errno, String message, Template result);
    }
    
    public interface OnGetMusicHandler {
        /**
         * Receives a single Music, matching Music.class in getMusic.
         */
        void onGetMusic(int errno, String message, Music result);
    }

    public interface OnGetMusicByIDHandler {
        void onGetMusicByID(int errno, String message, Music result);
    }
    
    public interface OnUploadVideoHandler {
        /**
         * Shares its Integer result type with OnUploadVideoYoupaiHandler, but the two remain
         * separate interfaces.
         */
        void onUploadVideo(int errno, String message, Integer result);
    }
    
    public interface OnSearchTopicHandler {
        void onSearchTopic(int errno, String message, Topic[] result);
    }
    
    public interface OnSearchVideoHandler {
        void onSearchVideo(int errno, String message, Video[] result);
    }
    
    public interface OnSearchUserHandler {
        /**
         * Receives User[], the same array type as OnGetFollowByUIDHandler.
         */
        void onSearchUser(int errno, String message, User[] result);
    }
    
    public interface OnUploadVideoYoupaiHandler {
        void onUploadVideoYoupai(int errno, String message, Integer result);
    }
    
    public interface OnCheckVideoIsUploadHandler {
        /**
         * Receives a Video object, in step with checkVideoIsUpload's resultType.
         */
        void onCheckVideoIsUpload(int errno, String message, Video result);
    }
    
    public interface OnDeleteVideoHandler {
        void onDeleteVideo(int errno, String message, Integer result);
    }
    
    public interface OnGetMyVideoHandler {
        void onGetMyVideo(int errno, String message, Video[] result);
    }
    
    public interface OnGetVideosByUidWithLikeHandler {
        void onGetVideosByUidWithLike(int errno, String message, Video[] result);
    }
    
    public interface OnGetVideoByUUIDHandler {
        void onGetVideoByUUID(int errno, String message, Video result);
    }
    
    public interface OnGetVideoByUUIDWhithLikeHandler {
        /**
         * The method name keeps the same spelling, Whith, as its request method and URL.
         */
        void onGetVideoByUUIDWhithLike(int errno, String message, Video result);
    }
    
    public interface OnDownloadHandler {
        /**
         * download, share, statisticsPhoneInfoWithTemplate and playTime each have their own
         * interface, even though all four receive an Integer.
         */
        void onDownload(int errno, String message, Integer result);
    }
    
    public interface OnShareHandler {
        void onShare(int errno, String message, Integer result);
    }
    
    public interface OnStatisticsPhoneInfoWithTemplateHandler {
        void onStatisticsPhoneInfoWithTemplate(int errno, String message, Integer result);
    }
    
    public interface OnPlayTimeHandler {
        void onPlayTime(int errno, String message, Integer result);
    }
    
    public interface OnIsLikeHandler {
        /**
         * The Integer result carries no meaning fixed in this code.
         */
        void onIsLike(int errno, String message, Integer result);
    }
    
    public interface OnLikeHandler {
        void onLike(int errno, String message, Integer result);
    }
    
    public interface OnDisLikeHandler {
        void onDisLike(int errno, String message, Integer result);
    }
    
    public interface OnToggleLikeHandler {
        /**
         * Receives the Integer set by toggleLike.
         */
        void onToggleLike(int errno, String message, Integer result);
    }
    
    public interface OnAddVideoCommentHandler {
        void onAddVideoComment(int errno, String message, Integer result);
    }
    
    public interface OnDeleteVideoCommentHandler {
        void onDeleteVideoComment(int errno, String message, Integer result);
    }
    
    public interface OnGetVideoCommentsByVUUIDHandler {
        /**
         * Receives one Comment, matching Comment.class in getVideoCommentsByVUUID.
         */
        void onGetVideoCommentsByVUUID(int errno, String message, Comment result);
    }
    
    public interface OnGetNotificationNumHandler {
        void onGetNotificationNum(int errno, String message, Integer result);
    }
    
    public interface OnCleanNotificationNumHandler {
        void onCleanNotificationNum(int errno, String message, Integer result);
    }
    
    public interface OnGetNotificationHandler {
        /**
         * Receives the raw String reply, as set by getNotification.
         */
        void onGetNotification(int errno, String message, String result);
    }
    
    public interface OnDeleteNotificationByIdHandler {
        /**
         * Also receives a String, matching deleteNotificationById.
         */
        void onDeleteNotificationById(int errno, String message, String result);
    }
    
    public interface OnGetFollowByUIDHandler {
        /**
         * Receives User[], in step with getFollowByUID.
         */
        void onGetFollowByUID(int errno, String message, User[] result);
    }
    
    public interface OnAddFollowHandler {
        void onAddFollow(int errno, String message, Integer result);
    }
    
    public interface OnDeleteFollowHandler {
        void onDeleteFollow(int errno, String message, Integer result);
    }
    
    public interface OnReportVideoHandler {
        void onReportVideo(int errno, String message, Integer result);
    }
    
    public interface OnFeedbackHandler {
        /**
         * Receives an Integer, matching feedback.
         */
        void onFeedback(int errno, String message, Integer result);
    }
    
    public interface OnTestHandler {
        /**
         * Receives the String reply set by test.
         */
        void onTest(int errno, String message, String result);
    }
    
}
