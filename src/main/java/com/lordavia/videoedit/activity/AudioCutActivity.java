/*
 * Shows the audio-cut screen by inflating its layout; it holds no state and wires up no listeners
 * or playback.
 */
package com.lordavia.videoedit.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.music.xpt.videos.videomaker.R;

public class AudioCutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio_cut);
    }
}
