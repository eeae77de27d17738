/*
 * Robolectric tests that drive SplashActivity and MainActivity through lifecycle controllers and
 * check their effects on the "PRE_DEFAULT" preferences, on the dialogs shown and on the activities
 * started. Calling app.onCreate() again stands for a later start of the app, after which
 * MyApp.isFirstLaunch() is expected to be false. returnFromBackground and setTopTask fake the
 * running-task list so that a screen can tell a return from another app from a move within the
 * app. The main looper is idled for two seconds so that delayed prompts get to run.
 */
package com.lordavia.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import com.lordavia.common.act.BaseActivity;
import com.lordavia.common.act.SplashActivity;
import com.lordavia.common.adhelper.AdSlots;
import com.lordavia.common.widget.RateDialog;
import com.lordavia.videoedit.activity.MainActivity;
import com.music.xpt.videos.videomaker.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Collections;

/**
 * The app's start, BaseActivity's rate prompt, menu, ad view and permission hand-off, and the
 * exit sheet.
 */
@RunWith(RobolectricTestRunner.class)
public class CommonLayerTest {
    /**
     * The store page that every rating path is expected to open; assertStorePageOpened compares
     * the started intent's data with it.
     */
    private static final String STORE_URL =
            "https://play.google.com/store/apps/details?id=com.music.xpt.videos.videomaker";

    private MyApp app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        // The cast expects the runner to build the app's own MyApp as the application.
        app = (MyApp) RuntimeEnvironment.getApplication();
        // The preference file that the counters and flags checked below are expected to be written
        // to.
        prefs = app.getSharedPreferences("PRE_DEFAULT", Context.MODE_PRIVATE);
    }

    @Test
    public void launcherIntentReachesMainScreen() {
        // Starting the app is expected to fill every static ad slot before any screen opens.
        assertSame(app, MyApp.getContext());
        assertNotNull(AdSlots.fixedSlot);
        assertNotNull(AdSlots.largeSlot);
        assertNotNull(AdSlots.smallSlot);
        assertNotNull(AdSlots.exitSlot);

        // Resolves the manifest's launcher entry, so moving the launcher to another activity
        // breaks this check.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(SplashActivity.class.getName(), launch.getComponent().getClassName());
        // setup() runs create, start and resume, during which the splash is expected to start
        // MainActivity and finish.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();

        // getNextStartedActivity pops the oldest intent that is still queued.
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void ratePromptCountsReturnsFromBackgroundUntilRated() {
        // First run: returns from the background are not counted.
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(MyApp.isFirstLaunch());
        for (int i = 0; i < 3; i++) {
            returnFromBackground(first);
        }
        assertNull(ShadowDialog.getLatestDialog());
        // On first run the counter key is not even written.
        assertFalse(prefs.contains("KEY_REMAIN_NO_COMMENT_COUNT"));
        // Destroys the first screen so that it gets no lifecycle calls from the second part.
        first.pause().stop().destroy();

        // The next start of the app.
        app.onCreate();
        // The second onCreate on the same application turns the first-launch flag off.
        assertFalse(MyApp.isFirstLaunch());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // The first return only ends the screen's first resume; the second counts to 3.
        returnFromBackground(controller);
        returnFromBackground(controller);
        assertNull(ShadowDialog.getLatestDialog());
        // The test pins the counter to 3 after the first counted return and to 1 once the prompt
        // shows; changing how returns are counted changes both asserts.
        assertEquals(3, prefs.getInt("KEY_REMAIN_NO_COMMENT_COUNT", 0));

        // A return within the app does not count.
        setTopTask(app.getPackageName());
        // Cycles the lifecycle by hand while the top task stays this app, so the screen sees a
        // move within the app.
        controller.pause().stop().restart().start().resume();
        // Two seconds cover the one-second delay of the prompt.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(ShadowDialog.getLatestDialog());

        // The third return prompts, one second later.
        returnFromBackground(controller);
        assertEquals(1, prefs.getInt("KEY_REMAIN_NO_COMMENT_COUNT", 0));
        // getLatestDialog gives the last dialog shown anywhere, so this is the prompt only if
        // nothing else opened a dialog.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof RateDialog);
        assertTrue(dialog.isShowing());
        assertTrue(activity.rateDialogShowing);
        // Drops earlier starts so that the next popped intent is the one from the rating click.
        clearStartedActivities(activity);

        dialog.findViewById(R.id.rate_dialog_positive).performClick();
        // Runs the posted work, such as the dismissal, before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertFalse(activity.rateDialogShowing);
        assertStorePageOpened(activity);

        // Rated: no more prompts.
        for (int i = 0; i < 4; i++) {
            returnFromBackground(controller);
        }
        // The same instance means that no new dialog was shown in the four returns.
        assertSame(dialog, ShadowDialog.getLatestDialog());
    }

    @Test
    public void ratePromptNotShownOnceScreenIsGone() {
        app.onCreate();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // The counter is preset after setup, so the screen reads 3 on its next return.
        prefs.edit().putInt("KEY_REMAIN_NO_COMMENT_COUNT", 3).apply();
        returnFromBackground(controller);
        setTopTask("com.other.app");
        controller.pause().stop();
        // The screen resumes and is destroyed before the looper idles, so a prompt due on this
        // return is expected to be dropped.
        controller.restart().start().resume().pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void menuHidesAdItemAndHomeFinishes() {
        app.onCreate();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RoboMenu menu = new RoboMenu(activity);
        assertTrue(activity.onCreateOptionsMenu(menu));
        // The action_ad item is expected to be created but hidden.
        assertFalse(menu.findItem(R.id.action_ad).isVisible());

        // Selecting the home (up) item is expected to finish the screen.
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void adViewHiddenOnFirstRunWhenRemovalBoughtOrAdFreeTimeRuns() {
        // Built before app.onCreate() is called again, so this is still the first run and the ad
        // view is hidden.
        MainActivity firstRun = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.GONE, firstRun.findViewById(R.id.ad).getVisibility());

        app.onCreate();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View ad = activity.findViewById(R.id.ad);
        assertEquals(View.VISIBLE, ad.getVisibility());

        // An expiry one minute in the past leaves the ad shown, and the next check with one a
        // minute ahead hides it.
        prefs.edit().putLong("KEY_NO_AD_EXPIRE", System.currentTimeMillis() - 60000).apply();
        activity.setupAdView();
        assertEquals(View.VISIBLE, ad.getVisibility());

        prefs.edit().putLong("KEY_NO_AD_EXPIRE", System.currentTimeMillis() + 60000).apply();
        activity.setupAdView();
        assertEquals(View.GONE, ad.getVisibility());

        // Reset to VISIBLE so that the next GONE can come only from the bought flag, with the
        // expiry key removed.
        ad.setVisibility(View.VISIBLE);
        prefs.edit().remove("KEY_NO_AD_EXPIRE").putBoolean("KEY_IS_BUY_REMOVE_AD", true).apply();
        activity.setupAdView();
        assertEquals(View.GONE, ad.getVisibility());
    }

    @Test
    public void permissionResultReachesCallbackOrIsUnhandled() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A one-element array so that the anonymous callback can record the request code.
        final int[] seen = {-1};
        activity.setPermissionCallback(new BaseActivity.PermissionCallback() {
            @Override
            public boolean handlePermissionResult(int requestCode, String[] permissions, int[] grantResults) {
                seen[0] = requestCode;
                return true;
            }
        });
        String[] permissions = {"android.permission.CAMERA"};
        int[] results = {0};
        // Goes through the platform entry point, which is expected to forward to the callback.
        activity.onRequestPermissionsResult(7, permissions, results);
        assertEquals(7, seen[0]);
        // The callback's true comes back, and seen becomes 8.
        assertTrue(activity.dispatchPermissionResult(8, permissions, results));

        activity.setPermissionCallback(null);
        // With no callback the result is unhandled and seen stays at 8.
        assertFalse(activity.dispatchPermissionResult(9, permissions, results));
        assertEquals(8, seen[0]);
    }

    @Test
    public void exitSheetOffersRateOrExitUntilRated() {
        // Exit before rating finishes the host.
        MainActivity leaving = Robolectric.buildActivity(MainActivity.class).setup().get();
        Dialog sheet = showExitSheet(leaving);
        assertEquals(View.VISIBLE, sheet.findViewById(R.id.btn_sure).getVisibility());
        assertEquals(View.VISIBLE, sheet.findViewById(R.id.rate_prompt_layout).getVisibility());
        // Before rating, btn_cancel is the exit and finishes the host.
        sheet.findViewById(R.id.btn_cancel).performClick();
        assertTrue(leaving.isFinishing());

        // Rate opens the store page and keeps the host.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Drops the intents from setup so that assertStorePageOpened reads the store intent.
        clearStartedActivities(activity);
        sheet = showExitSheet(activity);
        sheet.findViewById(R.id.btn_sure).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(sheet.isShowing());
        assertFalse(activity.isFinishing());
        assertStorePageOpened(activity);

        // Once rated, a single exit button.
        sheet = showExitSheet(activity);
        // After rating, both the rate button and the rate prompt are gone, leaving one exit
        // button.
        assertEquals(View.GONE, sheet.findViewById(R.id.btn_sure).getVisibility());
        assertEquals(View.GONE, sheet.findViewById(R.id.rate_prompt_layout).getVisibility());
        Button exit = (Button) sheet.findViewById(R.id.btn_cancel);
        // Its label changes to the plain exit text.
        assertEquals(activity.getString(R.string.sure_exit_app), exit.getText().toString());
        exit.performClick();
        assertTrue(activity.isFinishing());
    }

    private Dialog showExitSheet(Activity activity) {
        // A back press is expected to show the sheet as a fragment tagged "exit"; idling lets the
        // fragment transaction commit.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment fragment = (DialogFragment) activity.getFragmentManager().findFragmentByTag("exit");
        assertTrue(fragment.getDialog().isShowing());
        return fragment.getDialog();
    }

    /**
     * The host's part: another app's task comes on top while the screen stops, then the screen
     * comes back; any delayed prompt gets its time.
     */
    private void returnFromBackground(ActivityController<? extends Activity> controller) {
        // Another app must be on top before stop, so the screen records that it left the app, and
        // this app before restart, so the resume counts as a return.
        setTopTask("com.other.app");
        controller.pause().stop();
        setTopTask(app.getPackageName());
        controller.restart().start().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    private void setTopTask(String packageName) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        // Only the package changes between calls; the class part is built from it.
        task.topActivity = new ComponentName(packageName, packageName + ".Screen");
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        // Replaces the shadow's task list with this single task.
        shadowOf(am).setTasks(Collections.singletonList(task));
    }

    private static void clearStartedActivities(Activity activity) {
        // Pops queued intents until the queue is empty.
        while (shadowOf(activity).getNextStartedActivity() != null) {
            // drop what the screen started before
        }
    }

    private void assertStorePageOpened(Activity activity) {
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(STORE_URL, store.getDataString());
        // Rating is also expected to set the commented flag, which the later no-prompt checks
        // depend on.
        assertTrue(prefs.getBoolean("KEY_IS_COMMENTED", false));
    }
}
