/*
 * Plays the video whose path comes in the "filepath" extra, with the standard media controls, and
 * starts playback on its own once the file is ready.
 */
package com.lordavia.videoedit.activity;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.MediaController;
import android.widget.VideoView;

import com.music.xpt.videos.videomaker.R;

/**
 * Plays the video given as "filepath", starting once it is prepared.
 */
public class VideoPlayerActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_player);
        VideoView videoView = findViewById(R.id.video_view);
        videoView.setMediaController(new MediaController(this));
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.start();
            }
        });
        // The path is set last, after the prepared listener, so the listener is already in place
        // when preparation finishes.
        videoView.setVideoPath(getIntent().getStringExtra("filepath"));
    }
}
