package com.lordavia.common;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

/**
 * In-app broadcasts.
 */
public class BroadcastHelper {
    /**
     * A saved work was added or removed.
     */
    public static final String ACTION_FILE_CHANGED = "com.lordavia.common.ACTION_FILE_CHANGED";

    public static void sendBroadcast(Intent intent) {
        LocalBroadcastManager.getInstance(MyApp.getContext()).sendBroadcast(intent);
    }
}
