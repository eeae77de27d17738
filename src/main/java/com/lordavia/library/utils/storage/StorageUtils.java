package com.lordavia.library.utils.storage;

import android.content.Context;

import java.io.File;

public class StorageUtils {

    /**
     * A folder of that name in the app's own storage, created when missing.
     */
    public static File getDirectory(Context context, String name) {
        File dir = new File(context.getFilesDir(), name);
        if (!dir.isDirectory()) {
            dir.mkdirs();
        }
        return dir;
    }
}
