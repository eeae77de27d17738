/*
 * Shows one volume row for the background music and then one for each music item in an
 * AudioTrackManager, each with a name, a 0–100 seek bar, a number label and an icon button.
 * Dragging a bar writes the volume back into the manager as a 0–1 float. Taps on the icon button
 * or on the row are passed on with the raw row position, where 0 is BGM and n is music item n - 1.
 * Both click listeners are optional and null-checked.
 */
package com.lordavia.videoedit.adapter;

import android.content.Context;
import android.media.MediaPlayer;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.music.xpt.videos.videomaker.R;
import com.lordavia.videoedit.model.AudioTrackManager;

import java.io.File;

/**
 * 音量控制的recyclierview
 */

public class VolumeControlAdapter extends RecyclerView.Adapter<VolumeControlAdapter.VolumeViewHolder> {

    private static final String TAG = VolumeControlAdapter.class.getSimpleName();
    private Context context;
    private AudioTrackManager audioSource;
    private String filePath;
    private MediaPlayer mediaPlayer;

    public VolumeControlAdapter(Context context, AudioTrackManager audioSource, MediaPlayer mediaPlayer, String filePath) {
        this.context = context;
        this.audioSource = audioSource;
        this.mediaPlayer = mediaPlayer;
        this.filePath = filePath;
        Log.d(TAG, "VolumeControlAdapter: filepath" + filePath);
    }

    //注册点击switch时的listener
    private OnVolumeSwitchClickListener switchListener;

    public void setSwitchListener(OnVolumeSwitchClickListener volumeSwitchListener) {
        this.switchListener = volumeSwitchListener;
    }

    public void setTrackListener(OnVolumeTrackClickListener trackListener) {
        this.trackListener = trackListener;
    }

    private OnVolumeTrackClickListener trackListener;

    @Override
    public VolumeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        return new VolumeViewHolder(LayoutInflater.from(context).inflate(R.layout.item_volume, parent, false));
    }

    @Override
    public void onBindViewHolder(final VolumeViewHolder holder, final int position) {
        //获得音量信息
        // The old row's listener comes off first, so setting the bar below writes to no row.
        holder.volumeBar.setOnSeekBarChangeListener(null);
        if (position == 0) {
            holder.nameText.setText(R.string.videobgm);
            // Volumes are floats scaled by 100 and truncated, e.g. 0.5 shows as 50 and 0.756 as
            // 75.
            holder.volumeBar.setProgress((int) (audioSource.getBgmVolume() * 100));
            holder.volumeText.setText("" + (int) (audioSource.getBgmVolume() * 100));
            holder.switchButton.setImageResource(R.drawable.icon_bgm_volume);
            // Only an exact 0 switches to the muted icon; a volume of 0.004 shows 0 but keeps the
            // normal icon.
            if (audioSource.getBgmVolume() == 0) {
                holder.switchButton.setImageResource(R.drawable.icon_bgm_novolume);
            }
        } else {
            holder.nameText.setText(new File(audioSource.getMusicItems().get(position - 1).getPath()).getName());
            holder.volumeBar.setProgress((int) (audioSource.getMusicItems().get(position - 1).getVolume() * 100));
            holder.volumeText.setText("" + (int) (audioSource.getMusicItems().get(position - 1).getVolume() * 100));
            // Music rows put a delete icon on the same button; what a tap does is left to the
            // switch listener.
            holder.switchButton.setImageResource(android.R.drawable.ic_menu_delete);
        }
        // A TextView scrolls a marquee ellipsis only while selected, so long file names can scroll
        // if the layout asks for that.
        holder.nameText.setSelected(true);

        //处理switch点击，外面去实现逻辑
        holder.switchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (switchListener != null) {
                    // The row position is passed unchanged, so callers subtract 1 to reach a music
                    // item.
                    switchListener.onVolumeSwitchClick(position);
                }
            }
        });

        //处理seekbar progress改变的逻辑
        holder.volumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Each change is written straight into the shared manager, e.g. progress 80 stores
                // 0.8f, for user drags and later programmatic updates alike.
                if (position == 0) {
                    holder.volumeText.setText("" + progress);
                    audioSource.setBgmVolume(progress / 100f);
                } else {
                    // position is the one captured at bind time, so rows must be rebound after
                    // items are added or removed, or a bar would write to the wrong item.
                    audioSource.getMusicItems().get(position - 1).setVolume(progress / 100f);
                    holder.volumeText.setText("" + progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        holder.trackLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (trackListener != null) {

                    trackListener.onVolumeTrackClick(position);
                }
            }
        });

    }

    @Override
    public int getItemCount() {
        //BGM+音轨的个数
        return audioSource.getMusicItems().size() + 1;
    }

    static class VolumeViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout trackLayout;
        TextView nameText;
        SeekBar volumeBar;
        TextView volumeText;
        ImageButton switchButton;


        public VolumeViewHolder(View itemView) {
            super(itemView);

            trackLayout = itemView.findViewById(R.id.rl_volume_track);
            nameText = itemView.findViewById(R.id.tv_audiotrack_name);
            volumeBar = itemView.findViewById(R.id.mVerticalseekBar);
            volumeText = itemView.findViewById(R.id.tv_volumenum);
            switchButton = itemView.findViewById(R.id.mbtn_volume_swtich);
        }
    }

    public interface OnVolumeSwitchClickListener {
        void onVolumeSwitchClick(int volumeIndex);
    }

    public interface OnVolumeTrackClickListener {
        void onVolumeTrackClick(int volumeIndex);
    }
}
