/*
 * The home screen shows two lists: the app's saved works from the VideoInfoDao in a RecyclerView,
 * and the device's videos from the MediaStore in a ListView. onCreate wires both adapters and the
 * file-changed receiver. If both storage permissions are already held, it loads the lists at once;
 * otherwise it requests them and the permission callback loads the lists once every one is
 * granted. Tapping a work plays it, and share and delete act on the work in that row. Tapping a
 * device video offers to edit it or extract its audio, each in its own activity.
 */
package com.lordavia.videoedit.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.music.xpt.videos.videomaker.R;
import com.lordavia.common.BroadcastHelper;
import com.lordavia.common.act.BaseActivity;
import com.lordavia.common.dialog.ExitDialogFragment;
import com.lordavia.common.utils.AppStoreHelper;
import com.lordavia.videoedit.media.ShareHelper;
import com.lordavia.videoformatconversion.adapter.GalleryAdapter;
import com.lordavia.videoformatconversion.adapter.VideoListAdapter;
import com.lordavia.videoformatconversion.data.MovieRecord;
import com.lordavia.videoformatconversion.data.VideoInfoDao;
import com.lordavia.videoformatconversion.database.DatabaseHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Main screen: the saved works on top, the device's videos below. Both lists load once storage
 * access is granted.
 */
public class MainActivity extends BaseActivity {
    /**
     * Request code that the permission callback matches to recognise this screen's storage
     * request.
     */
    private static final int REQUEST_STORAGE = 1;
    private static final String[] STORAGE_PERMISSIONS = {
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private VideoInfoDao videoInfoDao;
    private GalleryAdapter galleryAdapter;
    private VideoListAdapter videoListAdapter;
    /**
     * Owned by this activity and shared with videoListAdapter by reference, so loadVideos refills
     * it in place instead of replacing it.
     */
    private final List<MovieRecord> videos = new ArrayList<MovieRecord>();

    /**
     * Reloads the saved works whenever ACTION_FILE_CHANGED is sent through LocalBroadcastManager;
     * it is registered in onCreate and unregistered in onDestroy.
     */
    private final BroadcastReceiver fileChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadWorks();
        }
    };

    private final PermissionCallback permissionCallback = new PermissionCallback() {
        @Override
        public boolean handlePermissionResult(int requestCode, String[] permissions, int[] grantResults) {
            // Any other request code returns false, meaning it is not handled here.
            if (requestCode != REQUEST_STORAGE) {
                return false;
            }
            // An empty result array, as when the request is cancelled, counts as denied, and a
            // single denial clears the flag, so GRANTED plus DENIED gives false. When access is
            // not granted nothing loads and both lists stay empty.
            boolean granted = grantResults.length > 0;
            for (int result : grantResults) {
                granted &= result == PackageManager.PERMISSION_GRANTED;
            }
            if (granted) {
                loadLists();
            }
            return true;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        videoInfoDao = new VideoInfoDao(DatabaseHelper.getInstance(this));

        RecyclerView worksView = findViewById(R.id.rv_works);
        worksView.setLayoutManager(new LinearLayoutManager(this));
        galleryAdapter = new GalleryAdapter(this);
        galleryAdapter.setOnItemClickListener(new GalleryAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                playWork(galleryAdapter.getItem(position));
            }
        });
        galleryAdapter.setOnShareListener(new GalleryAdapter.OnShareListener() {
            @Override
            public void onShare(int position) {
                // Shares the work's file path with a text that includes the store URL; the third
                // argument is 0 for paths ending in mp4 and 2 for any other path.
                String path = galleryAdapter.getItem(position).getLoadUrl();
                ShareHelper.share(new File(path),
                        getString(R.string.share_content, AppStoreHelper.getStoreUrl(MainActivity.this)),
                        path.endsWith("mp4") ? 0 : 2, MainActivity.this);
            }
        });
        galleryAdapter.setOnDeleteListener(new GalleryAdapter.OnDeleteListener() {
            @Override
            public void onDelete(int position) {
                MovieRecord record = galleryAdapter.getItem(position);
                // Deletes the database row first, then the file, and then runs the query again,
                // since the adapter still holds the list from before the delete.
                videoInfoDao.deleteById(record.getId());
                new File(record.getLoadUrl()).delete();
                Toast.makeText(MainActivity.this, getString(R.string.delete_succeed, record.getLoadUrl()),
                        Toast.LENGTH_SHORT).show();
                loadWorks();
            }
        });
        worksView.setAdapter(galleryAdapter);

        ListView videosView = findViewById(R.id.lv_videos);
        videoListAdapter = new VideoListAdapter(this, videos);
        videosView.setAdapter(videoListAdapter);
        videosView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Row positions index straight into videos, which the adapter shows in the same
                // order.
                chooseVideoAction(videos.get(position).getLoadUrl());
            }
        });

        setupAdView();
        LocalBroadcastManager.getInstance(this).registerReceiver(fileChangedReceiver,
                new IntentFilter(BroadcastHelper.ACTION_FILE_CHANGED));

        // Set before permissions are requested so that the result of the request below reaches
        // this callback.
        setPermissionCallback(permissionCallback);
        // Both read and write access are required; missing either one triggers the request.
        if (hasStorageAccess()) {
            loadLists();
        } else {
            ActivityCompat.requestPermissions(this, STORAGE_PERMISSIONS, REQUEST_STORAGE);
        }
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(fileChangedReceiver);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back never closes this screen directly and super is not called; the exit dialog is shown
        // instead.
        new ExitDialogFragment().show(getFragmentManager(), "exit");
    }

    private boolean hasStorageAccess() {
        for (String permission : STORAGE_PERMISSIONS) {
            if (ActivityCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    private void loadLists() {
        loadWorks();
        loadVideos();
    }

    private void loadWorks() {
        // Replaces the adapter's items with a fresh query; runs on first load, on each
        // file-changed broadcast and after a delete.
        galleryAdapter.setItems(videoInfoDao.queryAll());
    }

    /**
     * The device's videos, newest first, from the MediaStore.
     */
    private void loadVideos() {
        // Cleared first so that each load starts from an empty list.
        videos.clear();
        // Only the id, path and duration columns are read, with the newest additions first.
        Cursor cursor = getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA,
                        MediaStore.Video.Media.DURATION},
                null, null, MediaStore.Video.Media.DATE_ADDED + " DESC");
        // A null cursor leaves the list empty, but the adapter is still notified below.
        if (cursor != null) {
            while (cursor.moveToNext()) {
                // Duration is kept as the column's string value, and the record's third field is
                // left null.
                videos.add(new MovieRecord(cursor.getInt(cursor.getColumnIndex(MediaStore.Video.Media._ID)),
                        cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA)), null,
                        cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DURATION))));
            }
            cursor.close();
        }
        videoListAdapter.notifyDataSetChanged();
    }

    private void playWork(MovieRecord record) {
        Intent intent;
        // Chooses the player by the path's ending: clip.mp4 goes to VideoPlayerActivity under
        // "filepath", while song.mp3 or any other ending goes to AudioPlayerActivity under
        // "intent_audiopath".
        if (record.getLoadUrl().endsWith("mp4")) {
            intent = new Intent(this, VideoPlayerActivity.class);
            intent.putExtra("filepath", record.getLoadUrl());
        } else {
            intent = new Intent(this, AudioPlayerActivity.class);
            intent.putExtra("intent_audiopath", record.getLoadUrl());
        }
        startActivity(intent);
    }

    /**
     * Offers editing the video or extracting its audio.
     */
    private void chooseVideoAction(final String path) {
        String[] actions = {getString(R.string.main_edit_video), getString(R.string.main_extract_audio)};
        new AlertDialog.Builder(this)
                .setItems(actions, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent;
                        // Item 0 is editing; the only other item, extraction, takes the else
                        // branch.
                        if (which == 0) {
                            intent = new Intent(MainActivity.this, VideoEditActivity.class);
                            intent.putExtra("filepath_edit", path);
                        } else {
                            intent = new Intent(MainActivity.this, VideoToAudioActivity.class);
                            intent.putExtra("intent_convertvideopath", path);
                        }
                        startActivity(intent);
                    }
                })
                .show();
    }
}
