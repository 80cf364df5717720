/*
 * Robolectric tests that drive the login, registration, password and settings screens by typing
 * into fields and clicking views on whatever activity is current. They check the texts shown,
 * UserManager's state and the user kept in Hawk under "hawk_user_info". Accounts are made through
 * AppHost.signUp, and SMS codes are read through smsCode, so every screen works against the test
 * server. type and click act on current(), click runs 50 ms after so its effects land before the
 * next step, and shows polls the whole window's texts.
 */
package com.solnevia.android.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.orhanobut.hawk.Hawk;
import com.solnevia.android.AppHost;
import com.solnevia.android.R;
import com.solnevia.android.model.UserManager;
import com.solnevia.android.serverapi.RequestApi;
import com.solnevia.android.ui.MainActivity;
import com.solnevia.android.ui.settings.LicenseActivity;
import com.solnevia.android.ui.settings.SettingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Accounts through their screens: phone login, registration, forgotten and changed password,
 * WeChat sign-in, logout from settings, and the session kept across a restart.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest extends AppHost {

    /**
     * Shortcut to the UserManager singleton read by every test.
     */
    private static final UserManager users() {
        return UserManager.getInstance();
    }

    private void type(int id, String text) {
        ((EditText) current().findViewById(id)).setText(text);
    }

    /**
     * Acts on whichever activity is current, so a click that opens a screen moves later steps onto
     * it.
     */
    private void click(int id) {
        current().findViewById(id).performClick();
        run(50);
    }

    /** Waits until the current screen shows the text. */
    private boolean shows(String text) {
        // current() is null once every screen has finished, so it is checked before reading the
        // window.
        return until(() -> current() != null && texts(current().getWindow().getDecorView()).contains(text));
    }

    private void start(Class<?> screen) {
        start(new Intent(RuntimeEnvironment.getApplication(), screen), -1);
    }

    @Test
    public void loginByPhoneReportsErrorsThenReturnsLoggedIn() throws Exception {
        int uid = signUp("13800070001", "甲", "secret1");
        // A logout with no listener, then a wait until the app has fallen back to a guest session.
        RequestApi.logout(null);
        assertTrue(until(() -> !users().isLogin() && users().isLoginAsGuest()));

        start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("checkTab", 2), -1);
        run(100);
        click(R.id.btn_login);
        LoginActivity login = current(LoginActivity.class);
        // The first click has an empty phone field, which is checked before the password.
        click(R.id.btn_login);
        assertTrue(shows("手机号不能为空"));
        // Spaces around the number still pass the phone check, since the next error is about the
        // password.
        type(R.id.et_phone, " 13800070001 ");
        click(R.id.btn_login);
        assertTrue(shows("密码不能为空"));
        type(R.id.et_pwd, "wrong");
        click(R.id.btn_login);
        // The server's wrong-password error shows in the login header and also reveals
        // tv_pwd_error.
        assertTrue(until(() -> texts(login.findViewById(R.id.login_head_layout)).contains("密码错误")));
        assertTrue(login.findViewById(R.id.tv_pwd_error).isShown());

        type(R.id.et_pwd, "secret1");
        click(R.id.btn_login);
        assertTrue(until(() -> current() instanceof MainActivity));
        assertEquals(uid, users().getUserId());
        // The user saved in Hawk carries the same id as UserManager.
        assertEquals(uid, Hawk.<UserManager.User>get("hawk_user_info").userId);
        assertTrue(until(() -> !users().isLoginAsGuest()));
    }

    @Test
    public void registerWithCodeOpensLoginForTheNewAccount() throws Exception {
        start(LoginOrRegisterActivity.class);
        click(R.id.btn_register);
        RegisterActivity register = current(RegisterActivity.class);
        type(R.id.et_phone, "12345");
        click(R.id.btn_seconds);
        assertTrue(shows("手机号码不正确"));
        // An invalid number sends no code, so the server holds none for it.
        assertNull(smsCode("12345"));

        type(R.id.et_phone, "13800070002");
        click(R.id.btn_seconds);
        assertTrue(shows("已发送验证码，请检查短信"));
        Button seconds = register.findViewById(R.id.btn_seconds);
        // After a code is sent the button is disabled and shows a countdown ending in "s 重新获取".
        assertFalse(seconds.isEnabled());
        assertTrue(seconds.getText().toString().endsWith("s 重新获取"));

        type(R.id.et_verify_code, smsCode("13800070002"));
        type(R.id.et_nick_name, "乙");
        type(R.id.et_pwd, "secret2");
        // Registration stays disabled while the repeated password is empty.
        assertFalse(register.findViewById(R.id.btn_register).isEnabled());
        type(R.id.et_re_pwd, "secret3");
        click(R.id.btn_register);
        assertTrue(shows("两次密码输入不一致"));

        TextView protocol = register.findViewById(R.id.tv_protocol);
        ((Spanned) protocol.getText()).getSpans(0, protocol.length(), ClickableSpan.class)[0].onClick(protocol);
        run(50);
        assertTrue(current() instanceof LicenseActivity);
        click(R.id.license_back);
        // Backing out of the licence screen returns to the same registration screen.
        assertTrue(current() == register);

        type(R.id.et_re_pwd, "secret2");
        click(R.id.btn_register);
        assertTrue(until(() -> current() instanceof LoginActivity));
        type(R.id.et_phone, "13800070002");
        type(R.id.et_pwd, "secret2");
        click(R.id.btn_login);
        // Logging in finishes every screen of the flow, leaving none current.
        assertTrue(until(() -> current() == null));
        assertEquals("乙", users().getNickname());
    }

    @Test
    public void forgottenPasswordIsResetBySmsCode() throws Exception {
        signUp("13800070003", "丙", "old");
        start(LoginActivity.class);
        click(R.id.tv_forget_pwd);
        type(R.id.et_phone, "13800070003");
        click(R.id.btn_seconds);
        assertTrue(shows("已发送验证码，请检查短信"));
        type(R.id.et_verify_code, smsCode("13800070003"));
        type(R.id.et_pwd, "new");
        type(R.id.et_re_pwd, "new");
        click(R.id.btn_rest_pwd);
        assertTrue(until(() -> current() instanceof LoginActivity));
        assertTrue(shows("重置密码成功"));
        // The login screen opens with the reset phone number already filled in.
        assertEquals("13800070003", ((EditText) current().findViewById(R.id.et_phone)).getText().toString());

        type(R.id.et_pwd, "old");
        click(R.id.btn_login);
        // The old password is now refused.
        assertTrue(until(() -> current().findViewById(R.id.tv_pwd_error).isShown()));
        type(R.id.et_pwd, "new");
        click(R.id.btn_login);
        assertTrue(until(() -> current() == null));
    }

    @Test
    public void passwordChangedFromSettings() throws Exception {
        signUp("13800070004", "丁", "old");
        start(SettingActivity.class);
        click(R.id.rlay_pwd);
        click(R.id.tv_done);
        // With every field empty, the incomplete-form check comes first.
        assertTrue(shows("信息填写不完整"));
        type(R.id.et_old_pwd, "bad");
        type(R.id.et_new_pwd, "new");
        type(R.id.et_renew_pwd, "neu");
        click(R.id.tv_done);
        assertTrue(shows("两次密码输入不一致"));
        type(R.id.et_renew_pwd, "new");
        click(R.id.tv_done);
        // The old password is checked only after the new ones match.
        assertTrue(shows("修改失败：原密码错误"));

        type(R.id.et_old_pwd, "old");
        click(R.id.tv_done);
        assertTrue(until(() -> current() instanceof SettingActivity));
        assertTrue(shows("密码修改成功"));
        start(LoginActivity.class);
        type(R.id.et_phone, "13800070004");
        type(R.id.et_pwd, "new");
        // The keyboard's labelled action key in the password field logs in.
        EditText pwd = current().findViewById(R.id.et_pwd);
        pwd.onEditorAction(pwd.getImeActionId());
        // Login was started over settings, so a successful login returns there.
        assertTrue(until(() -> current() instanceof SettingActivity));
    }

    @Test
    public void weChatSignInWithAndWithoutIdentity() throws Exception {
        start(LoginOrRegisterActivity.class);
        // The finally clears mia.wechat even when an assertion fails, so later tests run without
        // it.
        try {
            click(R.id.btn_login_weixin);
            run(500);
            // Without mia.wechat the WeChat button leaves the screen open and no one logged in.
            assertTrue(current() instanceof LoginOrRegisterActivity);
            assertFalse(users().isLogin());

            System.setProperty("mia.wechat", "i7-openid,微信戊,1,,i7-unionid,i7-token");
            click(R.id.btn_login_weixin);
            assertTrue(until(() -> current() == null));
            assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
            // The nickname comes from the mia.wechat value.
            assertEquals("微信戊", users().getNickname());
            assertTrue(users().isLogin());
        } finally {
            System.clearProperty("mia.wechat");
        }
    }

    @Test
    public void logoutFromSettingsContinuesAsGuestOnProfileTab() throws Exception {
        signUp("13800070005", "己", "secret5");
        start(SettingActivity.class);
        click(R.id.rlay_logout);
        assertTrue(until(() -> current() instanceof LoginOrRegisterActivity));
        assertTrue(shows("退出登录成功"));
        assertFalse(users().isLogin());
        // After logout the user kept in Hawk has id 0.
        assertEquals(0, Hawk.<UserManager.User>get("hawk_user_info").userId);
        assertTrue(until(() -> users().isLoginAsGuest()));
        click(R.id.llay_back);
        // Going back from the login choice lands on the main screen with its profile fragment
        // visible.
        assertTrue(((MainActivity) current()).getSupportFragmentManager().findFragmentByTag("profile").isVisible());
    }
}
