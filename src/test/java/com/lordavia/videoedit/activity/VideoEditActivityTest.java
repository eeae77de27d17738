/*
 * Drives the video editing screen under Robolectric, with the test standing in for the device.
 * media() writes placeholder files and registers their lengths with the player and metadata
 * shadows. open() launches the screen by Intent and fires the preview surface's callbacks, and
 * small helpers click, drag, read rows and reach private fields by reflection. A create listener
 * records every MediaPlayer as it is made, so tests treat index 0 as the video's player and later
 * indexes as music tracks. The tests cover the opening state, synchronized playback in a trimmed
 * range, filters and back handling, track volumes, and export.
 */
package com.lordavia.videoedit.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lordavia.videoedit.DeviceExtractor;
import com.lordavia.videoedit.DeviceMediaStore;
import com.lordavia.videoedit.dialog.VolumeDialog;
import com.lordavia.videoedit.filter.NoOpFilter;
import com.lordavia.videoedit.model.AudioTrackManager;
import com.lordavia.videoedit.view.RangeSeekBarView;
import com.lordavia.videoedit.view.TimeLineView;
import com.lordavia.videoformatconversion.data.MovieRecord;
import com.lordavia.videoformatconversion.data.VideoInfoDao;
import com.lordavia.videoformatconversion.database.DatabaseHelper;
import com.music.xpt.videos.videomaker.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImageVideoRenderer;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilterFactory.FilterType;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilterFactory.TypedFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilterGroup;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The video editor, started from its Intent; the test plays the host: media info, metadata,
 * frames, the preview surface, the media store.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VideoEditActivityTest {
    /**
     * Application context used to build Intents, look up string resources and open the database in
     * the export test.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    /** Players in the order made: the video's first, then one per music track. */
    private final List<MediaPlayer> players = new ArrayList<>();
    /**
     * Set by open(); a test that opens several videos replaces it each time, and later helpers act
     * on the latest screen.
     */
    private VideoEditActivity activity;
    /**
     * Read from the screen's private audioManager field at the end of open(), after the surface
     * callbacks have run.
     */
    private AudioTrackManager manager;

    /**
     * Runs before each test, so the players the screen makes during setup() are captured too.
     */
    @Before
    public void listenForPlayers() {
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            @Override
            public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
                // Creation order is what the tests rely on: players.get(0) is the video and
                // players.get(1) the first picked track.
                players.add(player);
                // The editor seeks its player before it has a source; a device ignores that.
                ReflectionHelpers.setField(shadow, "mediaInfo", new ShadowMediaPlayer.MediaInfo(0, 0));
            }
        });
    }

    /** A file in external storage the host knows as media of the given length. */
    private static String media(String name, int ms) throws Exception {
        // Files sit in the root of external storage; tests reuse names such as clip.mp4, and the
        // stream below simply overwrites an earlier file.
        File file = new File(Environment.getExternalStorageDirectory(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // 4096 zero bytes only give the file a nonzero size.
            out.write(new byte[4096]);
        }
        // MediaInfo takes a duration and a preparation delay; a delay of 0 lets the player reach
        // PREPARED with no extra looper time.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(ms, 0));
        // Key 9 gets the same length in ms that the player was given, as a decimal string.
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), 9, String.valueOf(ms));
        // Key 24 is the one the NoRotation shadow drops; here it is present and set to "0".
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), 24, "0");
        return file.getPath();
    }

    /** Opens the editor on a video and brings its preview surface up. */
    private void open(String video) throws Exception {
        // setup() runs the screen through create, start, resume and visible; the video path
        // travels in the "filepath_edit" extra.
        activity = Robolectric.buildActivity(VideoEditActivity.class,
                new Intent(app, VideoEditActivity.class).putExtra("filepath_edit", video)).setup().get();
        // The preview is taken as the first child of the video container and must be a SurfaceView
        // for the cast to hold.
        SurfaceView preview = (SurfaceView) ((ViewGroup) activity.findViewById(R.id.fl_videocontainer)).getChildAt(0);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
        // The fake holder does not announce a surface on its own, so each registered callback is
        // told about it here as a device would.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        // Runs whatever the surface callbacks posted before the audio manager is read.
        shadowOf(getMainLooper()).idle();
        manager = get(activity, "audioManager");
    }

    @SuppressWarnings("unchecked")
    private static <T> T get(Object object, String name) throws Exception {
        // getDeclaredField looks only at the runtime class, not its superclasses, so the field
        // must be declared on that exact class or NoSuchFieldException is thrown.
        Field field = object.getClass().getDeclaredField(name);
        field.setAccessible(true);
        // The cast is unchecked; a wrong T fails only with a ClassCastException where the caller
        // assigns the result.
        return (T) field.get(object);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // 500 ms of looper time lets delayed UI work, such as panel changes, finish before the
        // caller checks views.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private static void touch(View view, int action, float x) {
        // x is in the view's own coordinates and y is fixed at 5, near the top edge; the down time
        // is 0 and the meta state is empty.
        view.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, 5, 0));
    }

    private static void drag(View view, float from, float to) {
        // Down, one move and up, so the view sees a single jump from the start point to the end
        // point.
        touch(view, MotionEvent.ACTION_DOWN, from);
        touch(view, MotionEvent.ACTION_MOVE, to);
        touch(view, MotionEvent.ACTION_UP, to);
        shadowOf(getMainLooper()).idle();
    }

    /** A row of a list, laid out. */
    private View row(int listId, int position) {
        // Idling first lets the RecyclerView lay out pending changes; otherwise the holder lookup
        // can return null and itemView would throw.
        shadowOf(getMainLooper()).idle();
        return ((RecyclerView) activity.findViewById(listId)).findViewHolderForAdapterPosition(position).itemView;
    }

    /** Picks a music file through the add button; false when no picker opened. */
    private boolean pick(String music) {
        activity.findViewById(R.id.mbtn_edit_addmuic).performClick();
        // Consumes the started Intent; null means the screen started nothing, as when the track
        // limit is reached.
        Intent request = shadowOf(activity).getNextStartedActivity();
        if (request == null) return false;
        assertEquals(Intent.ACTION_GET_CONTENT, request.getAction());
        // Hands the file back as a file Uri, the way a content picker result would arrive.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(music))));
        return true;
    }

    /** A host that finds no rotation entry in the video, as some files have none. */
    @Implements(MediaMetadataRetriever.class)
    public static class NoRotation extends ShadowMediaMetadataRetriever {
        @Implementation
        @Override
        protected String extractMetadata(int key) {
            // Only key 24 is hidden; every other key falls through to the normal shadow's stored
            // values.
            return key == 24 ? null : super.extractMetadata(key);
        }
    }

    @Test
    @Config(shadows = NoRotation.class)
    public void opensVideoWithWholeRangeAndFrames() throws Exception {
        String video = media("clip.mp4", 10000);
        Bitmap red = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        // Frames wherever the strip may ask for them (it asks at i * duration / count).
        for (int n = 1; n <= 100; n++) {
            // 10,000,000 is the 10 s clip in microseconds, divided with integer rounding; for n =
            // 3 the frames are at 0, 3,333,333 and 6,666,666.
            for (int i = 0; i < n; i++) ShadowMediaMetadataRetriever.addFrame(video, i * (10_000_000L / n), red);
        }
        open(video);

        // Preparation needs no looper time because media() registered a preparation delay of 0.
        assertEquals(ShadowMediaPlayer.State.PREPARED, shadowOf(players.get(0)).getState());
        // Neither an error dialog nor a closing screen should follow the missing rotation entry.
        assertFalse(ShadowDialog.getLatestDialog().isShowing() || activity.isFinishing());
        RangeSeekBarView bar = activity.findViewById(R.id.timeLineBar);
        // The thumbs hold percentages of the clip, so 0 and 100 mean the whole 10 s is selected.
        assertEquals(0f, bar.getThumbs().get(0).getValue(), 0f);
        assertEquals(100f, bar.getThumbs().get(1).getValue(), 0f);
        assertEquals("00:00 ~ 00:10", text(R.id.tv_videotime));
        assertEquals("00:10", text(R.id.tv_videoduration));
        // The video's own sound starts at 0.3; the volume test later shows the same level as "30".
        assertEquals(0.3f, shadowOf(players.get(0)).getLeftVolume(), 0f);
        // The seek bar's maximum is the selected range in ms, here the full 10000.
        assertEquals(10000, ((SeekBar) activity.findViewById(R.id.seekbar_video)).getMax());
        // The empty banner leaves the video its room.
        assertTrue(activity.findViewById(R.id.fl_videocontainer).getHeight() > 0);

        TimeLineView timeLine = activity.findViewById(R.id.timeLineView);
        // An off-screen bitmap the size of the strip, redrawn on each try.
        Bitmap drawn = Bitmap.createBitmap(timeLine.getWidth(), timeLine.getHeight(), Bitmap.Config.ARGB_8888);
        // Up to 100 tries with real 50 ms sleeps, about 5 s in all, give work outside the looper
        // wall-clock time; the loop ends once the pixel near the right edge is red.
        for (int i = 0; i < 100 && drawn.getPixel(drawn.getWidth() - 2, 2) != Color.RED; i++) {
            Thread.sleep(50);
            shadowOf(getMainLooper()).idle();
            timeLine.draw(new Canvas(drawn));
        }
        // Red at both ends shows that the first and the last cells of the strip were filled.
        assertEquals(Color.RED, drawn.getPixel(2, 2));
        assertEquals(Color.RED, drawn.getPixel(drawn.getWidth() - 2, 2));
    }

    @Test
    public void playsWithMusicWithinTheSelectedRange() throws Exception {
        open(media("clip.mp4", 10000));
        // The song is 20 s, longer than the 10 s clip.
        assertTrue(pick(media("song.mp3", 20000)));
        MediaPlayer video = players.get(0);
        MediaPlayer music = players.get(1);

        // Each of the three controls plays and pauses the video and the music together.
        for (int id : new int[]{R.id.mbtn_editvideo_play, R.id.fl_videocontainer, R.id.mbtn_videocontrol}) {
            // The first click plays and the second pauses, so each pass leaves both players paused
            // for the next control.
            activity.findViewById(id).performClick();
            assertTrue(video.isPlaying());
            assertTrue(music.isPlaying());
            assertEquals(View.INVISIBLE, activity.findViewById(R.id.mbtn_editvideo_play).getVisibility());
            activity.findViewById(id).performClick();
            assertFalse(video.isPlaying());
            assertFalse(music.isPlaying());
            assertEquals(View.VISIBLE, activity.findViewById(R.id.mbtn_editvideo_play).getVisibility());
        }

        // Thumbs dragged a quarter inwards select 2.5 s .. 7.5 s; the preview shows the start.
        RangeSeekBarView bar = activity.findViewById(R.id.timeLineBar);
        int thumb = bar.getThumbs().get(0).getWidth();
        // Track length between the thumbs; for a width of 1000 and thumbs of 40 it is 920, and the
        // left thumb's center starts at 20.
        float range = bar.getWidth() - 2 * thumb;
        // Moving the left thumb a quarter of the track selects 2.5 s of 10 s; in the example it
        // goes from 20 to 250.
        drag(bar, thumb / 2f, thumb / 2f + range / 4);
        assertEquals(2500, video.getCurrentPosition());
        assertEquals(2500, music.getCurrentPosition());
        // The right thumb's center sits at range + 1.5 thumbs and moves left a quarter of the
        // track, ending at 7.5 s; the preview stays at the start.
        drag(bar, range + thumb * 1.5f, range * 3 / 4 + thumb * 1.5f);
        assertEquals(2500, video.getCurrentPosition());
        // Times are shown in whole seconds cut down, so 2500 and 7500 ms read 02 and 07 and the
        // 5000 ms length reads 05.
        assertEquals("00:02 ~ 00:07", text(R.id.tv_videotime));
        assertEquals("00:05", text(R.id.tv_videoduration));

        // A drag on the seek bar plays from that point of the range, the music with it.
        SeekBar seekBar = activity.findViewById(R.id.seekbar_video);
        // The maximum follows the range, 7500 - 2500 = 5000.
        assertEquals(5000, seekBar.getMax());
        float left = seekBar.getPaddingLeft();
        // Halfway along the bar's inner track gives progress 2500, which within the range means
        // 2500 + 2500 = 5000 ms.
        drag(seekBar, left, left + (seekBar.getWidth() - left - seekBar.getPaddingRight()) / 2);
        assertEquals(5000, video.getCurrentPosition());
        assertEquals(5000, music.getCurrentPosition());
        assertTrue(video.isPlaying() && music.isPlaying());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1000));
        // One second of play raises the progress from 2500 to about 3500; the 20 ms tolerance
        // allows for update ticks.
        assertEquals(3500, seekBar.getProgress(), 20);
        assertEquals("00:03", text(R.id.tv_videocurduration));

        // At the range end all stops and goes back to the start.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertFalse(video.isPlaying() || music.isPlaying());
        assertEquals(2500, video.getCurrentPosition());
        // Progress counts from the range start, so going back to 2500 ms shows as 0.
        assertEquals(0, seekBar.getProgress());
        assertEquals("00:00", text(R.id.tv_videocurduration));
    }

    @Test
    public void filtersApplyAndClearAndBackClosesPanelThenAsks() throws Exception {
        open(media("clip.mp4", 10000));
        click(R.id.btn_addfliter);
        RecyclerView filters = activity.findViewById(R.id.recycle_cover);
        assertEquals(View.VISIBLE, filters.getVisibility());
        // The filter list has 17 entries.
        assertEquals(17, filters.getAdapter().getItemCount());

        // A tap applies the filter behind the preview's pass-through one; a second tap clears it.
        GPUImageVideoRenderer renderer = get(((ViewGroup) activity.findViewById(R.id.fl_videocontainer)).getChildAt(0), "renderer");
        // The item at position 2 applies FILTER_3.
        row(R.id.recycle_cover, 2).findViewById(R.id.img_item_cover).performClick();
        // The renderer's filter is a group: index 0 is the pass-through filter and index 1 is the
        // chosen one.
        GPUImageFilterGroup group = (GPUImageFilterGroup) renderer.filter;
        assertTrue(group.getFilters().get(0) instanceof NoOpFilter);
        assertEquals(FilterType.FILTER_3, ((TypedFilter) group.getFilters().get(1)).type);
        // The item's hide marker is gone while its filter is applied and returns when the filter
        // is cleared.
        assertEquals(View.GONE, row(R.id.recycle_cover, 2).findViewById(R.id.img_item_hide).getVisibility());
        row(R.id.recycle_cover, 2).findViewById(R.id.img_item_cover).performClick();
        group = (GPUImageFilterGroup) renderer.filter;
        assertEquals(FilterType.NORMAL, ((TypedFilter) group.getFilters().get(1)).type);
        assertEquals(View.VISIBLE, row(R.id.recycle_cover, 2).findViewById(R.id.img_item_hide).getVisibility());

        // Back closes the panel, then asks; OK leaves.
        activity.onBackPressed();
        // Gives the panel change its delayed time.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.GONE, filters.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_musicandfliter).getVisibility());
        assertFalse(activity.isFinishing());
        // With the panel closed, the second back shows the confirm dialog instead of finishing.
        activity.onBackPressed();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        assertFalse(activity.isFinishing());
        // Only the dialog's positive button finishes the screen.
        ask.findViewById(R.id.rate_dialog_positive).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void musicTracksAndVolumes() throws Exception {
        open(media("clip.mp4", 10000));
        String song = media("song.mp3", 20000);
        assertTrue(pick(song));
        assertTrue(pick(media("tune.mp3", 20000)));
        // At two tracks the picker is refused.
        assertFalse(pick(song));
        assertEquals(app.getString(R.string.musicnumlimit), ShadowToast.getTextOfLatestToast());
        // The first picked track stays first in the manager's list.
        assertEquals(song, manager.getMusicItems().get(0).getPath());

        // The track list and the volume panel show the video's sound and the tracks.
        assertEquals(3, ((RecyclerView) activity.findViewById(R.id.recycle_musiclist)).getAdapter().getItemCount());
        assertEquals("song.mp3", ((TextView) row(R.id.recycle_musiclist, 1).findViewById(R.id.tv_audiotrack_name)).getText().toString());
        // The music control swaps the progress area for the volume list.
        click(R.id.btn_musiccontrol);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.recycle_volumecontrol).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.rl_control_progress).getVisibility());
        assertEquals(app.getString(R.string.videobgm), ((TextView) row(R.id.recycle_volumecontrol, 0).findViewById(R.id.tv_audiotrack_name)).getText().toString());
        // Levels are shown as percentages, so 0.3 reads "30".
        assertEquals("30", ((TextView) row(R.id.recycle_volumecontrol, 0).findViewById(R.id.tv_volumenum)).getText().toString());

        // A volume drag sets the track's level.
        ((SeekBar) row(R.id.recycle_volumecontrol, 1).findViewById(R.id.mVerticalseekBar)).setProgress(40);
        assertEquals(0.4f, manager.getMusicItems().get(0).getVolume(), 0.001f);
        assertEquals(0.4f, shadowOf(players.get(1)).getLeftVolume(), 0.001f);
        // Holders reused for each other's rows change no level.
        RecyclerView volumes = activity.findViewById(R.id.recycle_volumecontrol);
        RecyclerView.ViewHolder bgmHolder = volumes.findViewHolderForAdapterPosition(0);
        RecyclerView.ViewHolder trackHolder = volumes.findViewHolderForAdapterPosition(1);
        // Rebinding each holder to the other's row must not let the old row's listener write a new
        // level.
        volumes.getAdapter().bindViewHolder(trackHolder, 0);
        volumes.getAdapter().bindViewHolder(bgmHolder, 1);
        assertEquals(0.4f, manager.getMusicItems().get(0).getVolume(), 0.001f);
        assertEquals(0.3f, manager.getBgmVolume(), 0f);

        // Row 0's switch mutes and restores the video's own sound.
        row(R.id.recycle_volumecontrol, 0).findViewById(R.id.mbtn_volume_swtich).performClick();
        assertEquals(0f, manager.getBgmVolume(), 0f);
        assertEquals(0f, shadowOf(players.get(0)).getLeftVolume(), 0f);
        assertEquals("0", ((TextView) row(R.id.recycle_volumecontrol, 0).findViewById(R.id.tv_volumenum)).getText().toString());
        row(R.id.recycle_volumecontrol, 0).findViewById(R.id.mbtn_volume_swtich).performClick();
        assertEquals(0.3f, manager.getBgmVolume(), 0f);

        // A track row's switch removes that track.
        row(R.id.recycle_volumecontrol, 1).findViewById(R.id.mbtn_volume_swtich).performClick();
        assertEquals(1, manager.getMusicItems().size());
        assertEquals("tune.mp3", ((TextView) row(R.id.recycle_volumecontrol, 1).findViewById(R.id.tv_audiotrack_name)).getText().toString());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(1)).getState());
        assertEquals("tune.mp3", ((TextView) row(R.id.recycle_musiclist, 1).findViewById(R.id.tv_audiotrack_name)).getText().toString());

        // A tap on a track opens the volume dialog over the same levels.
        row(R.id.recycle_musiclist, 1).findViewById(R.id.tv_audiotrack_name).performClick();
        // Commits the dialog fragment at once so it can be found by its tag.
        activity.getFragmentManager().executePendingTransactions();
        VolumeDialog dialog = (VolumeDialog) activity.getFragmentManager().findFragmentByTag("volumecontrol");
        RecyclerView list = dialog.getDialog().findViewById(R.id.recycle_dialog_volume);
        // The dialog lists two rows: the video's sound and the one remaining track.
        assertEquals(2, list.getAdapter().getItemCount());

        // Back closes the volume panel.
        activity.onBackPressed();
        // As with the filter panel, back first closes the open panel and brings the progress area
        // back.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.GONE, activity.findViewById(R.id.recycle_volumecontrol).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rl_control_progress).getVisibility());
    }

    @Test
    @Config(shadows = DeviceExtractor.class)
    public void exportRefusesShortSelectionElseMixesRendersAndSaves() throws Exception {
        // DeviceMediaStore's inserted list is checked after the successful export.
        DeviceMediaStore.install();
        // At 1400 ms the clip is refused before any name dialog is made.
        open(media("short.mp4", 1400));
        click(R.id.btn_share);
        assertEquals(app.getString(R.string.tooshortvideo), ShadowToast.getTextOfLatestToast());
        assertNull(activity.getFragmentManager().findFragmentByTag("askfilename"));

        // A 320 by 240 AVC picture format, with a 1024-byte input limit and a 10 s duration given
        // in microseconds.
        MediaFormat picture = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 320, 240);
        picture.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 1024);
        picture.setLong(MediaFormat.KEY_DURATION, 10_000_000L);
        // A video without sound: the screen says so and closes.
        String silent = media("silent.mp4", 10000);
        // The silent clip gets only this picture track in the extractor.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(silent), picture, new byte[4096]);
        open(silent);
        click(R.id.btn_share);
        ((AlertDialog) ((DialogFragment) activity.getFragmentManager().findFragmentByTag("askfilename")).getDialog())
                .getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        // AudioExtractorTest's awaitConversion is used before the outcome is checked.
        AudioExtractorTest.awaitConversion();
        // showedToast looks through every toast shown, not just the latest.
        assertTrue(ShadowToast.showedToast(app.getString(R.string.compoundfailed)));
        assertNull(activity.getFragmentManager().findFragmentByTag("compouning"));
        assertTrue(activity.isFinishing());

        String video = media("clip.mp4", 10000);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(video), picture, new byte[4096]);
        // 44100 Hz, one channel, 10 s long like the picture track.
        MediaFormat sound = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 1);
        sound.setLong(MediaFormat.KEY_DURATION, 10_000_000L);
        byte[] pcm = new byte[16384];
        // Even bytes stay 0 and each odd byte holds i / 64 cut to a byte; for i = 640 it is 10,
        // and at the last pair, i = 16382, 255 becomes -1.
        for (int i = 0; i < pcm.length; i += 2) pcm[i + 1] = (byte) (i / 64);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(video), sound, pcm);
        open(video);

        // The name dialog offers a new file in the videos folder; the user renames it.
        click(R.id.btn_share);
        DialogFragment fragment = (DialogFragment) activity.getFragmentManager().findFragmentByTag("askfilename");
        AlertDialog dialog = (AlertDialog) fragment.getDialog();
        // The fragment's private filePath is the name offered; the file lies in a folder named
        // Videos and does not exist yet.
        String offered = get(fragment, "filePath");
        File dir = new File(offered).getParentFile();
        assertEquals("Videos", dir.getName());
        assertFalse(new File(offered).exists());
        ((EditText) dialog.findViewById(R.id.et_dialog_filename)).setText("mine");
        // The renamed file keeps the offered folder and gets the .mp4 ending.
        String out = new File(dir, "mine.mp4").getPath();
        // Registered before the output exists: key 9 gets 10000 as media() does, and keys 18 and
        // 19 get 320 and 240, the same numbers as the picture format.
        ShadowMediaMetadataRetriever.addMetadata(out, 9, "10000");
        ShadowMediaMetadataRetriever.addMetadata(out, 18, "320");
        ShadowMediaMetadataRetriever.addMetadata(out, 19, "240");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        // The "compouning" fragment is present while the export runs and is gone once it ends.
        assertNotNull(activity.getFragmentManager().findFragmentByTag("compouning"));
        AudioExtractorTest.awaitConversion();

        // A nonzero length shows the renderer wrote the output file.
        assertTrue(new File(out).length() > 0);
        // Exactly one saved record, with the output path and its 10000 ms shown as "00:10".
        List<MovieRecord> records = new VideoInfoDao(DatabaseHelper.getInstance(app)).queryAll();
        assertEquals(1, records.size());
        assertEquals(out, records.get(0).getLoadUrl());
        assertEquals("00:10", records.get(0).getVideoDuration());
        assertEquals(1, DeviceMediaStore.inserted.size());
        assertEquals(out, DeviceMediaStore.inserted.get(0).getAsString(MediaStore.MediaColumns.DATA));
        // Dates added and modified in seconds, as the store keeps them.
        assertEquals(System.currentTimeMillis() / 1000, DeviceMediaStore.inserted.get(0).getAsLong(MediaStore.MediaColumns.DATE_ADDED), 60);
        // On success the player screen is started with the output in its "filepath" extra, and the
        // editor finishes.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(out, next.getStringExtra("filepath"));
        assertTrue(activity.isFinishing());
        assertNull(activity.getFragmentManager().findFragmentByTag("compouning"));

        // A name the clip can't be saved under: the screen says so and closes.
        open(video);
        click(R.id.btn_share);
        dialog = (AlertDialog) ((DialogFragment) activity.getFragmentManager().findFragmentByTag("askfilename")).getDialog();
        ((EditText) dialog.findViewById(R.id.et_dialog_filename)).setText("day/one");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        AudioExtractorTest.awaitConversion();
        // A failed save shows the same toast as the silent clip and leaves no progress fragment.
        assertEquals(app.getString(R.string.compoundfailed), ShadowToast.getTextOfLatestToast());
        assertNull(activity.getFragmentManager().findFragmentByTag("compouning"));
        assertTrue(activity.isFinishing());
    }
}
