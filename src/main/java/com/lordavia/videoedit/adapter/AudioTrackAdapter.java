/*
 * Lists the background music and the audio tracks as name rows and reports taps to a single
 * listener. Row 0 is a fixed "BGM" label, and each later row shows the file name of
 * audioTracks.get(position - 1), so there is one row more than there are tracks.
 */
package com.lordavia.videoedit.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.music.xpt.videos.videomaker.R;
import com.lordavia.videoedit.model.MusicItem;

import java.io.File;
import java.util.List;

/**
 * 背景音乐与音轨RecycleView的Adapter，第一项是BGM
 */
public class AudioTrackAdapter extends RecyclerView.Adapter<AudioTrackAdapter.AudioTrackViewHolder> {
    private Context context;
    private List<MusicItem> audioTracks;
    private OnAudioTrackClickListener listener;

    public AudioTrackAdapter(Context context, List<MusicItem> audioTracks) {
        this.context = context;
        this.audioTracks = audioTracks;
    }

    @Override
    public AudioTrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new AudioTrackViewHolder(LayoutInflater.from(context).inflate(R.layout.audiotrack_item, parent, false));
    }

    @Override
    public void onBindViewHolder(AudioTrackViewHolder holder, final int position) {
        // Example: with three tracks there are four rows, and row 3 shows the file name of
        // audioTracks.get(2) and reports 2 to the listener.
        if (position == 0) {
            //第一项是BGM
            holder.nameText.setText("BGM");
            holder.nameText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // listener is not null-checked here, so setListener must be called before any
                    // row can be tapped.
                    listener.onAudioTrackClick(0);
                }
            });
        } else {
            //处理其他的音轨
            final int index = position - 1;
            File audioTrackFile = new File(audioTracks.get(index).getPath());
            holder.nameText.setText(audioTrackFile.getName());
            holder.nameText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onAudioTrackClick(index);
                }
            });
        }

    }

    public void setListener(OnAudioTrackClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        // The extra row is the BGM row; an empty track list still yields that single row.
        return audioTracks.size() + 1;
    }

    static class AudioTrackViewHolder extends RecyclerView.ViewHolder {
        TextView nameText;

        public AudioTrackViewHolder(View itemView) {
            super(itemView);
            nameText = itemView.findViewById(R.id.tv_audiotrack_name);
        }
    }

    public interface OnAudioTrackClickListener {
        void onAudioTrackClick(int audioTrackIndex);
    }
}
