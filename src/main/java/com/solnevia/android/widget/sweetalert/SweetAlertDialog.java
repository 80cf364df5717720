/*
 * Builds its layout in code once, in the constructor, so every setter can be called before or
 * after show and returns the dialog for chaining. The buttons do not close the dialog: each only
 * calls its listener, which decides whether to dismiss. Sizes come from LocalDisplay and so depend
 * on its init.
 */
package com.solnevia.android.widget.sweetalert;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solnevia.android.util.LocalDisplay;

/**
 * A confirm/cancel alert: title, content and two buttons, each calling its listener. The cancel
 * button is hidden until showCancelButton(true).
 */
public class SweetAlertDialog extends Dialog {

    public interface OnSweetClickListener {
        void onClick(SweetAlertDialog sweetAlertDialog);
    }

    private final TextView mTitle;
    private final TextView mContent;
    private final Button mCancel;
    private final Button mConfirm;
    private OnSweetClickListener mCancelListener;
    private OnSweetClickListener mConfirmListener;

    public SweetAlertDialog(Context context) {
        super(context);
        // Must precede setContentView, which comes at the end of the constructor.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The views take the dialog's theme, so their text shows on its panel.
        context = getContext();
        int padding = LocalDisplay.dp2px(16);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        // Half padding at the bottom: at density 2.625, 16 dp gives 42 px on three sides and 21 px
        // below.
        root.setPadding(padding, padding, padding, padding / 2);
        mTitle = new TextView(context);
        // setTextSize(float) takes sp, so the text follows the user's font scale.
        mTitle.setTextSize(18);
        mTitle.setTypeface(Typeface.DEFAULT_BOLD);
        mContent = new TextView(context);
        mContent.setTextSize(15);
        mContent.setPadding(0, padding / 2, 0, padding / 2);
        mCancel = new Button(context);
        // GONE rather than INVISIBLE frees its space, so the confirm button sits alone at the
        // right.
        mCancel.setVisibility(View.GONE);
        mCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No dismiss here: the listener must close the dialog itself, for example through
                // dismissWithAnimation.
                mCancelListener.onClick(SweetAlertDialog.this);
            }
        });
        mConfirm = new Button(context);
        mConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mConfirmListener.onClick(SweetAlertDialog.this);
            }
        });
        LinearLayout buttons = new LinearLayout(context);
        buttons.setGravity(Gravity.END);
        // Cancel is added first, so it sits left of confirm in the end-aligned row.
        buttons.addView(mCancel);
        buttons.addView(mConfirm);
        root.addView(mTitle);
        root.addView(mContent);
        root.addView(buttons);
        setContentView(root);
    }

    public SweetAlertDialog setTitleText(String text) {
        mTitle.setText(text);
        return this;
    }

    public SweetAlertDialog setContentText(String text) {
        mContent.setText(text);
        return this;
    }

    public SweetAlertDialog setCancelText(String text) {
        mCancel.setText(text);
        return this;
    }

    public SweetAlertDialog setConfirmText(String text) {
        mConfirm.setText(text);
        return this;
    }

    public SweetAlertDialog showCancelButton(boolean show) {
        mCancel.setVisibility(show ? View.VISIBLE : View.GONE);
        return this;
    }

    public SweetAlertDialog setCancelClickListener(OnSweetClickListener listener) {
        mCancelListener = listener;
        return this;
    }

    public SweetAlertDialog setConfirmClickListener(OnSweetClickListener listener) {
        mConfirmListener = listener;
        return this;
    }

    /**
     * Closes the dialog at once; the window's exit animation from the dialog theme plays.
     */
    public void dismissWithAnimation() {
        dismiss();
    }
}
