package com.lordavia.videoformatconversion.util;

import android.content.Context;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Paths for composed files: the one offered to the user lies in the videos folder, the
 * intermediate mix in the temp folder, so the two never meet.
 */
public class OutputPathBuilder {

    /**
     * A dated file in the videos folder that does not exist yet, e.g. .../Videos/VID_20240101_120000.mp4.
     */
    public static String getPath(Context context, String ext) {
        String name = "VID_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        File file = new File(MediaDirs.getVideoDir(context), name + "." + ext);
        for (int i = 1; file.exists(); i++) {
            file = new File(MediaDirs.getVideoDir(context), name + "_" + i + "." + ext);
        }
        return file.getAbsolutePath();
    }

    /**
     * A temp file for the intermediate mix.
     */
    public static String getPath(Context context) {
        return new File(MediaDirs.getTempDir(context), "mix_" + System.currentTimeMillis() + ".mp4")
                .getAbsolutePath();
    }
}
