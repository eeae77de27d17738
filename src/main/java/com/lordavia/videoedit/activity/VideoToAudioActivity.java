/*
 * Lets the user play a video passed in through the intent, mark a start and end point on a
 * two-thumb time line, pick an audio format and bit rate, and extract that span to an audio file.
 * startPosition and endPosition, both milliseconds into the video, are the shared state: the range
 * thumbs write them, the seek bar shows playback as an offset from startPosition, and the
 * conversion reads them. A ProgressHandler loop polls the player about every 10 ms while it plays,
 * moving the seek bar and rewinding to the start once playback reaches endPosition. The conversion
 * runs on the app executor, records the result in the database and media library, then returns to
 * the main thread to open the audio player or report failure. Player calls use the MediaPlayer the
 * VideoView hands over once prepared, and it is null until then.
 */
package com.lordavia.videoedit.activity;

import android.content.Intent;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.music.xpt.videos.videomaker.R;
import com.lordavia.lib.util.Logger;
import com.lordavia.lib.util.helper.DensityUtil;
import com.lordavia.videoformatconversion.util.TimeFormatter;
import com.lordavia.common.MyApp;
import com.lordavia.videoedit.audio.AudioConverter;
import com.lordavia.videoedit.dialog.ComposingDialog;
import com.lordavia.videoedit.dialog.FileNameDialog;
import com.lordavia.videoedit.listener.RangeSeekListener;
import com.lordavia.videoedit.media.MediaLibrary;
import com.lordavia.videoedit.view.RangeSeekBarView;
import com.lordavia.videoedit.view.TimeLineView;
import com.lordavia.videoformatconversion.data.MovieRecord;
import com.lordavia.videoformatconversion.data.VideoInfoDao;
import com.lordavia.videoformatconversion.database.DatabaseHelper;
import com.lordavia.videoformatconversion.util.MediaDirs;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Serves as its own click listener for the video area and the file name button, and as the
 * FileNameDialog callback that receives the chosen output path.
 */
public class VideoToAudioActivity extends AppCompatActivity implements View.OnClickListener, FileNameDialog.FileNameListener {
    private static final String TAG = VideoToAudioActivity.class.getSimpleName();
    /**
     * Holds the activity only through a weak reference; it is created with the activity, so it is
     * bound to the looper of the thread that builds the activity, the main thread.
     */
    private final ProgressHandler handler = new ProgressHandler(this);
    private String sourcePath;
    private Spinner audioTypeSpinner;
    private Spinner bitrateSpinner;
    private TextView tvFileName;//显示文件名的view
    private Toolbar mToolbar;
    /**
     * Target of the conversion; built by updateOutputFile, replaced by onFileNameSet, and it must
     * not exist yet when a conversion starts.
     */
    private File outputFile;
    private VideoView surfaceView;
    private MediaPlayer mediaPlayer;
    private TextView tvCurduration;//当前播放时间
    private TextView tvDuration;//总时间
    private TextView tvCutStart;//开始cut位置
    private TextView tvCutEnd;
    private int totalDuration = 0;//总时长
    /**
     * Both cut positions are milliseconds into the video; seek bar progress counts from
     * startPosition.
     */
    private int startPosition = 0;//开始cut位置
    private int endPosition = 0;//结束cut位置

    private SeekBar seekbar;
    private RangeSeekBarView timeLineBar;
    private TimeLineView timeLineView;
    /**
     * Byte size of the source file, read once by loadVideoTimeline.
     */
    private long sourceLength;
    private Button butSaveFileName;
    private ImageButton playPause;
    /**
     * Length of the default centred selection in milliseconds, set through setSegmentDuration.
     */
    private int segmentMillis;
    private RelativeLayout rlVideoContainer;//视频容器
    private ImageView btnPlay;
    /**
     * Count of successful conversions, raised on the main thread after each one; updateOutputFile
     * can insert it into a freshly built name.
     */
    int converted = 0;

    @Override
    protected void onPause() {
        // Pausing alone ends the progress loop, because the handler only re-posts itself while the
        // player is playing.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
        btnPlay.setVisibility(View.VISIBLE);
        super.onPause();
    }

    @Override
    protected void onResume() {
        Logger.print("start positon " + startPosition + " endposition " + endPosition);
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // The player is only assigned after preparation, so it may still be null here.
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On API 21 and up the layout extends under a transparent status bar; older versions get
        // the translucent status flag instead.
        if (Build.VERSION.SDK_INT >= 21) {
            View decorView = getWindow().getDecorView();
            int option = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
            decorView.setSystemUiVisibility(option);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        setContentView(R.layout.activity_video_to_audio);
        Intent intent = getIntent();
        sourcePath = intent.getStringExtra("intent_convertvideopath");
        Logger.print("filepath" + sourcePath);
        // Views must be found before their margins are set and the video is loaded, and
        // updateOutputFile reads the format spinner, so it runs last.
        initViews();
        adjustLayoutMargins();
        initVideo();
        bindListeners();
        updateOutputFile();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.convert_menu, menu);
        MenuItem menuItem = menu.findItem(R.id.action_outputaudio);
        // Returning false lets the click continue to the normal options-item handling after the
        // conversion has been started.
        menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
//                选择视频转换
                startConversion();
                return false;
            }
        });

        return super.onCreateOptionsMenu(menu);
    }

    private void adjustLayoutMargins() {
        // Insets the frame strip by a thumb width plus half the frame height on each side and 2.75
        // dp from the top, and the range bar by half the frame height on each side.
        int thumbWidth = timeLineBar.getThumbs().get(0).getWidth();
        int leftMargin = thumbWidth + MyApp.getContext().getResources().getDimensionPixelOffset(R.dimen.frames_video_height) / 2;
        int halfFrameHeight = MyApp.getContext().getResources().getDimensionPixelOffset(R.dimen.frames_video_height) / 2;
        RelativeLayout.LayoutParams timeLineLayoutParams = (RelativeLayout.LayoutParams) timeLineView.getLayoutParams();
        timeLineLayoutParams.setMargins(leftMargin, DensityUtil.dpToPx(this, 2.75f), leftMargin, 0);
        timeLineView.setLayoutParams(timeLineLayoutParams);
        RelativeLayout.LayoutParams timeLineBarLayoutParams = (RelativeLayout.LayoutParams) timeLineBar.getLayoutParams();
        timeLineBarLayoutParams.setMargins(halfFrameHeight, 0, halfFrameHeight, 0);
        timeLineBar.setLayoutParams(timeLineBarLayoutParams);
    }

    /**
     * 初始化控件
     */
    private void initViews() {
        tvFileName = findViewById(R.id.tvFileName);
        mToolbar = findViewById(R.id.toolbar_vaconvert);
        //toolbar 设置
        mToolbar.setNavigationIcon(R.drawable.icon_back);
        mToolbar.setTitle("");
        setSupportActionBar(mToolbar);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        surfaceView = findViewById(R.id.vv_videocontainer);
        seekbar = findViewById(R.id.seekbar_video);
        tvCurduration = findViewById(R.id.tv_videocurduration);
        tvDuration = findViewById(R.id.tv_videoduration);
        btnPlay = findViewById(R.id.mbtn_videoconvert_play);
        timeLineView = findViewById(R.id.timeLineView);
        timeLineView.setHandler(handler);
        timeLineBar = findViewById(R.id.timeLineBar);
        playPause = findViewById(R.id.mbtn_videocontrol);
        audioTypeSpinner = findViewById(R.id.type);
        ArrayAdapter<AudioConverter.AudioFormat> typeAdapter = new ArrayAdapter<AudioConverter.AudioFormat>(this,
                R.layout.spinner_default, AudioConverter.AudioFormat.values());
        typeAdapter.setDropDownViewResource(R.layout.spinner_list);
        audioTypeSpinner.setAdapter(typeAdapter);
        audioTypeSpinner.setSelection(0);
        audioTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Bit rate applies only to MP3, so the bit-rate spinner is disabled for any other
                // format; the output name's extension then follows the new format.
                AudioConverter.AudioFormat audioFormat = AudioConverter.AudioFormat.values()[position];
                if (audioFormat != AudioConverter.AudioFormat.MP3) {
                    bitrateSpinner.setEnabled(false);
                } else {
                    bitrateSpinner.setEnabled(true);
                }
                updateOutputFile();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        ArrayAdapter<AudioConverter.BitRate> bitrateAdapter = new ArrayAdapter<AudioConverter.BitRate>(this,
                R.layout.spinner_default, AudioConverter.BitRate.values());
        bitrateAdapter.setDropDownViewResource(R.layout.spinner_list);
        bitrateSpinner = findViewById(R.id.bitrate);
        bitrateSpinner.setAdapter(bitrateAdapter);
        bitrateSpinner.setSelection(0);
        rlVideoContainer = findViewById(R.id.rl_videocontainer);
        tvCutStart = findViewById(R.id.tv_CutStartTime);
        tvCutEnd = findViewById(R.id.tv_CutEndTime);
        butSaveFileName = findViewById(R.id.butSaveFileName);
    }

    public void setSegmentDuration(int duration) {
        // Takes seconds; initVideo passes 10000, which gives 10,000,000 ms.
        segmentMillis = duration * 1000;
    }


    private void initRange() {
        // Centres a segmentMillis-long window and places the thumbs as whole percentages; a
        // shorter video selects its full length. With segmentMillis at 10,000,000, a 60,000 ms
        // clip takes the else branch (0 to 60,000), while a 12,000,000 ms video gets 1,000,000 to
        // 11,000,000 with thumbs at 8 and 91.
        if (totalDuration >= segmentMillis) {
            startPosition = (totalDuration / 2) - (segmentMillis / 2);
            endPosition = (totalDuration / 2) + (segmentMillis / 2);
            timeLineBar.setThumbValue(0, startPosition * 100 / totalDuration);
            timeLineBar.setThumbValue(1, endPosition * 100 / totalDuration);
        } else {
            startPosition = 0;
            endPosition = totalDuration;
        }
        // Passing startPosition makes updateProgress set the bar to 0; the player is then moved to
        // the selection start.
        updateProgress(startPosition);
        mediaPlayer.seekTo(startPosition);
        timeLineBar.refresh();

    }

    @SuppressWarnings("deprecation")
    private void initVideo() {
        loadVideoTimeline(Uri.parse(sourcePath));
        try {
            MediaMetadataRetriever retr = new MediaMetadataRetriever();
            retr.setDataSource(sourcePath);

            String height = retr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            String width = retr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            String rotation = retr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            retr.release();

            // Landscape video fills and centres in its container, portrait keeps the layout from
            // XML. Missing or unparsable metadata throws and is swallowed below, leaving the
            // layout unchanged; rotation is only logged.
            if (Integer.valueOf(width) > Integer.valueOf(height)) {
                RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
                param.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                surfaceView.setLayoutParams(param);
            }
            Logger.debug(TAG, "initVideo: rolation : " + rotation + "==" + width + "==" + height);
        } catch (Exception exp) {
        }

        // Playback is prepared asynchronously; the listener below hands over the MediaPlayer.
        surfaceView.setVideoPath(sourcePath);
        setSegmentDuration(10000);
        surfaceView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            public void onPrepared(MediaPlayer mp) {
                mediaPlayer = mp;
                // The seek bar first spans the whole video in milliseconds; onRangeChanged and
                // resetPlayback later set it to the selection length.
                seekbar.setMax(mediaPlayer.getDuration());
                onVideoPrepared(mp);
            }
        });
    }

    public void loadVideoTimeline(Uri videoUri) {
        // The file size is read only once, and the time line is built from sourcePath.
        if (sourceLength == 0) {
            sourceLength = new File(sourcePath).length();
        }
        timeLineView.setVideo(Uri.parse(sourcePath));
    }

    private void bindListeners() {
        seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                onSeekBarStopped(seekBar);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Dragging pauses playback and stops the progress loop so polling does not move
                // the bar under the finger.
                pausePlayback();
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                onSeekBarProgress(progress, fromUser);
            }
        });


        timeLineBar.addOnRangeSeekBarListener(new RangeSeekListener() {

            @Override
            public void onCreate(RangeSeekBarView rangeSeekBarView, int index, float value) {
                Logger.verbose(TAG, "onCreate: ");
            }

            @Override
            public void onSeek(RangeSeekBarView rangeSeekBarView, int index, float value) {
                onRangeChanged(index, value);
                Logger.verbose(TAG, "onSeek: ");
            }

            @Override
            public void onSeekStart(RangeSeekBarView rangeSeekBarView, int index, float value) {
                Logger.verbose(TAG, "onSeekStart: ");

            }

            @Override
            public void onSeekStop(RangeSeekBarView rangeSeekBarView, int index, float value) {
                Logger.verbose(TAG, "onSeekStop: ");
                // Releasing a thumb drops pending progress ticks; playback is not restarted here.
                stopProgressUpdates();
            }
        });

        // Both views route to onClick, which tells them apart by id.
        rlVideoContainer.setOnClickListener(this);
        butSaveFileName.setOnClickListener(this);
    }

    private void pausePlayback() {
        // Both progress message kinds are removed so no queued tick moves the bar after the pause;
        // with false, notifyProgressUpdate only reads the position.
        handler.removeMessages(MESSAGE_UPDATE_PROGRESS);
        handler.removeMessages(MESSAGE_UPDATE);
        mediaPlayer.pause();
        btnPlay.setVisibility(View.VISIBLE);
        notifyProgressUpdate(false);
    }

    private void onSeekBarStopped(SeekBar seekBar) {
        // Restarts the progress loop before playback resumes.
        handler.sendEmptyMessage(MESSAGE_UPDATE_PROGRESS);
        // Progress is an offset from startPosition, so it is added back to get player time;
        // progress 4,000 with start 15,000 seeks to 19,000 ms.
        int time = seekBar.getProgress() + startPosition;
        mediaPlayer.seekTo(time);
        mediaPlayer.start();
        playPause.setImageResource(R.drawable.ic_pause);
        Logger.verbose(TAG, "onPlayerIndicatorSeekStop: " + startPosition);
        btnPlay.setVisibility(View.INVISIBLE);
        updateCurrentTime(time);
        notifyProgressUpdate(true);
    }

    private void onSeekBarProgress(int progress, boolean fromUser) {
        if (!fromUser) {
            // We're not interested in programmatically generated changes to
            // the progress bar's position.
            return;
        }
        // The shown time is relative to the selection start.
        updateCurrentTime(progress + startPosition);
    }

    @SuppressWarnings("deprecation")
    private void notifyProgressUpdate(boolean all) {
        // With true the bar is set to the offset from startPosition and the position checked
        // against endPosition; with false nothing on screen changes.
        int position = mediaPlayer.getCurrentPosition();
        if (all) {
            seekbar.setProgress(position - startPosition);
            Log.d(TAG, "notifyProgressUpdate:  max" + seekbar.getMax());
            Logger.verbose(TAG, "notifyProgressUpdate: CurrentPosition :" + position + " mStartPosition: " + startPosition + " mEndPosition : " + endPosition);
            checkPlaybackEnd(position);
        }

    }

    private void checkPlaybackEnd(int position) {
        if (mediaPlayer == null)
            return;
        // Reaching or passing endPosition ends the loop and rewinds to the selection start;
        // otherwise only the time label advances.
        if (position >= endPosition) {
            handler.removeMessages(MESSAGE_UPDATE_PROGRESS);
            resetPlayback();
            btnPlay.setVisibility(View.VISIBLE);
        } else {
            updateCurrentTime(position);
        }
    }

    private void resetPlayback() {
        btnPlay.setImageResource(R.drawable.play);
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
        mediaPlayer.seekTo(startPosition);
        mediaPlayer.seekTo(startPosition);
        mediaPlayer.pause();
        btnPlay.setVisibility(View.VISIBLE);
        notifyProgressUpdate(false);
        // An end under 100 ms keeps the bar at the full duration; any other range sets its max to
        // the range length, so 15,000 to 45,000 gives 30,000.
        if (endPosition < 100) {
            seekbar.setMax(mediaPlayer.getDuration());
        } else {
            seekbar.setMax(endPosition - startPosition);
        }
        // The label and the bar both return to zero, matching the rewound player.
        tvCurduration.setText(TimeFormatter.format(0L));
        seekbar.setProgress(0);
    }

    private void updateCurrentTime(int progress) {
        // Positions before the start show 0 rather than a negative time.
        if (progress >= startPosition) {
            tvCurduration.setText(TimeFormatter.format(progress - startPosition));
        } else {
            tvCurduration.setText(TimeFormatter.format(0L));
        }
    }

    @Override
    public void onClick(View view) {
        // Tapping the video toggles playback and starts or stops the progress loop with it. Before
        // the video is prepared there is no player, and a tap does nothing.
        if (view.getId() == R.id.rl_videocontainer && mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                playPause.setImageResource(R.drawable.ic_playvideo);
                Logger.verbose(TAG, "onClick: pause");
                mediaPlayer.pause();
                btnPlay.setVisibility(View.VISIBLE);
                handler.removeMessages(MESSAGE_UPDATE_PROGRESS);
            } else {
                Logger.verbose(TAG, "onClick: play");
                mediaPlayer.start();
                playPause.setImageResource(R.drawable.ic_pause);
                btnPlay.setVisibility(View.INVISIBLE);
                handler.sendEmptyMessage(MESSAGE_UPDATE_PROGRESS);
            }
        }

        // Runs independently of the tap handling above; only the file name button acts here.
        switch (view.getId()) {

            case R.id.butSaveFileName://点击弹出输入框，进行文件命名 操作

                FileNameDialog dialog = new FileNameDialog();
                // The dialog is preloaded with the current output path and reports back through
                // onFileNameSet.
                dialog.setFilePath(outputFile.getAbsolutePath());
                dialog.setFileNameListener(VideoToAudioActivity.this);
                dialog.show(getFragmentManager(), "showfragment");
                break;


        }
    }

    // Delayed follow-up while playing
    private static final int MESSAGE_UPDATE = 0;
    // Redraw the time line
    private static final int MESSAGE_INVALIDATE = 1;
    // Starts the progress updates
    private static final int MESSAGE_UPDATE_PROGRESS = 2;

    private void startConversion() {
        // The range is captured now, so thumb moves during conversion do not change the span
        // passed to the converter.
        final int start = startPosition;
        final int end = endPosition;
        // Ranges under 1,500 ms and an existing output file are refused with a toast before any
        // dialog or thread starts.
        if ((end - start) < 1500) {
            Toast.makeText(this, R.string.tooshortvideo, Toast.LENGTH_SHORT).show();
            return;
        }
        if (outputFile.exists()) {
            Toast.makeText(this, getString(R.string.file_exist_new_name, outputFile.getName()), Toast.LENGTH_SHORT).show();
            return;
        }

        final ComposingDialog dialog = new ComposingDialog();
        // The user cannot dismiss the progress dialog; only the main-thread callback below
        // dismisses it.
        dialog.setCancelable(false);
        dialog.show(getFragmentManager(), "converting");

        // Spinner choices are read on the main thread before the work leaves it.
        final AudioConverter.AudioFormat audioFormat = (AudioConverter.AudioFormat) audioTypeSpinner.getSelectedItem();
        final AudioConverter.BitRate bitRate = (AudioConverter.BitRate) bitrateSpinner.getSelectedItem();
        Logger.print(" currentAudioType=" + audioFormat + ",currentBitRate:" + bitRate);

        MyApp.getExecutor().execute(new Runnable() {

            @Override
            public void run() {
                final long time = System.currentTimeMillis();
                // Runs on the app executor; from here on the UI is touched only through the
                // main-thread post.
                String audioPath = outputFile.getAbsolutePath();
                AudioConverter converter = new AudioConverter();

                try {
                    converter.convert(sourcePath, audioPath, audioFormat, bitRate, start, end);
                    // The record insert sits in the same try, so a failure there also deletes the
                    // audio file.
                    VideoInfoDao dao = new VideoInfoDao(DatabaseHelper.getInstance(VideoToAudioActivity.this));
                    // Stores the output path, the current time as yyyy-MM-dd HH:mm and the
                    // formatted selection length.
                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                    String date = format.format(new Date());
                    dao.insert(new MovieRecord(audioPath,
                            date,
                            TimeFormatter.formatDuration(endPosition - startPosition, "")));
                } catch (Exception e) {
                    // A partly written file is deleted. The null path then skips the media library
                    // insert and the player screen, and a toast tells of the failure.
                    Logger.error("convert failed!");
                    File audioFile = new File(audioPath);
                    if (audioFile.exists()) {
                        audioFile.delete();
                    }
                    audioPath = null;
                }

                if (audioPath != null) {
                    // Only a successful conversion is added to the media library, with its length
                    // in milliseconds and its format.
                    MediaLibrary.insertAudio(new File(audioPath), end - start, audioFormat);
                }

                // A final copy is needed because audioPath is reassigned in the catch and so
                // cannot be captured by the inner class.
                final String path = audioPath;
                MyApp.postToMainThread(new Runnable() {

                    @Override
                    public void run() {
                        dialog.dismiss();
                        // Success is judged by the file existing on disk, not just by a non-null
                        // path; the conversion count then grows and the audio player opens on the
                        // new file.
                        if (path != null && new File(path).exists()) {
                            Logger.print(path + ": size=" + new File(path).length() + ",time:" + (System.currentTimeMillis() - time));
                            converted += 1;
                            Intent intent = new Intent(VideoToAudioActivity.this, AudioPlayerActivity.class);
                            intent.putExtra("intent_audiopath", path);
                            startActivity(intent);
                        } else {
                            Toast.makeText(VideoToAudioActivity.this, R.string.moviefileerror, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
    }


    /**
     * Unlike pausePlayback, only the MESSAGE_UPDATE_PROGRESS kind is removed.
     */
    private void stopProgressUpdates() {
        // Ensure we don't receive any more (queued up) progress update
        // messages.
        handler.removeMessages(MESSAGE_UPDATE_PROGRESS);
    }


    /**
     * Drives the progress loop on the main thread: MESSAGE_INVALIDATE redraws the frame strip, and
     * any other message refreshes the seek bar and re-posts MESSAGE_UPDATE 10 ms later while the
     * player plays, so one tick keeps the loop running until playback stops.
     */
    private static class ProgressHandler extends Handler {
        /**
         * Weak so that queued messages do not keep a finished activity reachable.
         */
        private final WeakReference<VideoToAudioActivity> activityRef;

        ProgressHandler(VideoToAudioActivity activity) {
            activityRef = new WeakReference<VideoToAudioActivity>(activity);
        }

        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case MESSAGE_INVALIDATE:
                    activityRef.get().timeLineView.invalidate();
                    break;
                default:
                    activityRef.get().notifyProgressUpdate(true);
                    if (activityRef.get().mediaPlayer.isPlaying()) {
                        sendEmptyMessageDelayed(MESSAGE_UPDATE, 10);
                    }
                    break;
            }
        }

    }

    private void onVideoPrepared(MediaPlayer mp) {
        // The cut end and total length both start as the full duration before initRange narrows
        // the selection; tvCutEnd shows seconds, so 60000 appears as 60.0.
        endPosition = mp.getDuration();
        tvCutEnd.setText(String.valueOf(endPosition / 1000F));
        btnPlay.setVisibility(View.VISIBLE);
        totalDuration = mp.getDuration();
        initRange();
        updateDurationText();
        updateCurrentTime(0);
    }

    private void onRangeChanged(int index, float value) {
        // We follow the leftmost thumb or the rightmost thumb
        // around and re-seek the playback based on its new
        // position.
        switch (index) {
            case 0:
                // Thumb values are percentages of the video: with totalDuration 60,000, value 25
                // gives 15,000 ms and 75 gives 45,000 ms, for a seek bar max of 30,000.
                startPosition = (int) (totalDuration * value / 100F);
                mediaPlayer.seekTo(startPosition);
                tvCutStart.setText(String.valueOf(startPosition / 1000F));
                seekbar.setMax(endPosition - startPosition);
                break;
            case 1:
                endPosition = (int) (totalDuration * value / 100F);
                // Moving the end thumb still seeks to startPosition, so the preview restarts at
                // the selection start.
                mediaPlayer.seekTo(startPosition);
                tvCutEnd.setText(String.valueOf(endPosition / 1000F));
                seekbar.setMax(endPosition - startPosition);
                break;
            default:
                break;
        }
        updateProgress(startPosition);
        updateDurationText();
    }

    private void updateDurationText() {
        tvDuration.setText(TimeFormatter.format(endPosition - startPosition));
    }

    /**
     * 更新seek进度
     */
    private void updateProgress(int position) {
        if (totalDuration > 0) {
            // Progress is scaled to thousandths of the selection; the callers pass startPosition,
            // which gives 0, while position 30,000 in 15,000 to 45,000 would give 500.
            long pos = 1000L * (position - startPosition) / (endPosition - startPosition);
            seekbar.setProgress((int) pos);
        }
    }

    @Override
    public void onFileNameSet(String path) {
        // The dialog's path replaces the output file outright; later format changes only swap its
        // extension.
        outputFile = new File(path);
        tvFileName.setText(outputFile.getAbsolutePath());
    }


    private void updateOutputFile() {
        AudioConverter.AudioFormat audioFormat = (AudioConverter.AudioFormat) audioTypeSpinner.getSelectedItem();
        // A first call builds the source name without its last extension, then an underscore, a
        // yyyy-MM-dd_HH-mm stamp and the format extension, in the folder from
        // MediaDirs.getAudioDir; clip.mp4 becomes clip_ plus the stamp plus the extension.
        if (outputFile == null) {
            File outputDir = MediaDirs.getAudioDir(this);
            String filename = new File(sourcePath).getName();
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd_HH-mm");
            String dateStr = dateFormat.format(new Date());
            String newName;
            if (filename.contains(".")) {
                newName = filename.substring(0, filename.lastIndexOf(".")) + "_" + dateStr + audioFormat.getExtension();
            } else {
                newName = filename + "_" + dateStr + audioFormat.getExtension();
            }
            String outputFileName = outputDir.getPath() + File.separator + newName;
            // After a conversion, the count is inserted before the extension's dot so the new name
            // differs from earlier outputs.
            if (converted > 0) {
                String tmpNewName = newName.substring(0, newName.lastIndexOf(".")) + converted + audioFormat.getExtension();
                outputFileName = outputDir.getPath() + File.separator + tmpNewName;
            }
            outputFile = new File(outputFileName);
        } else {
            // Later calls keep the name and replace everything from its last dot with the new
            // format's extension.
            String old = outputFile.getAbsolutePath();
            String newPath = old.substring(0, old.lastIndexOf(".")) + audioFormat.getExtension();
            outputFile = new File(newPath);
        }
        tvFileName.setText(outputFile.getAbsolutePath());
    }


}
