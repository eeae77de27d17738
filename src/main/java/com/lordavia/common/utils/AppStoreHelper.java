package com.lordavia.common.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * The app's store page.
 */
public class AppStoreHelper {

    public static String getStoreUrl(Context context) {
        return "https://play.google.com/store/apps/details?id=" + context.getPackageName();
    }

    /**
     * Opens the store page and records that the user went to rate, which BaseActivity and
     * ExitDialogFragment read.
     */
    public static void gotoRate(Activity activity) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getStoreUrl(activity))));
        activity.getSharedPreferences("PRE_DEFAULT", Context.MODE_PRIVATE).edit()
                .putBoolean("KEY_IS_COMMENTED", true).apply();
    }
}
