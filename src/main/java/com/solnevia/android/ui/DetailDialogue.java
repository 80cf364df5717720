/*
 * A full-width action sheet anchored to the bottom of the screen offers delete, report and cancel.
 * Delete and report each dismiss the dialog and send the caller's Handler a message whose arg1
 * says which was chosen: 0 for delete, 1 for report. Cancel only dismisses. With hideDeleteButton
 * true, the delete button and its divider are taken out of the layout.
 */
package com.solnevia.android.ui;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.solnevia.android.R;

public class DetailDialogue extends Dialog{

	/**
	 * Both choices put this value in Message.what, so the receiving Handler tells them apart only
	 * by arg1.
	 */
	private static final int CHOOSE_OPER_OK = 43;

	private Handler mHandler;
	private Activity activity;
	private boolean hideDeleteButton = false;
	
	public DetailDialogue(Activity activity, Handler handler, boolean hideDeleteButton) {
		super(activity, R.style.mythemedialog);
		mHandler = handler;
		this.activity = activity;
		this.hideDeleteButton = hideDeleteButton;
	}
	
	/**
	 * Fills the screen width, sizes the height to the content and anchors the window to the
	 * bottom; onCreate calls it right after setContentView.
	 */
	private void init(){
		Window window = getWindow();  
        window.setGravity(Gravity.BOTTOM);
        WindowManager.LayoutParams lp = window.getAttributes();  
        window.setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);  
        // Under BOTTOM gravity, y is the offset up from the bottom edge, in pixels.
        lp.y = 8;
        window.setAttributes(lp);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.detail_menu_dialogue);
		
		init();
       
        Button deleteButton = (Button) findViewById(R.id.btn_del_card);
        View splitLine = findViewById(R.id.vline);
        Button reportButton = (Button) findViewById(R.id.btn_report);
        Button cancelButton = (Button) findViewById(R.id.btcancle);
        
        deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				// mHandler is not checked here, so it must be non-null by the time either button
				// is clicked.
				Message msg = new Message();
				msg.what = CHOOSE_OPER_OK;
				msg.arg1 = 0;
				mHandler.sendMessage(msg);
			}
		});
        
        reportButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				Message msg = new Message();
				msg.what = CHOOSE_OPER_OK;
				msg.arg1 = 1;
				mHandler.sendMessage(msg);
			}
		});
        
        cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
        // GONE rather than INVISIBLE, so the hidden button and line take up no space in the sheet.
        if (hideDeleteButton) {
        	deleteButton.setVisibility(View.GONE);
        	splitLine.setVisibility(View.GONE);
        }
	}

}
