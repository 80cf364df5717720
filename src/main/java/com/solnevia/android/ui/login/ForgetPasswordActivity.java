/*
 * Lets a user reset a forgotten password with a verification code. The code button checks the
 * phone number, asks the server to send a code and starts a 60-second countdown that keeps the
 * button disabled. The reset button sends the phone, code and new password to the server. All four
 * inputs share one TextWatcher, so any edit re-checks every field and enables the reset button
 * only while none is empty. Server callbacks post back to the UI thread before touching views. A
 * successful reset returns RESULT_OK with the phone as the "phone" extra, and going back returns
 * RESULT_CANCELED.
 */
package com.solnevia.android.ui.login;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.solnevia.android.R;
import com.solnevia.android.configs.Constants;
import com.solnevia.android.serverapi.RequestApi;
import com.solnevia.android.ui.MiaActivity;
import com.solnevia.android.util.Common;
import com.solnevia.android.util.LocalDisplay;
import com.solnevia.android.util.MyUtils;

public class ForgetPasswordActivity extends MiaActivity implements View.OnClickListener, TextWatcher{

    private EditText mEtPhone;
    private EditText mEtVCode;
    private EditText mEtPwd;
    private EditText mEtRePwd;
    private Button mBtnResetPwd;
    private Button mBtnSeconds;
    /**
     * Countdown for the resend button, kept as a field so onDestroy can cancel it and stop ticks
     * from updating a finished activity's views.
     */
    private CountDownTimer timer;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget_pwd);
        initView();
    }

    private void initView(){
        findViewById(R.id.llay_back).setOnClickListener(this);
        mBtnSeconds = (Button)findViewById(R.id.btn_seconds);
        mBtnSeconds.setOnClickListener(this);
        mBtnResetPwd = (Button)findViewById(R.id.btn_rest_pwd);
        mBtnResetPwd.setOnClickListener(this);
        mEtPhone = (EditText)findViewById(R.id.et_phone);
        // The activity itself is the watcher for every field; afterTextChanged reads all four
        // fields rather than the edited one, so one listener serves them all.
        mEtPhone.addTextChangedListener(this);
        mEtVCode = (EditText)findViewById(R.id.et_verify_code);
        mEtVCode.addTextChangedListener(this);
        mEtPwd = (EditText)findViewById(R.id.et_pwd);
        mEtPwd.addTextChangedListener(this);
        mEtRePwd = (EditText)findViewById(R.id.et_re_pwd);
        mEtRePwd.addTextChangedListener(this);

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.llay_back:
                hideKeyboard();
                // A cancelled result tells the starting activity that no reset took place.
                this.setResult(RESULT_CANCELED);
                this.finish();
                break;
            case R.id.btn_seconds:
                String phone = mEtPhone.getText().toString().trim();
                // An invalid number stops here, so neither the request nor the countdown starts.
                if(!Common.isValidMobileNumber(phone)){
                    showTip("手机号码不正确");
                    return;
                }
                RequestApi.authForChangePassword(phone, new RequestApi.ResponseListener() {
                    @Override
                    public void onSuccess(String user) {
                        // Posts to the UI thread before showing the tip, since views may only be
                        // touched there.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                showTip("已发送验证码，请检查短信");
                            }
                        });

                    }

                    @Override
                    public void onFailed(int errCode, final String errStr) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showTip(errStr);
                            }
                        });
                    }
                });
                // Starts as soon as the request is sent, not when it succeeds: 60000 ms in 1000 ms
                // steps. For example, 42500 ms left gives 42500 / 1000 = 42, shown as "42s".
                timer = new CountDownTimer(60000, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        int times = (int) (millisUntilFinished / 1000);
                        mBtnSeconds.setText(times + "s 重新获取");
                        // Disabling on every tick, including the one CountDownTimer fires at
                        // start, blocks a second request until onFinish re-enables the button.
                        mBtnSeconds.setEnabled(false);

                    }

                    @Override
                    public void onFinish() {
                        mBtnSeconds.setText(getResources().getString(R.string.get_verify_code));
                        mBtnSeconds.setEnabled(true);
                    }
                };
                timer.start();

                break;
            case R.id.btn_rest_pwd:
                String pwd = mEtPwd.getText().toString().trim();
                String rePwd = mEtRePwd.getText().toString().trim();
                String code = mEtVCode.getText().toString().trim();
                // Reassigns the local declared in the btn_seconds case, because all cases of a
                // switch share one scope.
                phone = mEtPhone.getText().toString().trim();
                // Both values are trimmed first, so "abc " and "abc" count as a match. Only the
                // match is checked here, and the phone and code are sent as typed.
                if(!pwd.equals(rePwd)){
                    showTip("两次密码输入不一致");
                    return;
                }
                hideKeyboard();
                RequestApi.changePasswordByCode(phone, code, pwd, new RequestApi.ResponseListener() {
                    @Override
                    public void onSuccess(String user) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Intent intent = new Intent();
                                // Reads the phone field again at success time and hands it back as
                                // the "phone" extra, which LoginActivity uses to prefill its form.
                                intent.putExtra("phone",mEtPhone.getText().toString().trim());
                                setResult(RESULT_OK,intent);
                                finish();
                            }
                        });

                    }

                    @Override
                    public void onFailed(int errCode, final String errStr) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showTip(errStr);
                            }
                        });
                    }
                });
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Null when the code button was never pressed.
        if (timer != null) {
            timer.cancel();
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
        // Runs after an edit in any of the four fields. The reset button is enabled and styled as
        // active only when every field has at least one character, and is otherwise greyed out.
        if(mEtPhone.getText().length()==0||mEtVCode.getText().length()==0||mEtPwd.getText().length()==0
           ||mEtRePwd.getText().length()==0){
            mBtnResetPwd.setEnabled(false);
            mBtnResetPwd.setBackgroundResource(R.drawable.register_disable);
            mBtnResetPwd.setTextColor(getResources().getColor(R.color.color_808080));
        }else{
            mBtnResetPwd.setEnabled(true);
            mBtnResetPwd.setBackgroundResource(R.drawable.register_enable);
            mBtnResetPwd.setTextColor(getResources().getColor(R.color.white));
        }

    }

    /**
     * With FLAG_ACTIVITY_CLEAR_TOP, a login screen already in the task is brought forward and the
     * activities above it, this one included, are closed. The typed phone goes along as the
     * "phone" extra.
     */
    private void go2LoginActivity(){
        Intent loginAct = new Intent(ForgetPasswordActivity.this,LoginActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtra("phone",mEtPhone.getText().toString());
        startActivity(loginAct);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Shows a snackbar inside the header layout with the app's two snack colours and a height
     * converted from dp to pixels.
     */
    private void showTip(String errStr){
        MyUtils.showSnackBar(this,errStr,
                getResources().getString(R.string.snack_before_color),
                getResources().getString(R.string.snack_after_color),0, LocalDisplay.dp2px(Constants.SNACK_HEIGHT),(ViewGroup)findViewById(R.id.forget_head_layout));
    }

    private void hideKeyboard(){
        InputMethodManager manager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        // Any view in this window supplies a usable token for hiding the keyboard.
        manager.hideSoftInputFromWindow(mEtRePwd.getWindowToken(),0);
    }
}
