/*
 * Backs a ListView or GridView of video records, showing each one's formatted duration and a
 * center-cropped Glide thumbnail. The list passed in is kept as the same object, so count and
 * items read whatever it holds at the time of each call; getView reuses rows through a ViewHolder
 * stored as the view tag.
 */
package com.lordavia.videoformatconversion.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.music.xpt.videos.videomaker.R;
import com.lordavia.videoformatconversion.data.MovieRecord;
import com.lordavia.videoformatconversion.util.TimeFormatter;

import java.util.List;

public class VideoListAdapter extends BaseAdapter {

    private List<MovieRecord> videos;
    private Activity activity;

    public VideoListAdapter(Activity activity, List<MovieRecord> videos) {
        this.activity = activity;
        this.videos = videos;
    }

    @Override
    public int getCount() {
        return videos.size();
    }

    @Override
    public Object getItem(int position) {
        return videos.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A null convertView means there is no row to recycle: inflate one and cache its two child
        // views in the tag; otherwise reuse the cached views.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = activity.getLayoutInflater()
                    .inflate(R.layout.item_video_select, null);
            holder.durationText = convertView.findViewById(R.id.tv_duration);
            holder.thumbnailView = convertView.findViewById(R.id.img_media_video);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        String duration = "??:??";
        try {
            // The stored duration is parsed as milliseconds, so "90000" shows as "00:01:30"; a
            // null or non-numeric value throws and leaves the "??:??" placeholder.
            duration = TimeFormatter.formatDuration(Integer.valueOf(videos.get(position).getVideoDuration()));
        } catch (Exception e) {
            // keep the placeholder when the duration is not a number
        }
        if (holder != null) {
            holder.durationText.setText(duration);
            // The same drawable is shown while loading and on failure, so an unreadable file still
            // gets a thumbnail.
            Glide.with(activity)
                    .load(videos.get(position).getLoadUrl())
                    .placeholder(R.drawable.editor_img_def_video)
                    .error(R.drawable.editor_img_def_video)
                    .centerCrop()
                    .into(holder.thumbnailView);
        }

        return convertView;
    }

    static class ViewHolder {
        TextView durationText;
        ImageView thumbnailView;
    }
}
