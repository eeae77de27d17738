/*
 * Runs a video editing screen. It opens the video named by the "filepath_edit" intent extra and
 * shows a filtered preview driven by a MediaPlayer. The user can pick a time range, a colour
 * filter and extra music tracks. Every play, pause and seek on the player is repeated on the
 * AudioTrackManager so the extra tracks stay in step with the video. PlaybackHandler keeps
 * progress moving by reposting message 2 every 10 ms while the player plays. startTime and endTime
 * bound the selection that the seek bar, the end-of-range check and export all use. Export asks
 * for a file name, then on a background executor mixes the audio for the range, renders the
 * filtered video, saves a record and opens the player screen.
 */
package com.lordavia.videoedit.activity;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.music.xpt.videos.videomaker.R;
import com.lordavia.common.MyApp;
import com.lordavia.common.adhelper.AdManager;
import com.lordavia.common.widget.RateDialog;
import com.lordavia.lib.core.BannerAdView;
import com.lordavia.lib.util.Logger;
import com.lordavia.lib.core.ad.AdSize;
import com.lordavia.lib.util.helper.DensityUtil;
import com.lordavia.lib.core.util.MediaPathUtil;
import com.lordavia.videoformatconversion.util.TimeFormatter;
import com.lordavia.videoedit.TimeRangeFormatter;
import com.lordavia.videoedit.adapter.AudioTrackAdapter;
import com.lordavia.videoedit.adapter.FilterAdapter;
import com.lordavia.videoedit.adapter.VolumeControlAdapter;
import com.lordavia.videoedit.model.AudioTrackManager;
import com.lordavia.videoedit.model.MusicItem;
import com.lordavia.videoedit.audio.exception.ComposeException;
import com.lordavia.videoedit.dialog.ComposingDialog;
import com.lordavia.videoedit.dialog.FileNameDialog;
import com.lordavia.videoedit.dialog.VolumeDialog;
import com.lordavia.videoedit.filter.NoOpFilter;
import com.lordavia.videoedit.listener.RangeSeekListener;
import com.lordavia.videoedit.media.AudioMixer;
import com.lordavia.videoedit.media.MediaLibrary;
import com.lordavia.videoedit.render.FilterRenderer;
import com.lordavia.videoedit.view.RangeSeekBarView;
import com.lordavia.videoedit.view.TimeLineView;
import com.lordavia.videoedit.view.VideoSurfaceView;
import com.lordavia.videoformatconversion.database.DatabaseHelper;
import com.lordavia.videoformatconversion.data.MovieRecord;
import com.lordavia.videoformatconversion.data.VideoInfoDao;
import com.lordavia.videoformatconversion.util.FilterProvider;
import com.lordavia.videoformatconversion.util.OutputPathBuilder;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilterFactory;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilterFactory.FilterType;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilterGroup;

/**
 * Acts as the click listener for every button. It also receives filter picks from FilterAdapter,
 * and the chosen output name from FileNameDialog, which starts the export.
 */
public class VideoEditActivity extends AppCompatActivity implements View.OnClickListener, FilterAdapter.OnFilterSelectedListener,
        FileNameDialog.FileNameListener {

    /**
     * Holds the banner. onResume shows or hides it from the stored ad-free state.
     */
    private LinearLayout adContainer;
    private BannerAdView  adView;

    /**
     * Held through a WeakReference so that queued delayed messages do not keep the activity
     * strongly reachable.
     */
    private static class PlaybackHandler extends Handler {

        private final WeakReference<VideoEditActivity> activityRef;

        PlaybackHandler(VideoEditActivity activity) {
            activityRef = new WeakReference<VideoEditActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // Message 1 only redraws the timeline. Any other code, including the 2 this activity
            // sends, runs one progress tick.
            switch (msg.what) {
                case 1:
                    activityRef.get().timeLineView.invalidate();
                    break;
                default:
                    activityRef.get().updateProgress(true);
                    // The tick reposts itself only while the player is playing, so pausing ends
                    // the loop without an explicit cancel. removeMessages(2) drops a tick that is
                    // still pending.
                    if (activityRef.get().mediaPlayer.isPlaying())
                        sendEmptyMessageDelayed(0, 10L);
                    break;
            }

        }
    }

    /**
     * 视频路径
     */
    private String                            videoPath     = Environment.getExternalStorageDirectory
            () + File.separator + "testmovie_crop.mp4";
    /**
     * Length of the video file in bytes, read lazily in loadVideoSource. 0 means it has not been
     * read yet.
     */
    private long                              fileSize;

    /**
     * Created in initViews and shared with AudioTrackManager, VolumeControlAdapter, VolumeDialog
     * and VideoSurfaceView. Stopped and released in onDestroy.
     */
    private MediaPlayer           mediaPlayer;
    private ImageButton           filterCloseButton;
    private ImageButton           volumeCloseButton;
    /**
     * Longest default selection, in the same unit as totalDuration. It is only written by
     * setDurationLimit, which stores its argument times 1000.
     */
    private int                   durationLimit;

    private RecyclerView          volumeRecycler;
    private AudioTrackAdapter     musicAdapter;
    private VolumeControlAdapter  volumeAdapter;
    /**
     * Container that slides in and out together with the volume list in showhiderecycle_music.
     */
    private RelativeLayout        volumePanel;

    private TextView      rangeTimeText;
    private TextView      sizeText;
    private TextView      selectionTimeText;
    private TextView      timeLabel;
    private ImageButton   musicControlButton;
    private ImageButton   shareButton;
    private SeekBar       progressSeekBar;
    private TextView      currentTimeText;
    private TextView      durationText;
    private ImageButton   addMusicButton;
    private ImageButton   filterButton;
    private ImageButton   playButton;
    private LinearLayout  toolsLayout;
    private Toolbar       toolbar;
    private RecyclerView  musicRecycler;
    private final String addMusicPath   = "/storage/emulated/0/1510197896791addmusic.mp4";
    private String         sampleVideoPath = "/storage/emulated/0/Chris Medina - What are words_baofeng" +
            ".mp4";
    private RangeSeekBarView rangeBar;
    private TimeLineView        timeLineView;
    private VideoSurfaceView    previewView;
    private RelativeLayout      videoContainer;
    private ImageView           playIcon;
    private RecyclerView        coverRecycler;
    private FilterAdapter coverAdapter;
    private String        outputPath = Environment.getExternalStorageDirectory() + File.separator
            + System.currentTimeMillis() + "addmusic.mp4";
    /**
     * Video length in milliseconds, taken from the player in onMediaPrepared. It stays 0 before
     * that, and updateSeekBar relies on this to skip its division.
     */
    private int       totalDuration = 0;
    /**
     * Selection start in milliseconds of the whole video. Seeks, progress offsets and export all
     * count from here.
     */
    private int       startTime     = 0;
    /**
     * Selection end in milliseconds. checkPlaybackEnd stops playback once the position reaches it.
     */
    private int       endTime       = 0;
    /**
     * Built during field initialisation with this activity, so it exists before onCreate hands it
     * to the timeline.
     */
    private final PlaybackHandler playbackHandler = new VideoEditActivity.PlaybackHandler(this);
    /**
     * Filter kind used by export. It is kept apart from the preview filter object and is read on
     * the export thread.
     */
    private FilterType currentFilterType =
            FilterType.NORMAL;
    /**
     * Rotation in degrees as text, read from the video metadata. It decides whether the preview
     * output size swaps width and height, and it is passed to the renderer.
     */
    private String      rotation   = "0";
    /**
     * Preview filter last built by applyFilter. It is wrapped in a fresh group each time.
     */
    private GPUImageFilter filter;
    /**
     * Filter table indexed by the filterIndex that FilterAdapter reports.
     */
    FilterProvider.FilterItem[] filterItems = FilterProvider.getFilters();
    /**
     * Holds the extra music tracks and the background volume. It is paused, started and seeked
     * alongside mediaPlayer.
     */
    private AudioTrackManager audioManager;
    /**
     * Set true in onPrepared. A later surface-ready callback then does not call setDataSource a
     * second time on a player that already has a source.
     */
    private boolean   mediaPrepared   = false;

    @Override
    protected void onPause() {

        // Pauses the video and the extra tracks together so they resume in step. The play overlay
        // is shown even when nothing was playing.
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            audioManager.pause();
        }
        playIcon.setVisibility(View.VISIBLE);
        super.onPause();
        if (adView != null) adView.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Ad-free state. An expiry of -1 means none is stored, and the purchase flag overrides
        // everything else.
        SharedPreferences preferences = getSharedPreferences("PRE_DEFAULT", 0);
        long              expireTime  = preferences.getLong("KEY_NO_AD_EXPIRE", -1L);
        boolean           isBuyAd     = preferences.getBoolean("KEY_IS_BUY_REMOVE_AD", false);

        // Shows the banner only when one exists, nothing was bought and either no expiry is stored
        // or it has passed. For example, an expiry one hour ahead keeps the container GONE until
        // then.
        if (adView != null && (expireTime == -1 || System.currentTimeMillis() >= expireTime) && !isBuyAd) {
            adContainer.setVisibility(View.VISIBLE);
        } else {
            adContainer.setVisibility(View.GONE);
        }
        if (adView != null) adView.resume();
    }

    @Override
    protected void onDestroy() {
        // Stops and releases the player and the extra tracks before the activity is torn down.
        mediaPlayer.stop();
        mediaPlayer.release();
        audioManager.release();
        super.onDestroy();
        if (adView != null) adView.destroy();
    }

    @Override
    public void onBackPressed() {
        // Back first closes whichever panel is open, checking the volume list before the filter
        // list. Only with both closed does it ask to confirm leaving.
        if (volumeRecycler.getVisibility() == View.VISIBLE) {
            showhiderecycle_music(volumeRecycler);
        } else if (coverRecycler.getVisibility() == View.VISIBLE) {
            showhiderecycle_fliter(coverRecycler);
        } else {
            final RateDialog dialog = new RateDialog(this);
            dialog.setTitle(getString(R.string.exitnofinish));
            dialog.setCanceledOnTouchOutside(true);
            dialog.setPositiveButton(R.string.ok, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });
            dialog.setNegativeButton(R.string.cancel, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialog.show();
        }
    }

    /**
     * Toggles a view with a 300 ms fade. A VISIBLE view fades from 1 to 0 and becomes GONE when
     * the fade ends. A GONE view becomes VISIBLE as it starts fading in. An INVISIBLE view is left
     * as it is.
     */
    public void hideanimtion(final View view) {
        if (view.getVisibility() == View.VISIBLE) {
            ObjectAnimator mAnimator = ObjectAnimator.ofFloat(view, "alpha", 1, 0);
            mAnimator.setDuration(300);
            mAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // GONE is set only after the fade, so the fade-out can be seen.
                    view.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            mAnimator.start();


        } else if (view.getVisibility() == View.GONE) {
            ObjectAnimator mAnimator = ObjectAnimator.ofFloat(view, "alpha", 0, 1);
            mAnimator.setDuration(300);
            mAnimator.setInterpolator(new AccelerateInterpolator());
            mAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    // The view has to be VISIBLE when the animation starts, or the fade-in would
                    // not be drawn.
                    view.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animator animation) {

                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            mAnimator.start();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        //扩展contentview
        super.onCreate(savedInstanceState);
        // Replaces the field's initial path with the path handed over by the caller.
        videoPath = getIntent().getStringExtra("filepath_edit");
        // From API 21 the content is drawn under a transparent status bar. Older versions use the
        // translucent status flag instead.
        if (Build.VERSION.SDK_INT >= 21) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        setContentView(R.layout.activity_video_edit);

        // Order matters here. initVideo uses timeLineView, videoContainer, mediaPlayer and
        // audioManager, which initViews creates. setListeners needs the adapters and views bound
        // by initViews.
        initViews();
        initVideo();
        setListeners();
        initAds();
    }

    /**
     * Builds the banner ad. If createBanner returns null, the container is not filled, and
     * onResume keeps it hidden.
     */
    private void initAds() {
        adContainer = findViewById(R.id.lvAds);

        AdSize adSize = AdSize.BANNER;
        // With a custom size, the width and height come from dimension resources and are set on
        // the AdSize object before the banner is built.
        if (MyApp.useCustomAdSize()) {
            adSize.setWidth(getResources().getDimensionPixelSize(R.dimen.ad_view_width));
            adSize.setHeight(getResources().getDimensionPixelSize(R.dimen.ad_view_height));
        }
        adView = AdManager.getInstance().createBanner(this, adSize, "YOUR_AD_PLACEMENT_ID");
        if (adView != null) {
            adContainer.setVisibility(View.VISIBLE);
            adContainer.addView(adView);
            adView.loadAd();
        }
    }


    /**
     * Slides the filter list down by its own height to hide it, or up from that offset to show it.
     * The close button moves by its own height plus the list height. The close button's animator
     * is started from the list animator's onAnimationStart so both move together. The tools row is
     * hidden while the list is shown and restored once it is hidden.
     */
    public void showhiderecycle_fliter(final View view) {
        if (view.getVisibility() == View.VISIBLE) {
            final ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(view, "translationY",
                    0, view.getHeight());
            final ObjectAnimator closeAnimator = ObjectAnimator.ofFloat(filterCloseButton,
                    "translationY", 0, filterCloseButton.getHeight() + view.getHeight());
            objectAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    closeAnimator.start();
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // Everything is hidden only after the slide ends, so the list stays drawn
                    // while it moves out.
                    view.setVisibility(View.GONE);
                    filterCloseButton.setVisibility(View.GONE);
                    toolsLayout.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            objectAnimator.start();
        } else {
            final ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(view, "translationY",
                    view.getHeight(), 0);
            final ObjectAnimator closeAnimator = ObjectAnimator.ofFloat(filterCloseButton,
                    "translationY", view.getHeight() + filterCloseButton.getHeight(), 0);
            objectAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    filterCloseButton.setVisibility(View.VISIBLE);
                    view.setVisibility(View.VISIBLE);
                    filterCloseButton.setVisibility(View.GONE);
                    toolsLayout.setVisibility(View.GONE);
                    closeAnimator.start();
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // The close button ends up visible only once the list has fully slid in.
                    filterCloseButton.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            objectAnimator.start();
        }
    }

    /**
     * Works like showhiderecycle_fliter but moves volumePanel with the volume list. It also hides
     * the playback control row rl_control_progress while the panel is open and restores it on
     * close.
     */
    public void showhiderecycle_music(final View view) {
        if (view.getVisibility() == View.VISIBLE) {
            final ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(view, "translationY",
                    0, view.getHeight());
            final ObjectAnimator closeAnimator = ObjectAnimator.ofFloat(volumePanel,
                    "translationY", 0, view.getHeight() + volumePanel.getHeight());
            objectAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    closeAnimator.start();
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    volumePanel.setVisibility(View.GONE);
                    view.setVisibility(View.GONE);

                    toolsLayout.setVisibility(View.VISIBLE);
                    // Restores the play controls and the tools row once the panel has fully slid
                    // out.
                    findViewById(R.id.rl_control_progress).setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            objectAnimator.start();
        } else {
            final ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(view, "translationY",
                    view.getHeight(), 0);
            final ObjectAnimator closeAnimator = ObjectAnimator.ofFloat(volumePanel,
                    "translationY", volumePanel.getHeight() + view.getHeight(), 0);
            objectAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    volumePanel.setVisibility(View.VISIBLE);
                    view.setVisibility(View.VISIBLE);
                    closeAnimator.start();
                    // The playback control row and the tools row are hidden as soon as the
                    // slide-in starts, which frees their space for the panel.
                    findViewById(R.id.rl_control_progress).setVisibility(View.GONE);
                    toolsLayout.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // The close and add buttons appear only after the slide-in completes.
                    volumeCloseButton.setVisibility(View.VISIBLE);
                    addMusicButton.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            objectAnimator.start();
        }
    }

    /**
     * Routes every button to onClick and wires the seek bar, range bar and both track lists.
     */
    private void setListeners() {
        //添加滤镜按钮监听
        filterCloseButton.setOnClickListener(this);
        volumeCloseButton.setOnClickListener(this);
        addMusicButton.setOnClickListener(this);
        videoContainer.setOnClickListener(this);
        playIcon.setOnClickListener(this);
        playButton.setOnClickListener(this);
        filterButton.setOnClickListener(this);
        musicControlButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        //添加滤镜列表项监听
        coverAdapter.setListener(this);
        //拖动
        progressSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                onProgressSeek(progress, fromUser);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                pauseForSeek();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                resumeAfterSeek(seekBar);
            }
        });
        //拖动选择播放滑块
        rangeBar.addOnRangeSeekBarListener(new RangeSeekListener() {
            @Override
            public void onCreate(RangeSeekBarView rangeSeekBarView, int index, float value) {
                Logger.debug("VideoEditActivity", "onCreate: ");
            }

            @Override
            public void onSeek(RangeSeekBarView rangeSeekBarView, int index, float value) {
                onRangeSeek(index, value);
                if (rangeTimeText.getVisibility() == View.GONE) {
                    hideanimtion(rangeTimeText);
                }
                Logger.debug("VideoEditActivity", "onSeek: ");
            }

            @Override
            public void onSeekStart(RangeSeekBarView rangeSeekBarView, int index, float value) {
                Logger.debug("VideoEditActivity", "onSeekStart: ");

                hideanimtion(rangeTimeText);
            }

            @Override
            public void onSeekStop(RangeSeekBarView rangeSeekBarView, int index, float value) {
                Logger.debug("VideoEditActivity", "onSeekStop: ");
                hideanimtion(rangeTimeText);
                // Cancels a pending tick but does not pause the player.
                stopProgressUpdates();
            }
        });
        // Tapping any track opens the same VolumeDialog, bound to the shared player, track manager
        // and video path.
        musicAdapter.setListener(new AudioTrackAdapter.OnAudioTrackClickListener() {
            @Override
            public void onAudioTrackClick(int position) {
                Logger.debug("selectaudio" + position);
                VolumeDialog dialog = new VolumeDialog();
                dialog.setup(mediaPlayer, audioManager, videoPath);
                dialog.setCancelable(true);
                dialog.show(getFragmentManager(), "volumecontrol");
            }
        });
        volumeAdapter.setSwitchListener(new VolumeControlAdapter.OnVolumeSwitchClickListener() {
            @Override
            public void onVolumeSwitchClick(int position) {
                // Row 0 switches the background volume between 0.3 and 0. Every other row maps to
                // music item position - 1, so row 2 removes the second track.
                if (position == 0) {
                    if (audioManager.getBgmVolume() == 0.0f) {
                        audioManager.setBgmVolume(0.3f);
                    } else {
                        audioManager.setBgmVolume(0f);
                    }
                    volumeAdapter.notifyDataSetChanged();
                } else {
                    // The track is stopped and released while it can still be reached through the
                    // list, and only then removed.
                    audioManager.getMusicItems().get(position - 1).stop();
                    audioManager.getMusicItems().get(position - 1).release();
                    audioManager.getMusicItems().remove(position - 1);
                    volumeAdapter.notifyDataSetChanged();
                    musicAdapter.notifyDataSetChanged();
                    // Rewinds video and remaining tracks to startTime so they restart aligned.
                    resetPlayback();
                }
            }
        });
        volumeAdapter.setTrackListener(new VolumeControlAdapter.OnVolumeTrackClickListener() {
            @Override
            public void onVolumeTrackClick(int position) {
            }
        });
    }

    /**
     * Binds the views, creates the single MediaPlayer and the AudioTrackManager, and sets up three
     * lists. These are a horizontal filter list, a vertical music list and a non-scrolling volume
     * list.
     */
    private void initViews() {
        toolbar = findViewById(R.id.toolbar_videoedit);
        toolbar.setNavigationIcon(R.drawable.icon_back);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        toolsLayout = findViewById(R.id.ll_musicandfliter);
        filterCloseButton = findViewById(R.id.mbtn_recycle_close);
        volumeCloseButton = findViewById(R.id.mbtn_recycle_volume_close);
        addMusicButton = findViewById(R.id.mbtn_edit_addmuic);

        playIcon = findViewById(R.id.mbtn_editvideo_play);
        playButton = findViewById(R.id.mbtn_videocontrol);
        videoContainer = findViewById(R.id.fl_videocontainer);
        rangeBar = findViewById(R.id.timeLineBar);
        timeLineView = findViewById(R.id.timeLineView);
        // The timeline gets the shared handler, on which message 1 redraws this view on the UI
        // thread.
        timeLineView.setHandler(playbackHandler);
        sizeText = findViewById(R.id.textSize);
        selectionTimeText = findViewById(R.id.textTimeSelection);
        timeLabel = findViewById(R.id.textTime);
        musicControlButton = findViewById(R.id.btn_musiccontrol);
        shareButton = findViewById(R.id.btn_share);
        filterButton = findViewById(R.id.btn_addfliter);
        coverRecycler = findViewById(R.id.recycle_cover);
        musicRecycler = findViewById(R.id.recycle_musiclist);
        // Runs after rangeBar and timeLineView are bound, because it reads the thumb width and
        // edits both views' margins.
        adjustLayoutMargins();
        coverAdapter = new FilterAdapter(this);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        linearLayoutManager.setReverseLayout(false);
        coverRecycler.setLayoutManager(linearLayoutManager);
        coverRecycler.setAdapter(coverAdapter);
        coverRecycler.setVisibility(View.GONE);
        // The player is created here, before initVideo, so the surface view, adapters and
        // listeners all share this one instance.
        mediaPlayer = new MediaPlayer();
        // The track manager is built with the path held at this point. onCreate has already
        // replaced it with the intent extra.
        audioManager = new AudioTrackManager(VideoEditActivity.this, mediaPlayer, videoPath);
        musicAdapter = new AudioTrackAdapter(VideoEditActivity.this, audioManager.getMusicItems());
        LinearLayoutManager musicLayoutManager = new LinearLayoutManager(this);
        musicLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        musicLayoutManager.setReverseLayout(false);
        musicRecycler.setLayoutManager(musicLayoutManager);
        musicRecycler.setAdapter(musicAdapter);
//视频播放控制
        progressSeekBar = findViewById(R.id.seekbar_video);
        currentTimeText = findViewById(R.id.tv_videocurduration);
        durationText = findViewById(R.id.tv_videoduration);
        //背景音乐音量控制列表
        volumeRecycler = findViewById(R.id.recycle_volumecontrol);
        volumeAdapter = new VolumeControlAdapter(this, audioManager, mediaPlayer, videoPath);
        // canScrollVertically returns false, so the volume rows cannot be scrolled.
        LinearLayoutManager volumeLayoutManager = new LinearLayoutManager(this) {
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        };
        volumeLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        volumeLayoutManager.setReverseLayout(false);
        volumeRecycler.setLayoutManager(volumeLayoutManager);
        volumeRecycler.setAdapter(volumeAdapter);

        volumePanel = findViewById(R.id.rl_volume_addcontainer);

        rangeTimeText = findViewById(R.id.tv_videotime);
    }

    /**
     * -1 means no filter (NORMAL). Any other value indexes filterItems. The type is kept in
     * currentFilterType because export renders by type, not by the preview filter object.
     */
    private void applyFilter(int position) {
        if (position == -1) {
            filter = GPUImageFilterFactory.createFilter(FilterType.NORMAL);
            currentFilterType = FilterType.NORMAL;
            Logger.debug("VideoEditActivity", "switchFilterTo: normal");
        } else {

            // filterIndex must be a valid index into filterItems, or the array access throws.
            FilterProvider.FilterItem filterItem = filterItems[position];
            filter = GPUImageFilterFactory.createFilter(filterItem.filterType);
            Logger.debug("VideoEditActivity", "switchFilterTo: type : " +
                    filterItem.filterType.toString());
            currentFilterType = filterItem.filterType;
        }
        // A new group is made on every call: NoOpFilter first, then the chosen filter. It replaces
        // whatever the preview showed before.
        GPUImageFilterGroup group = new GPUImageFilterGroup();
        group.addFilter(new NoOpFilter());
        group.addFilter(filter);
        previewView.setFilter(group);
    }

    /**
     * Called from each tick with the player position. For a 25000–35000 ms range, 35010 resets to
     * the start, while 30000 sets the label to 5000 ms.
     */
    private void checkPlaybackEnd(int currentPosition) {
        if (mediaPlayer != null) {
            if (currentPosition >= endTime) {
                // Cancels the pending tick so the loop stops at the range end even if the player
                // is still running.
                playbackHandler.removeMessages(2);
                resetPlayback();
                playIcon.setVisibility(View.VISIBLE);
            } else {
                updateCurrentTimeText(currentPosition);
            }
        }

    }

    /**
     * Pauses if needed, seeks the player and the tracks to startTime, shows the play overlay and
     * sets the seek bar and label back to zero. Completion, track changes and reaching endTime all
     * call it.
     */
    private void resetPlayback() {
        playButton.setImageResource(R.drawable.ic_playvideo);
        if (mediaPlayer.isPlaying())
            mediaPlayer.pause();
        mediaPlayer.seekTo(startTime);
        audioManager.seekTo(startTime);
        audioManager.pause();
        playIcon.setVisibility(View.VISIBLE);
        updateProgress(false);
        // An endTime under 100 ms, such as 0 before preparation, falls back to the full duration
        // as the seek bar maximum. Otherwise the maximum is the selection length, so 25000–35000
        // gives 10000.
        if (endTime < 100) {
            progressSeekBar.setMax(mediaPlayer.getDuration());
        } else {
            progressSeekBar.setMax(endTime - startTime);
        }
        currentTimeText.setText(TimeFormatter.format(0L));
        progressSeekBar.setProgress(0);
    }

    /**
     * Insets the range bar by half of frames_video_height on each side, and the timeline by that
     * much plus one thumb width. With an 80 px frame height and a 20 px thumb, the range bar
     * margin is 40 and the timeline margin is 60.
     */
    private void adjustLayoutMargins() {
        int timelineAddPadding = rangeBar.getThumbs().get(0).getWidth();
        int timelineAddMargins = MyApp.getContext().getResources().getDimensionPixelOffset(R.dimen
                .frames_video_height) / 2 + timelineAddPadding;
        int leftMargins = MyApp.getContext().getResources().getDimensionPixelOffset(R.dimen.frames_video_height) / 2;

        RelativeLayout.LayoutParams timeLineLayoutParams = (RelativeLayout.LayoutParams) timeLineView
                .getLayoutParams();
        timeLineLayoutParams.setMargins(timelineAddMargins, DensityUtil.dpToPx(this, 2.75f),
                timelineAddMargins, 0);
        timeLineView.setLayoutParams(timeLineLayoutParams);

        RelativeLayout.LayoutParams rangeLayoutParams = (RelativeLayout.LayoutParams) rangeBar
                .getLayoutParams();
        rangeLayoutParams.setMargins(leftMargins, 0, leftMargins, 0);
        rangeBar.setLayoutParams(rangeLayoutParams);
    }

    /**
     * The loading dialog is dismissed in onPrepared, or when the video cannot be opened.
     */
    private void initVideo() {
        final ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage(getString(R.string.loading));
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();


        // The retriever only reads metadata. It is released on the success path before the
        // rotation is used.
        MediaMetadataRetriever media = new MediaMetadataRetriever();
        String rolation = "";
        try {
            media.setDataSource(videoPath);//videopath为你传进来的视频路径
            // The value is a degree string such as "90".
            rolation = media.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            media.release();
            // A video without the entry keeps the default "0".
            if (rolation != null) rotation = rolation;
            Log.d("VideoEditActivity", "initVideo: " + rotation.toString());
        } catch (Exception e) {
            // On any metadata failure, the return skips the rest of setup, so no surface view or
            // player listeners are created.
            finish();
            Toast.makeText(this, R.string.movieopenfailed, Toast.LENGTH_SHORT).show();
            dialog.dismiss();
            return;
        }
        //调试
        Logger.debug("VideoEditActivity", "initVideo: rolation : " + rolation);
        final File videoFile = new File(videoPath);
        // Loads the timeline and reads the file size. The Uri argument is not what the timeline
        // receives.
        loadVideoSource(Uri.parse(videoPath));
        Logger.info("LHD", "视频路径： " + videoFile.getAbsolutePath() + rotation);
        // The surface view gets the shared player and the rotation for drawing the preview.
        previewView = new VideoSurfaceView(this, mediaPlayer, rotation);
        previewView.setListener(new VideoSurfaceView.OnSurfaceReadyListener() {
            @Override
            public void onReady() {
                Logger.debug("VideoEditActivity", "onsurfacecreate: ");
                // The surface may report ready again later. The prepared flag keeps setDataSource
                // and prepare to a single run.
                if (!mediaPrepared) {
                    try {
                        mediaPlayer.setDataSource(videoFile.getAbsolutePath());
                        mediaPlayer.prepare();
                        // At 90 or 270 degrees the output size swaps width and height. A 1920x1080
                        // stream tagged 90 gives 1080x1920.
                        if (rotation.equals("90") || rotation.equals("270")) {
                            previewView.setOutputSize(mediaPlayer.getVideoHeight(), mediaPlayer.getVideoWidth());
                        } else {
                            previewView.setOutputSize(mediaPlayer.getVideoWidth(), mediaPlayer.getVideoHeight());
                        }

                    } catch (IOException e) {
                        e.printStackTrace();
                        dialog.dismiss();
                        finish();
                        Toast.makeText(VideoEditActivity.this, R.string.movieopenfailed, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        // WRAP_CONTENT is only a placeholder. onMediaPrepared later sets the real width and height
        // to fit the container.
        RelativeLayout.LayoutParams videoViewLayoutParams = new RelativeLayout.LayoutParams
                (ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        videoViewLayoutParams.addRule(RelativeLayout.END_OF);
        previewView.setLayoutParams(videoViewLayoutParams);
        videoContainer.addView(previewView, videoViewLayoutParams);
        // Stores 10000 times 1000 as the limit.
        setDurationLimit(10000);
        // This runs with totalDuration still 0, which gives an empty 0–0 range. onMediaPrepared
        // calls it again with the real length.
        setDefaultRange();
        // 0.3 is the same level that the volume switch row restores.
        audioManager.setBgmVolume(0.3f);
        // Registered before the surface-ready callback calls prepare, so onPrepared can size the
        // view and end the loading state.
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                Logger.debug("VideoEditActivity", "onPrepared: ");
                onMediaPrepared(mp);
                mediaPrepared = true;
                dialog.dismiss();
            }
        });
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                resetPlayback();
            }
        });
    }

    /**
     * Fits the preview inside the container while keeping the aspect ratio. A 1920x1080 video
     * (1.78) in a 1080x1200 container (0.9) is wider, giving 1080x607. A 720x1280 video (0.5625)
     * gives 675x1200.
     */
    private void onMediaPrepared(MediaPlayer mp) {
        float videoProportion = (float) mp.getVideoWidth() / (float) mp.getVideoHeight();
        int actualWidth = videoContainer.getWidth();
        int actualHeight = videoContainer.getHeight();
        // The width and height are written straight into the preview's existing layout params
        // object.
        ViewGroup.LayoutParams videoViewParams = previewView.getLayoutParams();
        if (videoProportion > (float) actualWidth / (float) actualHeight) {
            videoViewParams.width = actualWidth;
            videoViewParams.height = (int) ((float) actualWidth / videoProportion);
        } else {
            videoViewParams.width = (int) (videoProportion * (float) actualHeight);
            videoViewParams.height = actualHeight;
        }
        // Starts the range as the whole video. setDefaultRange may then narrow it to a centred
        // window.
        endTime = mp.getDuration();
        playIcon.setVisibility(View.VISIBLE);
        totalDuration = mp.getDuration();
        setDefaultRange();
        // The seek bar maximum is the selection length in milliseconds.
        progressSeekBar.setMax(endTime - startTime);
        updateDurationTextRange();
        updateCurrentTimeText(0);

    }

    /**
     * Index 0 is the left thumb and index 1 the right one. value is a percentage of the whole
     * video. Example: totalDuration 60000 and value 25 give 15000 ms. Both cases seek to startTime,
     * so the preview always shows the start of the selection. Any other index changes no time but
     * still refreshes the labels.
     */
    private void onRangeSeek(int index, float value) {
        switch (index) {
            case 0:
                // The integer cast truncates, so 25.5% of 60000 gives 15300.
                startTime = (int) (totalDuration * value / 100f);
                mediaPlayer.seekTo(startTime);
                audioManager.seekTo(startTime);
                // The maximum is refreshed after either thumb moves, so it always equals the
                // current selection length.
                progressSeekBar.setMax(endTime - startTime);
                break;
            case 1:
                endTime = (int) (totalDuration * value / 100f);
                mediaPlayer.seekTo(startTime);
                audioManager.seekTo(startTime);
                progressSeekBar.setMax(endTime - startTime);
                break;
        }
        rangeTimeText.setText(TimeRangeFormatter.formatRange(startTime, endTime));
        updateSeekBar(startTime);
        updateDurationTextRange();
    }

    /**
     * Only cancels the pending progress tick. Playback itself continues.
     */
    private void stopProgressUpdates() {
        playbackHandler.removeMessages(2);
    }

    private void updateDurationTextRange() {
        durationText.setText(TimeFormatter.format(endTime - startTime));
    }

    /**
     * Only user drags update the label here. Ticks set the label themselves through
     * checkPlaybackEnd.
     */
    private void onProgressSeek(int progress, boolean fromUser) {
        if (fromUser) {
            updateCurrentTimeText(progress);
        }
    }

    /**
     * The argument is multiplied by 1000 before being stored, so a call with 10 stores 10000.
     */
    public void setDurationLimit(int durationLimit) {
        this.durationLimit = durationLimit * 1000;
    }

    /**
     * When the video is at least durationLimit long, a window of that length is centred on the
     * middle and the thumbs get integer percentages. With totalDuration 60000 and a limit of
     * 10000, this gives 25000–35000 and thumbs 41 and 58. Otherwise the range is the whole video
     * and the thumbs are not moved.
     */
    private void setDefaultRange() {
        if (totalDuration >= durationLimit) {
            startTime = totalDuration / 2 - durationLimit / 2;
            endTime = totalDuration / 2 + durationLimit / 2;

            rangeBar.setThumbValue(0, (startTime * 100) / totalDuration);
            rangeBar.setThumbValue(1, (endTime * 100) / totalDuration);
        } else {
            startTime = 0;
            endTime = totalDuration;
        }
        rangeTimeText.setText(TimeRangeFormatter.formatRange(startTime, endTime));
        // Passing startTime gives a seek bar progress of 0 whenever the range is non-empty.
        updateSeekBar(startTime);
        // Only the player is seeked here. The extra tracks are seeked later by resetPlayback or a
        // thumb drag.
        mediaPlayer.seekTo(startTime);
        rangeBar.refresh();

    }


    /**
     * The tick is cancelled first so a pending tick cannot move the seek bar under the user's
     * finger.
     */
    private void pauseForSeek() {
        playbackHandler.removeMessages(2);
        mediaPlayer.pause();
        audioManager.pause();
        playIcon.setVisibility(View.VISIBLE);
        updateProgress(false);
    }

    /**
     * Seek bar progress is an offset from startTime. With startTime 25000 and progress 4000, the
     * player and tracks go to 29000 and the label shows 4000 ms.
     */
    private void resumeAfterSeek(SeekBar seekBar) {
        // The message is only handled after this method returns, when the player is already
        // started, so the first tick sees isPlaying and keeps the loop going.
        playbackHandler.sendEmptyMessage(2);
        //同时相对滑动条更新
        int progress = seekBar.getProgress();
        mediaPlayer.seekTo(progress + startTime);
        mediaPlayer.start();
        playButton.setImageResource(R.drawable.ic_pause);
        Logger.debug("VideoEditActivity", "onPlayerIndicatorSeekStop: " + startTime);
        audioManager.start(progress + startTime);
        playIcon.setVisibility(View.INVISIBLE);
        updateCurrentTimeText(progress + startTime);
        updateProgress(true);
    }

    /**
     * Reads the player position. With true it moves the seek bar and checks for the range end.
     * With false it does not touch the UI.
     */
    private void updateProgress(boolean updateSeekBar) {
        int progress = mediaPlayer.getCurrentPosition();
        if (updateSeekBar) {
            progressSeekBar.setProgress(progress - startTime / endTime - startTime);
            checkPlaybackEnd(progress);
        }
    }

    /**
     * The label is relative to startTime, and positions before startTime show zero. With startTime
     * 25000, position 30000 shows 5000 ms.
     */
    private void updateCurrentTimeText(int currentTime) {
        if (currentTime >= startTime)
            currentTimeText.setText(TimeFormatter.format(currentTime - startTime));
        else

            currentTimeText.setText(TimeFormatter.format(0L));
    }

    /**
     * Sets the seek bar to the position on a 0–1000 scale of the range. For 30000 in 25000–35000
     * this gives 500. The long arithmetic avoids int overflow in 1000 * offset. The totalDuration
     * check skips the division while the range is still empty before preparation.
     */
    private void updateSeekBar(int currentTime) {
        if (totalDuration > 0) {
            long realPosition = 1000L * (currentTime - startTime)
                    / (endTime - startTime);
            progressSeekBar.setProgress((int) realPosition);
        }

    }

    @Override
    public void onFilterSelected(int position, int filterIndex, boolean hideShown) {
        // Tapping the already selected filter while its hidden flag is off sets the flag and
        // clears back to NORMAL. Any other tap clears the flag, selects the new row and applies
        // its filter.
        if (coverAdapter.getSelectedIndex() == filterIndex && !coverAdapter.isHideShown()) {
            coverAdapter.setHideShown(!coverAdapter.isHideShown());
            //取消滤镜
            applyFilter(-1);
            Logger.debug("VideoEditActivity", "OnSelectItemListener: ==");
        } else {
            Logger.debug("VideoEditActivity", "OnSelectItemListener: !=");

            coverAdapter.setHideShown(false);
            // position is the adapter row used for highlighting. filterIndex indexes filterItems
            // for the filter itself.
            coverAdapter.setSelectedIndex(position);
            //重新设置滤镜
            applyFilter(filterIndex);
        }
        coverAdapter.notifyDataSetChanged();
    }

    /**
     * Starts export once a name is chosen. A non-cancelable dialog covers the work, which runs on
     * the app executor. Each UI change from that work is posted back with runOnUiThread.
     */
    @Override
    public void onFileNameSet(final String name) {
        final ComposingDialog composingDialog = new ComposingDialog();
        composingDialog.setCancelable(false);
        composingDialog.show(getFragmentManager(), "compouning");
        // Recomputes outputPath with the one-argument builder. This path, not the name, is passed
        // to the audio mixer.
        outputPath = OutputPathBuilder.getPath(this);
        MyApp.getExecutor().execute(new Runnable() {

            @Override
            public void run() {
                String audioPath = null;
                try {
                    // The mixer gets the selected range in milliseconds, so only that part is
                    // mixed.
                    AudioMixer audioMixer = new AudioMixer(startTime, endTime, VideoEditActivity.this);
                    audioMixer.setListener(new AudioMixer.MixListener() {
                        @Override
                        public void onStart() {

                        }

                        @Override
                        public void onNoAudioTrack() {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(VideoEditActivity.this, R.string.compoundfailed, Toast.LENGTH_SHORT).show();
                                    finish();
                                }
                            });
                        }
                    });
                    // Returns the mixed audio path. Either exception leaves audioPath null, which
                    // leads to the failure branch below.
                    audioPath = audioMixer.mix(audioManager, videoPath, outputPath);
                } catch (ComposeException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // An empty or missing (failed) mix result is treated as a failure and closes the screen.
                if (audioPath == null || audioPath.equals("")) {
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            composingDialog.dismiss();
                            Toast.makeText(VideoEditActivity.this, R.string.moviefileerror, Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    });
                } else {
                    // A render that fails or throws closes the dialog and the screen with a toast.
                    final Runnable renderFailed = new Runnable() {
                        @Override
                        public void run() {
                            composingDialog.dismiss();
                            Toast.makeText(VideoEditActivity.this, R.string.compoundfailed, Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    };
                    // Catching Throwable also turns errors raised during rendering into the same
                    // failure toast.
                    try {
                        FilterRenderer renderer = new FilterRenderer(VideoEditActivity.this);
                        renderer.setAudioPath(audioPath);
                        //给渲染器设置滤镜
                        renderer.setFilterType(currentFilterType);
                        // Unrotated player width and height are passed, with the rotation supplied
                        // separately. render returns true on success.
                        if (renderer.render(mediaPlayer.getVideoWidth(), mediaPlayer.getVideoHeight(), name,
                                rotation)) {
                            //保存记录
                            VideoInfoDao dao = new VideoInfoDao(DatabaseHelper.getInstance(VideoEditActivity.this));
                            // The record time has minute precision and uses the device's local
                            // time zone.
                            String time = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
                            // The stored duration is the length of the selected range, not of the
                            // whole video.
                            dao.insert(new MovieRecord(name, time, TimeFormatter.format(endTime - startTime, "")));
                            //添加文件到视频数据库
                            MediaLibrary.addVideoFile(name, VideoEditActivity.this);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    //合成完毕处理
                                    composingDialog.dismiss();
                                    // The screen closes and the player opens with the chosen name
                                    // as the "filepath" extra.
                                    finish();
                                    Intent intent=new Intent(VideoEditActivity.this,VideoPlayerActivity.class);
                                    intent.putExtra("filepath",name);
                                    startActivity(intent);
                                }
                            });
                        } else {
                            runOnUiThread(renderFailed);
                        }

                    } catch (Throwable e) {
                        Logger.debug("VideoEditActivity", "onMenuItemClick: error");
                        e.printStackTrace();
                        runOnUiThread(renderFailed);
                    }
                }
            }
        });

    }

    public void loadVideoSource(Uri path) {
        if (fileSize == 0) {
            fileSize = new
                    File(videoPath)
                    .length();
        }
        timeLineView.setVideo(Uri.parse(videoPath));
    }

    @Override
    public void onClick(View view) {
        // These three views toggle playback. Their ids match no case in the switch below, so they
        // do nothing more.
        if (view.getId() == R.id.mbtn_editvideo_play || view.getId() == R.id.fl_videocontainer ||
                view.getId() == R.id.mbtn_videocontrol) {

            // Pausing also cancels the pending tick so the seek bar stops moving.
            if (mediaPlayer.isPlaying()) {
                playButton.setImageResource(R.drawable.ic_playvideo);
                Logger.debug("VideoEditActivity", "onClick: pause");
                mediaPlayer.pause();
                audioManager.pause();
                playIcon.setVisibility(View.VISIBLE);
                playbackHandler.removeMessages(2);
            } else {
                Logger.debug("VideoEditActivity", "onClick: play");
                mediaPlayer.start();
                playButton.setImageResource(R.drawable.ic_pause);
                // Unlike resumeAfterSeek, this passes -1 instead of a position in milliseconds.
                audioManager.start(-1);
                playIcon.setVisibility(View.INVISIBLE);
                // Starts the tick loop, which keeps running while the player plays.
                playbackHandler.sendEmptyMessage(2);
            }
        }

        // Panel, export and add-music buttons. Opening and closing a panel both go through the
        // same toggle method.
        switch (view.getId()) {
            case R.id.btn_addfliter:
                showhiderecycle_fliter(coverRecycler);
                break;
            case R.id.btn_musiccontrol:
                showhiderecycle_music(volumeRecycler);
                break;
            case R.id.btn_share:
                exportVideo();
                break;
            case R.id.mbtn_recycle_close:
                showhiderecycle_fliter(coverRecycler);
                break;
            case R.id.mbtn_edit_addmuic:
                // With two tracks already added, the picker is not opened and a toast is shown.
                if (audioManager.getMusicItems().size() == 2) {
                    Toast.makeText(this, R.string.musicnumlimit, Toast.LENGTH_SHORT).show();
                } else {
                    pickMusic();
                }
                break;
            case R.id.mbtn_recycle_volume_close:
                showhiderecycle_music(volumeRecycler);
                break;
        }
    }

    private void exportVideo() {
        // Selections shorter than 1500 ms are rejected. For example, 25000–26200 is 1200 ms and
        // only shows a toast.
        if (endTime - startTime < 1500) {
            Toast.makeText(VideoEditActivity.this, R.string.tooshortvideo, Toast.LENGTH_SHORT).show();
        } else {
            //开始合成视频
            FileNameDialog dialog = new FileNameDialog();
            // The proposed mp4 path is shown in the name dialog. Confirming it calls
            // onFileNameSet.
            outputPath = OutputPathBuilder.getPath(this, "mp4");
            dialog.setFilePath(outputPath);
            dialog.setFileNameListener(this);
            dialog.show(getFragmentManager(), "askfilename");
        }
    }

    /**
     * 添加音乐
     */

    public void pickMusic() {
        Logger.debug("VideoEditActivity", "addMusic: ");
        Intent intent = new Intent();
        intent.setType("audio/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        // Request code 2 is the one onActivityResult handles. It is unrelated to handler message
        // 2.
        startActivityForResult(intent, 2);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results other than RESULT_OK are dropped for every request code, including codes that
        // would otherwise reach super.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 2:
                    // Turns the returned content Uri into a file path for a new MusicItem.
                    String audioPath = MediaPathUtil.getPath(this, data.getData(), MediaLibrary.MediaType.Audio);
                    audioManager.addTrack(new MusicItem(audioPath, this));
                    // Rewinds so the new track starts aligned with the video at startTime. Both
                    // lists are then refreshed to show it.
                    resetPlayback();
                    musicAdapter.notifyDataSetChanged();
                    volumeAdapter.notifyDataSetChanged();
                    Logger.debug("VideoEditActivity", "onActivityResult: " + audioPath);
                    break;
                default:
                    super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

}
