/*
 * Builds a single-choice list in code and reports the choice through the caller's Handler rather
 * than a return value, so the result arrives on that handler's thread.
 */
package com.solnevia.android.widget.choosesex;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.solnevia.android.R;
import com.solnevia.android.util.LocalDisplay;

/**
 * Lists the check_array items with the current one checked. A pick sends what 33 with arg1 = the
 * item's index to the handler and closes the dialog.
 */
public class ChooseSexDialog extends Dialog {

    private static final int CHOOSE_SEX_OK = 33;

    public ChooseSexDialog(Activity activity, final Handler handler, int current) {
        super(activity);
        // Must come before setContentView, or the window rejects the feature.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        RadioGroup group = new RadioGroup(getContext());
        // Relies on LocalDisplay.init having run; before that, 16 dp is 16 px.
        int padding = LocalDisplay.dp2px(16);
        group.setPadding(padding, padding, padding, padding);
        String[] items = activity.getResources().getStringArray(R.array.check_array);
        for (int i = 0; i < items.length; i++) {
            final int index = i;
            RadioButton button = new RadioButton(getContext());
            button.setText(items[i]);
            // A current value outside the array leaves no button checked.
            button.setChecked(i == current);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The message targets handler itself, and arg2 is always 0.
                    handler.obtainMessage(CHOOSE_SEX_OK, index, 0).sendToTarget();
                    dismiss();
                }
            });
            group.addView(button);
        }
        setContentView(group);
    }
}
