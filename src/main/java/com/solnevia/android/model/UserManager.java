/*
 * Keeps the current user record. init loads it from Hawk, and if none was stored it creates and
 * stores an empty user. The record is written back whenever it is replaced or reset. Login state
 * is derived from the record: a positive userId means logged in, and auto-login also needs a
 * token. A LoginChangeEvent subscription tracks guest mode. init must run before the getters,
 * which read user without a null check.
 */
package com.solnevia.android.model;

import com.solnevia.android.event.LoginChangeEvent;
import com.solnevia.android.serverapi.RequestApi;
import com.orhanobut.hawk.Hawk;

import de.greenrobot.event.EventBus;

import java.util.UUID;

public class UserManager {

    /**
     * Kept in memory only and not stored with the user record.
     */
    private boolean loginAsGuest = false;

    public class User{
        public int userId = 0;
        public String nickname = "";
        public String iconUrl = null;
        public String iconUrlOrg = null;
        public int gender = 0;
        public String guid = null;
        public String token = null;
        public int notifyCount = 0;
        public String notifyIconUrl = null;
    }

    private static final String HAWK_USER_INFO = "hawk_user_info";
    private User user;
    private static UserManager instance = new UserManager();

    public static UserManager getInstance(){
        return instance;
    }

    private UserManager(){
    }

    public synchronized void init(){
        user = getStoredUserInfo();

        if (user == null){
            user = new User();
            storeUserInfo();
        }

        EventBus.getDefault().unregister(this);
        EventBus.getDefault().register(this);
    }

    public void reset() {
        user = new User();
        storeUserInfo();
    }

    public int getUserId() {
        return user.userId;
    }

    public String getNickname() {
        return user.nickname;
    }

    public boolean isLogin() {
        return user.userId > 0;
    }

    public boolean isLoginAsGuest(){
        return this.loginAsGuest;
    }

    public boolean canAutoLogin(){
        return user != null && user.userId > 0 && user.token != null;
    }

    public String getIconUrl() {
        return user.iconUrl;
    }

    public int getGender() {
        return user.gender;
    }

    /**
     * Creates a random GUID on first request. It lives in the user object but reaches Hawk only on
     * the next setUser, reset or init that stores the user.
     */
    public String getGuid(){
        if (user.guid == null){
            user.guid = UUID.randomUUID().toString();
        }
        return user.guid;
    }

    public String getToken(){
        return user.token;
    }

    /**
     * from hawk
     */
    private User getStoredUserInfo(){
        return Hawk.get(HAWK_USER_INFO, null);
    }

    private void storeUserInfo(){
        Hawk.put(HAWK_USER_INFO, user);
    }

    public void setUser(User user){
        this.user = user;
        storeUserInfo();
    }

    public User getUser(){
        return this.user;
    }

    public void onEvent(LoginChangeEvent event){
        switch (event.getState()){
            case LoginSuccess:
                loginAsGuest = false;
                break;
            case LogoutSuccess:
                // A logout triggers guest registration with no callback. loginAsGuest itself
                // changes only when a LoginAsGuest or LoginSuccess event arrives.
                RequestApi.registerAsGuest(null);
                break;
            case LoginAsGuest:
                loginAsGuest = true;
                break;
            default:
                break;
        }
    }

}
