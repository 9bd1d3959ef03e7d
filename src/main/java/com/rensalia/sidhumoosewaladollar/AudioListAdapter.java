/*
 * Binds a Playlist to a RecyclerView: the row count and row contents come straight from the
 * playlist, and the current index is drawn bold and activated. Clicks and context-menu requests
 * are forwarded to the listeners with the holder's adapter position. setPlaylist swaps the data
 * and redraws every row.
 */
package com.rensalia.sidhumoosewaladollar;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, a row each in the screen's row layout, with the current track in
 * bold. Adapter positions are playlist indices.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.RowHolder> {

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public interface OnCreateContextMenuListener {
        /** The item id of each added item carries the position. */
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final OnItemClickListener clickListener;
    private final OnCreateContextMenuListener menuListener;
    private final int rowLayout;
    /**
     * May be null; getItemCount then reports 0, so onBindViewHolder never reads it.
     */
    private Playlist playlist;

    public AudioListAdapter(Context context, OnItemClickListener clickListener,
                            OnCreateContextMenuListener menuListener, Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The whole list is refreshed, because the new playlist may differ in size and in its
        // current index.
        notifyDataSetChanged();
    }

    public Object getItem(int position) {
        // Returns null without a playlist; the range of position is left to Playlist.getItem.
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        boolean current = playlist.isCurrentIndex(position);
        // Both values are set on every bind, including the plain ones, so a recycled row that once
        // showed the current track loses its highlight.
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.itemView.setActivated(current);
    }

    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener {

        final TextView title;
        final TextView description;

        RowHolder(View row) {
            super(row);
            title = row.findViewById(R.id.row_title);
            description = row.findViewById(R.id.row_description);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition is -1 while a row is being removed or before layout, and such
            // clicks are dropped.
            if (getAdapterPosition() >= 0) {
                clickListener.onItemClick(getAdapterPosition());
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            // The same -1 guard applies here, so no menu items are added for a row without a
            // position.
            if (getAdapterPosition() >= 0) {
                menuListener.onCreateItemContextMenu(menu, getAdapterPosition());
            }
        }
    }
}
