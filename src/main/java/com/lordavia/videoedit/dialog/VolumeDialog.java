/*
 * Shows a titled dialog listing volume rows. setup stores the video's player, the track manager
 * and a path, and onCreateView hands all three to VolumeControlAdapter, which builds the rows.
 * setup must run before the view is created, or the adapter gets nulls.
 */
package com.lordavia.videoedit.dialog;

import android.app.DialogFragment;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.music.xpt.videos.videomaker.R;
import com.lordavia.videoedit.adapter.VolumeControlAdapter;
import com.lordavia.videoedit.model.AudioTrackManager;

/**
 * The volume of the video's own sound and of each added track, as a list of volume rows.
 */
public class VolumeDialog extends DialogFragment {

    private MediaPlayer player;
    private AudioTrackManager manager;
    private String path;

    /**
     * Must be called before the dialog is shown.
     */
    public void setup(MediaPlayer player, AudioTrackManager manager, String path) {
        this.player = player;
        this.manager = manager;
        this.path = path;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The title is set on the hosting dialog here, because onCreateView supplies only its
        // content view.
        getDialog().setTitle(R.string.c_volume_title);
        View view = inflater.inflate(R.layout.dialog_volume, container, false);
        RecyclerView volumeList = view.findViewById(R.id.recycle_dialog_volume);
        // A vertical list, one row per item the adapter reports.
        volumeList.setLayoutManager(new LinearLayoutManager(getActivity()));
        volumeList.setAdapter(new VolumeControlAdapter(getActivity(), manager, player, path));
        return view;
    }
}
