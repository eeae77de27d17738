/*
 * Shows one thumbnail-and-name row for each filter from FilterProvider and marks the row at
 * selectedIndex as selected. When showHideOverlay is also set, the selected row additionally shows
 * the hide overlay image. A tap hands the row position to the listener. The adapter changes no
 * selection itself, so the caller sets selectedIndex or the hide flag and then refreshes the rows.
 */
package com.lordavia.videoedit.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.music.xpt.videos.videomaker.R;
import com.lordavia.videoformatconversion.util.FilterProvider;

import java.util.Arrays;
import java.util.List;

/**
 * 目前是滤镜的recycleView的适配器
 */
public class FilterAdapter extends RecyclerView.Adapter<FilterAdapter.FilterViewHolder> {
    private Context context;
    private List<FilterProvider.FilterItem> filters;
    private OnFilterSelectedListener listener;
    /**
     * -1 matches no position, so no row starts out selected.
     */
    private int selectedIndex = -1;
    private boolean showHideOverlay = false;

    public boolean isHideShown() {
        return showHideOverlay;
    }

    public void setHideShown(boolean hideShown) {
        showHideOverlay = hideShown;
    }

    public FilterAdapter(Context context) {
        this.context = context;
        // Row positions are indices into the FilterProvider array, which Arrays.asList wraps as a
        // fixed-size list.
        filters = Arrays.asList(FilterProvider.getFilters());
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    public void setListener(OnFilterSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public FilterViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new FilterViewHolder(LayoutInflater.from(context).inflate(R.layout.cover_item, parent, false));
    }

    @Override
    public void onBindViewHolder(final FilterViewHolder holder, final int position) {
        //初始时隐藏hideImage
        holder.hideImage.setVisibility(View.GONE);
        //加载缩略图
        Glide.with(context).load(Integer.valueOf(filters.get(position).iconResId)).into(holder.coverImage);
        // Recycled holders carry the previous row's state, so on every bind the overlay is reset
        // above and the selected state is set in both branches.
        if (selectedIndex == position) {
            holder.coverImage.setSelected(true);
            if (showHideOverlay) {
                holder.hideImage.setVisibility(View.VISIBLE);
            }
        } else {
            holder.coverImage.setSelected(false);
        }

        holder.filterName.setText(context.getResources().getString(filters.get(position).nameResId));
        holder.coverImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Rows map one-to-one to filters, so the position also serves as the filter index;
                // the listener must be set before the first tap.
                listener.onFilterSelected(position, position, showHideOverlay);
            }
        });

    }

    @Override
    public int getItemCount() {
        return filters.size();
    }

    static class FilterViewHolder extends RecyclerView.ViewHolder {
        ImageView coverImage;
        ImageView hideImage;
        TextView filterName;

        public FilterViewHolder(View itemView) {
            super(itemView);
            coverImage = itemView.findViewById(R.id.img_item_cover);
            hideImage = itemView.findViewById(R.id.img_item_hide);
            filterName = itemView.findViewById(R.id.tv_filter);
        }
    }

    public interface OnFilterSelectedListener {
        void onFilterSelected(int position, int filterIndex, boolean hideShown);
    }
}
