/*
 * Shares a file through an ACTION_SEND intent typed as image, video or audio, with optional text.
 * When MyApp reports that no FileProvider is needed, it starts the intent directly with a file
 * URI. Otherwise it swaps in a FileProvider content URI, grants read access and shows a chooser.
 */
package com.lordavia.videoedit.media;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import com.music.xpt.videos.videomaker.R;
import com.lordavia.common.MyApp;

import java.io.File;

public class ShareHelper {
    public static void share(File result, String text, int fileType, Context context) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        // 1 is an image, 0 a video and 2 an audio file; any other value sends the intent with no
        // type.
        switch (fileType) {
            case 1:
                intent.setType("image/*");// 设置分享内容的类型
                break;
            case 0:
                intent.setType("video/*");// 设置分享内容的类型
                break;
            case 2:
                intent.setType("audio/*");
                break;
        }
        // This file URI is replaced below when a FileProvider is required.
        Uri uri = Uri.fromFile(result);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        if (text != null) {
            intent.putExtra(Intent.EXTRA_TEXT, text);
        }
        if (!MyApp.isFileProviderRequired())
        {
            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            context.startActivity(intent);

        }else{
            // FileProvider.getUriForFile throws IllegalArgumentException when the file is not
            // under a path configured for this authority.
            uri = FileProvider.getUriForFile(context,"com.lordavia.shortvideoeditor.cn.fileprovider",
                    new File(result.getAbsolutePath()));
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);//临时授权访问这个文件
            context.startActivity(Intent.createChooser(intent, context.getString(R.string.share)));
        }

    }
}
