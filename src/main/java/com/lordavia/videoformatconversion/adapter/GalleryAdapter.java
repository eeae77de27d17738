/*
 * Shows saved media records as gallery cards in a RecyclerView, each card loading its thumbnail
 * through Glide, showing the record's duration and the file's last-modified date, and picking a
 * play icon by file extension. Positions whose item is non-null get view type 2 and a
 * GalleryViewHolder; other positions go to BaseRecyclerAdapter, which also binds every holder
 * after the gallery fields are filled. Click, share and delete listeners are stored on the adapter
 * and copied into each holder when it is created, and the holder reports taps back with its
 * adapter position.
 */
package com.lordavia.videoformatconversion.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.music.xpt.videos.videomaker.R;
import com.lordavia.common.adapter.BaseRecyclerAdapter;
import com.lordavia.lib.util.Logger;
import com.lordavia.videoformatconversion.data.MovieRecord;
import com.lordavia.videoformatconversion.util.TimeFormatter;

import java.io.File;

public class GalleryAdapter extends BaseRecyclerAdapter<MovieRecord> {

    private final Activity activity;
    /**
     * Set these three listeners before the list first lays out: each holder copies them in its
     * constructor, so a later setter call does not reach holders that already exist.
     */
    private OnItemClickListener itemClickListener;
    private OnShareListener shareListener;
    private OnDeleteListener deleteListener;

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    public void setOnItemClickListener(OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public interface OnShareListener {
        void onShare(int position);
    }

    public interface OnDeleteListener {
        void onDelete(int position);
    }

    public void setOnDeleteListener(OnDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    public void setOnShareListener(OnShareListener shareListener) {
        this.shareListener = shareListener;
    }

    /**
     * inflater comes from the base class; inflating with attachToRoot false leaves attaching the
     * card to RecyclerView.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // view type 2 is a gallery entry backed by a record
        return viewType == 2 ?
                new GalleryViewHolder(inflater.inflate(R.layout.list_item_gallery_av_hybrid,
                        parent, false), itemClickListener, shareListener, deleteListener)
                : super.onCreateViewHolder(parent, viewType);
    }

    /**
     * The activity is also what Glide is bound to in onBindViewHolder.
     */
    public GalleryAdapter(Activity activity) {
        super(activity, true);
        this.activity = activity;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The view type comes from getItemViewType, so only holders built as GalleryViewHolder
        // reach the cast below.
        if (holder.getItemViewType() == 2) {
            GalleryViewHolder galleryHolder = (GalleryViewHolder) holder;
            // If the path names no existing file, lastModified returns 0 and the card shows the
            // epoch date.
            File file = new File(getItem(position).getLoadUrl());
            galleryHolder.timeText.setText(getItem(position).getVideoDuration());
            Logger.debug("onBindViewHolder: " + file.lastModified());
            galleryHolder.dateText.setText(TimeFormatter.formatDate(file.lastModified()));

            Glide.with(activity)
                    .load(getItem(position).getLoadUrl())
                    .into(galleryHolder.snapImage);
            // The test is on the end of the name and is case-sensitive: "song.mp3" and "clip.MP4"
            // get the music icon, and only names ending in lowercase "mp4" get the video icon.
            if (!file.getName().endsWith("mp4")) {
                galleryHolder.playIcon.setImageResource(R.drawable.music_play);
            } else {
                galleryHolder.playIcon.setImageResource(R.drawable.ic_playvideo);
            }
        }
        super.onBindViewHolder(holder, position);
    }

    @Override
    public int getItemViewType(int position) {
        // A null item keeps the base class's type, so only positions holding a record get the
        // gallery layout.
        return getItem(position) != null ? 2 : super.getItemViewType(position);
    }

    private static class GalleryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView dateText;
        TextView timeText;
        ImageView snapImage;
        RelativeLayout itemLayout;
        ImageButton deleteButton;
        ImageButton shareButton;
        ImageView moviePlayIcon;
        ImageView playIcon;
        View view;

        OnItemClickListener itemClickListener;
        OnShareListener shareListener;
        OnDeleteListener deleteListener;

        GalleryViewHolder(View view, OnItemClickListener itemClickListener, OnShareListener
                shareListener, OnDeleteListener deleteListener) {
            super(view);
            itemLayout = view.findViewById(R.id.rl_item);
            snapImage = view.findViewById(R.id.img_snap);
            dateText = view.findViewById(R.id.tv_gallery_date);
            timeText = view.findViewById(R.id.tv_gallery_time);
            deleteButton = view.findViewById(R.id.mbtn_recycle_item_delete);
            shareButton = view.findViewById(R.id.mbtn_recycle_item_share);
            moviePlayIcon = view.findViewById(R.id.movie_play);
            playIcon = view.findViewById(R.id.img_play);
            this.view = view;
            this.itemClickListener = itemClickListener;
            this.shareListener = shareListener;
            this.deleteListener = deleteListener;
            // Only these three views are registered, so onClick sees only their ids; the play
            // icons get no listener.
            deleteButton.setOnClickListener(this);
            shareButton.setOnClickListener(this);
            itemLayout.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.rl_item:
                    if (itemClickListener != null) {
                        // getAdapterPosition is RecyclerView.NO_POSITION (-1) while the holder has
                        // no current position, so listeners may receive -1.
                        itemClickListener.onItemClick(view, getAdapterPosition());
                    }
                    break;
                case R.id.mbtn_recycle_item_delete:
                    if (deleteListener != null) {
                        deleteListener.onDelete(getAdapterPosition());
                    }
                    break;
                case R.id.mbtn_recycle_item_share:
                    if (shareListener != null) {
                        shareListener.onShare(getAdapterPosition());
                    }
                    break;

            }
        }
    }
}
