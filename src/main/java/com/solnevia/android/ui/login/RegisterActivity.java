/*
 * Lets a user sign up with a phone number, an SMS verification code, a nickname and a password
 * typed twice. Each of the five inputs feeds afterTextChanged, which enables the register button
 * only while all of them are non-empty. The send-code button checks the phone number, asks the
 * server to send a code and starts a 60-second countdown that keeps that button disabled. The
 * register button checks that both password entries match, then submits every field; on success it
 * finishes with RESULT_OK, and server callbacks are moved to the UI thread before they touch
 * views.
 */
package com.solnevia.android.ui.login;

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
import com.solnevia.android.ui.settings.LicenseActivity;
import com.solnevia.android.util.Common;
import com.solnevia.android.util.LocalDisplay;
import com.solnevia.android.util.MyUtils;
import com.solnevia.android.widget.ClickableTextView;
import com.solnevia.android.widget.NoUnderlineClickableSpan;

import java.util.LinkedList;
import java.util.List;

public class RegisterActivity extends MiaActivity implements View.OnClickListener, TextWatcher {

    /**
     * Request code used when opening the license screen; onActivityResult only forwards to super,
     * so the returned result is not acted on here.
     */
    private static final int REQUEST_LICENSE = 1;

    /**
     * Copies of the phone and password, taken once the register button passes the password check;
     * the request itself rereads the fields rather than using these.
     */
    private String mPhoneNum = "";
    private String mPwd = "";

    private EditText mEtPhone;
    private EditText mEtVCode;
    private EditText mEtNickName;
    private EditText mEtPwd;
    private EditText mEtRePwd;

    /**
     * 确认
     */
    private Button mBtnRegister;
    /**
     * 发送验证码
     */
    private Button mBtnSeconds;
    /**
     * Countdown for the send-code button; a new timer replaces it on each accepted send, and
     * onDestroy cancels it so its callbacks stop touching views after the screen is gone.
     */
    private CountDownTimer Count;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        initView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Null until the first send passes the phone check, hence the guard.
        if (Count != null) {
            Count.cancel();
        }
    }

    /**
     * Binds the views, routes clicks to onClick and text changes of all five inputs to
     * afterTextChanged, builds the agreement sentence, then forces the soft keyboard open.
     */
    private void initView() {
        findViewById(R.id.llay_back).setOnClickListener(this);

        mBtnRegister = (Button) findViewById(R.id.btn_register);
        mBtnRegister.setOnClickListener(this);

        mBtnSeconds = (Button) findViewById(R.id.btn_seconds);
        mBtnSeconds.setOnClickListener(this);

        mEtPhone = (EditText) findViewById(R.id.et_phone);
        mEtPhone.addTextChangedListener(this);

        mEtVCode = (EditText) findViewById(R.id.et_verify_code);
        mEtVCode.addTextChangedListener(this);

        mEtNickName = (EditText) findViewById(R.id.et_nick_name);
        mEtNickName.addTextChangedListener(this);

        mEtPwd = (EditText) findViewById(R.id.et_pwd);
        mEtPwd.addTextChangedListener(this);

        mEtRePwd = (EditText) findViewById(R.id.et_re_pwd);
        mEtRePwd.addTextChangedListener(this);

        showLicense();

        // SHOW_FORCED opens the keyboard as the screen appears, without waiting for a field to be
        // tapped.
        InputMethodManager inputMethodManager = ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE));
        inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    /**
     * Renders the agreement sentence with its quoted title as a colored link; tapping the link
     * opens LicenseActivity for a result under REQUEST_LICENSE.
     */
    private void showLicense() {
        String textStr = "2.注册代表你已阅读并同意《Mia用户协议和私密条款》。";
        List<ClickableTextView.ClickableWord> wordsList = new LinkedList<>();
        NoUnderlineClickableSpan mPhoneSpan = new NoUnderlineClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent toLicense = new Intent(RegisterActivity.this, LicenseActivity.class);
                startActivityForResult(toLicense, REQUEST_LICENSE);
            }
        };
        mPhoneSpan.setColor(getResources().getColor(R.color.color_206fff));
        // The clickable word is the same title that appears inside textStr.
        ClickableTextView.ClickableWord protocolWord = new ClickableTextView.ClickableWord("Mia用户协议和私密条款", mPhoneSpan);
        wordsList.add(protocolWord);
        ClickableTextView tvProtocol = (ClickableTextView) findViewById(R.id.tv_protocol);
        tvProtocol.setTextWithClickableWords(textStr, wordsList);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.llay_back:
                hideKeyboard();
                setResult(RESULT_CANCELED);
                finish();
                break;
            case R.id.btn_seconds:
                // Trimmed before checking and sending, so surrounding spaces do not fail the
                // mobile-number check.
                String mPhoneCheck = mEtPhone.getText().toString().trim();
                if (!Common.isValidMobileNumber(mPhoneCheck)) {
                    showTip("手机号码不正确");
                    return;
                }

                // The request is only issued here; its outcome is shown as a tip and has no effect
                // on the countdown below.
                RequestApi.authForRegister(mPhoneCheck, new RequestApi.ResponseListener() {
                    @Override
                    public void onSuccess(String response) {
                        // runOnUiThread lets the listener be called on any thread while the tip is
                        // still shown on the main thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showTip("已发送验证码，请检查短信");
                            }
                        });
                    }

                    @Override
                    public void onFailed(int errCode, final String errMsg) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showTip(errMsg);
                            }
                        });
                    }
                });

                // 60000 ms in all, with a tick every 1000 ms; it starts right after the request is
                // issued, whatever the request's outcome.
                Count = new CountDownTimer(60000, 1000) {

                    @Override
                    public void onTick(long millisUntilFinished) {
                        // Integer division truncates, e.g. 59400 ms left gives 59 and the label
                        // "59s".
                        int seconds = (int) (millisUntilFinished / 1000);
                        mBtnSeconds.setText(seconds + "s 重新获取");
                        // Disabling on every tick keeps a second send blocked until onFinish
                        // enables the button again.
                        mBtnSeconds.setEnabled(false);
                    }

                    @Override
                    public void onFinish() {
                        mBtnSeconds.setText(getResources().getString(
                                R.string.get_verify_code));
                        mBtnSeconds.setEnabled(true);
                    }
                };
                Count.start();
                break;
            case R.id.btn_register:
                // Compared untrimmed. The other fields are not checked again here because
                // afterTextChanged only enables this button while all five are non-empty.
                boolean isPwdSame = mEtPwd.getText().toString().equals(mEtRePwd.getText().toString());
                if (!isPwdSame) {
                    showTip("两次密码输入不一致");
                    return;
                }

                mPhoneNum = mEtPhone.getText().toString();
                mPwd = mEtPwd.getText().toString();

                // All four values are read straight from the fields at click time.
                RequestApi.register(mEtPhone.getText().toString(),
                        mEtVCode.getText().toString(),
                        mEtNickName.getText().toString(),
                        mEtPwd.getText().toString(),
                        new RequestApi.ResponseListener() {
                            @Override
                            public void onSuccess(String response) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // RESULT_OK lets the caller tell a completed sign-up apart
                                        // from the back button's RESULT_CANCELED.
                                        setResult(RESULT_OK);
                                        finish();
                                    }
                                });
                            }

                            @Override
                            public void onFailed(int errCode, final String errMsg) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTip(errMsg);
                                    }
                                });
                            }

                        });
                break;
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    /**
     * Every input registered this activity as its watcher, so this runs after any of them changes.
     * It checks all five fields rather than only the edited one, so clearing any single field
     * disables the button and switches it to the grey style. Text made only of spaces counts as
     * non-empty.
     */
    @Override
    public void afterTextChanged(Editable s) {
        if (mEtPhone.getText().length() != 0 && mEtVCode.getText().length() != 0
                && mEtNickName.getText().length() != 0 && mEtPwd.getText().length() != 0
                && mEtRePwd.getText().length() != 0) {
            mBtnRegister.setEnabled(true);
            mBtnRegister.setBackgroundResource(R.drawable.register_enable);
            mBtnRegister.setTextColor(getResources().getColor(R.color.white));
        } else {
            mBtnRegister.setEnabled(false);
            mBtnRegister.setBackgroundResource(R.drawable.register_disable);
            mBtnRegister.setTextColor(getResources().getColor(R.color.color_808080));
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

    /**
     * Any view's window token identifies this window; the phone field's token is used.
     */
    private void hideKeyboard() {
        InputMethodManager inputMethodManager = ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE));
        inputMethodManager.hideSoftInputFromWindow(mEtPhone.getWindowToken(), 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Shows the message as a snackbar inside register_head_layout, using the configured colors and
     * a height converted from dp to pixels.
     */
    private void showTip(String tip) {
        MyUtils.showSnackBar(this, tip, getResources().getString(R.string.snack_before_color),
                getResources().getString(R.string.snack_after_color),
                0, LocalDisplay.dp2px(Constants.SNACK_HEIGHT),
                (ViewGroup) findViewById(R.id.register_head_layout));
    }
}
