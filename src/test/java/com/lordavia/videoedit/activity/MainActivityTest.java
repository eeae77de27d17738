/*
 * Checks the main screen's two lists and the helpers behind them. The saved-works list is built
 * from VideoInfoDao records of files in the app's video folder; the device-videos list comes from
 * rows placed in DeviceMediaStore. Before each test the default time zone is set to UTC and an
 * empty store installed; afterwards the zone is restored. Most tests grant storage access before
 * building the screen, since the lists load only once both permissions are granted. rows() forces
 * a layout so the RecyclerView's bound rows can be read.
 */
package com.lordavia.videoedit.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.lordavia.common.BroadcastHelper;
import com.lordavia.common.dialog.ExitDialogFragment;
import com.lordavia.lib.core.util.MediaPathUtil;
import com.lordavia.videoedit.DeviceMediaStore;
import com.lordavia.videoedit.media.MediaLibrary;
import com.lordavia.videoformatconversion.data.MovieRecord;
import com.lordavia.videoformatconversion.data.VideoInfoDao;
import com.lordavia.videoformatconversion.database.DatabaseHelper;
import com.lordavia.videoformatconversion.util.MediaDirs;
import com.lordavia.videoformatconversion.util.OutputPathBuilder;
import com.music.xpt.videos.videomaker.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The main screen's jobs: saved works (play, share, delete, reload) and device videos (edit or
 * extract), with the storage access and output paths they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Requested and granted together; the result arrays in listsWaitForStorageAccess follow this
     * order.
     */
    private static final String[] STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /** 2024-03-05 10:00 UTC. */
    private static final long MODIFIED = 1709632800000L;

    /**
     * zone holds the caller's default time zone so tearDown can restore it for later tests in the
     * same JVM.
     */
    private Application app;
    private TimeZone zone;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        zone = TimeZone.getDefault();
        // UTC makes the day shown for a work the same on every machine.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        DeviceMediaStore.install();
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    /**
     * Writes three bytes into the app's video folder and stamps the file with the fixed MODIFIED
     * time.
     */
    private File work(String name) throws IOException {
        File file = new File(MediaDirs.getVideoDir(app), name);
        FileOutputStream out = new FileOutputStream(file);
        out.write(new byte[]{1, 2, 3});
        out.close();
        // The result of setLastModified is ignored.
        file.setLastModified(MODIFIED);
        return file;
    }

    private MainActivity start() {
        // Granted before the build, so the screen finds access already given and loads its lists
        // during setup.
        shadowOf(app).grantPermissions(STORAGE);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(getMainLooper()).idle();
        return activity;
    }

    /** Lays the works list out and gives its rows that show a record. */
    private List<View> rows(MainActivity activity) {
        // Idled first, so adapter updates posted by loads or broadcasts are applied before layout.
        shadowOf(getMainLooper()).idle();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.rv_works);
        // An exact 1080 by 1920 measure and layout makes the RecyclerView create and bind children
        // for its current data.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Children without a time view do not show a record and are skipped.
            if (list.getChildAt(i).findViewById(R.id.tv_gallery_time) != null) {
                rows.add(list.getChildAt(i));
            }
        }
        return rows;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void savedWorksArePlayedSharedDeletedAndReloaded() throws IOException {
        VideoInfoDao dao = new VideoInfoDao(DatabaseHelper.getInstance(app));
        File video = work("clip.mp4");
        File audio = work("song.mp3");
        dao.insert(new MovieRecord(video.getAbsolutePath(), "2024-03-05 10:00", "00:12"));
        dao.insert(new MovieRecord(audio.getAbsolutePath(), "2024-03-05 10:00", "01:05"));
        MainActivity activity = start();

        // newest first: the audio, then the video
        List<View> rows = rows(activity);
        assertEquals(2, rows.size());
        assertEquals("01:05", text(rows.get(0), R.id.tv_gallery_time));
        assertEquals("00:12", text(rows.get(1), R.id.tv_gallery_time));
        // The date view shows the day as year/month/day.
        assertEquals("2024/03/05", text(rows.get(1), R.id.tv_gallery_date));

        // The row click picks the player by the work's type: audio opens AudioPlayerActivity with
        // "intent_audiopath", video opens VideoPlayerActivity with "filepath".
        rows.get(0).findViewById(R.id.rl_item).performClick();
        Intent played = shadowOf(activity).getNextStartedActivity();
        assertEquals(AudioPlayerActivity.class.getName(), played.getComponent().getClassName());
        assertEquals(audio.getAbsolutePath(), played.getStringExtra("intent_audiopath"));
        rows.get(1).findViewById(R.id.rl_item).performClick();
        played = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), played.getComponent().getClassName());
        assertEquals(video.getAbsolutePath(), played.getStringExtra("filepath"));

        // The host keeps FileProvider's roots for the whole JVM, while each test has its own storage.
        ReflectionHelpers.<java.util.Map<?, ?>>getStaticField(android.support.v4.content.FileProvider.class, "sCache").clear();
        rows.get(1).findViewById(R.id.mbtn_recycle_item_share).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri shared = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", shared.getScheme());
        assertEquals("com.lordavia.shortvideoeditor.cn.fileprovider", shared.getAuthority());
        assertTrue(shared.getPath().endsWith("/clip.mp4"));
        assertEquals("video/*", send.getType());
        rows.get(0).findViewById(R.id.mbtn_recycle_item_share).performClick();
        send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("audio/*", send.getType());

        // Delete removes the file and its record at once; laying the list out again shows the
        // single remaining work.
        rows.get(1).findViewById(R.id.mbtn_recycle_item_delete).performClick();
        assertFalse(video.exists());
        assertEquals(1, dao.queryAll().size());
        rows = rows(activity);
        assertEquals(1, rows.size());
        assertEquals("01:05", text(rows.get(0), R.id.tv_gallery_time));

        // a work saved elsewhere shows once the change is broadcast
        dao.insert(new MovieRecord(work("new.mp4").getAbsolutePath(), "2024-03-05 10:00", "00:03"));
        // The record inserted behind the screen's back appears only after the file-changed
        // broadcast, listed first.
        BroadcastHelper.sendBroadcast(new Intent(BroadcastHelper.ACTION_FILE_CHANGED));
        rows = rows(activity);
        assertEquals(2, rows.size());
        assertEquals("00:03", text(rows.get(0), R.id.tv_gallery_time));
        // a reused row shows its own work's icon
        assertEquals(R.drawable.ic_playvideo, icon(rows.get(0)));
        assertEquals(R.drawable.music_play, icon(rows.get(1)));

        // a second main screen, once gone, leaves this one's rows bound to this one
        Robolectric.buildActivity(MainActivity.class).setup().destroy();
        BroadcastHelper.sendBroadcast(new Intent(BroadcastHelper.ACTION_FILE_CHANGED));
        assertEquals(2, rows(activity).size());
    }

    private static int icon(View row) {
        // The resource id the row's play drawable was created from, so icons compare as ids.
        return shadowOf(((ImageView) row.findViewById(R.id.img_play)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void deviceVideoOpensEditorOrExtractorWithItsPath() throws IOException {
        String path = work("device.mp4").getAbsolutePath();
        // The store row holds id 7, the path and a duration of 90500 ms as text, shown truncated
        // as 00:01:30.
        DeviceMediaStore.rows.add(new Object[]{7, path, "90500"});
        MainActivity activity = start();

        ListView videos = (ListView) activity.findViewById(R.id.lv_videos);
        assertEquals(1, videos.getAdapter().getCount());
        // A null convertView makes the adapter inflate and bind a fresh row.
        View row = videos.getAdapter().getView(0, null, videos);
        assertEquals("00:01:30", text(row, R.id.tv_duration));

        String[] components = {VideoEditActivity.class.getName(), VideoToAudioActivity.class.getName()};
        String[] extras = {"filepath_edit", "intent_convertvideopath"};
        // Choice 0 of the item dialog opens the editor with "filepath_edit"; choice 1 opens the
        // extractor with "intent_convertvideopath".
        for (int choice = 0; choice < 2; choice++) {
            shadowOf(videos).performItemClick(0);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            shadowOf(dialog).clickOnItem(choice);
            Intent opened = shadowOf(activity).getNextStartedActivity();
            assertEquals(components[choice], opened.getComponent().getClassName());
            assertEquals(path, opened.getStringExtra(extras[choice]));
        }
    }

    @Test
    public void videoPlayerPlaysItsFilepathOncePrepared() throws IOException {
        String path = work("clip.mp4").getAbsolutePath();
        VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class,
                new Intent(app, VideoPlayerActivity.class).putExtra("filepath", path)).setup().get();
        VideoView view = (VideoView) player.findViewById(R.id.video_view);
        // The VideoView is given the "filepath" extra as its video path.
        assertEquals(path, shadowOf(view).getVideoPath());
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new MediaInfo(5000, 0));
        MediaPlayer mp = new MediaPlayer();
        mp.setDataSource(path);
        mp.prepare();
        // Playback starts in the prepared callback; the 5000 ms media info lets the hand-made
        // player prepare.
        shadowOf(view).getOnPreparedListener().onPrepared(mp);
        assertTrue(mp.isPlaying());
    }

    @Test
    public void listsWaitForStorageAccess() throws IOException {
        DeviceMediaStore.rows.add(new Object[]{1, work("device.mp4").getAbsolutePath(), "1000"});
        // Built without granting access, so the screen must ask for it and leave the video list
        // empty.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView videos = (ListView) activity.findViewById(R.id.lv_videos);
        // Both storage permissions are requested; the request code is kept to answer the request.
        assertEquals(STORAGE.length, shadowOf(activity).getLastRequestedPermission().requestedPermissions.length);
        int requestCode = shadowOf(activity).getLastRequestedPermission().requestCode;
        assertEquals(0, videos.getAdapter().getCount());

        int denied = PackageManager.PERMISSION_DENIED;
        int granted = PackageManager.PERMISSION_GRANTED;
        // A partial grant is handled (true) but loads nothing.
        assertTrue(activity.dispatchPermissionResult(requestCode, STORAGE, new int[]{granted, denied}));
        assertEquals(0, videos.getAdapter().getCount());
        // A result with another request code is not handled (false).
        assertFalse(activity.dispatchPermissionResult(requestCode + 1, STORAGE, new int[]{granted, granted}));
        assertEquals(0, videos.getAdapter().getCount());
        // Only both grants on the right request code fill the list.
        assertTrue(activity.dispatchPermissionResult(requestCode, STORAGE, new int[]{granted, granted}));
        assertEquals(1, videos.getAdapter().getCount());
    }

    @Test
    public void backShowsTheExitSheet() {
        MainActivity activity = start();
        // Back shows the ExitDialogFragment tagged "exit" in place of finishing.
        activity.onBackPressed();
        activity.getFragmentManager().executePendingTransactions();
        assertTrue(activity.getFragmentManager().findFragmentByTag("exit") instanceof ExitDialogFragment);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void outputPathsAreNewAndTheMixNeverTakesTheOfferedOne() throws IOException {
        // A path with an extension lands in the video folder. Once that file exists, the next call
        // gives another, not-yet-existing path.
        String offered = OutputPathBuilder.getPath(app, "mp4");
        assertEquals(MediaDirs.getVideoDir(app), new File(offered).getParentFile());
        assertTrue(offered.endsWith(".mp4"));
        assertTrue(new File(offered).createNewFile());
        String next = OutputPathBuilder.getPath(app, "mp4");
        assertNotEquals(offered, next);
        assertFalse(new File(next).exists());

        // The call without an extension gives a path in the temp folder, distinct from both
        // offered paths.
        String mix = OutputPathBuilder.getPath(app);
        assertNotEquals(offered, mix);
        assertNotEquals(next, mix);
        assertEquals(MediaDirs.getTempDir(app), new File(mix).getParentFile());
    }

    @Test
    public void pickedUriGivesItsFilePath() {
        DeviceMediaStore.rows.add(new Object[]{3, "/sdcard/Music/a.mp3", "1000"});
        // A media content Uri is resolved through the store row whose id ends the Uri (3 here).
        assertEquals("/sdcard/Music/a.mp3", MediaPathUtil.getPath(app,
                Uri.parse("content://media/external/audio/media/3"), MediaLibrary.MediaType.Audio));
        // A file Uri yields its own path without a query.
        assertEquals("/sdcard/b.mp3", MediaPathUtil.getPath(app,
                Uri.fromFile(new File("/sdcard/b.mp3")), MediaLibrary.MediaType.Audio));
        DeviceMediaStore.rows.clear();
        // With the store empty, the lookup for id 4 finds nothing and returns null.
        assertNull(MediaPathUtil.getPath(app,
                Uri.parse("content://media/external/audio/media/4"), MediaLibrary.MediaType.Audio));
    }
}
