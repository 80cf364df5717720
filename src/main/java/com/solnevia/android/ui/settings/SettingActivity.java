/*
 * Settings screen that shows and edits the logged-in user's avatar, nickname and gender, toggles a
 * mobile-data preference, measures and clears the image and music caches, and opens password
 * reset, message center, feedback and logout. onCreate wires the views, loads the gender labels,
 * shows locally held profile values and asks the server for fresh ones, then starts a background
 * cache-size count. Nickname edits are sent when the field loses focus or on back, and gender
 * picks arrive through mHandler. An avatar change runs from TakePicDialog through onActivityResult
 * to a crop, then an upload-target request, a PUT upload, and uploadReceiver's completion, which
 * refreshes the caches and the shown head. EventBus is registered from onCreate to onDestroy and
 * the upload receiver from onResume to onPause, which bounds when their callbacks arrive.
 */
package com.solnevia.android.ui.settings;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.google.gson.Gson;
import com.solnevia.android.R;
import com.solnevia.android.app.MiaApplication;
import com.solnevia.android.bean.ResultBeans;
import com.solnevia.android.configs.AppConfigs;
import com.solnevia.android.configs.Constants;
import com.solnevia.android.event.ChangeNicknameEvent;
import com.solnevia.android.event.FeedbackEvent;
import com.solnevia.android.event.LoginChangeEvent;
import com.solnevia.android.event.ProfileEvent;
import com.solnevia.android.model.SettingHelper;
import com.solnevia.android.model.UserManager;
import com.solnevia.android.serverapi.RequestApi;
import com.solnevia.android.serverapi.RequestApi.ResponseListener;
import com.solnevia.android.ui.MainActivity;
import com.solnevia.android.ui.MiaActivity;
import com.solnevia.android.ui.login.ResetPasswordActivity;
import com.solnevia.android.util.AndroidCacheUtils;
import com.solnevia.android.util.FileUtils;
import com.solnevia.android.util.LocalDisplay;
import com.solnevia.android.util.MyUtils;
import com.solnevia.android.widget.CircleBitmapDisplayer;
import com.solnevia.android.widget.choosesex.ChooseSexDialog;
import com.solnevia.android.widget.cropimage.Crop;
import com.solnevia.android.widget.sweetalert.SweetAlertDialog;
import com.solnevia.android.widget.switchbtn.SwitchButton;
import com.solnevia.android.widget.takepicdialogue.TakePicDialog;
import com.nostra13.universalimageloader.cache.disc.impl.ext.LruDiskCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

import net.gotev.uploadservice.BinaryUploadRequest;
import net.gotev.uploadservice.UploadServiceBroadcastReceiver;

/**
 * 设置页
 * 
 */
public class SettingActivity extends MiaActivity implements OnClickListener {

	private static final String TAG = "SettingActivity";

	private View feedbackView;
	
	/**
	 * Request code for ResetPasswordActivity; when it returns RESULT_OK, onActivityResult shows
	 * the reset-success snackbar.
	 */
	private static final int RESET_PWD_CODE = 4;
	
	/**
	 * Handler message code for a gender choice; the handler reads the chosen index from arg1.
	 */
	private final static int CHOOSE_SEX_OK = 33;
	
	/**
	 * Directory passed to TakePicDialog for captured photos, built once from the external storage
	 * root when the class loads.
	 */
	public static final String IMAGE_PATH = Environment.getExternalStorageDirectory()
			.getAbsolutePath() + "/mia/test/image/";
	/**
	 * Request codes passed to TakePicDialog for gallery pick and camera capture; onActivityResult
	 * tells the two results apart by them.
	 */
	private final static int IMAGE_REQUEST_CODE = 0;
	private final static int CAMERA_REQUEST_CODE = 1;
	@SuppressWarnings("unused")
	private final static int RESIZE_REQUEST_CODE = 2;
	@SuppressWarnings("unused")
	private final static int SHOW_PIC_CODE = 3;
	
	ImageView mCIHead;
	TextView mTvSex;
	RelativeLayout mRlayPwd;
	RelativeLayout mRlaySex;
	RelativeLayout messageCenter;

	/**
	 * Gender labels indexed by mWhichSex; null until onCreate loads them after initView.
	 */
	String[] mCheckData = null;
	
	/**
	 * Source image for the crop, set either by a MSG_PHOTO_PATH message from TakePicDialog or by
	 * the gallery query; the camera branch of onActivityResult reads it without a null check.
	 */
	private String mCurrentPath;
	
	private EditText mEtName;
	/**
	 * Nickname last taken to match the server; a request is sent only when the trimmed field text
	 * differs from it.
	 */
	private String mCurrentName = "simo";
	/**
	 * Current gender index, used both to label mTvSex and as the preselected choice handed to
	 * ChooseSexDialog.
	 */
	private int mWhichSex = 0;
	
	/**
	 * The no-argument Handler binds to the looper of the thread that builds the activity, the main
	 * thread, so the cases below may touch views directly.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case TakePicDialog.MSG_PHOTO_PATH:
				mCurrentPath = (String) msg.obj;
				break;
			case CHOOSE_SEX_OK:
				mWhichSex = msg.arg1;
				// arg1 must be a valid index into mCheckData; the label changes before the server
				// call, and the call passes no listener, so a failure leaves the new label
				// showing.
				mTvSex.setText(mCheckData[mWhichSex]);
				
				RequestApi.changeGender(mWhichSex, null);
				break;
			default:
				break;
			}
		}
	};

	SwitchButton mSBIos;

	/**
	 * initView must run before showUserInfo, which writes into mEtName and mCIHead, and mCheckData
	 * is loaded before any gender message or ProfileEvent can index it. showUserInfo runs straight
	 * away with values UserManager already holds; getServerInfo's callback redraws them later.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		EventBus.getDefault().register(this);
		
		initView();
		mCheckData = getResources().getStringArray(R.array.check_array);
		
		getServerInfo();
		
		showUserInfo();
		showVersionName();
		showCacheSize();
	}

	/**
	 * Only a logged-in user is fetched; the success path redraws through runOnUiThread so the
	 * views are touched on the main thread whatever thread calls the listener, and a failure
	 * leaves the displayed values as they are.
	 */
	private void getServerInfo() {
		UserManager user = UserManager.getInstance();
		if (user.isLogin()) {
			RequestApi.getUserInfo(user.getUserId(), new ResponseListener() {
				@Override
				public void onSuccess(String json) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							showUserInfo();
						}
					});
				}
				
				@Override
				public void onFailed(int errorCode, String errorMsg) {}
			});
		}
	}

	/**
	 * Loads the avatar from the stored icon URL with the shared Constants.options.
	 */
	private void showIcon() {
		ImageLoader.getInstance().displayImage(
                UserManager.getInstance().getUser().iconUrl,
                mCIHead,
                Constants.options);
	}

	/**
	 * Binds the views and listeners; every clickable row routes to onClick, while the nickname
	 * field, touch interceptor and switch get their own listeners.
	 */
	private void initView() {
		mRlayPwd = (RelativeLayout) findViewById(R.id.rlay_pwd);
		mRlayPwd.setOnClickListener(this);
		mRlaySex = (RelativeLayout) findViewById(R.id.rlay_sex);
		mRlaySex.setOnClickListener(this);
		messageCenter = (RelativeLayout) findViewById(R.id.message_center);
		messageCenter.setOnClickListener(this);
		mCIHead = (ImageView) findViewById(R.id.iv_head);
		mTvSex = (TextView) findViewById(R.id.tv_sex);
		
		mEtName = (EditText)findViewById(R.id.et_name);
		// Losing focus is the commit point for nickname edits. Example: field text "  Ann " trims
		// to "Ann"; if mCurrentName is already "Ann" nothing is sent.
		mEtName.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					String nick = ((EditText)v).getText().toString().trim();
					if (!mCurrentName.equals(nick)) {
						// Success and failure both reload the nickname from UserManager into the
						// field and mCurrentName, so the field ends up showing UserManager's value
						// either way.
						RequestApi.changeNickname(nick, new ResponseListener() {
							@Override
							public void onSuccess(String json) {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										mCurrentName = UserManager.getInstance().getNickname();
										mEtName.setText(mCurrentName);
									}
								});
							}

							@Override
							public void onFailed(int errorCode, String errorMsg) {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {							
										mCurrentName = UserManager.getInstance().getNickname();
										mEtName.setText(mCurrentName);
									}
								});
							}
						});
					}
				}
			}
		});
		mEtName.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				// Done only clears focus, which fires the focus listener above and so sends the
				// nickname; returning true consumes the action, and other actions fall through to
				// default handling.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					mEtName.clearFocus();
					InputMethodManager imm = (InputMethodManager) 
							getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
					handled = true;
				}
				return handled;
			}
		});
		
		findViewById(R.id.setting_nick_all).setOnClickListener(this);
		findViewById(R.id.rlay_head).setOnClickListener(this);
		findViewById(R.id.llay_back).setOnClickListener(this);
		findViewById(R.id.rlay_logout).setOnClickListener(this);
		findViewById(R.id.rlay_clean_cache).setOnClickListener(this);
		
		FrameLayout touchInterceptor = (FrameLayout) findViewById(R.id.touchInterceptor);
		// A press outside the field's global visible rectangle, tested with the raw touch point,
		// drops focus (sending the nickname) and hides the keyboard. Returning false lets the
		// touch still reach the views beneath.
		touchInterceptor.setOnTouchListener(new View.OnTouchListener() {

	        @Override
	        public boolean onTouch(View v, MotionEvent event) {
	            if (event.getAction() == MotionEvent.ACTION_DOWN) {
	            	if (mEtName.isFocused()) {
	            		Rect outRect = new Rect();
	            		mEtName.getGlobalVisibleRect(outRect);
	            		if (!outRect.contains((int)event.getRawX(), (int)event.getRawY())) {
	            			mEtName.clearFocus();
	    					InputMethodManager imm = (InputMethodManager) 
	    							v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
	    					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		            	}
	            	}
	            }
	            return false;
	        }

	    });
	 
		mSBIos = (SwitchButton) findViewById(R.id.sb_ios);
		// The saved preference is applied before the listener is attached, so this initial
		// setChecked does not write the value back.
		mSBIos.setChecked(SettingHelper.getInstance().alwaysAllow3G());
		mSBIos.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					SettingHelper.getInstance().setAlwaysAllow3g(true);
				} else {
					SettingHelper.getInstance().setAlwaysAllow3g(false);
				}
			}
		});
		
		feedbackView = findViewById(R.id.feedback_layout);
		feedbackView.setOnClickListener(this);
	}
	
	/**
	 * Redraws only avatar and nickname; the gender label is set by the handler and by
	 * ProfileEvent.
	 */
	private void showUserInfo() {
		showIcon();

		showNickname();
	}

	private void showNickname() {
		mEtName.setText(UserManager.getInstance().getNickname());
	}

	private void showVersionName() {
		((TextView)findViewById(R.id.tv_version)).setText("V" + AppConfigs.getVersion());
	}
	
	/**
	 * Gathers the image loader's disk cache folder, only when it is an LruDiskCache, and the
	 * "music" folder under the app cache root if it exists, then sums their sizes off the main
	 * thread.
	 */
	private void showCacheSize() {
		List<File> cacheFiles = new ArrayList<File>();
		if (ImageLoader.getInstance().getDiskCache() instanceof LruDiskCache) {
			cacheFiles.add(ImageLoader.getInstance().getDiskCache().getDirectory());
		}
		
		File cacheRootDir = AndroidCacheUtils.getCacheDirFile(MiaApplication.getInstance());
		File cacheDir = new File(cacheRootDir, "music");
		if (cacheDir.exists() && cacheDir.isDirectory()) {			
			cacheFiles.add(cacheDir);
		}
		
		new GetCacheSizeTask().execute(cacheFiles);
	}
	
	/**
	 * The image disk cache is cleared on the calling thread, while the music folder is deleted in
	 * the background; the success tip reflects only the folder deletion.
	 */
	private void deleteCacheFile() {
		if (ImageLoader.getInstance().getDiskCache() instanceof LruDiskCache) {
			ImageLoader.getInstance().getDiskCache().clear();
		}
		
		File cacheRootDir = AndroidCacheUtils.getCacheDirFile(MiaApplication.getInstance());
		File cacheDir = new File(cacheRootDir, "music");
		new DeleteCacheFolder().execute(cacheDir);
	}

	/**
	 * Deletes the one folder passed in; on success the size label is set to "0M" directly rather
	 * than recounted.
	 */
	private class DeleteCacheFolder extends AsyncTask<File, Integer, Boolean> {

		@Override
		protected Boolean doInBackground(File... dirs) {
			return FileUtils.deleteFile(dirs[0].getPath());
		}
		
		@Override
		protected void onPostExecute(Boolean res) {
			if (res) {
				showTip("删除缓存成功");
				((TextView)(findViewById(R.id.tv_size))).setText("0M");
			} else {
				showTip("删除缓存失败");
			}
		}
	}

	/**
	 * Sums folder sizes for the list passed as the single vararg, then formats the total with
	 * MyUtils.getFileSize. Example: folders of 3 MB and 2 MB give 5 MB. A new task instance is
	 * made per count, so the size field starts at zero each time.
	 */
	private class GetCacheSizeTask extends AsyncTask<List<File>, Integer, Long> {

		private long size = 0;
		
		@Override
		protected Long doInBackground(List<File>... files) {
			for (File f : files[0]) {
				size += FileUtils.getFolderSize(f);
			}
			return size;
		}
		
		@Override
		protected void onPostExecute(Long total) {
			((TextView)(findViewById(R.id.tv_size))).setText(MyUtils.getFileSize(total));
		}
	}

	/**
	 * Shows a snackbar inside flay_head with the themed colors and the standard height.
	 */
	private void showTip(String msg) {
		MyUtils.showSnackBar(SettingActivity.this, msg, getResources()
				.getString(R.string.snack_before_color), getResources()
				.getString(R.string.snack_after_color), 0,
				LocalDisplay.dp2px(Constants.SNACK_HEIGHT),
				(ViewGroup) findViewById(R.id.flay_head));
	}
	
	/**
	 * Every click first drops focus from the nickname field, which fires its focus listener and
	 * may send a nickname change before the clicked row's action runs.
	 */
	@Override
	public void onClick(View v) {
		if (mEtName.isFocused()) {
			mEtName.clearFocus();
			InputMethodManager imm = (InputMethodManager) 
					v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		}
		switch (v.getId()) {
		case R.id.llay_back:
			String nick = mEtName.getText().toString().trim();
			// Trimmed as on the focus-loss path. The request is sent and finish() is called
			// without waiting for the result.
			if (!mCurrentName.equals(nick)) {
				RequestApi.changeNickname(nick, new ResponseListener() {
					@Override
					public void onSuccess(String json) {
						mCurrentName = UserManager.getInstance().getNickname();
					}

					@Override
					public void onFailed(int errorCode, String errorMsg) {}
				});
			}
			
			finish();
			break;
		case R.id.rlay_head:
			// The dialog gets mHandler to report the photo path, plus the request codes and
			// folder; the chosen image comes back through onActivityResult.
			TakePicDialog dialog = new TakePicDialog(SettingActivity.this,
					mHandler, true, IMAGE_REQUEST_CODE,
					CAMERA_REQUEST_CODE, IMAGE_PATH, "head");
			dialog.show();
			break;
		case R.id.setting_nick_all:
			// Only when the field is not already focused: focus it, toggle the keyboard, and put
			// the cursor after the last character.
			if (!mEtName.hasFocus()) {
				mEtName.requestFocus();
				InputMethodManager inputManager =
				        (InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE);
				inputManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
				mEtName.setSelection(mEtName.getText().length());
			}
			break;
		case R.id.rlay_sex:
			// The current index preselects a choice; the pick comes back as a CHOOSE_SEX_OK
			// message on mHandler.
			ChooseSexDialog choosedialog = new ChooseSexDialog(
					SettingActivity.this, mHandler,
					mWhichSex);
			choosedialog.show();
			break;
		case R.id.rlay_pwd:
			// Started for a result so RESET_PWD_CODE can trigger the success snackbar.
			startActivityForResult(new Intent(this, ResetPasswordActivity.class),
					RESET_PWD_CODE);
			break;
		case R.id.message_center:
			startActivity(new Intent(this, MessageCenterActivity.class));
			break;
		case R.id.rlay_clean_cache:
			confirmToDeleteCache();
			break;
		case R.id.feedback_layout:
			startActivity(new Intent(this, FeedbackActivity.class));
			break;
		case R.id.rlay_logout:
			// On success a sticky LoginChangeEvent is posted, so subscribers that register later
			// still receive it, and MainActivity opens on the profile tab via the "checkTab"
			// extra. Failure is ignored, and this activity is not finished here.
			RequestApi.logout(new ResponseListener() {
				@Override
				public void onSuccess(String json) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
			                EventBus.getDefault().postSticky(new LoginChangeEvent(LoginChangeEvent.State.LogoutSuccess));
							Intent intent = new Intent(SettingActivity.this,
									MainActivity.class);
							intent.putExtra("checkTab", MainActivity.TAB_PROFILE);
							startActivity(intent);
						}
					});
				}

				@Override
				public void onFailed(int errorCode, String errorMsg) {}
			});
			break;
		default:
			break;
		}
	}
 
	/**
	 * Unregistering matches the register in onCreate, so events stop once the activity is
	 * destroyed.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
	}
	
	/**
	 * Only RESULT_OK results are handled; cancelled picks, captures and crops fall through with
	 * nothing done.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			// The gallery URI is resolved to a file path through the MediaStore DATA column, then
			// cropped to a 640-pixel width into the same head.jpg that getFilePath returns.
			case IMAGE_REQUEST_CODE:
				if (data != null) {
					ContentResolver cr = this.getContentResolver();
					Uri originalUri = data.getData();
					Cursor cursor = cr.query(originalUri, new String[] {MediaStore.Images.Media.DATA}, 
							null, null, null);
					if (cursor == null) {
						break;
					}
					int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
					// The path may be null for providers without a file path, or with no row; the
					// crop is then skipped.
					String path = cursor.moveToFirst() ? cursor.getString(column_index) : null;
					cursor.close();
					if (path != null) {
						mCurrentPath = path;
						File outpath = new File(Environment.getExternalStorageDirectory() + "/head.jpg");
						new Crop(Uri.fromFile(new File(mCurrentPath))).output(Uri.fromFile(outpath))
								.withWidth(640).start(this);
					}
				}
				break;
			case CAMERA_REQUEST_CODE:
	        	// Crops the photo whose path TakePicDialog reported through mHandler; with no
	        	// external storage a toast is shown instead.
	        	if (TakePicDialog.isSdcardExisting()) {
					new Crop(Uri.fromFile(new File(mCurrentPath)))
							.output(Uri.fromFile(new File(Environment
							.getExternalStorageDirectory() + "/head.jpg"))).withWidth(640).start(this);
	            } else {
	                Toast.makeText(this, "未找到存储卡，无法存储照片！", Toast.LENGTH_LONG).show();
	            }
				break;
			case RESET_PWD_CODE:
				MyUtils.showSnackBar(SettingActivity.this, getResources().getString(R.string.reset_pwd_ok),
						getResources().getString(R.string.snack_before_color),
						getResources().getString(R.string.snack_after_color), 0,
						LocalDisplay.dp2px(Constants.SNACK_HEIGHT),
						(ViewGroup) findViewById(R.id.flay_head));
				break;
			// After the crop, the server supplies the upload target (URL, auth header, content
			// type), and head.jpg is uploaded to it.
			case Crop.REQUEST_CROP:
				// 请求获取头像服务器数据
				RequestApi.getUserIconInfo(new ResponseListener() {
					@Override
					public void onSuccess(String json) {
						Gson mGson = new Gson();
						// The reply is parsed as ResultBeans.Clogo and only its v field is kept.
						ResultBeans.ClogoV iconInfo = mGson.fromJson(json, ResultBeans.Clogo.class).v;
						
						uploadIconImg(iconInfo, getFilePath());
					}
					
					@Override
					public void onFailed(int errorCode, String errorMsg) {}
				});
				break;
			default:
				break;
			}
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	/**
	 * Called on the main thread by EventBus; redraws the nickname from UserManager.
	 */
	public void onEventMainThread(ChangeNicknameEvent event) {
		showNickname();
	}
	
	/**
	 * Shows the success or failure snackbar for the feedback result; other values do nothing.
	 */
	public void onEventMainThread(FeedbackEvent event) {
		switch (event.getResult()) {
		case Success:
			MyUtils.showSnackBar(SettingActivity.this, getResources().getString(R.string.feedback_ok),
					getResources().getString(R.string.snack_before_color),
					getResources().getString(R.string.snack_after_color), 0,
					LocalDisplay.dp2px(Constants.SNACK_HEIGHT),
					(ViewGroup) findViewById(R.id.flay_head));
			break;
		case Failed:
			MyUtils.showSnackBar(SettingActivity.this, "反馈失败",
					getResources().getString(R.string.snack_before_color),
					getResources().getString(R.string.snack_after_color), 0,
					LocalDisplay.dp2px(Constants.SNACK_HEIGHT),
					(ViewGroup) findViewById(R.id.flay_head));
			break;
		default:
			break;
		}
	}
	
	/**
	 * Refreshes nickname, gender and mCurrentName from UserManager, so later edits are compared
	 * against the refreshed name; the gender must index mCheckData.
	 */
	public void onEventMainThread(ProfileEvent event) {
		UserManager user = UserManager.getInstance();
		
		mEtName.setText(user.getNickname());
		mWhichSex = user.getGender();
		mCurrentName = user.getNickname();
		mTvSex.setText(mCheckData[mWhichSex]);
	}
	
	/**
	 * Builds a PUT with the server's auth and content-type headers, up to 2 retries, and starts it
	 * in the upload service; its outcome reaches uploadReceiver only while it is registered
	 * between onResume and onPause.
	 */
	private void uploadIconImg(ResultBeans.ClogoV server, String fileToUpload) {
		try {
			BinaryUploadRequest request = new BinaryUploadRequest(this, server.info.url)
					.setMethod("PUT")
						.addHeader("Authorization", server.info.auth)
						.addHeader("Content-Type", server.info.ctype)
						.setFileToUpload(fileToUpload)
					.setMaxRetries(2);
			
			request.startUpload();
			
		} catch (FileNotFoundException | IllegalArgumentException | MalformedURLException exc) {
		}
	}

	/**
	 * One path serves as crop output, upload source and final avatar display.
	 */
	private String getFilePath() {
		return Environment.getExternalStorageDirectory() + "/head.jpg";
	}
	
	/**
	 * Handles upload outcomes from the upload service. On HTTP 200 the server is notified through
	 * notifyPostPicture, and the UI refresh runs after a second notifyPostPicture call succeeds;
	 * any other code is only logged.
	 */
	private final UploadServiceBroadcastReceiver uploadReceiver = new UploadServiceBroadcastReceiver() {

		@Override
		public void onCompleted(String uploadId, int serverResponseCode,
				byte[] serverResponseBody) {
			Log.i(TAG, "Upload onCompleted:" + serverResponseCode);
			if (serverResponseCode == 200) {				
				RequestApi.notifyPostPicture(new ResponseListener() {
					@Override
					public void onSuccess(String json) {
						RequestApi.notifyPostPicture(new ResponseListener() {
							@Override
							public void onSuccess(String json) {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										// The old icon URL is evicted from memory and disk caches
										// so a stale image is not shown under that key.
										String uri = UserManager.getInstance().getIconUrl();
										MemoryCacheUtils.removeFromCache(uri, 
												ImageLoader.getInstance().getMemoryCache());
										DiskCacheUtils.removeFromCache(uri, 
												ImageLoader.getInstance().getDiskCache());
										
										UserManager.User u = UserManager.getInstance().getUser();
										// Appending "?" and the current millis gives the URL a new
										// cache key, so the next load fetches afresh instead of
										// hitting a cached entry.
										u.iconUrl += "?" + System.currentTimeMillis();
										UserManager.getInstance().setUser(u);
										
										DisplayImageOptions options = new DisplayImageOptions.Builder()
											.showImageOnLoading(R.drawable.profile_user_default)
											.showImageForEmptyUri(R.drawable.profile_user_default)
											.showImageOnFail(R.drawable.profile_user_default)
									        .considerExifParams(true)
									        .displayer(new CircleBitmapDisplayer())
									        .build();
										// The head is drawn from the local cropped file with a
										// circular displayer, so it appears without waiting for a
										// download.
										ImageLoader.getInstance().displayImage(
												"file://" + getFilePath(),
												mCIHead,
												options);
									}
								});
							}

							@Override
							public void onFailed(int errorCode, String errorMsg) {}
						});
					}
					
					@Override
					public void onFailed(int errorCode, String errorMsg) {}
				});
			}
		}

		// Errors and cancellations are only logged; nothing is shown to the user.
		@Override
		public void onError(String uploadId, Exception exception) {
			Log.i(TAG, "Upload onError");
		}

		@Override
		public void onCancelled(String uploadId) {
			Log.i(TAG, "Upload onCancelled");
		}
	};
	
	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The receiver is registered only while resumed, so an upload that completes while the
		// screen is paused does not reach onCompleted.
		uploadReceiver.register(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		uploadReceiver.unregister(this);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	/**
	 * Asks for confirmation; cancel only dismisses, and confirm dismisses then starts
	 * deleteCacheFile.
	 */
	private void confirmToDeleteCache() {
		new SweetAlertDialog(this)
				.setTitleText("删除缓存")
				.setContentText("确定要删除缓存吗？")
				.setCancelText("取消")
				.setConfirmText("确定删除")
				.showCancelButton(true)
				.setCancelClickListener(
						new SweetAlertDialog.OnSweetClickListener() {
							@Override
							public void onClick(SweetAlertDialog sDialog) {
								sDialog.dismissWithAnimation();
							}
						})
				.setConfirmClickListener(
						new SweetAlertDialog.OnSweetClickListener() {
							@Override
							public void onClick(SweetAlertDialog sDialog) {
								sDialog.dismissWithAnimation();
								deleteCacheFile();
							}
						}).show();
	}
}
