/*
 * Collects feedback text and optional contact details and sends them when the user taps send. If
 * the trimmed feedback is blank, it shows a snack bar warning and stays open. Otherwise it sends
 * the feedback with "android" and the device's Android release string, hides the keyboard and
 * closes. The back button closes without sending.
 */
package com.solnevia.android.ui.settings;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.solnevia.android.R;
import com.solnevia.android.configs.Constants;
import com.solnevia.android.serverapi.RequestApi;
import com.solnevia.android.ui.MiaActivity;
import com.solnevia.android.util.LocalDisplay;
import com.solnevia.android.util.MyUtils;

public class FeedbackActivity extends MiaActivity {

  private ImageButton backButton;
  private TextView sendButton;
  private EditText feedbackEdittext;
  private EditText contactEdittext;

  private View progressBarLayout;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_feedback);

    feedbackEdittext = (EditText) findViewById(R.id.feedback_edittext);
    contactEdittext = (EditText) findViewById(R.id.contact_edittext);
    backButton = (ImageButton) findViewById(R.id.back_button);
    sendButton = (TextView) findViewById(R.id.send_button);
    backButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        FeedbackActivity.this.finish();
      }
    });
    sendButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Trimming makes whitespace-only input count as empty.
        String feedbackContent = feedbackEdittext.getText().toString().trim();
        if (feedbackContent.equals("")) {
          // The snack bar is attached to feedback_head_bar, with an offset converted from
          // Constants.SNACK_HEIGHT dp to pixels.
          int offset = LocalDisplay.dp2px(Constants.SNACK_HEIGHT);
          MyUtils.showSnackBar(FeedbackActivity.this,
                  getResources().getString(R.string.feedback_empty),
                  getResources().getString(R.string.snack_before_color),
                  getResources().getString(R.string.snack_after_color),
                  0,
                  offset,
                  (ViewGroup)findViewById(R.id.feedback_head_bar));
        } else {
          // The contact field is optional, and an empty string is sent as is.
          String contactContent = contactEdittext.getText().toString().trim();
          String osVersion = Build.VERSION.RELEASE.trim();
          // The activity finishes right after this call, without waiting for any reply.
          RequestApi.feedback(feedbackContent, contactContent, "android", osVersion, null);
          // 收起Softkeyboard
          hideSoftInputKeyboard();
          // The keyboard is hidden first, because hiding it needs the focused view's window token.
          FeedbackActivity.this.finish();
        }
      }
    });
    progressBarLayout = findViewById(R.id.loading_layout);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
  }

  private void hideSoftInputKeyboard() {
    // With no focused view there is no keyboard to hide, so nothing is done.
    View view = getCurrentFocus();
    if (view != null) {
      InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
      imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
  }
}
