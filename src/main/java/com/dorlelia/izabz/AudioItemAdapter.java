/*
 * Binds a Playlist's items to rows inflated from audio_track_item, showing each title and
 * description and the playlist's current index in bold. Clicks and context menus on a row report
 * its adapter position to the listeners given at construction. setPlaylist replaces the data and
 * rebinds every row, so the bold styling follows the new playlist's current index.
 */
package com.dorlelia.izabz;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows the tracks of a playlist as rows, the current track in bold.
 */
public class AudioItemAdapter extends RecyclerView.Adapter<AudioItemAdapter.ViewHolder> {

    public interface OnTrackClickListener {
        void onTrackClick(int index);
    }

    public interface OnTrackContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int index);
    }

    private final LayoutInflater inflater;
    private final OnTrackClickListener clickListener;
    private final OnTrackContextMenuListener contextMenuListener;
    private Playlist playlist;

    public AudioItemAdapter(Context context, OnTrackClickListener clickListener,
                            OnTrackContextMenuListener contextMenuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    public AudioItem getItem(int index) {
        // With no playlist there are no rows; otherwise the index lookup is left to
        // Playlist.getItem.
        return playlist == null ? null : playlist.getItem(index);
    }

    @Override
    public int getItemCount() {
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(inflater.inflate(R.layout.audio_track_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = getItem(position);
        holder.title.setText(item.title);
        // RecyclerView reuses holders, so the typeface is set on every bind; otherwise a recycled
        // row would keep the bold style of the row it last showed.
        holder.title.setTypeface(null, playlist.isCurrentIndex(position) ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item.description);
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;

        ViewHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.item_title);
            description = (TextView) view.findViewById(R.id.item_description);
            // getAdapterPosition is read at click time, so the index stays right after rows move;
            // while the row is being removed it is RecyclerView.NO_POSITION (-1), and that value
            // is passed on.
            view.setOnClickListener(v -> clickListener.onTrackClick(getAdapterPosition()));
            view.setOnCreateContextMenuListener((menu, v, info) ->
                    contextMenuListener.onCreateTrackContextMenu(menu, getAdapterPosition()));
        }
    }
}
