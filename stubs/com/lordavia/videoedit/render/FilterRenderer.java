// Stand-in for the export renderer, which re-encodes the mixed clip through the chosen GPU filter.
// This one writes the mixed clip to the chosen path unfiltered and answers true.
package com.lordavia.videoedit.render;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilterFactory.FilterType;

public class FilterRenderer {

    private String audioPath;

    public FilterRenderer(Context context) {
    }

    /**
     * The mixed clip (the video with its mixed sound) to render.
     */
    public void setAudioPath(String audioPath) {
        this.audioPath = audioPath;
    }

    public void setFilterType(FilterType filterType) {
    }

    /**
     * Copies the mixed clip to outputPath.
     */
    public boolean render(int width, int height, String outputPath, String rotation) throws IOException {
        try (InputStream in = new FileInputStream(audioPath); OutputStream out = new FileOutputStream(outputPath)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        }
        return true;
    }
}
