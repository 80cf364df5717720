/*
 * A static screen that inflates its layout and closes from its back control, tracked as the
 * current activity through MiaActivity.
 */
package com.solnevia.android.ui.settings;

import android.os.Bundle;
import android.view.View;

import com.solnevia.android.R;
import com.solnevia.android.ui.MiaActivity;

/**
 * Shows the user agreement and privacy terms, opened from the registration screen.
 */
public class LicenseActivity extends MiaActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_license);
    findViewById(R.id.license_back).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Returns to whichever screen started it.
        finish();
      }
    });
  }
}
