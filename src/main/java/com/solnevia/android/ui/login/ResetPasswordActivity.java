/*
 * Changes the password by supplying the old one. The done button trims all three inputs and
 * rejects the attempt with a tip if any is empty or the two new entries differ. Otherwise it hides
 * the keyboard and sends the old and new passwords to the server. Success finishes with RESULT_OK
 * and no data, failure shows the server's message behind a failure label, and the back button
 * finishes with RESULT_CANCELED.
 */
package com.solnevia.android.ui.login;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.solnevia.android.R;
import com.solnevia.android.configs.Constants;
import com.solnevia.android.serverapi.RequestApi;
import com.solnevia.android.ui.MiaActivity;
import com.solnevia.android.util.LocalDisplay;
import com.solnevia.android.util.MyUtils;

public class ResetPasswordActivity extends MiaActivity implements View.OnClickListener {

    private EditText mEtOldPwd;
    private EditText mEtNewPwd;
    private EditText mEtRenewPwd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_pwd);
        initView();
    }

    private void initView() {
        findViewById(R.id.llay_back).setOnClickListener(this);
        findViewById(R.id.tv_done).setOnClickListener(this);

        mEtOldPwd = (EditText) findViewById(R.id.et_old_pwd);
        mEtNewPwd = (EditText) findViewById(R.id.et_new_pwd);
        mEtRenewPwd = (EditText) findViewById(R.id.et_renew_pwd);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.llay_back:
                hideKeyboard();
                setResult(RESULT_CANCELED);
                finish();
                break;

            case R.id.tv_done:
                // Trimming drops surrounding spaces from both the checks and what is sent, e.g. "
                // abc " is sent as "abc".
                String oldPwd = mEtOldPwd.getText().toString().trim();
                String newPwd = mEtNewPwd.getText().toString().trim();
                String checkNewPwd = mEtRenewPwd.getText().toString().trim();

                // Checked before the match test, so an empty form reports incomplete input rather
                // than a mismatch.
                if (!(oldPwd.length() > 0 && newPwd.length() > 0 && checkNewPwd.length() > 0)) {
                    showTip("信息填写不完整");
                    return;
                }

                if(!newPwd.equals(checkNewPwd)) {
                    showTip("两次密码输入不一致");
                    return;
                }

                // Hidden before the request, so the keyboard is gone whether the screen then
                // finishes or stays open to show an error.
                hideKeyboard();

                RequestApi.changePasswordByOld(oldPwd, newPwd, new RequestApi.ResponseListener() {
                    @Override
                    public void onSuccess(String response) {
                        // Both callbacks move to the UI thread before calling setResult, finish or
                        // showTip.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                setResult(RESULT_OK, null);
                                finish();
                            }
                        });
                    }

                    @Override
                    public void onFailed(int errCode, final String errMsg) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Puts a change-failed label in front of the server's message.
                                showTip("修改失败：" + errMsg);
                            }
                        });
                    }
                });
                break;
        }
    }

    /**
     * Same snackbar style as registration, attached inside reset_head_layout.
     */
    private void showTip(String tip) {
        MyUtils.showSnackBar(this, tip, getResources().getString(R.string.snack_before_color),
                getResources().getString(R.string.snack_after_color),
                0, LocalDisplay.dp2px(Constants.SNACK_HEIGHT),
                (ViewGroup) findViewById(R.id.reset_head_layout));
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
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
     * Uses the confirm field's window token; any view in this window identifies the same window.
     */
    private void hideKeyboard() {
        InputMethodManager inputMethodManager = ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE));
        inputMethodManager.hideSoftInputFromWindow(mEtRenewPwd.getWindowToken(), 0);

    }
}
