/*
 * Entry screen that offers password login, registration and WEIXIN sign-in through the Umeng
 * social SDK. Login and registration run as child activities started for a result. A successful
 * login finishes this screen with RESULT_OK, while a successful registration chains straight into
 * the login screen. WEIXIN sign-in first authorises, then fetches the platform profile, maps it
 * into a PassportInfo and posts it to the server, finishing with RESULT_OK on success. Each time
 * the screen resumes, it consumes a sticky LoginChangeEvent from EventBus, so a logout notice is
 * shown once.
 */
package com.solnevia.android.ui.login;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solnevia.android.R;
import com.solnevia.android.bean.PassportInfo;
import com.solnevia.android.configs.Constants;
import com.solnevia.android.event.LoginChangeEvent;
import com.solnevia.android.serverapi.RequestApi;
import com.solnevia.android.ui.MiaActivity;
import com.solnevia.android.util.LocalDisplay;
import com.solnevia.android.util.MyUtils;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.exception.SocializeException;
import com.umeng.socialize.weixin.controller.UMWXHandler;

import de.greenrobot.event.EventBus;

import java.util.Map;

public class LoginOrRegisterActivity extends MiaActivity implements View.OnClickListener{

    private static final String TAG = "LoginOrRegisterActivity";
    private TextView mBtnRegister;
    private Button mBtnLogin;
    private LinearLayout loginWeixinBtn;
    /**
     * Request codes telling onActivityResult which child screen has returned.
     */
    private static final int REQUEST_LOGIN = 1;
    private static final int REQUEST_REGISTER = 2;
    /**
     * Social SDK service keyed by "com.umeng.login"; it is used both for OAuth and for the profile
     * fetch in loginWeixin.
     */
    private UMSocialService mController= UMServiceFactory.getUMSocialService("com.umeng.login");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_or_register);
        initView();
        // Registers the WEIXIN handler with the SDK so that loginWeixin can reach that platform
        // when it starts authorisation.
        UMWXHandler wxHandler = new UMWXHandler(this,"YOUR_WEIXIN_APP_ID","YOUR_WEIXIN_APP_SECRET");
        wxHandler.addToSocialSDK();
    }

    private void initView(){
        mBtnRegister = (TextView)findViewById(R.id.btn_register);
        mBtnRegister.setOnClickListener(this);
        mBtnLogin = (Button)findViewById(R.id.btn_login);
        mBtnLogin.setOnClickListener(this);
        loginWeixinBtn = (LinearLayout)findViewById(R.id.btn_login_weixin);
        loginWeixinBtn.setOnClickListener(this);
        findViewById(R.id.llay_back).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.llay_back:
                // Back reports RESULT_CANCELED to whoever started this screen.
                this.setResult(RESULT_CANCELED);
                this.finish();
                break;
            case R.id.btn_login:
                startActivityForResult(new Intent().setClass(LoginOrRegisterActivity.this,LoginActivity.class),
                        REQUEST_LOGIN);
                break;
            case R.id.btn_login_weixin:
                loginWeixin();
                break;
            case R.id.btn_register:
                startActivityForResult(new Intent().setClass(LoginOrRegisterActivity.this,RegisterActivity.class),
                        REQUEST_REGISTER);
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked on every resume, not only on create, so a logout that happened while another
        // screen was on top is still reported here.
        showLogoutMessage();
    }

    public void showTip(String msg){
        MyUtils.showSnackBar(this,msg,
                getResources().getString(R.string.snack_before_color),
                getResources().getString(R.string.snack_after_color),0, LocalDisplay.dp2px(Constants.SNACK_HEIGHT),(ViewGroup)findViewById(R.id.main_head_layout));
    }


    private void showLogoutMessage(){
        // Sticky events stay stored after posting, so this reads the last LoginChangeEvent even if
        // it was posted before this screen existed.
        LoginChangeEvent loginEvent = EventBus.getDefault().getStickyEvent(LoginChangeEvent.class);
        if(loginEvent!=null){
            switch (loginEvent.getState()){
                case LogoutSuccess:
                    showTip("退出登录成功");
                    break;
            }
            // Removing the event after reading it shows the tip only once. States other than
            // LogoutSuccess are removed as well, with no tip.
            EventBus.getDefault().removeStickyEvent(loginEvent);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode){
            case REQUEST_LOGIN:
                if(resultCode==RESULT_OK){
                    // Passes the login success up to whoever started this screen.
                    setResult(RESULT_OK);
                    finish();
                }
                break;
            case REQUEST_REGISTER:
                if(resultCode==RESULT_OK){
                    // After registering, the user goes on to the password login screen, and its
                    // result then arrives under REQUEST_LOGIN.
                    startActivityForResult(new Intent().setClass(LoginOrRegisterActivity.this,LoginActivity.class),
                            REQUEST_LOGIN);
                }
                break;
        }
    }

    /**
     * Two-step WEIXIN sign-in. OAuth first yields a bundle holding the access token, then
     * getPlatformInfo supplies the profile, and the two together build the passport sent to the
     * server.
     */
    private void loginWeixin(){
        mController.doOauthVerify(this, SHARE_MEDIA.WEIXIN,new SocializeListeners.UMAuthListener() {
            @Override
            public void onStart(SHARE_MEDIA share_media) {
                // The OAuth start, error and cancel callbacks only log. On error or cancel the
                // user stays on this screen with no tip.
                Log.e(TAG,"onStart on doOauthVerify");
            }

            @Override
            public void onComplete(final Bundle bundle, SHARE_MEDIA share_media) {
                Log.e(TAG,"onComplete on doOauthVerify");
                mController.getPlatformInfo(LoginOrRegisterActivity.this, SHARE_MEDIA.WEIXIN, new SocializeListeners.UMDataListener() {
                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onComplete(int i, Map<String, Object> map) {
                        // Only status 200 with a profile map goes on; any other result ends with
                        // no tip or log.
                        if(i==200&&map!=null){
                            PassportInfo info = new PassportInfo();
                            // The token comes from the OAuth bundle captured above, while every
                            // other field comes from the profile map.
                            info.token = bundle.getString("access_token");
                            info.openId = (String)map.get("openid");
                            info.nickname = (String)map.get("nickname");
                            // Maps the platform's sex value to this app's code: 0 becomes 1 and
                            // any other value becomes 2, so for example 1 gives 2.
                            info.sex = (int)map.get("sex")==0?1:2;
                            // Names the source platform, so the server knows which third party the
                            // openId and unionId belong to.
                            info.thirdparty = "WEIXIN";
                            info.headImgUrl = (String)map.get("headimgurl");
                            info.unionId = (String)map.get("unionid");
                            RequestApi.passport(info, new RequestApi.ResponseListener() {
                                @Override
                                public void onSuccess(String response) {
                                    // Toasts and finishing the activity happen on the UI thread.
                                    // Success finishes with RESULT_OK, just as the password login
                                    // path does.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(LoginOrRegisterActivity.this,"登录成功",Toast.LENGTH_SHORT).show();
                                            setResult(RESULT_OK);
                                            finish();
                                        }
                                    });
                                }

                                @Override
                                public void onFailed(int errCode, final String errStr) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // A failed server call keeps the screen open and shows
                                            // the server's message after a fixed prefix.
                                            Toast.makeText(LoginOrRegisterActivity.this,"登录失败："+errStr,Toast.LENGTH_SHORT).show();
                                        }
                                    });

                                }
                            });
                        }
                    }
                });

            }

            @Override
            public void onError(SocializeException e, SHARE_MEDIA share_media) {
                Log.e(TAG,"Error on doOauthVerify: "+e);
            }

            @Override
            public void onCancel(SHARE_MEDIA share_media) {
                Log.e(TAG,"Cancel on doOauthVerify");
            }
        });
    }
}
