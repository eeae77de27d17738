package com.lordavia.lib.core.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import com.lordavia.videoedit.media.MediaLibrary;

/**
 * Turns a picked Uri into a file path.
 */
public class MediaPathUtil {

    /**
     * A file Uri gives its path; a media document ("audio:42") is looked up in the table of the
     * given type; any other content Uri is asked for its _data column. Null when nothing is found.
     */
    public static String getPath(Context context, Uri uri, MediaLibrary.MediaType type) {
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        Uri contentUri = uri;
        String selection = null;
        String[] selectionArgs = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && DocumentsContract.isDocumentUri(context, uri)) {
            String id = DocumentsContract.getDocumentId(uri);
            selection = MediaStore.MediaColumns._ID + "=?";
            selectionArgs = new String[]{id.substring(id.indexOf(':') + 1)};
            if (type == MediaLibrary.MediaType.Image) {
                contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            } else if (type == MediaLibrary.MediaType.Video) {
                contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            } else {
                contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            }
        }
        Cursor cursor = context.getContentResolver().query(contentUri,
                new String[]{MediaStore.MediaColumns.DATA}, selection, selectionArgs, null);
        if (cursor == null) {
            return null;
        }
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }
}
