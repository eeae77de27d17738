/*
 * Resolves, and creates when absent, the folders used for recording temp files, general temp
 * files, audio output and video output. The two temp folders sit one level under the StorageUtils
 * "recorderDir" directory; the audio and video folders sit under lordavia/videoeditor on external
 * storage.
 */
package com.lordavia.videoformatconversion.util;

import android.content.Context;
import android.os.Environment;

import com.lordavia.library.utils.storage.StorageUtils;

import java.io.File;

public class MediaDirs {

    public static File getRecordTempDir(Context context) {
        File recorderDir = StorageUtils.getDirectory(context, "recorderDir");
        File dir = new File(recorderDir, "recordTemp");
        // The mkdir result is not checked, so the returned File may still not exist, for example
        // when a plain file already has that name or the parent is missing.
        if (!dir.exists() || !dir.isDirectory()) {
            dir.mkdir();
        }
        return dir;
    }

    public static File getTempDir(Context context){
        File recorderDir = StorageUtils.getDirectory(context, "recorderDir");
        File dir = new File(recorderDir, "temp");
        if (!dir.exists() || !dir.isDirectory()) {
            dir.mkdir();
        }
        return dir;
    }

    /**
     * Builds external storage/lordavia/videoeditor/Audios one level at a time, since mkdir makes
     * only one level per call.
     */
    public static File getAudioDir(Context context) {
        File lordaviaDir = new File(Environment
                .getExternalStorageDirectory()
                .getAbsoluteFile() + File.separator + "lordavia");
        if (!lordaviaDir.exists()) {
            lordaviaDir.mkdir();
        }

        File dir = new File(lordaviaDir, "videoeditor");
        if (!dir.exists()) {
            dir.mkdir();
        }

        File path = new File(dir, "Audios");
        if (!path.exists() || !path.isDirectory()) {
            path.mkdir();
        }
        return path;
    }

    /**
     * Same three-step build as getAudioDir, ending in a Videos folder beside Audios.
     */
    public static File getVideoDir(Context context) {
        File lordaviaDir = new File(Environment
                .getExternalStorageDirectory()
                .getAbsoluteFile() + File.separator + "lordavia");
        if (!lordaviaDir.exists()) {
            lordaviaDir.mkdir();
        }

        File dir = new File(lordaviaDir, "videoeditor");
        if (!dir.exists()) {
            dir.mkdir();
        }

        File path = new File(dir, "Videos");
        if (!path.exists() || !path.isDirectory()) {
            path.mkdir();
        }
        return path;
    }
}
