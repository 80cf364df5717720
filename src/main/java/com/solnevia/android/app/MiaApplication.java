/*
 * Sets up the app's shared services once per process launch and offers two app-wide helpers.
 * onCreate stores the singleton, then runs the image loader, Hawk storage and each manager and
 * helper init in sequence, but only in the process named after the application ID. The class also
 * keeps a current activity, which tempAllow3GDialog uses to host its mobile-data prompt before
 * reporting the user's choice through DialogListen.
 */
package com.solnevia.android.app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.solnevia.android.BuildConfig;
import com.solnevia.android.model.ConnectionHelper;
import com.solnevia.android.model.ExploreManager;
import com.solnevia.android.model.FavoriteManager;
import com.solnevia.android.model.SettingHelper;
import com.solnevia.android.model.UserManager;
import com.solnevia.android.service.CacheProxyHelper;
import com.solnevia.android.service.LocationHelper;
import com.solnevia.android.util.AndroidNetWorkUtils;
import com.solnevia.android.util.Common;
import com.solnevia.android.util.LocalDisplay;
import com.solnevia.android.websocket.WebSocketHelper;
import com.solnevia.android.widget.sweetalert.SweetAlertDialog;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.orhanobut.hawk.Hawk;
import com.orhanobut.hawk.HawkBuilder;
import com.orhanobut.hawk.LogLevel;

import net.gotev.uploadservice.UploadService;

public class MiaApplication extends Application {
	public static final String TAG = "MiaApplication";
	/**
	 * Assigned at the start of onCreate; getInstance returns null before that runs.
	 */
	private static MiaApplication instance;
	private Activity mCurrentActivity = null;

	public MiaApplication() {
	}

	public static MiaApplication getInstance() {
		return instance;
	}

	public void onCreate() {
		super.onCreate();
		// Must come before the initialisers, because initImageLoader and LocalDisplay.init receive
		// getInstance(), which would still be null otherwise.
		instance = this;
		String processName = Common.getProcessName(this, android.os.Process.myPid());
		// Setup runs only when Common.getProcessName returns exactly the application ID; a null
		// name or any other process name skips every initialiser below.
		if (processName != null
				&& processName.equals(BuildConfig.APPLICATION_ID)) {
			initImageLoader(getInstance());
			initHawk();
			CacheProxyHelper.getInstance().init();
			LocalDisplay.init(getInstance());
			UserManager.getInstance().init();
			FavoriteManager.getInstance().init();
			ExploreManager.getInstance().init();
			ConnectionHelper.getInstance().init();
			WebSocketHelper.getInstance().init();
			LocationHelper.getInstance().init();
			UploadService.NAMESPACE = BuildConfig.APPLICATION_ID;
		}
	}

	private void initHawk() {
		// Hawk stores values unencrypted in SQLite with FULL logging; build() is the call that
		// applies these settings.
		Hawk.init(this)
				.setEncryptionMethod(HawkBuilder.EncryptionMethod.NO_ENCRYPTION)
				.setStorage(HawkBuilder.newSqliteStorage(this))
				.setLogLevel(LogLevel.FULL).build();
	}

	private void initImageLoader(Context context) {
		// Keeps one decoded size per image in a weak-reference memory cache, names disk files by
		// MD5, caps the disk cache at 100 * 1024 * 1024 = 104,857,600 bytes and runs queued load
		// tasks newest first (LIFO).
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				context)
				.denyCacheImageMultipleSizesInMemory()
				.memoryCache(new WeakMemoryCache())
				.diskCacheFileNameGenerator(new Md5FileNameGenerator())
				.diskCacheSize(100 * 1024 * 1024)

				.tasksProcessingOrder(QueueProcessingType.LIFO).build();
		ImageLoader.getInstance().init(config);
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
	}

	public interface DialogListen {
		void choiceResult(boolean allow);
	}

	/**
	 * Shows the prompt only when mobile data is on and alwaysAllow3G is off; otherwise it calls
	 * back with true at once. Each button records the choice with setTempAllow3g, dismisses the
	 * dialog and then calls back, so in the dialog case the callback arrives after this method has
	 * returned.
	 */
	public void tempAllow3GDialog(final DialogListen listen) {
		if (AndroidNetWorkUtils.isMobileDataEnable(this)
				&& !SettingHelper.getInstance().alwaysAllow3G()) {
			new SweetAlertDialog(mCurrentActivity)
					.setTitleText("网络连接提醒")
					.setContentText("您现在使用的是运营商网络，继续在线播放可能产生流量费用。是否允许在2G/3G/4G网络下播放？")
					.setCancelText("取消播放")
					.setConfirmText("允许播放")
					.showCancelButton(true)
					.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
						@Override
						public void onClick(SweetAlertDialog sDialog) {
							SettingHelper.getInstance().setTempAllow3g(false);
							sDialog.dismissWithAnimation();
							listen.choiceResult(false);
						}
					})
					.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
						@Override
						public void onClick(SweetAlertDialog sDialog) {
							SettingHelper.getInstance().setTempAllow3g(true);
							sDialog.dismissWithAnimation();
							listen.choiceResult(true);
						}
					}).show();
		} else {
			listen.choiceResult(true);
		}
	}

	public Activity getCurrentActivity() {
		return mCurrentActivity;
	}

	/**
	 * The activity stored here is the one tempAllow3GDialog passes to SweetAlertDialog.
	 */
	public void setCurrentActivity(Activity activity) {
		this.mCurrentActivity = activity;
	}
}
