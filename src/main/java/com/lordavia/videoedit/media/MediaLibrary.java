/*
 * Registers media files with Android's MediaStore. For video, addVideoFile reads width, height and
 * duration from the file with MediaMetadataRetriever and passes them to insertVideo, which builds
 * the row through buildVideoValues and getVideoMimeType and inserts it into the external video
 * table. For audio, insertAudio builds a music row from a File and a format and inserts it using
 * the application context from MyApp. A static extension-to-MIME map is filled once when the class
 * loads.
 */
package com.lordavia.videoedit.media;

import android.content.ContentValues;
import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.widget.Toast;

import com.music.xpt.videos.videomaker.R;
import com.lordavia.common.MyApp;
import com.lordavia.videoedit.audio.AudioConverter;

import java.io.File;
import java.util.Calendar;
import java.util.HashMap;

public class MediaLibrary {

    /**
     * Keys are lowercase extensions without the dot, values are MIME types. Several keys share a
     * value: mov and qt both give video/quicktime, and mp3 and mpga both give audio/mpeg. A later
     * put with the same key would replace the earlier value.
     */
    public static final HashMap<String, String> MIME_TYPES = new HashMap<String, String>();

    static {
        MIME_TYPES.put("avi", "video/x-msvideo");
        MIME_TYPES.put("bmp", "image/bmp");
        MIME_TYPES.put("gif", "image/gif");
        MIME_TYPES.put("jpg", "image/jpeg");
        MIME_TYPES.put("mov", "video/quicktime");  //Apple QuickTime格式
        MIME_TYPES.put("mp3", "audio/mpeg");
        MIME_TYPES.put("mp4", "video/mp4");
        MIME_TYPES.put("mpeg", "video/mpeg");
        MIME_TYPES.put("mpga", "audio/mpeg");
        MIME_TYPES.put("pbm", "image/x-portable-bitmap");
        MIME_TYPES.put("pcm", "audio/x-pcm");
        MIME_TYPES.put("pgm", "image/x-portable-graymap");
        MIME_TYPES.put("pict", "image/pict");
        MIME_TYPES.put("png", "image/png");
        MIME_TYPES.put("pnm", "image/x-portable-anymap");
        MIME_TYPES.put("pntg", "image/x-macpaint");
        MIME_TYPES.put("ppm", "image/x-portable-pixmap");
        MIME_TYPES.put("qt", "video/quicktime");
        MIME_TYPES.put("ra", "audio/x-pn-realaudio");
        MIME_TYPES.put("ras", "image/x-cmu-raster");
        MIME_TYPES.put("snd", "audio/basic");
        MIME_TYPES.put("txt", "text/plain");
        MIME_TYPES.put("tiff", "image/tiff");
        MIME_TYPES.put("wav", "audio/x-wav");
        MIME_TYPES.put("wbmp", "image/vnd.wap.wbmp");

        // application mime type
        MIME_TYPES.put("pdf", "application/pdf");

        // office mime type
        MIME_TYPES.put("3gp", "video/3gpp");
        MIME_TYPES.put("docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document");
        MIME_TYPES.put("xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
        MIME_TYPES.put("pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation");
        MIME_TYPES.put("doc", "application/msword");
        MIME_TYPES.put("xls", "application/vnd.ms-excel");
        MIME_TYPES.put("ppt", "application/vnd.ms-powerpoint");

        MIME_TYPES.put("zip", "application/zip");
    }

    public enum MediaType {Image, Video, Audio}

    /**
     * Treats zero or negative as no time given and substitutes the current wall-clock time in
     * milliseconds: -1 becomes now, while 1500 stays 1500.
     */
    private static long getTimeOrNow(long time) {
        if (time <= 0) {
            time = System.currentTimeMillis();
        }
        return time;
    }

    /**
     * title is used as a file path, not a display title: buildVideoValues takes the name, absolute
     * path and size from it. timestamp is in milliseconds, and zero or less means now.
     */
    public static void insertVideo(Context appCtx, String title, long timestamp, int width,
                                   int height, long duration) {
        timestamp = getTimeOrNow(timestamp);
        ContentValues values = buildVideoValues(title, timestamp);
        // DATE_TAKEN stays in milliseconds, unlike the second-based date columns set in
        // buildVideoValues.
        values.put(MediaStore.Video.VideoColumns.DATE_TAKEN, timestamp);
        // Only a positive duration is stored; for zero or less the column is left unset.
        if (duration > 0) {
            values.put(MediaStore.Video.VideoColumns.DURATION, duration);
        }

        // Width and height are written only on API levels above Jelly Bean, i.e. 17 and later, and
        // then only when positive.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
            if (width > 0) {
                values.put(MediaStore.Video.VideoColumns.WIDTH, width);
            }
            if (height > 0) {
                values.put(MediaStore.Video.VideoColumns.HEIGHT, height);
            }
        }
        String mime = getVideoMimeType(title);
        values.put(MediaStore.Video.VideoColumns.MIME_TYPE, mime);

        // Always targets the external video table, whatever the path; the Uri of the new row is
        // not kept.
        appCtx.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
    }

    /**
     * Picks the MIME type from the end of the lowercased path, with video/mp4 as the default. The
     * check has no dot, so /sdcard/Clip.3GP gives video/3gp, while movie.mkv falls through to
     * video/mp4.
     */
    private static String getVideoMimeType(String title) {
        String mime = "video/mp4";
        title = title.toLowerCase();
        if (title.endsWith("mp4") || title.endsWith("mpeg4")) {
            mime = "video/mp4";
        } else if (title.endsWith("3gp")) {
            mime = "video/3gp";
        }
        return mime;
    }

    private static ContentValues buildVideoValues(String title, long timestamp) {
        ContentValues values = new ContentValues();
        // The File only splits the path; File.length() below returns 0 for a file that does not
        // exist.
        File inFile = new File(title);
        // Has no effect when called from insertVideo, which has already replaced a non-positive
        // timestamp.
        long timestampMillis = getTimeOrNow(timestamp);
        values.put(MediaStore.Video.VideoColumns.TITLE, inFile.getName());
        values.put(MediaStore.Video.VideoColumns.DISPLAY_NAME, inFile.getName());
        // These two columns are in seconds.
        values.put(MediaStore.Video.VideoColumns.DATE_MODIFIED, timestampMillis / 1000);
        // Integer division truncates, so 12345 ms becomes 12 s.
        values.put(MediaStore.Video.VideoColumns.DATE_ADDED, timestampMillis / 1000);
        values.put(MediaStore.Video.VideoColumns.DATA, inFile.getAbsolutePath());
        values.put(MediaStore.Video.VideoColumns.SIZE, inFile.length());
        return values;
    }

    /**
     * path must be a local file MediaMetadataRetriever can open. If it cannot be opened, a short
     * toast is shown and nothing is inserted.
     */
    public static void addVideoFile(String path, Context ctx) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
        } catch (Exception e) {
            Toast.makeText(ctx, R.string.movieopenfailed, Toast.LENGTH_SHORT).show();
            // release is wrapped so a failure while freeing the retriever cannot escape this early
            // return.
            try { retriever.release(); } catch (Exception ignored) { }
            return;
        }

        // Always positive, so getTimeOrNow keeps it unchanged.
        long timestamp = Calendar.getInstance().getTimeInMillis();
        // These parses sit outside the try above, so an exception here goes to the caller and no
        // toast is shown. A missing value counts as 0, which insertVideo leaves out.
        int width = Integer.valueOf(orZero(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)));
        int height = Integer.valueOf(orZero(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)));
        long duration = Long.valueOf(orZero(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)));
        // Released only after all three values have been read, and before the insert.
        try { retriever.release(); } catch (Exception ignored) { }
        insertVideo(ctx, path, timestamp, width, height, duration);
    }

    /**
     * Lets a missing metadata value parse as 0 instead of failing on null.
     */
    private static String orZero(String value) {
        return value == null ? "0" : value;
    }

    /**
     * Insert Audio into the media store as music (not as ringtone,
     * notification or alarm).
     *
     * @param file     - The file to be added to media store database
     * @param duration - duration of the file
     */

    public static Uri insertAudio(File file, long duration, AudioConverter.AudioFormat format) {
        // Kept for any format not matched below; M4A sets the same value explicitly.
        String mime = "audio/mp4a-latm";
        switch (format) {

            case M4A:
                mime = "audio/mp4a-latm";
                break;
            case MP3:
                mime = "audio/mpeg";
                break;
        }
        // Uses the application-wide context from MyApp rather than one from the caller, both for
        // the string resource and for the content resolver.
        Context context = MyApp.getContext();
        // Concatenating with an empty string turns the CharSequence from getText into a String for
        // the ARTIST column.
        String app_name = context.getResources().getText(R.string.app_name_common) + "";
        // Audio Specific
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, file.getName());
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        values.put(MediaStore.MediaColumns.MIME_TYPE, mime);
        values.put(MediaStore.Audio.AudioColumns.ARTIST, app_name);
        values.put(MediaStore.Audio.AudioColumns.DURATION, duration);
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, false);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, false);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, false);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, true);

        // getContentUriForPath picks the external or internal audio table from where the file
        // lives, so the row goes to the matching table.
        Uri uri = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
        // Returns the Uri the resolver gives for the new row.
        return MyApp.getContext().getContentResolver().insert(uri, values);
    }

}
