/*
 * Base activity that wires each screen into the shared ad manager, controls the ad menu item and
 * the banner container with id ad, and asks the user to rate the app after the app returns from
 * the background. onCreate registers with AdManager and preloads ads for every activity except
 * SplashActivity. onStop and onResume pass a background flag through MyApp, so checkRatePrompt
 * runs only on the first resume after the app was backgrounded. The rate prompt counts qualifying
 * returns in the PRE_DEFAULT preferences and shows RateDialog one second later, guarded by
 * destroyed and rateDialogShowing. Permission results go to a single callback that can be
 * replaced.
 */
package com.lordavia.common.act;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.music.xpt.videos.videomaker.R;
import com.lordavia.adbase.service.AdSettings;
import com.lordavia.common.MyApp;
import com.lordavia.common.adhelper.AdManager;
import com.lordavia.common.utils.AppStoreHelper;
import com.lordavia.common.widget.RateDialog;

import java.util.List;

public class BaseActivity extends AppCompatActivity {
	/**
	 * 进入无评价的次数
	 */
	public static int maxNoCommentCount = 3;
	private SharedPreferences prefs;
	/**
	 * True from show() until the dialog's dismiss listener runs; checkRatePrompt does nothing
	 * while it is set, so dialogs do not stack.
	 */
	public boolean rateDialogShowing;
	/**
	 * 是否跳过当前界面的评价对话框
	 */
	protected boolean skipRateDialog;
	private final int delayMillis = 1 * 1000;
	/**
	 * 当前Activity是否已经销毁
	 */
	public boolean destroyed = false;
	private PermissionCallback permissionCallback;
	/**
	 * 当前Activity进入之后第一次显示
	 */
	private boolean firstResume = true;
    /**
     * This same instance is passed to addListener in onCreate and to removeListener in onDestroy,
     * so it must stay the same object.
     */
    private AdSettings.Listener adListener = new AdSettings.Listener() {
    };

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // SplashActivity skips ad setup, registration and preloading, but it still gets the
        // listener, so the removal in onDestroy has a matching add.
        if (!(this instanceof SplashActivity)) {
            setupAds();
        }
		firstResume = true;
		prefs = getSharedPreferences("PRE_DEFAULT", Context.MODE_PRIVATE);
        if (!(this instanceof SplashActivity)) {
            AdManager.getInstance().registerActivity(this);
        }
        AdManager.getInstance().addListener(this, adListener);
        if (!(this instanceof SplashActivity)) {
            AdManager.getInstance().preloadAds(this);
        }
    }

    protected void setupAds() {

    }

    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.default_menu, menu);
		MenuItem itemAd = menu.findItem(R.id.action_ad);
		itemAd.setVisible(false);
		// -1 means no ad-free period is stored; any other value is compared with
		// System.currentTimeMillis as an epoch-millisecond deadline.
		long noAdTimeExpire = prefs.getLong("KEY_NO_AD_EXPIRE", -1);
		// 已购买去除广告或免广告期尚未过期时隐藏
		if (prefs.getBoolean("KEY_IS_BUY_REMOVE_AD", false) ||
				(noAdTimeExpire != -1) && (System.currentTimeMillis() < noAdTimeExpire) ||
				MyApp.isAdFree() ||
				MyApp.isFirstLaunch()
				) {
			itemAd.setVisible(false);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// After finish() this case falls through to default, so the superclass also sees the
			// home item and its result is returned.
			case android.R.id.home:
				finish();
			default:
				return super.onOptionsItemSelected(item);

			case R.id.action_ad:
                AdManager.getInstance().showAd(this);
				return true;
		}
	}

	/**
	 * Call after setContentView. It hides the view when ads were bought off, a free period is
	 * running, MyApp reports ad-free, or this is the first launch. A tap on it shows an ad through
	 * AdManager in every case.
	 */
	public void setupAdView() {
		View adViewContainer = findViewById(R.id.ad);
		if (adViewContainer != null) {
			long noAdTimeExpire = prefs.getLong("KEY_NO_AD_EXPIRE", -1);
			// 已购买去除广告或免广告期尚未过期时隐藏
			if (getPrefs().getBoolean("KEY_IS_BUY_REMOVE_AD", false) ||
					(noAdTimeExpire != -1) && (System.currentTimeMillis() < noAdTimeExpire) ||
					MyApp.isAdFree() ||
					MyApp.isFirstLaunch()
					) {
				adViewContainer.setVisibility(View.GONE);
			}
			adViewContainer.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
                    AdManager.getInstance().showAd(BaseActivity.this);
				}
			});
		}
	}

	protected SharedPreferences getPrefs() {
		return prefs;
	}

	@Override
	protected void onStop() {
		super.onStop();

		// The app is marked as backgrounded only when the top task belongs to another package or
		// the fallback counter fires, so moving between this app's own activities leaves the flag
		// clear.
		if (isAppInBackground()) {
			// your app just went into background
			((MyApp) getApplication()).markInBackground();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// clearInBackground below resets the flag, so later resumes skip this block until the next
		// onStop marks the app as backgrounded again.
		if (!(this instanceof SplashActivity) && ((MyApp) getApplication()).wasInBackground()) {
			checkRatePrompt();
			// firstResume is cleared only here, after checkRatePrompt has run, so an activity's
			// first return from the background never prompts.
			if (firstResume || MyApp.isFirstLaunch()) {
				firstResume = false;
			}
			((MyApp) getApplication()).clearInBackground();
		}
	}

	@Override
	protected void onDestroy() {
		// Set before super.onDestroy so the delayed rate runnable, which checks this flag, does
		// not show a dialog on a dying activity.
		destroyed = true;
		super.onDestroy();
        AdManager.getInstance().removeListener(this, adListener);
	}

	public interface PermissionCallback {
		boolean handlePermissionResult(int requestCode, String[] permissions, int[] grantResults);
	}

	public void setPermissionCallback(PermissionCallback permissionCallback) {
		this.permissionCallback = permissionCallback;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		dispatchPermissionResult(requestCode, permissions, grantResults);
	}

	/**
	 * Returns the callback's answer, or false when no callback is set; only one callback is kept,
	 * and setPermissionCallback replaces it.
	 */
	public boolean dispatchPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
		if (permissionCallback != null) {
			return permissionCallback.handlePermissionResult(requestCode, permissions, grantResults);
		}
		return false;
	}

	// Returns true if current task is in background
	private boolean isAppInBackground() {
		return isAppInBackgroundPrior();
	}

	private boolean isAppInBackgroundPrior() {
		boolean isInBackground = false;
		ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> runningTasks = null;
		try {
			// Asks only for the top task; a SecurityException leaves runningTasks null, which
			// switches to the counter fallback below.
			runningTasks = am.getRunningTasks(1);
		} catch (SecurityException ex) {
			ex.printStackTrace();
		}

		if (runningTasks == null) {
			// 无法获取任务列表时，每隔若干次才认为进入了后台
			if (MyApp.backgroundCheckCount >= MyApp.backgroundCheckThreshold) {
				MyApp.backgroundCheckCount = 0;
				isInBackground = true;
			} else {
				MyApp.backgroundCheckCount += 1;
				isInBackground = false;
			}
		} else {
			if (!runningTasks.isEmpty()) {
				ComponentName topActivity = runningTasks.get(0).topActivity;
				if (!topActivity.getPackageName().equals(getPackageName())) {
					isInBackground = true;
				} else {
					isInBackground = false;
				}
			}
		}
		return isInBackground;
	}

	/**
	 * 检查提示评价
	 */
	private void checkRatePrompt() {
		if (!rateDialogShowing
				&& !MyApp.isFirstLaunch()
				&& !firstResume
				&& !prefs.getBoolean("KEY_IS_COMMENTED", false)
				&& !isSkipRateDialog()
				) {
			SharedPreferences.Editor editor = prefs.edit();
			// Counter walk with maxNoCommentCount 3: when nothing is stored the value reads as 2
			// and is saved as 3. The next call finds 3, saves 1 and posts the dialog. After that
			// the value goes 1→2, then 2→3, and the following call shows the dialog again.
			int remainCount = prefs.getInt("KEY_REMAIN_NO_COMMENT_COUNT", maxNoCommentCount - 1);

			if (remainCount >= maxNoCommentCount) {
				editor.putInt("KEY_REMAIN_NO_COMMENT_COUNT", 1).apply();
				Runnable runnable = new Runnable() {
					public void run() {
						showRateDialog(BaseActivity.this);
					}

				};
				// Posted on the main looper; the runnable holds this activity until it runs.
				new Handler(Looper.getMainLooper()).postDelayed(runnable, delayMillis);
			} else {
				remainCount += 1;
				editor.putInt("KEY_REMAIN_NO_COMMENT_COUNT", remainCount).apply();
			}
		}
	}

	/**
	 * 显示是否提示对话框
	 *
	 * @param activity
	 */
	private void showRateDialog(final Activity activity) {
		// Checked again because this runs one second after checkRatePrompt, when the activity may
		// be destroyed or the user may have rated.
		if (!destroyed && !prefs.getBoolean("KEY_IS_COMMENTED", false)) {
			RateDialog rateDialog = new RateDialog(activity);
			rateDialog.setCancelable(false);
			rateDialog.setCanceledOnTouchOutside(true);
			rateDialog.initLayout();
			rateDialog.setTitle(R.string.dlg_rate_notification);
			rateDialog.setPositiveButton(R.string.goto_now, new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					AppStoreHelper.gotoRate(activity);
				}
			});
			rateDialog.setNegativeButton(R.string.no_thanks, new View.OnClickListener() {

				@Override
				public void onClick(View v) {
				}
			});
			rateDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					rateDialogShowing = false;
				}
			});
			rateDialog.show();
			rateDialogShowing = true;
		}
	}

	private boolean isSkipRateDialog() {
		return skipRateDialog;
	}
}
