/*
 * Plays one audio file whose path arrives in the launching intent, with a seek bar, elapsed and
 * total time labels, and buttons to go back, share or delete the file. In onCreate the MediaPlayer
 * is created and prepared first, and only then are the views looked up. The player is released in
 * onDestroy. togglePlayback switches the player, the play icon and the progress loop together, so
 * the three stay in step. The progress loop is a static Handler that holds the activity weakly,
 * calls updateProgress and reposts itself every 500 ms until told to stop, while seek-bar drags
 * feed straight back into the player.
 */
package com.lordavia.videoedit.activity;

import android.content.Intent;
import android.graphics.drawable.Animatable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.music.xpt.videos.videomaker.R;
import com.lordavia.lib.util.Logger;
import com.lordavia.videoformatconversion.util.TimeFormatter;
import com.lordavia.common.BroadcastHelper;
import com.lordavia.common.utils.AppStoreHelper;
import com.lordavia.videoformatconversion.data.VideoInfoDao;
import com.lordavia.videoformatconversion.database.DatabaseHelper;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

public class AudioPlayerActivity extends AppCompatActivity implements View.OnClickListener {
    private SeekBar progressBar;
    private MediaPlayer mediaPlayer;
    private ProgressHandler progressHandler;
    /**
     * True only while the user's finger is on the seek bar, between the start and the stop of a
     * touch drag.
     */
    private boolean isSeeking;
    private ImageView playButton;
    /**
     * Path from the "intent_audiopath" extra; it is the player's data source, the database key for
     * deletion, and the file that is shared or deleted.
     */
    private String audioPath;
    private ImageButton backButton;
    private TextView startTimeText;
    private TextView endTimeText;
    private ImageView shareButton;
    private ImageView deleteButton;

    /**
     * The handler is built here, before onCreate, on the thread that creates the activity, so it
     * is bound to that thread's looper and exists before any view can start playback.
     */
    public AudioPlayerActivity() {
        isSeeking = false;
        progressHandler = new ProgressHandler(this);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio_player);

        initPlayer();
        initViews();

        setupPlayButton();
    }

    @Override
    protected void onPause() {
        // Pausing through the toggle also ends the progress loop and the animation; a tap on play
        // starts all three again.
        if (mediaPlayer.isPlaying()) {
            togglePlayback();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        super.onDestroy();
    }

    private void setupPlayButton() {
        playButton.setOnClickListener(this);
    }

    private void initPlayer() {
        audioPath = getIntent().getStringExtra("intent_audiopath");
        Logger.log("filepath : " + audioPath);
        mediaPlayer = new MediaPlayer();
        // A failed setDataSource or prepare is only printed; the activity carries on with the same
        // player object.
        try {
            mediaPlayer.setDataSource(audioPath);
            mediaPlayer.prepare();
        } catch (IOException e) {
            e.printStackTrace();
        }
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                Logger.log("mp prepared");
                // Duration is in milliseconds, the same unit as getCurrentPosition and seekTo, so
                // seek-bar progress maps straight to a playback position.
                progressBar.setMax(mediaPlayer.getDuration());
                //直接播放
                togglePlayback();
            }
        });
        // At the end of the track the player stops by itself, so only the loop and the icon need
        // resetting; a later start() plays again from the beginning.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                progressHandler.stopUpdating();
                playButton.setImageResource(R.drawable.play);
            }
        });
    }

    private void initViews() {
        shareButton = findViewById(R.id.butShare);
        deleteButton = findViewById(R.id.butDelete);
        startTimeText = findViewById(R.id.tvStartTime);
        endTimeText = findViewById(R.id.tvEndTime);
        playButton = findViewById(R.id.ivPlay);
        backButton = findViewById(R.id.back);
        backButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);

        progressBar = findViewById(R.id.sbProgress);
        progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags seek; the setProgress calls in updateProgress also fire this
                // callback and must not pull the player back to the position just read.
                if (fromUser) {
                    mediaPlayer.seekTo(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                isSeeking = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                isSeeking = false;
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.ivPlay:
                //点击播放与暂停
                togglePlayback();
                break;
            case R.id.butShare:
                shareAudio();
                break;
            case R.id.butDelete:
                deleteAudio();
                break;
            default:
        }
    }

    private void deleteAudio() {
        // The database row keyed by the same path goes first, then the file; the toast, broadcast
        // and finish follow whatever delete() returns.
        VideoInfoDao videoInfoDao = new VideoInfoDao(DatabaseHelper.getInstance(this));
        videoInfoDao.deleteByUrl(audioPath);
        File audioFile = new File(audioPath);
        audioFile.delete();
        Toast.makeText(AudioPlayerActivity.this, getResources().getString(R.string.delete_succeed, audioPath), Toast.LENGTH_SHORT).show();
        Intent intent=new Intent();
        // Screens listening for ACTION_FILE_CHANGED learn of the deletion through this broadcast
        // before this screen closes.
        intent.setAction(BroadcastHelper.ACTION_FILE_CHANGED);
        BroadcastHelper.sendBroadcast(intent);
        finish();
    }

    private void shareAudio() {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("audio/*");
        File shareAudio = new File(audioPath);
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(AudioPlayerActivity.this, "com.lordavia.shortvideoeditor.cn.fileprovider", shareAudio);
        } else {
            uri = Uri.fromFile(shareAudio);
        }
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        shareIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.share_content, AppStoreHelper.getStoreUrl(this)));
        shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(Intent.createChooser(shareIntent, shareAudio.getName()));
    }


    /**
     * Chooses by the player's own isPlaying state rather than a stored flag, so the icon and the
     * loop follow the real player.
     */
    private void togglePlayback() {
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            progressHandler.stopUpdating();
            playButton.setImageResource(R.drawable.play);
        } else {
            mediaPlayer.start();
            // Starts the progress loop at once; from then on the handler reposts itself every 500
            // ms.
            progressHandler.sendEmptyMessage(ProgressHandler.SHOW_PROGRESS);
            // flash_music_player must be an Animatable drawable, because getDrawable() is cast to
            // Animatable right after to start it.
            playButton.setImageResource(R.drawable.flash_music_player);
            //开启动画
            ((Animatable)playButton.getDrawable()).start();
        }
    }

    /**
     * Example: at 65,000 ms into a 180,000 ms file the bar is set to 65000 and the labels show the
     * formatted 65,000 and 180,000 ms; the total is rewritten on every tick.
     */
    private void updateProgress() {
        progressBar.setProgress(mediaPlayer.getCurrentPosition());
        endTimeText.setText(TimeFormatter.formatTime(mediaPlayer.getDuration()));
        startTimeText.setText(TimeFormatter.formatTime(mediaPlayer.getCurrentPosition()));
    }

    /**
     * Static, with only a weak reference to the activity, so queued progress messages do not keep
     * a closed activity alive.
     */
    private static class ProgressHandler extends Handler {
        private static final int SHOW_PROGRESS = 1;

        private WeakReference<AudioPlayerActivity> activityRef;
        /**
         * Cleared by stopUpdating and set back to true by the next SHOW_PROGRESS, so each stop
         * cancels exactly one repost.
         */
        boolean keepUpdating = true;

        public ProgressHandler(AudioPlayerActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        private void stopUpdating() {
            keepUpdating = false;
        }

        @Override
        public void handleMessage(Message msg) {
            AudioPlayerActivity activity = activityRef.get();
            // Messages that arrive after the activity is gone or destroyed are dropped, which also
            // ends the loop.
            if (activity == null || activity.isDestroyed()) {
                return;
            }
            switch (msg.what) {
                case SHOW_PROGRESS:
                    Logger.log("jdoe", "SHOW_PROGRESS");
                    activity.updateProgress();
                    // 停止后只跳过一次续发，下次开始播放时重新按500ms刷新
                    if (keepUpdating) {
                        sendEmptyMessageDelayed(SHOW_PROGRESS, 500);
                    } else {
                        keepUpdating = true;
                    }
            }
        }
    }
}
