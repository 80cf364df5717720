/*
 * Sends every client request to the server as a JSON message over the shared WebSocketHelper
 * connection and turns each reply into a success or failure callback. Each public method fills a
 * JSONObject of parameters and passes it with a router name to buildRequestTask, which wraps it in
 * an envelope and attaches a reply handler; the method then hands the task to
 * WebSocketHelper.getInstance().request. When a reply arrives, the handler checks its return code
 * and calls the method's own IHandleResponse. That handler may update shared state (the
 * UserManager user, FavoriteManager or MiaDownloadManager delete tasks), forwards to the caller's
 * optional ResponseListener and posts EventBus events. isRequestApi lets other code tell these
 * router names apart from any other string.
 */
package com.solnevia.android.serverapi;

import android.util.Log;

import com.google.gson.Gson;
import com.solnevia.android.app.MiaApplication;
import com.solnevia.android.bean.PassportInfo;
import com.solnevia.android.bean.ResultBeans;
import com.solnevia.android.configs.Constants;
import com.solnevia.android.event.AddCommentEvent;
import com.solnevia.android.event.ChangeFavoriteEvent;
import com.solnevia.android.event.ChangeNicknameEvent;
import com.solnevia.android.event.ChangeUserIconEvent;
import com.solnevia.android.event.DeleteShareEvent;
import com.solnevia.android.event.FeedbackEvent;
import com.solnevia.android.event.FollowCountChangeEvent;
import com.solnevia.android.event.LoadNearbyMusicsEvent;
import com.solnevia.android.event.LoginChangeEvent;
import com.solnevia.android.event.ProfileEvent;
import com.solnevia.android.event.RegisterEvent;
import com.solnevia.android.event.ShareMusicEvent;
import com.solnevia.android.event.UnreadCommentsChangeEvent;
import com.solnevia.android.model.FavoriteManager;
import com.solnevia.android.model.MiaDownloadManager;
import com.solnevia.android.model.UserManager;
import com.solnevia.android.util.AndroidMD5;
import com.solnevia.android.util.AndroidUtils;
import com.solnevia.android.websocket.WebSocketHelper;

import de.greenrobot.event.EventBus;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static request methods and constants and keeps no state of its own between calls; all
 * state it touches lives in the singletons it calls (UserManager, FavoriteManager,
 * MiaDownloadManager, WebSocketHelper, EventBus).
 */
public class RequestApi {
    private static final String TAG = "RequestApi";

    /**
     * Each router name is sent as the "c" field of the envelope built by buildParamsString, and
     * each one must also be listed in API below, or isRequestApi will not recognise it.
     */
    private static final String REQUEST_LOGIN = "User.Post.Login";
    private static final String REQUEST_AUTH = "User.Post.Pauth";
    private static final String REQUEST_REGISTER = "User.Post.Register";
    private static final String REQUEST_CHANGE_PASSWORD = "User.Post.Cpwd";
    private static final String REQUEST_CHANGE_NICKNAME = "User.Post.Cnick";
    private static final String REQUEST_CHANGE_LOGO = "User.Get.Clogo";
    private static final String REQUEST_POST_SHARE_MUSIC = "User.Post.Sharem";
    private static final String REQUEST_POST_STAR = "User.Post.Star";
    private static final String REQUEST_COMMENT_SHARE_MUSIC = "User.Post.Pcomm";
    private static final String REQUEST_READ_COMMENT = "User.Post.Rcomm";
    private static final String REQUEST_GET_USERINFO = "User.Get.Uinfo";
    private static final String REQUEST_GET_MUSIC_BY_ID = "Music.Get.Byid";
    private static final String REQUEST_GET_MUSIC_COMMENTS = "Music.Get.Mcomm";
    private static final String REQUEST_GET_SHARE_LIST = "Music.Get.Shlist";
    private static final String REQUEST_GET_UPLOAD_PARAMS = "User.Get.Upload";
    private static final String REQUEST_POST_GENDER = "User.Post.Gender";
    private static final String REQUEST_LOGOUT = "User.Post.Logout";
    private static final String REQUEST_GET_NEARBY_MUSIC = "Music.Get.Nearby";
    private static final String REQUEST_POST_INFECT_MUSIC = "User.Post.Infectm";
    private static final String REQUEST_POST_VIEW_MUSIC = "User.Post.Viewm";
    private static final String REQUEST_POST_GUEST = "User.Post.Guest";
    private static final String REQUEST_GET_STAR_LIST = "User.Get.Star";
    private static final String REQUEST_GET_SHARE_MUSIC = "Music.Get.Sharem";
    private static final String REQUEST_GET_INFECT_LIST = "Music.Get.Infectlist";
    private static final String REQUEST_POST_FEEDBACK = "User.Post.Feedback";
    private static final String REQUEST_DELETE_SHARE_MUSIC = "User.Delete.Sharem";
    private static final String REQUEST_REPORT_ILLEGAL = "Music.Post.Report";
    private static final String REQUEST_USER_PASSPORT = "User.Post.Passport";
    private static final String REQUEST_USER_SESSION = "User.Post.Session";
    private static final String REQUEST_FOLLOW = "User.Post.Follow";
    private static final String REQUEST_GET_FRIENDS = "User.Get.Friends";
    private static final String REQUEST_GET_USERS = "User.Get.Suser";
    private static final String REQUEST_GET_NOTI = "User.Get.Noti";
    private static final String REQUEST_NOTIFY_POST_PICTURE = "User.Post.Picture";

    /**
     * Lookup table searched by isRequestApi. A router constant left out of this array still works
     * for sending, but isRequestApi returns false for it. Order has no effect because the search
     * is a plain linear scan.
     */
    private static final String[] API = {
            REQUEST_LOGIN,
            REQUEST_AUTH,
            REQUEST_REGISTER,
            REQUEST_CHANGE_PASSWORD,
            REQUEST_CHANGE_NICKNAME,
            REQUEST_CHANGE_LOGO,
            REQUEST_POST_SHARE_MUSIC,
            REQUEST_POST_STAR,
            REQUEST_COMMENT_SHARE_MUSIC,
            REQUEST_READ_COMMENT,
            REQUEST_GET_USERINFO,
            REQUEST_GET_MUSIC_BY_ID,
            REQUEST_GET_MUSIC_COMMENTS,
            REQUEST_GET_SHARE_LIST,
            REQUEST_GET_UPLOAD_PARAMS,
            REQUEST_POST_GENDER,
            REQUEST_LOGOUT,
            REQUEST_GET_NEARBY_MUSIC,
            REQUEST_POST_INFECT_MUSIC,
            REQUEST_POST_VIEW_MUSIC,
            REQUEST_POST_GUEST,
            REQUEST_GET_STAR_LIST,
            REQUEST_GET_SHARE_MUSIC,
            REQUEST_GET_INFECT_LIST,
            REQUEST_POST_FEEDBACK,
            REQUEST_DELETE_SHARE_MUSIC,
            REQUEST_REPORT_ILLEGAL,
            REQUEST_USER_PASSPORT,
            REQUEST_USER_SESSION,
            REQUEST_FOLLOW,
            REQUEST_GET_FRIENDS,
            REQUEST_GET_USERS,
            REQUEST_GET_NOTI,
            REQUEST_NOTIFY_POST_PICTURE,
    };

    /**
     * Returns true only for an exact, case-sensitive match against an entry in API; null and the
     * empty string return false before the loop starts. For example "User.Post.Login" matches, but
     * "user.post.login" and "User.Post.Login " (with a trailing space) do not. The array holds 34
     * names, so at most 34 comparisons are made.
     */
    public static boolean isRequestApi(String router) {
        if (router != null && !router.equals("")) {
            for (int i = 0; i < API.length; i++) {
                if (API[i].equals(router)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Callback supplied by callers, and it may be null in every method here. For one reply exactly
     * one of the two runs: onSuccess with the raw reply text when ret is 0, onFailed with the
     * server's ret and err otherwise. Neither runs if the request could not be built.
     */
    public interface ResponseListener {
        void onSuccess(String response);
        void onFailed(int errCode, String errMsg);
    }

    /**
     * Internal counterpart of ResponseListener that buildRequestTask calls. Each request method
     * supplies one that does its own side effects and forwards to the caller's listener, so
     * buildRequestTask never has to deal with a null public listener.
     */
    private static interface IHandleResponse {
        void onSuccess(String response);
        void onFailed(int errCode, String errMsg);
    }

    /**
     * Builds the outgoing envelope: "c" holds the router name, "r" the fixed string "1", "s" the
     * timestamp and "v" the parameter object. For logout with a timestamp of 5000, the content is
     * "c" = "User.Post.Logout", "r" = "1" and "s" = 5000. When value is null, "v" is left out
     * entirely rather than sent as null, which is how parameterless requests such as logout and
     * notifyPostPicture are sent.
     */
    private static String buildParamsString(
            String router, long timestamp, JSONObject value) throws JSONException {
        JSONObject jsonRequest = new JSONObject();
        jsonRequest.put("c", router);
        jsonRequest.put("r", "1");
        jsonRequest.put("s", timestamp);
        if (value != null) {
            jsonRequest.put("v", value);
        }
        return jsonRequest.toString();
    }

    // A server reply with ret == 0 counts as success; anything else is passed on as a failure.
    private static WebSocketHelper.RequestTask buildRequestTask(
            final String router,
            JSONObject jsonParam,
            final IHandleResponse handler) throws JSONException {
        // System.nanoTime has an arbitrary origin and is not wall-clock time; it only gives a
        // value that does not go backwards within one process. The same value is written into the
        // envelope's "s" field and passed to RequestTask, so the two always agree.
        final long timestamp = System.nanoTime();
        final String params = buildParamsString(router, timestamp, jsonParam);
        // The task bundles the timestamp, the serialised envelope and the reply handler; building
        // it sends nothing, and callers must still pass it to WebSocketHelper.request.
        WebSocketHelper.RequestTask task = new WebSocketHelper.RequestTask(
                timestamp,
                params,
                new WebSocketHelper.ResponseHandler() {
                    @Override
                    public void handler(String response) {
                        // The reply is parsed only far enough to read v.ret and v.err. The raw
                        // string, not this object, is forwarded, so each caller parses it again
                        // into whatever bean it needs.
                        Gson gson = new Gson();
                        ResultBeans.ParseResponse rsp = gson.fromJson(response, ResultBeans.ParseResponse.class);
                        // Example: a reply whose v.ret is 0 goes to onSuccess with the full text;
                        // one with v.ret 1001 and v.err "x" goes to onFailed(1001, "x"), with no
                        // further interpretation of the code here.
                        if (rsp.v.ret == 0) {
                            handler.onSuccess(response);
                        } else {
                            handler.onFailed(rsp.v.ret, rsp.v.err);
                        }
                    }
                });
        return task;
    }

    /**
     * Logs in with a phone number and password. It sends the password as given, plus the device
     * identifier from AndroidUtils and the Android device constant. On success it copies uid,
     * nickname, notification count and picture, both icon URLs and the token into the stored user.
     * On failure it posts a LoginFailed event carrying the server's code and message.
     */
    public static void login(String username, String password, final ResponseListener listener) {
        try {
            JSONObject jsonParam = new JSONObject();
            jsonParam.put("phone", username);
            jsonParam.put("pwd", password);
            // org.json's put removes a key when the value is null, so a null identifier, phone or
            // password simply leaves that key out of the request; the same applies to null string
            // arguments in every method below.
            jsonParam.put("imei", AndroidUtils.getTelephoneIMEIFromSys(MiaApplication.getInstance()));
            jsonParam.put("dev", Constants.Device.Android.getValue());
            // The anonymous handler captures listener, which may be null. Every forward below is
            // guarded, so a null listener is allowed, and only the UserManager update and the
            // events then take effect.
            WebSocketHelper.RequestTask task = buildRequestTask(REQUEST_LOGIN, jsonParam, new IHandleResponse() {
                @Override
                public void onSuccess(String response) {
                    Gson gson = new Gson();
                    ResultBeans.Login login = gson.fromJson(response, ResultBeans.Login.class);

                    // The existing User object is changed in place and written back with setUser,
                    // so any field not copied from the reply, such as gender, keeps its earlier
                    // value.
                    UserManager userManager = UserManager.getInstance();
                    UserManager.User user = userManager.getUser();
                    user.userId = login.v.uid;
                    user.nickname = login.v.nick;
                    user.notifyCount = login.v.notifyCnt;
                    user.notifyIconUrl = login.v.notifyUserpic;
                    user.iconUrl = login.v.userpic;
                    user.iconUrlOrg = login.v.userpic_org;
                    user.token = login.v.token;
                    // The user is stored before the listener and the LoginSuccess event run, so
                    // anything they read from UserManager already sees the new uid and token.
                    userManager.setUser(user);
                    if (listener != null) {
                        listener.onSuccess(response);
                    }
                    EventBus.getDefault().post(new LoginChangeEvent(LoginChangeEvent.State.LoginSuccess));
                }

                @Override
                public void onFailed(int errCode, String errMsg) {
                    if (listener != null) {
                        listener.onFailed(errCode, errMsg);
                    }
                    // The failure event carries the same code and message the listener received,
                    // so subscribers that have no listener still get the server's error.
                    LoginChangeEvent event = new LoginChangeEvent(LoginChangeEvent.State.LoginFailed);
                    event.setErrorCode(errCode);
                    event.setErrorMsg(errMsg);
                    EventBus.getDefault().post(event);
                }
            });
            // request receives the task and this method returns at once; the handler above runs
            // only later, when the reply for this task is handled.
            WebSocketHelper.getInstance().request(task);
        } catch (JSONException e) {
            // A JSONException here means the request was never sent. It is only logged, and
            // neither listener method runs, so a caller waiting on a callback gets none.
            Log.e(TAG, "Error on login function: " + e.getMessage());
        }
    }

    /**
     * Signs in through a third-party account described by PassportInfo. Its open id, union id,
     * token, nickname, sex, source name and head image URL become the request parameters. The
     * reply is handled exactly like login: the stored user is filled and LoginSuccess or
     * LoginFailed is posted. A null info throws NullPointerException, which the JSONException
     * handler does not catch.
     */
    public static void passport(PassportInfo info, final ResponseListener listener) {
        try {
            JSONObject jsonParam = new JSONObject();
            jsonParam.put("openid", info.openId);
            jsonParam.put("unionid", info.unionId);
            jsonParam.put("token", info.token);
            jsonParam.put("nickname", info.nickname);
            jsonParam.put("sex", info.sex);
            jsonParam.put("from", info.thirdparty);
            jsonParam.put("headimgurl", info.headImgUrl);
            WebSocketHelper.RequestTask task = buildRequestTask(REQUEST_USER_PASSPORT, jsonParam, new IHandleResponse() {
                @Override
                public void onSuccess(String response) {
                    Gson gson = new Gson();
                    ResultBeans.Login login = gson.fromJson(response, ResultBeans.Login.class);

                    UserManager userManager = UserManager.getInstance();
                    UserManager.User user = userManager.getUser();
                    // Same fields as in login, with the token written second. The order makes no
                    // difference because setUser runs only after every field is set.
                    user.userId = login.v.uid;
                    user.token = login.v.token;
                    user.nickname = login.v.nick;
                    user.notifyCount = login.v.notifyCnt;
                    user.notifyIconUrl = login.v.notifyUserpic;
                    user.iconUrl = login.v.userpic;
                    user.iconUrlOrg = login.v.userpic_org;
                    userManager.setUser(user);
                    if (listener != null) {
                        listener.onSuccess(response);
                    }
                    EventBus.getDefault().post(new LoginChangeEvent(LoginChangeEvent.State.LoginSuccess));
                }

                @Override
                public void onFailed(int errCode, String errMsg) {
                    if (listener != null) {
                        listener.onFailed(errCode, errMsg);
                    }
                    LoginChangeEvent event = new LoginChangeEvent(LoginChangeEvent.State.LoginFailed);
                    event.setErrorCode(errCode);
                    event.setErrorMsg(errMsg);
                    EventBus.getDefault().post(event);
                }
            });
            WebSocketHelper.getInstance().request(task);
        } catch (JSONException e) {
            Log.e(TAG, "Error on passport function: " + e.getMessage());
        }
    }

    /**
     * Renews a session by sending a stored uid and token. The reply is treated like a fresh login,
     * so the token held by UserManager is replaced by the one the server returns. A failure posts
     * LoginFailed with the server's code and message, the same event a failed password login
     * posts.
     */
    public static void keepSession(int uid, String token, final ResponseListener listener) {
        try {
            JSONObject jsonParam = new JSONObject();
            jsonParam.put("uid", uid);
            jsonParam.put("token", token);
            WebSocketHelper.RequestTask task = buildRequestTask(REQUEST_USER_SESSION, jsonParam, new IHandleResponse() {
                @Override
                public void onSuccess(String response) {
                    Gson gson = new Gson();
                    // The session reply is parsed as ResultBeans.Login, the same bean login and
                    // passport use, so its fields are read the same way.
                    ResultBeans.Login login = gson.fromJson(response, ResultBeans.Login.class);

                    UserManager userManager = UserManager.getInstance();
                    UserManager.User user = userManager.getUser();
                    user.userId = login.v.uid;
                    user.token = login.v.token;
                    user.nickname = login.v.nick;
                    user.notifyCount = login.v.notifyCnt;
                    user.notifyIconUrl = login.v.notifyUserpic;
                    user.iconUrl = login.v.userpic;
                    user.iconUrlOrg = login.v.userpic_org;
                    userManager.setUser(user);
                    if (listener != null) {
                        listener.onSuccess(response);
                    }
                    EventBus.getDefault().post(new LoginChangeEvent(LoginChangeEvent.State.LoginSuccess));
                }

                @Override
                public void onFailed(int errCode, String errMsg) {
                    if (listener != null) {
                        listener.onFailed(errCode, errMsg);
                    }
                    LoginChangeEvent event = new LoginChangeEvent(LoginChangeEvent.State.LoginFailed);
                    event.setErrorCode(errCode);
                    event.setErrorMsg(errMsg);
                    EventBus.getDefault().post(event);
                }
            });
            WebSocketHelper.getInstance().request(task);
        } catch (JSONException e) {
            Log.e(TAG, "Error on passport function: " + e.getMessage());
        }
    }

    /**
     * Fetches one user's profile by numeric id. The reply is only forwarded and not stored, so
     * UserManager is unchanged. ProfileEvent is built with no arguments and only signals that a
     * profile reply arrived.
     */
    public static void getUserInfo(int userId, final ResponseListener listener) {
        try {
            JSONObject jsonParam = new JSONObject();
            jsonParam.put("uid", userId);
            WebSocketHelper.RequestTask task = buildRequestTask(REQUEST_GET_USERINFO, jsonParam,
                    new IHandleResponse() {
                        @Override
                        public void onSuccess(String response) {
                            if (listener != null) {
                                listener.onSuccess(response);
                            }
                            // The event is created and posted only when a ProfileEvent subscriber
                            // is registered at the moment the reply is handled; with none, nothing
                            // is posted.
                            if (EventBus.getDefault().hasSubscriberForEvent(ProfileEvent.class)) {
                                EventBus.getDefault().post(new ProfileEvent());
                            }
                        }

                        @Override
                        public void onFailed(int errCode, String errMsg) {
                            if (listener != null) {
                                listener.onFailed(errCode, errMsg);
                            }
                        }
                    });
            WebSocketHelper.getInstance().request(task);
        } catch (JSONException e) {
            Log.e(TAG, "Error on getUserInfo function: " + e.getMessage());
        }
    }

    /**
     * Requests one page of favourites, putting index under "start" and size under "item". For
     * example, getFavoriteList(20, 10, l) sends "item" = 10 and "start" = 20. No user id is sent,
     * and the reply goes to the listener only.
     */
    public static void getFavoriteList(int index, int size, final ResponseListener listener) {
        try {
            JSONObject jsonParam = new JSONObject();
            jsonParam.put("item", size);
            jsonParam.put("start", index);
            WebSocketHelper.RequestTask task = buildRequestTask(REQUEST_GET_STAR_LIST, jsonParam,
                    new IHandleResponse() {
                        @Override
                        public void onSuccess(String response) {
                            if (listener != null) {
                                listener.onSuccess(response);
                            }
                        }

                        @Override
                        public void onFailed(int errCode, String errMsg) {
                            if (listener != null) {
                                listener.onFailed(errCode, errMsg);
                            }
                        }
                    });
            WebSocketHelper.getInstance().request(task);
        } catch (JSONException e) {
            Log.e(TAG, "Error on getFavoriteList function: " + e.getMessage());
        }
    }

    /**
     * Pages through one user's shared music. For example, getShareList(7, 0, 20, l) sends "uid" =
     * 7, "item" = 20 and "start" = 0. The reply reaches only the listener, and no event is posted.
     */
    public static void getShareList(int userId, int index, int pageSize,
                                    final ResponseListener listener) {
        try {
            JSONObject jsonParam = new JSONObject();
            jsonParam.put("uid", userId);
            jsonParam.put("item", pageSize);
            jsonParam.put("start", index);
            WebSocketHelper.RequestTask task = buildRequestTask(REQUEST_GET_SHARE_LIST, jsonParam,
                    new IHandleResponse() {
                        @Override
                        public void onSuccess(String response) {
                            if (listener != null) {
                                listener.onSuccess(response);
                            }
                        }

                        @Override
                        public void onFailed(int errCode, String errMsg) {
                            if (listener != null) {
                                listener.onFailed(errCode, errMsg);
                            }
                        }
                    });
            WebSocketHelper.getInstance().request(task);
        } catch (JSONException e) {
            Log.e(TAG, "Error on getShareList function: " + e.getMessage());
        }
    }

    /**
     * Requests a code for registration by calling auth with type 0.
     */
    public static void authForRegister(String phone, ResponseListener listener) {
        auth(0, phone, listener);
    }

    /**
     * Requests a code for resetting a password by calling auth with type 1.
     */
    public static void authForChangePassword(String phone, ResponseListener listener) {
        auth(1, phone, listener);
    }

    /**
     * Shared body for both code requests: the phone, the numeric type and the device identifier
     * are sent to the Pauth router. Only the listener learns the outcome; no event is posted and
     * no local state changes.
     */
    private static void auth(int type, String phone, final ResponseListener listener) {
        try {
            JSONObject jsonParam = new JSONObject();
            jsonParam.put("phone", phone);
            jsonParam.put("type", type);
            jsonParam.put("imei", AndroidUtils.getTelephoneIMEIFromSys(MiaApplication.getInstance()));
            WebSocketHelper.RequestTask task = buildRequestTask(REQUEST_AUTH, jsonParam,
                    new IHandleResponse() {
                        @Override
                        public void onSuccess(String response) {
                            if (listener != null) {
                                listener.onSuccess(response);
                            }
                        }

                        @Override
                        public void onFailed(int errCode, String errMsg) {
                            if (listener != null) {
                                listener.onFailed(errCode, errMsg);
                            }
                        }
                    });
            WebSocketHelper.getInstance().request(task);
        } catch (JSONException e) {
            Log.e(TAG, "Error on getFavoriteList function: " + e.getMessage());
        }
    }

    /**
     * Creates an account from a phone number, the code obtained after authForRegister, a nickname
     * and a password. On success it posts RegisterEvent but stores nothing in UserManager, so no
     * session exists until one of the login methods succeeds.
     */
    public static void register(String phone, String vCode, String nickname, String pwd,
                                final ResponseListener listener) {
        try {
            JSONObject jsonParam = new JSONObject();
            jsonParam.put("phone", phone);
            jsonParam.put("scode", vCode);
            jsonParam.put("nick", nickname);
            // The password is sent as the AndroidMD5.MD5 result lowercased, the same form
            // changePassword uses for both old and new passwords, so all three agree whatever
            // letter case MD5 returns.
            jsonParam.put("pass", AndroidMD5.MD5(pwd).toLowerCase());
            WebSocketHelper.RequestTask task = buildRequestTask(REQUEST_REGISTER, jsonParam,
                    new IHandleResponse() {
                        @Override
                        public void onSuccess(String response) {
                            if (listener != null) {
                                listener.onSuccess(response);
                            }
                            EventBus.getDefault().post(new RegisterEvent());
                        }

                        @Override
                        public void onFailed(int errCode, String errMsg) {
                            if (listener != null) {
                                listener.onFailed(errCode, errMsg);
                            }
                        }
                    });
            WebSocketHelper.getInstance().request(task);
        } catch (JSONException e) {
            Log.e(TAG, "Error on register function: " + e.getMessage());
        }
    }

    /**
     * Resets a forgotten password with a code from authForChangePassword; it uses type 1 and
     * passes no old password.
     */
    public static void changePasswordByCode(String phone, String code, String newPwd,
                                            ResponseListener listener) {
        changePassword(1, phone, code, null, newPwd, listener);
    }

    /**
     * Changes a known password; it uses type 0, and neither a phone nor a code is sent.
     */
    public static void changePasswordByOld(String oldPwd, String newPwd,
                                           ResponseListener listener) {
        changePassword(0, null, null, oldPwd, newPwd, listener);
    }

    /**
     * Builds one of two payloads depending on type. Type 1 sends "type" = 1, "phone", "opwd"
     * holding the code as given, and "npwd". Any other type sends "type", "opwd" holding the
     * hashed old password, and "npwd". Here hashed means AndroidMD5.MD5 followed by toLowerCase.
     * Only the listener is told of the result.
     */
    private static void changePassword(int type, String phone, String code,
                                       String oldPwd, String newPwd,
                                       final ResponseListener listener) {
        try {
            JSONObject jsonParam = new JSONObject();
            jsonParam.put("type", type);
            // The code goes under the same "opwd" key that holds the hashed old password in the
            // other branch, so what "opwd" means depends on "type".
            if (type == 1) {
                jsonParam.put("phone", phone);
                jsonParam.put("opwd", code);
            } else {
                jsonParam.put("opwd", AndroidMD5.MD5(oldPwd).toLowerCase());
            }
            // newPwd is hashed in both branches, so the server only ever receives the hashed form
            // of the new password.
            jsonParam.put("npwd", AndroidMD5.MD5(newPwd).toLowerCase());
            WebSocketHelper.RequestTask task = buildRequestTask(REQUEST_CHANGE_PASSWORD, jsonParam,
                    new IHandleResponse() {
                        @Override
                        public void onSuccess(String response) {
                            if (listener != null) {
                                listener.onSuccess(response);
                            }
                        }

                        @Override
                        public void onFailed(int errCode, String errMsg) {
                            if (listener != null) {
                                listener.onFailed(errCode, errMsg);
                            }
                        }
                    });
            WebSocketHelper.getInstance().request(task);
        } catch (JSONException e) {
            Log.e(TAG, "Error on changePassword function: " + e.getMessage());
        }
    }

    /**
     * Sets a new nickname. The stored user is updated from the argument, not from the reply, and
     * only after the server reports success, so a failed request leaves the stored nickname
     * unchanged. ChangeNicknameEvent is posted after the listener returns.
     */
    public static void changeNickname(final String nickname,
                                      final ResponseListener listener) {
        try {
            JSONObject jsonParam = new JSONObject();
            jsonParam.put("nick", nickname);
            WebSocketHelper.RequestTask task = buildRequestTask(REQUEST_CHANGE_NICKNAME, jsonParam,
                    new IHandleResponse() {
                        @Override
                        public void onSuccess(String response) {
                            // The user is read again from UserManager inside the callback rather
                            // than captured when the request was made, so changes made to it while
                            // the request was pending are kept.
                            UserManager.User user =
                                    UserManager.getInstance().getUser();
                            user.nickname = nickname;
                            UserManager.getInstance().setUser(user);
                            if (listener != null) {
                                listener.onSuccess(response);
                            }
                            EventBus.getDefault().post(new ChangeNicknameEvent());
                        }

                        @Override
                        public void onFailed(int errCode, String errMsg) {
                            if (listener != null) {
                                listener.onFailed(errCode, errMsg);
                            }
                        }
                    });
            WebSocketHelper.getInstance().request(task);
        } catch (JSONException e) {
            Log.e(TAG, "Error on changeNickname function: " + e.getMessage());
        }
    }

    /**
     * Sends the Clogo router with no parameters, so "v" is absent from the envelope, and passes
     * the reply to the listener; nothing is stored or posted.
     */
    public static void getUserIconInfo(ResponseListener listener) {
        try {
            WebSocketHelper.RequestTask task = buildRequestTask(REQUEST_CHANGE_LOGO, null,
                    new IHandleResponse() {
                        @Override
                        public void onSuccess(String response) {
                            if (listener != null) {
                                listener.onSuccess(response);
                            }
                        }

                        @Override
                        public void onFailed(int errCode, String errMsg) {
                            if (listener != null) {
                                listener.onFailed(errCode, errMsg);
                            }
                        }
                    });
            WebSocketHelper.getInstance().request(task);
        } catch (JSONException e) {
            Log.e(TAG, "Error on getUserIconInfo function: " + e.getMessage());
        }
    }

    /**
     * Sends the Picture router with no parameters. On success the listener runs first, then
     * ChangeUserIconEvent is posted if anyone subscribes. UserManager's icon fields are not
     * touched here.
     */
    public static void notifyPostPicture(ResponseListener listener) {
        try {
            WebSocketHelper.RequestTask task = buildRequestTask(REQUEST_NOTIFY_POST_PICTURE, null,
                    new IHandleResponse() {
                        @Override
                        public void onSuccess(String response) {
                            if (listener != null) {
                                listener.onSuccess(response);
                            }
                            if (EventBus.getDefault().hasSubscriberForEvent(ChangeUserIconEvent.class)) {
                                EventBus.getDefault().post(new ChangeUserIconEvent());
                            }
                        }

                        @Override
                        public void onFailed(int errCode, String errMsg) {
                            if (listener != null) {
                                listener.onFailed(errCode, errMsg);
                            }
                        }
                    });
            WebSocketHelper.getInstance().request(task);
        } catch (JSONException e) {
            Log.e(TAG, "Error on notifyPostPicture function: " + e.getMessage());
        }
    }

    /**
     * Shares a track with a note and a location. latitude and longitude go through JSONObject.put
     * with a double, which throws JSONException for NaN or infinite values; the error is then only
     * logged, and neither the listener nor ShareMusicEvent fires. Server success or failure each
     * post a ShareMusicEvent with Success or Failed.
     */
    public static void shareMusic(int musicId, String comment, String address,
                                  double latitude, double longitude,
                                  ResponseListener listener) {
        try {
            JSONObject jsonParam = new JSONObject();
            jsonParam.put("id", musicId);
            jsonParam.put("note", comment);
            // A null address is replaced by a fixed default string, so "address" is always present
            // here; infectMusic and reportViewMusic pass address through unchanged, so there a
            // null drops the key.
            jsonParam.put("address", address == null ? "火星" : address);
            jsonParam.put("latitude", latitude);
            jsonParam.put("longitude", longitude);
            WebSocketHelper.RequestTask task = buildRequestTask(REQUEST_POST_SHARE_MUSIC, jsonParam,
                    new IHandleResponse() {
                        @Override
                        public void onSuccess(String response) {
                            if (listener != null) {
                                listener.onSuccess(response);
                            }
                            // This event is posted whether or not anyone has subscribed, unlike
                            // the events guarded by hasSubscriberForEvent elsewhere in this class.
                            EventBus.getDefault().post(new ShareMusicEvent(Constants.State.Success));
                        }

                        @Override
                        public void onFailed(int errCode, String errMsg) {
                            if (listener != null) {
                                listener.onFailed(errCode, errMsg);
                            }
                            EventBus.getDefault().post(new ShareMusicEvent(Constants.State.Failed));
                        }
                    });
            WebSocketHelper.getInstance().request(task);
        } catch (JSONException e) {
            Log.e(TAG, "Error on shareMusic function: " + e.getMessage());
        }
    }

    /**
     * Marks one track as a favourite. The numeric id is sent as a string, and the empty
     * deletePaths means no local files are queued.
     */
    public static void addFavoriteMusic(int id, ResponseListener listener) {
        changeFavoriteMusic(1, String.valueOf(id), "", listener);
    }

    /**
     * Removes favourites. ids is sent to the server as one string without splitting; deletePaths
     * is split on commas only after success, to queue local file deletions.
     */
    public static void deleteFavoriteMusic(String ids, String deletePaths,
                                           ResponseListener listener) {
        changeFavoriteMusic(0, ids, deletePaths, listener);
    }

    /**
     * act 1 adds and act 0 deletes. Both outcomes post a ChangeFavoriteEvent whose kind is chosen
     * from act and the result. The caller's listener always runs before the delete tasks are
     * queued and before the event is posted.
     */
    private static void changeFavoriteMusic(
            final int act, String ids, final String deletePaths, final ResponseListener listener) {
        try {
            JSONObject jsonParam = new JSONObject();
            jsonParam.put("id", ids);
            jsonParam.put("act", act);
            WebSocketHelper.RequestTask task = buildRequestTask(REQUEST_POST_STAR, jsonParam,
                    new IHandleResponse() {
                        @Override
                        public void onSuccess(String response) {
                            if (listener != null) {
                                listener.onSuccess(response);
                            }
                            // Files are queued for deletion only after the server confirms. For
                            // example, deletePaths "a.mp3,b.mp3" queues "a.mp3" and then "b.mp3".
                            // An empty deletePaths gives one empty entry, because String.split
                            // returns the whole string when there is no comma.
                            if (act == 0) {
                                String[] paths = deletePaths.split(",");
                                for (int i = 0; i < paths.length; i++) {
                                    MiaDownloadManager.getInstance().addDeleteTask(paths[i]);
                                }
                            }
                            // Example: act 0 with a success reply posts DeleteSuccess, and act 1
                            // with a failed reply posts AddFailed; any act other than 0 is treated
                            // as an add.
                            ChangeFavoriteEvent.Event event = (act == 0) ?
                                    ChangeFavoriteEvent.Event.DeleteSuccess :
                                    ChangeFavoriteEvent.Event.AddSuccess;
                            EventBus.getDefault().post(new ChangeFavoriteEvent(event));
                        }

                        @Override
                        public void onFailed(int errCode, String errMsg) {
                            if (listener != null) {
                                listener.onFailed(errCode, errMsg);
                            }
                            ChangeFavoriteEvent.Event event = (act == 0) ?
                                    ChangeFavoriteEvent.Event.DeleteFailed :
                                    ChangeFavoriteEvent.Event.AddFailed;
                            EventBus.getDefault().post(new ChangeFavoriteEvent(event));
                        }
                    });
            WebSocketHelper.getInstance().request(task);
        } catch (JSONException e) {
            Log.e(TAG, "Error on changeFavoriteMusic function: " + e.getMessage());
        }
    }

    /**
     * Posts a comment on a share. A commentId of 0 leaves "cmid" out, and any other value,
     * including a negative one, is sent. For example, commentShareMusic(12, 0, "hi", l) sends
     * "sID" = 12 and "comm" = "hi" only.
     */
    public static void commentShareMusic(int shareId, int commentId,
                                         String comment, ResponseListener listener) {
        try {
            JSONObject jsonParam = new JSONObject();
            jsonParam.put("sID", shareId);
            if (commentId != 0) {
                jsonParam.put("cmid", commentId);
            }
            jsonParam.put("comm", comment);
            WebSocketHelper.RequestTask task = buildRequestTask(REQUEST_COMMENT_SHARE_MUSIC, jsonParam,
                    new IHandleResponse() {
                        @Override
                        public void onSuccess(String response) {
                            if (listener != null) {
                                listener.onSuccess(response);
                            }
                            // AddCommentEvent carries no data and is posted only when a subscriber
                            // exists; nothing is posted on failure.
                            if (EventBus.getDefault().hasSubscriberForEvent(AddCommentEvent.class)) {
                                EventBus.getDefault().post(new AddCommentEvent());
                            }
                        }

                        @Override
                        public void onFailed(int errCode, String errMsg) {
                            if (listener != null) {
                                listener.onFailed(errCode, errMsg);
                            }
                        }
                    });
            WebSocketHelper.getInstance().request(task);
        } catch (JSONException e) {
            Log.e(TAG, "Error on commentShareMusic function: " + e.getMessage());
        }
    }

    /**
     * Reports that the comments on a share have been read. On success the current user is written
     * back through setUser without any field being set here, then the listener runs and
     * UnreadCommentsChangeEvent is posted. Failure only reaches the listener.
     */
    public static void reportReadComment(int shareId, final ResponseListener listener) {
        try {
            JSONObject jsonParam = new JSONObject();
            jsonParam.put("sID", shareId);
            WebSocketHelper.RequestTask task = buildRequestTask(REQUEST_READ_COMMENT, jsonParam,
                    new IHandleResponse() {
                        @Override
                        public void onSuccess(String response) {
                            Gson gson = new Gson();
                            ResultBeans.Rcomm rcomm = gson.fromJson(response, ResultBeans.Rcomm.class);

                            UserManager.User user =
                                    UserManager.getInstance().getUser();
                            UserManager.getInstance().setUser(user);
                            if (listener != null) {
                                listener.onSuccess(response);
                            }
                            EventBus.getDefault().post(new UnreadCommentsChangeEvent());
                        }

                        @Override
                        public void onFailed(int errCode, String errMsg) {
                            if (listener != null) {
                                listener.onFailed(errCode, errMsg);
                            }
                        }
                    });
            WebSocketHelper.getInstance().request(task);
        } catch (JSONException e) {
            Log.e(TAG, "Error on reportReadComment function: " + e.getMessage());
        }
    }

    /**
     * Loads one music entry. The argument named shareId is sent under "mid", and the reply goes to
     * the listener only.
     */
    public static void getMusicInfo(int shareId, ResponseListener listener) {
        try {
            JSONObject jsonParam = new JSONObject();
            jsonParam.put("mid", shareId);
            WebSocketHelper.RequestTask task = buildRequestTask(REQUEST_GET_MUSIC_BY_ID, jsonParam,
                    new IHandleResponse() {
                        @Override
                        public void onSuccess(String response) {
                            if (listener != null) {
                                listener.onSuccess(response);
                            }
                        }

                        @Override
                        public void onFailed(int errCode, String errMsg) {
                            if (listener != null) {
                                listener.onFailed(errCode, errMsg);
                            }
                        }
                    });
            WebSocketHelper.getInstance().request(task);
        } catch (JSONException e) {
            Log.e(TAG, "Error on getMusicInfo function: " + e.getMessage());
        }
    }

    /**
     * Pages through comments with "type" always set to 1 and the id sent as "id". For example,
     * getMusicComments(5, 0, 20, l) sends "type" = 1, "id" = 5, "start" = 0 and "item" = 20. Only
     * the listener receives the reply.
     */
    public static void getMusicComments(int shareId, int start, int size,
                                        final ResponseListener listener) {
        try {
            JSONObject jsonParam = new JSONObject();
            jsonParam.put("type", 1);
            jsonParam.put("id", shareId);
            jsonParam.put("start", start);
            jsonParam.put("item", size);
            WebSocketHelper.RequestTask task = buildRequestTask(REQUEST_GET_MUSIC_COMMENTS, jsonParam,
                    new IHandleResponse() {
                        @Override
                        public void onSuccess(String response) {
                            Gson gson = new Gson();
                            ResultBeans.FeedDetailPing ping = gson.fromJson(response, ResultBeans.FeedDetailPing.class);
                            if (listener != null) {
                                listener.onSuccess(response);
                            }

                        }

                        @Override
                        public void onFailed(int errCode, String errMsg) {
                            if (listener != null) {
                                listener.onFailed(errCode, errMsg);
                            }
                        }
                    });
            WebSocketHelper.getInstance().request(task);
        } catch (JSONException e) {
            Log.e(TAG, "Error on getMusicComments function: " + e.getMessage());
        }
    }

    /**
     * Sets the gender on the server and then, only after success, on the stored user before the
     * listener runs. gender is final so the callback can read it, and no event is posted.
     */
    public static void changeGender(final int gender, ResponseListener listener) {
        try {
            JSONObject jsonParam = new JSONObject();
            jsonParam.put("gender", gender);
            WebSocketHelper.RequestTask task = buildRequestTask(REQUEST_POST_GENDER, jsonParam,
                    new IHandleResponse() {
                        @Override
                        public void onSuccess(String response) {
                            UserManager.User user = UserManager.getInstance().getUser();
                            user.gender = gender;
                            UserManager.getInstance().setUser(user);
                            if (listener != null) {
                                listener.onSuccess(response);
                            }
                        }

                        @Override
                        public void onFailed(int errCode, String errMsg) {
                            if (listener != null) {
                                listener.onFailed(errCode, errMsg);
                            }
                        }
                    });
            WebSocketHelper.getInstance().request(task);
        } catch (JSONException e) {
            Log.e(TAG, "Error on changeGender function: " + e.getMessage());
        }
    }

    /**
     * Ends the session on the server. Local state is cleared only on success: UserManager and
     * FavoriteManager are reset before the listener and LogoutSuccess run, so both already see the
     * logged-out state. On failure nothing is reset, and LogoutFailed is posted without a code or
     * message.
     */
    public static void logout(ResponseListener listener) {
        try {
            WebSocketHelper.RequestTask task = buildRequestTask(REQUEST_LOGOUT, null,
                    new IHandleResponse() {
                        @Override
                        public void onSuccess(String response) {
                            // The resets must stay ahead of the listener call and the event;
                            // moving them later would let those callers read the old user and
                            // favourites.
                            UserManager.getInstance().reset();
                            FavoriteManager.getInstance().reset();
                            if (listener != null) {
                                listener.onSuccess(response);
                            }
                            EventBus.getDefault().post(new LoginChangeEvent(LoginChangeEvent.State.LogoutSuccess));
                        }

                        @Override
                        public void onFailed(int errCode, String errMsg) {
                            if (listener != null) {
                                listener.onFailed(errCode, errMsg);
                            }
                            EventBus.getDefault().post(new LoginChangeEvent(LoginChangeEvent.State.LogoutFailed));
                        }
                    });
            WebSocketHelper.getInstance().request(task);
        } catch (JSONException e) {
            Log.e(TAG, "Error on logout function: " + e.getMessage());
        }
    }

    /**
     * Requests nearby music, sending size as "item" along with the coordinates. The same NaN and
     * infinity rule as in shareMusic applies to latitude and longitude. Success posts
     * LoadNearbyMusicsEvent when subscribed; failure only reaches the listener.
     */
    public static void getNearbyMusics(int size, double latitude, double longitude,
                                       final ResponseListener listener) {
        try {
            JSONObject jsonParam = new JSONObject();
            jsonParam.put("item", size);
            jsonParam.put("latitude", latitude);
            jsonParam.put("longitude", longitude);
            WebSocketHelper.RequestTask task = buildRequestTask(REQUEST_GET_NEARBY_MUSIC, jsonParam,
                    new IHandleResponse() {
                        @Override
                        public void onSuccess(String response) {
                            if (listener != null) {
                                listener.onSuccess(response);
                            }
                            if (EventBus.getDefault().hasSubscriberForEvent(LoadNearbyMusicsEvent.class)) {
                                EventBus.getDefault().post(new LoadNearbyMusicsEvent());
                            }
                        }

                        @Override
                        public void onFailed(int errCode, String errMsg) {
                            if (listener != null) {
                                listener.onFailed(errCode, errMsg);
                            }
                        }
                    });
            WebSocketHelper.getInstance().request(task);
        } catch (JSONException e) {
            Log.e(TAG, "Error on getNearbyMusics function: " + e.getMessage());
        }
    }

    /**
     * Sends spId as "spID" with the coordinates and address to the Infectm router. Only the
     * listener hears the result, and a null address drops the key rather than sending a default.
     */
    public static void infectMusic(int spId, double latitude, double longitude,
                                   String address, ResponseListener listener) {
        try {
            JSONObject jsonParam = new JSONObject();
            jsonParam.put("spID", spId);
            jsonParam.put("latitude", latitude);
            jsonParam.put("longitude", longitude);
            jsonParam.put("address", address);
            WebSocketHelper.RequestTask task = buildRequestTask(REQUEST_POST_INFECT_MUSIC, jsonParam,
                    new IHandleResponse() {
                        @Override
                        public void onSuccess(String response) {
                            if (listener != null) {
                                listener.onSuccess(response);
                            }
                        }

                        @Override
                        public void onFailed(int errCode, String errMsg) {
                            if (listener != null) {
                                listener.onFailed(errCode, errMsg);
                            }
                        }
                    });
            WebSocketHelper.getInstance().request(task);
        } catch (JSONException e) {
            Log.e(TAG, "Error on infectMusic function: " + e.getMessage());
        }
    }

    /**
     * Sends the same payload shape as infectMusic ("spID", coordinates, address) but to the Viewm
     * router; the reply is only forwarded to the listener.
     */
    public static void reportViewMusic(int spId, double latitude, double longitude,
                                       String address, ResponseListener listener) {
        try {
            JSONObject jsonParam = new JSONObject();
            jsonParam.put("spID", spId);
            jsonParam.put("latitude", latitude);
            jsonParam.put("longitude", longitude);
            jsonParam.put("address", address);
            WebSocketHelper.RequestTask task = buildRequestTask(REQUEST_POST_VIEW_MUSIC, jsonParam,
                    new IHandleResponse() {
                        @Override
                        public void onSuccess(String response) {
                            if (listener != null) {
                                listener.onSuccess(response);
                            }
                        }

                        @Override
                        public void onFailed(int errCode, String errMsg) {
                            if (listener != null) {
                                listener.onFailed(errCode, errMsg);
                            }
                        }
                    });
            WebSocketHelper.getInstance().request(task);
        } catch (JSONException e) {
            Log.e(TAG, "Error on reportViewMusic function: " + e.getMessage());
        }
    }

    /**
     * Registers as a guest using the guid held by UserManager, which is read when the request is
     * built. Success posts LoginAsGuest and failure posts LoginFailed. Unlike login, the failure
     * event carries no code or message, and the stored user is not changed on either path.
     */
    public static void registerAsGuest(ResponseListener listener) {
        try {
            JSONObject jsonParam = new JSONObject();
            jsonParam.put("guid", UserManager.getInstance().getGuid());
            WebSocketHelper.RequestTask task = buildRequestTask(REQUEST_POST_GUEST, jsonParam,
                    new IHandleResponse() {
                        @Override
                        public void onSuccess(String response) {
                            if (listener != null) {
                                listener.onSuccess(response);
                            }
                            LoginChangeEvent event =
                                    new LoginChangeEvent(LoginChangeEvent.State.LoginAsGuest);
                            EventBus.getDefault().post(event);
                        }

                        @Override
                        public void onFailed(int errCode, String errMsg) {
                            if (listener != null) {
                                listener.onFailed(errCode, errMsg);
                            }
                            LoginChangeEvent event =
                                    new LoginChangeEvent(LoginChangeEvent.State.LoginFailed);
                            EventBus.getDefault().post(event);
                        }
                    });
            WebSocketHelper.getInstance().request(task);
        } catch (JSONException e) {
            Log.e(TAG, "Error on registerAsGuest function: " + e.getMessage());
        }
    }

    /**
     * Fetches share details for a pair of ids sent as "sID" and "spID"; the reply goes only to the
     * listener.
     */
    public static void getShareMusicShareInfo(int shareId, int spId, ResponseListener listener) {
        try {
            JSONObject jsonParam = new JSONObject();
            jsonParam.put("sID", shareId);
            jsonParam.put("spID", spId);
            WebSocketHelper.RequestTask task = buildRequestTask(REQUEST_GET_SHARE_MUSIC, jsonParam,
                    new IHandleResponse() {
                        @Override
                        public void onSuccess(String response) {
                            if (listener != null) {
                                listener.onSuccess(response);
                            }
                        }

                        @Override
                        public void onFailed(int errCode, String errMsg) {
                            if (listener != null) {
                                listener.onFailed(errCode, errMsg);
                            }
                        }
                    });
            WebSocketHelper.getInstance().request(task);
        } catch (JSONException e) {
            Log.e(TAG, "Error on getShareMusicShareInfo function: " + e.getMessage());
        }
    }

    /**
     * Pages through infect records for a share; this router takes the page size under "limit"
     * instead of "item". For example, getInfectList(3, 40, 20, l) sends "sID" = 3, "start" = 40
     * and "limit" = 20.
     */
    public static void getInfectList(int shareId, int index, int pageSize,
                                     ResponseListener listener) {
        try {
            JSONObject jsonParam = new JSONObject();
            jsonParam.put("sID", shareId);
            jsonParam.put("start", index);
            jsonParam.put("limit", pageSize);
            WebSocketHelper.RequestTask task = buildRequestTask(REQUEST_GET_INFECT_LIST, jsonParam,
                    new IHandleResponse() {
                        @Override
                        public void onSuccess(String response) {
                            if (listener != null) {
                                listener.onSuccess(response);
                            }
                        }

                        @Override
                        public void onFailed(int errCode, String errMsg) {
                            if (listener != null) {
                                listener.onFailed(errCode, errMsg);
                            }
                        }
                    });
            WebSocketHelper.getInstance().request(task);
        } catch (JSONException e) {
            Log.e(TAG, "Error on getInfectList function: " + e.getMessage());
        }
    }

    /**
     * Sends the feedback text as "note" along with contact, platform and OS version strings, all
     * supplied by the caller rather than read from the device here. FeedbackEvent with Success or
     * Failed is posted after the listener runs.
     */
    public static void feedback(String msg, String contact, String platform,
                                String os, ResponseListener listener) {
        try {
            JSONObject value = new JSONObject();
            value.put("note", msg);
            value.put("contact", contact);
            value.put("platform", platform);
            value.put("osversion", os);
            WebSocketHelper.RequestTask task = buildRequestTask(REQUEST_POST_FEEDBACK, value,
                    new IHandleResponse() {
                        @Override
                        public void onSuccess(String response) {
                            if (listener != null) {
                                listener.onSuccess(response);
                            }
                            EventBus.getDefault().post(new FeedbackEvent(Constants.State.Success));
                        }

                        @Override
                        public void onFailed(int errCode, String errMsg) {
                            if (listener != null) {
                                listener.onFailed(errCode, errMsg);
                            }
                            EventBus.getDefault().post(new FeedbackEvent(Constants.State.Failed));
                        }
                    });
            WebSocketHelper.getInstance().request(task);
        } catch (JSONException e) {
            Log.e(TAG, "Error on feedback function: " + e.getMessage());
        }
    }

    /**
     * Deletes a share on the server. shareId is final so the callback can put it into
     * DeleteShareEvent, which is posted only on success and only when someone subscribes; local
     * lists are not changed here.
     */
    public static void deleteShareMusic(final int shareId, ResponseListener listener) {
        try {
            JSONObject value = new JSONObject();
            value.put("sID", shareId);
            WebSocketHelper.RequestTask task = buildRequestTask(REQUEST_DELETE_SHARE_MUSIC, value,
                    new IHandleResponse() {
                        @Override
                        public void onSuccess(String response) {
                            if (listener != null) {
                                listener.onSuccess(response);
                            }
                            if (EventBus.getDefault().hasSubscriberForEvent(DeleteShareEvent.class)) {
                                EventBus.getDefault().post(new DeleteShareEvent(shareId));
                            }
                        }

                        @Override
                        public void onFailed(int errCode, String errMsg) {
                            if (listener != null) {
                                listener.onFailed(errCode, errMsg);
                            }
                        }
                    });
            WebSocketHelper.getInstance().request(task);
        } catch (JSONException e) {
            Log.e(TAG, "Error on deleteShareMusic function: " + e.getMessage());
        }
    }

    /**
     * Reports a share by its id under "sID"; only the listener is notified, and no event is
     * posted.
     */
    public static void reportIllegal(int shareId, ResponseListener listener) {
        try {
            JSONObject value = new JSONObject();
            value.put("sID", shareId);
            WebSocketHelper.RequestTask task = buildRequestTask(REQUEST_REPORT_ILLEGAL, value,
                    new IHandleResponse() {
                        @Override
                        public void onSuccess(String response) {
                            if (listener != null) {
                                listener.onSuccess(response);
                            }
                        }

                        @Override
                        public void onFailed(int errCode, String errMsg) {
                            if (listener != null) {
                                listener.onFailed(errCode, errMsg);
                            }
                        }
                    });
            WebSocketHelper.getInstance().request(task);
        } catch (JSONException e) {
            Log.e(TAG, "Error on reportIllegal function: " + e.getMessage());
        }
    }

    /**
     * follow true sends "type" = 1 and false sends "type" = 2, with the target uid passed as a
     * string. FollowCountChangeEvent carries the same boolean and is posted only on success and
     * only when subscribed.
     */
    public static void follow(final boolean follow, String uid, ResponseListener listener) {
        try {
            JSONObject value = new JSONObject();
            value.put("uid", uid);
            value.put("type", follow ? 1 : 2);
            WebSocketHelper.RequestTask task = buildRequestTask(REQUEST_FOLLOW, value,
                    new IHandleResponse() {
                        @Override
                        public void onSuccess(String response) {
                            if (listener != null) {
                                listener.onSuccess(response);
                            }
                            if (EventBus.getDefault().hasSubscriberForEvent(FollowCountChangeEvent.class)) {
                                EventBus.getDefault().post(new FollowCountChangeEvent(follow));
                            }
                        }

                        @Override
                        public void onFailed(int errCode, String errMsg) {
                            if (listener != null) {
                                listener.onFailed(errCode, errMsg);
                            }
                        }
                    });
            WebSocketHelper.getInstance().request(task);
        } catch (JSONException e) {
            Log.e(TAG, "Error on follow function: " + e.getMessage());
        }
    }

    /**
     * Lists whom a user follows by calling getUserFriends with act 1; the numeric id is converted
     * to a string.
     */
    public static void getUserFollow(int id, int index, int size, ResponseListener listener) {
        getUserFriends(1, String.valueOf(id), index, size, listener);
    }

    /**
     * Lists a user's fans by calling getUserFriends with act 2.
     */
    public static void getUserFans(int id, int index, int size, ResponseListener listener) {
        getUserFriends(2, String.valueOf(id), index, size, listener);
    }

    /**
     * Shared pager for both lists. For example, getUserFans(9, 0, 30, l) sends "uid" = "9" (a JSON
     * string, while getUserInfo sends a number), "type" = 2, "start" = 0 and "item" = 30. The
     * reply only reaches the listener.
     */
    private static void getUserFriends(int act, final String id, int index, int size,
                                       final ResponseListener listener) {
        try {
            JSONObject jsonParam = new JSONObject();
            jsonParam.put("uid", id);
            jsonParam.put("type", act);
            jsonParam.put("start", index);
            jsonParam.put("item", size);
            WebSocketHelper.RequestTask task = buildRequestTask(REQUEST_GET_FRIENDS, jsonParam,
                    new IHandleResponse() {
                        @Override
                        public void onSuccess(String response) {
                            if (listener != null) {
                                listener.onSuccess(response);
                            }
                        }

                        @Override
                        public void onFailed(int errCode, String errMsg) {
                            if (listener != null) {
                                listener.onFailed(errCode, errMsg);
                            }
                        }
                    });
            WebSocketHelper.getInstance().request(task);
        } catch (JSONException e) {
            Log.e(TAG, "Error on getUserFriends function: " + e.getMessage());
        }
    }

    /**
     * Searches users by key with "start" and "item" paging; a null key drops the "key" entry from
     * the request. Results only reach the listener.
     */
    public static void getSearchUser(String key, int index, int size,
                                     ResponseListener listener) {
        try {
            JSONObject jsonParam = new JSONObject();
            jsonParam.put("key", key);
            jsonParam.put("start", index);
            jsonParam.put("item", size);
            WebSocketHelper.RequestTask task = buildRequestTask(REQUEST_GET_USERS, jsonParam,
                    new IHandleResponse() {
                        @Override
                        public void onSuccess(String response) {
                            if (listener != null) {
                                listener.onSuccess(response);
                            }
                        }

                        @Override
                        public void onFailed(int errCode, String errMsg) {
                            if (listener != null) {
                                listener.onFailed(errCode, errMsg);
                            }
                        }
                    });
            WebSocketHelper.getInstance().request(task);
        } catch (JSONException e) {
            Log.e(TAG, "Error on getUserFriends function: " + e.getMessage());
        }
    }

    /**
     * Pages through notifications using "start" and "item". No user id is sent, and the reply is
     * only forwarded to the listener.
     */
    public static void getUserMessage(int index, int size, ResponseListener listener) {
        try {
            JSONObject jsonParam = new JSONObject();
            jsonParam.put("start", index);
            jsonParam.put("item", size);
            WebSocketHelper.RequestTask task = buildRequestTask(REQUEST_GET_NOTI, jsonParam,
                    new IHandleResponse() {
                        @Override
                        public void onSuccess(String response) {
                            if (listener != null) {
                                listener.onSuccess(response);
                            }
                        }

                        @Override
                        public void onFailed(int errCode, String errMsg) {
                            if (listener != null) {
                                listener.onFailed(errCode, errMsg);
                            }
                        }
                    });
            WebSocketHelper.getInstance().request(task);
        } catch (JSONException e) {
            Log.e(TAG, "Error on getUserMessage function: " + e.getMessage());
        }
    }

}
