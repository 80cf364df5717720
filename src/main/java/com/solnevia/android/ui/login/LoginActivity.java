/*
 * Signs a user in with a phone number and password. Before the password is sent, it is hashed with
 * AndroidMD5 and lower-cased, and a successful login finishes the screen with RESULT_OK. Login
 * runs either from the login button or from the keyboard's done action on the password field. The
 * forgotten-password screen is started for a result; when it reports success with a phone number,
 * that number is prefilled and focus moves to the password field. An inline password error label
 * appears after an errCode 3 failure and hides again once the password field is emptied.
 */
package com.solnevia.android.ui.login;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.solnevia.android.R;
import com.solnevia.android.configs.Constants;
import com.solnevia.android.serverapi.RequestApi;
import com.solnevia.android.ui.MiaActivity;
import com.solnevia.android.util.AndroidMD5;
import com.solnevia.android.util.LocalDisplay;
import com.solnevia.android.util.MyUtils;

public class LoginActivity extends MiaActivity implements View.OnClickListener, TextWatcher{


    /**
     * Request code that marks results coming back from ForgetPasswordActivity.
     */
    private static final int REQUEST_FORGET_PASSWORD = 1;
    private EditText mEtPhone;
    private EditText mEtPwd;
    private TextView mTvForgetPwd;
    private Button mBtnLogin;
    private TextView mTvPwdError;

    /**
     * The last phone and hashed password sent by login(), set only after both fields pass the
     * empty checks.
     */
    private String mPhoneNum = "";
    private String mPwd = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        initView();
    }



    private void initView(){
        findViewById(R.id.llay_back).setOnClickListener(this);
        mTvForgetPwd = (TextView)findViewById(R.id.tv_forget_pwd);
        mTvForgetPwd.setOnClickListener(this);
        mBtnLogin = (Button)findViewById(R.id.btn_login);
        mBtnLogin.setOnClickListener(this);
        mEtPhone = (EditText)findViewById(R.id.et_phone);
        mEtPwd = (EditText)findViewById(R.id.et_pwd);
        mEtPwd.addTextChangedListener(this);
        mTvPwdError = (TextView)findViewById(R.id.tv_pwd_error);
        // INVISIBLE keeps the label's space in the layout, so showing it later does not shift the
        // form.
        mTvPwdError.setVisibility(View.INVISIBLE);

        // Labels the keyboard's action key and sends IME_ACTION_DONE down the same path as the
        // login button.
        mEtPwd.setImeActionLabel("登录", EditorInfo.IME_ACTION_DONE);
        mEtPwd.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if(actionId == EditorInfo.IME_ACTION_DONE){
                    hideKeyboard();
                    login();
                    // Returning true consumes the action, so the keyboard's default handling does
                    // not also run.
                    return true;
                }
                return false;
            }
        });
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        // Forces the soft keyboard up when the screen opens.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,InputMethodManager.HIDE_IMPLICIT_ONLY);

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.llay_back:
                hideKeyboard();
                this.setResult(RESULT_CANCELED);
                this.finish();
                break;
            case R.id.tv_forget_pwd:
                // Started for a result so that onActivityResult can prefill the phone after a
                // successful reset.
                startActivityForResult(new Intent().setClass(LoginActivity.this,ForgetPasswordActivity.class),
                        REQUEST_FORGET_PASSWORD);
                break;
            case R.id.btn_login:
                hideKeyboard();
                login();
                break;
        }
    }

    private void hideKeyboard(){
        InputMethodManager manager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.hideSoftInputFromWindow(mEtPhone.getWindowToken(),0);
    }

    public  void login() {

                String phone = mEtPhone.getText().toString().trim();
                String pwd = mEtPwd.getText().toString().trim();
                // Checks run after trimming, so a field holding only spaces counts as empty. The
                // phone is checked first, so only one tip shows at a time.
                if (phone.isEmpty()) {
                    showSnackTip("手机号不能为空");
                } else if (pwd.isEmpty()) {
                    showSnackTip("密码不能为空");
                } else {
                    mPhoneNum = phone;
                    // The server receives the lower-cased AndroidMD5 digest of the trimmed
                    // password rather than the typed text.
                    mPwd = AndroidMD5.MD5(pwd).toLowerCase();
                    hideKeyboard();
                    RequestApi.login(phone, mPwd, new RequestApi.ResponseListener() {
                        @Override
                        public void onSuccess(String user) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // RESULT_OK tells the caller that the user is signed in;
                                    // LoginOrRegisterActivity finishes itself when it gets it.
                                    setResult(RESULT_OK);
                                    hideKeyboard();
                                    finish();
                                }
                            });
                        }

                        @Override
                        public void onFailed(final int errCode, final String errStr) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Code 3 also reveals the inline password error, which
                                    // afterTextChanged hides once the password is cleared. Every
                                    // other code only shows the server's message.
                                    if(errCode==3){
                                        mTvPwdError.setVisibility(View.VISIBLE);
                                        showSnackTip(errStr);
                                    }else if(errCode==2){
                                        showSnackTip(errStr);
                                    }else {
                                        showSnackTip(errStr);
                                    }
                                }
                            });
                        }
                    });
                }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void showSnackTip(String text){
        // Unlike the other screens, the second colour is fixed to "#00000000", an ARGB value whose
        // zero alpha makes it fully transparent.
        MyUtils.showSnackBar(this,text,
                getResources().getString(R.string.snack_before_color),"#00000000",0, LocalDisplay.dp2px(Constants.SNACK_HEIGHT),(ViewGroup)findViewById(R.id.login_head_layout));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if(intent!=null) {
            mEtPhone.setText(intent.getStringExtra("phone"));
            mEtPwd.requestFocus();
        }
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

    }

    @Override
    public void afterTextChanged(Editable editable) {
        // Only the password field has this watcher, so an empty editable means the password was
        // cleared and the error label can go.
        if(editable.toString().length()==0){
            mTvPwdError.setVisibility(View.INVISIBLE);
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode){
            case REQUEST_FORGET_PASSWORD:
                // A cancelled reset returns RESULT_CANCELED and leaves the form as it was.
                if(resultCode==RESULT_OK){
                    showSnackTip("重置密码成功");
                    if(data!=null) {
                        if(data.hasExtra("phone")){
                            String phone = data.getStringExtra("phone");
                            mEtPhone.setText(phone);
                            // The focusable flags are set before requestFocus, which has no effect
                            // on a view that cannot take focus.
                            mEtPwd.setFocusable(true);
                            mEtPwd.setFocusableInTouchMode(true);
                            mEtPwd.requestFocus();
                            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                            // Toggles the keyboard so the user can type the new password right
                            // away.
                            imm.toggleSoftInput(0,InputMethodManager.HIDE_NOT_ALWAYS);
                        }
                    }
                }
                break;
        }
    }
}
