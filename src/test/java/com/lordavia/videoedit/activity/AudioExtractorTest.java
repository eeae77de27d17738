/*
 * Drives the video-to-audio extractor, the audio player and the audio cut screen through
 * Robolectric, with the test supplying what a device would. The device's part is done by four
 * pieces: media lengths registered with ShadowMediaPlayer, the VideoView's prepared callback
 * called by hand, an audio track added to ShadowMediaExtractor, and DeviceMediaStore as the media
 * provider. Each test builds its activity from an Intent, acts on views by clicks or synthetic
 * touches, then idles the main looper so posted work runs before it asserts. Background conversion
 * is awaited through the app executor before its results are checked.
 */
package com.lordavia.videoedit.activity;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.VideoView;

import com.lordavia.common.BroadcastHelper;
import com.lordavia.common.MyApp;
import com.lordavia.common.utils.AppStoreHelper;
import com.lordavia.videoedit.DeviceExtractor;
import com.lordavia.videoedit.DeviceMediaStore;
import com.lordavia.videoedit.audio.AudioConverter;
import com.lordavia.videoedit.view.RangeSeekBarView;
import com.lordavia.videoformatconversion.data.MovieRecord;
import com.lordavia.videoformatconversion.data.VideoInfoDao;
import com.lordavia.videoformatconversion.database.DatabaseHelper;
import com.music.xpt.videos.videomaker.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The audio extractor, the audio player and the audio cut screen, each started from its Intent;
 * the test plays the host: media info, the VideoView's prepared call, the media store.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioExtractorTest {
    /**
     * A field initialiser, so it runs again for each test, since JUnit makes a new instance per
     * test.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /** A file in external storage the host knows as media of the given length. */
    private String media(String name, int ms) throws Exception {
        // The bytes are 4096 zeros. Only the file's existence counts, because its length comes
        // from the registered media info.
        File file = new File(Environment.getExternalStorageDirectory(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[4096]);
        }
        // MediaInfo takes a duration and a preparation delay in ms; with no delay, prepare()
        // completes at once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(ms, 0));
        return file.getPath();
    }

    /** Starts the extractor on the video and gives its VideoView a prepared player. */
    private VideoToAudioActivity extractor(String video, MediaPlayer player) throws Exception {
        // The activity reads the video path from the "intent_convertvideopath" extra.
        VideoToAudioActivity activity = Robolectric.buildActivity(VideoToAudioActivity.class,
                new Intent(app, VideoToAudioActivity.class).putExtra("intent_convertvideopath", video)).setup().get();
        shadowOf(getMainLooper()).idle();
        // Preparing this player by hand gives it the registered duration before it is handed to
        // the activity.
        player.setDataSource(video);
        player.prepare();
        VideoView videoView = activity.findViewById(R.id.vv_videocontainer);
        // The activity's prepared listener receives this player, so the test can later read its
        // position and playing state.
        shadowOf(videoView).getOnPreparedListener().onPrepared(player);
        return activity;
    }

    /** The saved work of the path, if any. */
    private MovieRecord record(String path) {
        // Scans every saved record and returns the first whose load URL equals the path, or null
        // when none does.
        for (MovieRecord record : new VideoInfoDao(DatabaseHelper.getInstance(app)).queryAll()) {
            if (record.getLoadUrl().equals(path)) return record;
        }
        return null;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static void touch(View view, int action, float x) {
        // downTime is 0 and y is fixed at 5, so only the action and the x position vary between
        // touches.
        view.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, 5, 0));
    }

    private static String dated(String base, Date date, String ext) {
        // The pattern stops at minutes, so a name stamped at any second within a minute matches.
        return base + new SimpleDateFormat("yyyy-MM-dd_HH-mm").format(date) + ext;
    }

    @Test
    public void extractorPlaysSelectsRangeAndNamesOutput() throws Exception {
        // Two timestamps around the activity's creation let the name check pass even if the minute
        // changes in between.
        Date before = new Date();
        String video = media("clip.mp4", 10000);
        MediaPlayer player = new MediaPlayer();
        VideoToAudioActivity activity = extractor(video, player);
        Date after = new Date();
        View root = activity.getWindow().getDecorView();

        // A tap on the video plays it, the time moving with it; another pauses it.
        View container = activity.findViewById(R.id.rl_videocontainer);
        // Each tap on the container toggles playback; the play button is hidden while the video
        // plays.
        container.performClick();
        assertTrue(player.isPlaying());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.mbtn_videoconvert_play).getVisibility());
        // Advancing the clock 1200 ms lets the shadow player's position and the activity's timed
        // updates move, giving a shown time of 00:01.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1200));
        assertEquals("00:01", text(root, R.id.tv_videocurduration));
        container.performClick();
        assertFalse(player.isPlaying());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.mbtn_videoconvert_play).getVisibility());

        // Dragging the thumbs a quarter of the strip inwards selects 2.5 s .. 7.5 s.
        RangeSeekBarView bar = activity.findViewById(R.id.timeLineBar);
        // range is the strip the thumbs travel: the bar width less both thumbs. For a 1000 px bar
        // with 50 px thumbs it is 900 px.
        int thumb = bar.getThumbs().get(0).getWidth();
        float range = bar.getWidth() - 2 * thumb;
        // The left thumb is grabbed at its centre (25 px in the example) and moved right by
        // range/4 (to 250 px): a quarter of 10 s, so 2.5 s.
        touch(bar, MotionEvent.ACTION_DOWN, thumb / 2f);
        touch(bar, MotionEvent.ACTION_MOVE, thumb / 2f + range / 4);
        touch(bar, MotionEvent.ACTION_UP, thumb / 2f + range / 4);
        // The right thumb's centre sits at range + 1.5 thumbs (975 px in the example). Moving it
        // left by range/4 (to 750 px) puts the end at 7.5 s.
        touch(bar, MotionEvent.ACTION_DOWN, range + thumb * 1.5f);
        touch(bar, MotionEvent.ACTION_MOVE, range * 3 / 4 + thumb * 1.5f);
        touch(bar, MotionEvent.ACTION_UP, range * 3 / 4 + thumb * 1.5f);
        shadowOf(getMainLooper()).idle();
        assertEquals("2.5", text(root, R.id.tv_CutStartTime));
        assertEquals("7.5", text(root, R.id.tv_CutEndTime));
        // The shown length is the selected span, 7.5 − 2.5 = 5 s, and the player has been sought
        // to the start at 2500 ms.
        assertEquals("00:05", text(root, R.id.tv_videoduration));
        assertEquals(2500, player.getCurrentPosition());

        // Dragging the play position shows the time into the range.
        SeekBar seekBar = activity.findViewById(R.id.seekbar_video);
        float left = seekBar.getPaddingLeft();
        // The middle of the track, excluding padding. The bar covers the 5 s selection, so this
        // point is 2.5 s in, shown truncated as 00:02.
        float middle = left + (seekBar.getWidth() - left - seekBar.getPaddingRight()) / 2;
        touch(seekBar, MotionEvent.ACTION_DOWN, left);
        touch(seekBar, MotionEvent.ACTION_MOVE, middle);
        // Asserted during the drag, before ACTION_UP.
        assertEquals("00:02", text(root, R.id.tv_videocurduration));
        touch(seekBar, MotionEvent.ACTION_UP, middle);
        // One more tap on the video toggles playback again.
        container.performClick();

        // Formats MP3 and M4A; only MP3 takes a bitrate.
        Spinner type = activity.findViewById(R.id.type);
        Spinner bitrate = activity.findViewById(R.id.bitrate);
        // Position 0 is MP3 and position 1 is M4A; the bitrate spinner is enabled only while MP3
        // is selected.
        assertEquals(2, type.getCount());
        assertEquals("MP3", type.getItemAtPosition(0).toString());
        assertEquals("M4A", type.getItemAtPosition(1).toString());
        assertTrue(bitrate.isEnabled());

        // The output: the source's name, the date and the extension, in the Audios folder.
        String dir = new File(Environment.getExternalStorageDirectory(), "lordavia/videoeditor/Audios/").getAbsolutePath() + "/";
        String mp3 = AudioConverter.AudioFormat.MP3.getExtension();
        String m4a = AudioConverter.AudioFormat.M4A.getExtension();
        String name = text(root, R.id.tvFileName);
        // Either timestamp may have been used. The actual name is passed as the failure message.
        assertTrue(name, name.equals(dated(dir + "clip_", before, mp3)) || name.equals(dated(dir + "clip_", after, mp3)));
        // stem is the full path without its extension, so the M4A name can be built from it.
        String stem = name.substring(0, name.length() - mp3.length());

        // A format switch swaps only the extension.
        type.setSelection(1);
        // Spinner selection callbacks are posted, so the looper must be idled before the bitrate
        // state and name change.
        shadowOf(getMainLooper()).idle();
        assertFalse(bitrate.isEnabled());
        assertEquals(stem + m4a, text(root, R.id.tvFileName));

        // The name dialog renames the file; a later switch keeps the new name.
        activity.findViewById(R.id.butSaveFileName).performClick();
        // Commits the pending dialog fragment at once so it can be found by its tag.
        activity.getFragmentManager().executePendingTransactions();
        AlertDialog dialog = (AlertDialog) ((DialogFragment) activity.getFragmentManager().findFragmentByTag("showfragment")).getDialog();
        ((EditText) dialog.findViewById(R.id.et_dialog_filename)).setText("song");
        // Confirms the typed name "song". The new name keeps the folder and takes the extension of
        // the selected format.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(dir + "song" + m4a, text(root, R.id.tvFileName));
        type.setSelection(0);
        shadowOf(getMainLooper()).idle();
        assertTrue(bitrate.isEnabled());
        // Switching back to MP3 re-enables the bitrate and swaps only the extension of the renamed
        // file.
        assertEquals(dir + "song" + mp3, text(root, R.id.tvFileName));
    }

    private static void convert(VideoToAudioActivity activity) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar_vaconvert);
        // Fires the toolbar's output action as a tap on that menu item would.
        toolbar.getMenu().performIdentifierAction(R.id.action_outputaudio, 0);
    }

    /** Waits for the background work, then runs what it posted back. */
    static void awaitConversion() throws Exception {
        // Blocks until an empty task queued behind the conversion has run. This relies on the
        // executor running tasks in the order they are submitted.
        MyApp.getExecutor().submit(new Runnable() {
            @Override public void run() { }
        }).get();
        // Then runs what the finished conversion posted to the main thread: toasts, dialog
        // dismissal, the next activity.
        shadowOf(getMainLooper()).idle();
    }

    @Test
    @Config(shadows = DeviceExtractor.class)
    public void extractorConvertsSelectionOrRefuses() throws Exception {
        // Starts from an empty media store, so the insert count below counts only this conversion.
        DeviceMediaStore.install();
        // A selection under 1.5 s is refused.
        VideoToAudioActivity shortOne = extractor(media("short.mp4", 1400), new MediaPlayer());
        convert(shortOne);
        assertEquals(app.getString(R.string.tooshortvideo), ShadowToast.getTextOfLatestToast());

        // A source without sound: nothing is made, the dialog closes, a toast tells.
        String video = media("clip.mp4", 10000);
        VideoToAudioActivity activity = extractor(video, new MediaPlayer());
        String out = text(activity.getWindow().getDecorView(), R.id.tvFileName);
        // No track has been added for this source yet, so the extractor finds no audio to convert.
        convert(activity);
        awaitConversion();
        // Neither an output file, a next screen nor the "converting" dialog is left behind.
        assertFalse(new File(out).exists());
        assertEquals(app.getString(R.string.moviefileerror), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNull(activity.getFragmentManager().findFragmentByTag("converting"));

        // With a sound track (16-bit stereo silence, passed through by the host's codec).
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(video),
                MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 2), new byte[16384]);

        // An existing file is never overwritten.
        new File(out).createNewFile();
        convert(activity);
        assertEquals(app.getString(R.string.file_exist_new_name, new File(out).getName()), ShadowToast.getTextOfLatestToast());
        // Deleting succeeds only if the refused conversion left the file in place; this frees the
        // name for the real run.
        assertTrue(new File(out).delete());

        convert(activity);
        awaitConversion();

        byte[] mp3 = Files.readAllBytes(new File(out).toPath());
        // An MP3 frame begins with 11 set sync bits: a first byte of 0xFF, then the top three bits
        // of the second.
        assertTrue(mp3.length > 0 && (mp3[0] & 0xFF) == 0xFF && (mp3[1] & 0xE0) == 0xE0);
        // The saved record carries 00:10, the length registered for the source video.
        assertEquals("00:10", record(out).getVideoDuration());
        // Exactly one media-store insert is made, holding the output path and the audio/mpeg type.
        assertEquals(1, DeviceMediaStore.inserted.size());
        assertEquals(out, DeviceMediaStore.inserted.get(0).getAsString(MediaStore.MediaColumns.DATA));
        assertEquals("audio/mpeg", DeviceMediaStore.inserted.get(0).getAsString(MediaStore.MediaColumns.MIME_TYPE));
        // After saving, the player screen opens on the new file through the "intent_audiopath"
        // extra.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(AudioPlayerActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(out, next.getStringExtra("intent_audiopath"));
        assertNull(activity.getFragmentManager().findFragmentByTag("converting"));
    }

    @Test
    public void extractorTappedAndLeftBeforeItsVideoIsPrepared() throws Exception {
        // The Intent names a registered video, but no prepared callback is ever given.
        ActivityController<VideoToAudioActivity> screen = Robolectric.buildActivity(VideoToAudioActivity.class, new Intent(app,
                VideoToAudioActivity.class).putExtra("intent_convertvideopath", media("clip.mp4", 10000))).setup();
        // A tap and a pause before preparation; the test passes as long as neither throws.
        screen.get().findViewById(R.id.rl_videocontainer).performClick();
        screen.pause();
    }

    /**
     * Set by the create listener to the most recently constructed MediaPlayer, which is the player
     * screen's own.
     */
    private MediaPlayer created;

    private AudioPlayerActivity player(String audio) {
        // Registered before the activity is built so the listener sees the player the activity
        // creates during setup.
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            @Override
            public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
                created = player;
            }
        });
        AudioPlayerActivity activity = Robolectric.buildActivity(AudioPlayerActivity.class,
                new Intent(app, AudioPlayerActivity.class).putExtra("intent_audiopath", audio)).setup().get();
        shadowOf(getMainLooper()).idle();
        return activity;
    }

    @Test
    public void playerPlaysSeeksPausesAndCloses() throws Exception {
        AudioPlayerActivity activity = player(media("song.mp3", 10000));
        View root = activity.getWindow().getDecorView();
        View play = activity.findViewById(R.id.ivPlay);
        SeekBar progress = activity.findViewById(R.id.sbProgress);

        // Playing once prepared, the icon animated; progress and times move every 500 ms.
        assertTrue(created.isPlaying());
        assertTrue(((AnimationDrawable) ((ImageView) play).getDrawable()).isRunning());
        // The progress maximum is the duration in ms.
        assertEquals(10000, progress.getMax());
        int at = progress.getProgress();
        // Progress updates come on a 500 ms tick: unchanged at 499 ms, then 500 ms further on
        // after 1 more ms.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(499));
        assertEquals(at, progress.getProgress());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(at + 500, progress.getProgress());
        // Another 1000 ms brings the elapsed time to 1501 ms, shown as 00:01 against a total of
        // 00:10.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals("00:01", text(root, R.id.tvStartTime));
        assertEquals("00:10", text(root, R.id.tvEndTime));

        // A drag to the middle seeks there.
        float left = progress.getPaddingLeft();
        // Halfway along the padded track is 5000 of 10000 ms, so releasing there seeks the player
        // to 5000.
        float middle = left + (progress.getWidth() - left - progress.getPaddingRight()) / 2;
        touch(progress, MotionEvent.ACTION_DOWN, left);
        touch(progress, MotionEvent.ACTION_MOVE, middle);
        touch(progress, MotionEvent.ACTION_UP, middle);
        shadowOf(getMainLooper()).idle();
        assertEquals(5000, created.getCurrentPosition());

        // The button pauses (the time stands) and resumes.
        play.performClick();
        assertFalse(created.isPlaying());
        assertEquals(R.drawable.play, shadowOf(((ImageView) play).getDrawable()).getCreatedFromResId());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals("00:05", text(root, R.id.tvStartTime));
        // A second click resumes, and a further second carries progress past 5000.
        play.performClick();
        assertTrue(created.isPlaying());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue(progress.getProgress() > 5000);

        // The back button finishes the screen.
        activity.findViewById(R.id.back).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void playerSharesAndDeletes() throws Exception {
        String audio = media("song.mp3", 10000);
        // A saved record for the file, so deletion has both a record and a file to remove.
        new VideoInfoDao(DatabaseHelper.getInstance(app)).insert(new MovieRecord(audio, "2026-01-01 10:00", "00:10"));
        AudioPlayerActivity activity = player(audio);

        // Share: a content Uri of the file with the store link in the text.
        // The host keeps FileProvider's roots for the whole JVM, while each test has its own storage.
        ReflectionHelpers.<java.util.Map<?, ?>>getStaticField(android.support.v4.content.FileProvider.class, "sCache").clear();
        // Sharing starts a chooser whose EXTRA_INTENT is the SEND Intent. It carries a
        // FileProvider content Uri and the share text built from the store URL.
        activity.findViewById(R.id.butShare).performClick();
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertEquals("com.lordavia.shortvideoeditor.cn.fileprovider", uri.getAuthority());
        assertEquals(app.getString(R.string.share_content, AppStoreHelper.getStoreUrl(app)), send.getStringExtra(Intent.EXTRA_TEXT));

        // Delete: record and file go, the works list is told, a toast, the screen closes.
        final List<Intent> told = new ArrayList<>();
        // A local receiver, registered before the delete, collects each file-changed broadcast.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                told.add(intent);
            }
        }, new IntentFilter(BroadcastHelper.ACTION_FILE_CHANGED));
        // Delete removes the record and the file, broadcasts once, shows a toast naming the path
        // and finishes the screen.
        activity.findViewById(R.id.butDelete).performClick();
        shadowOf(getMainLooper()).idle();
        assertNull(record(audio));
        assertFalse(new File(audio).exists());
        assertEquals(1, told.size());
        assertEquals(app.getString(R.string.delete_succeed, audio), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void audioCutShowsItsLayout() {
        // Built with no Intent extras; the check is only that the content view holds one shown
        // child.
        AudioCutActivity activity = Robolectric.buildActivity(AudioCutActivity.class).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertEquals(1, content.getChildCount());
        assertTrue(content.getChildAt(0).isShown());
    }
}
