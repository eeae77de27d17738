package com.lordavia.common.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * RecyclerView adapter over a list of items, optionally followed by one empty footer row.
 * Subclasses give their own view types for item rows; a row that holds no item gets the
 * default type and an empty holder.
 */
public class BaseRecyclerAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public static final int TYPE_EMPTY = 0;

    protected LayoutInflater inflater;
    private List<T> items = new ArrayList<>();
    private boolean hasFooter;

    public BaseRecyclerAdapter(Activity activity, boolean hasFooter) {
        this.inflater = LayoutInflater.from(activity);
        this.hasFooter = hasFooter;
    }

    public void setItems(List<T> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    /**
     * Null for a row that holds no item (the footer).
     */
    public T getItem(int position) {
        return position >= 0 && position < items.size() ? items.get(position) : null;
    }

    @Override
    public int getItemCount() {
        return items.size() + (hasFooter ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        return TYPE_EMPTY;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RecyclerView.ViewHolder(new View(parent.getContext())) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    }
}
