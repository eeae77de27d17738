package com.lordavia.common;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.lordavia.common.ads.AdServiceFactory;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The application: shared context, background executor and main-thread handler, the app's plain
 * settings, and the background flag that BaseActivity keeps.
 */
public class MyApp extends Application {
    /**
     * Counter and threshold of BaseActivity's background check when the task list can't be read.
     */
    public static int backgroundCheckCount = 0;
    public static int backgroundCheckThreshold = 3;

    private static final boolean AD_FREE = false;
    private static final boolean SKIP_RATE_PROMPT = false;
    private static final boolean CUSTOM_AD_SIZE = false;

    private static Context context;
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();
    private static boolean firstLaunch;
    private boolean inBackground;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        // The first run lasts until the process ends; the flag is stored for the next start.
        SharedPreferences prefs = getSharedPreferences("PRE_DEFAULT", Context.MODE_PRIVATE);
        firstLaunch = prefs.getBoolean("KEY_FIRST_LAUNCH", true);
        if (firstLaunch) {
            prefs.edit().putBoolean("KEY_FIRST_LAUNCH", false).apply();
        }
        AdServiceFactory.getInstance().init(this);
    }

    public static Context getContext() {
        return context;
    }

    /**
     * One shared background thread; tasks run in the order given.
     */
    public static ExecutorService getExecutor() {
        return executor;
    }

    public static void postToMainThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /**
     * From N on, file Uris can't be handed to other apps.
     */
    public static boolean isFileProviderRequired() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    public static boolean isFirstLaunch() {
        return firstLaunch;
    }

    public static boolean isAdFree() {
        return AD_FREE;
    }

    public static boolean shouldSkipRatePrompt() {
        return SKIP_RATE_PROMPT;
    }

    public static boolean useCustomAdSize() {
        return CUSTOM_AD_SIZE;
    }

    public void markInBackground() {
        inBackground = true;
    }

    public boolean wasInBackground() {
        return inBackground;
    }

    public void clearInBackground() {
        inBackground = false;
    }
}
