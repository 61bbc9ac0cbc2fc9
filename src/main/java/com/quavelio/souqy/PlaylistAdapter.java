/*
 * A RecyclerView adapter over a Playlist that can be swapped later. onCreateViewHolder inflates
 * the row layout given to the constructor and wires each row's tap and long press to the two
 * listeners. onBindViewHolder copies one track's text and the player's state into a recycled row,
 * and getItemCount sizes the list from the playlist. Listeners are attached once per holder and
 * look up the row's position only when the event fires.
 */
package com.quavelio.souqy;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows the tracks of a playlist, one row each. A tap on a row selects its track, a long press
 * opens the row's context menu; the current track's row shows the player's state.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> {
    public interface TrackSelectListener {
        void onTrackSelected(int position);
    }

    public interface TrackContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    /**
     * Caches the row's views. description and indicator stay null when the row layout lacks those
     * ids, which onBindViewHolder checks before using them.
     */
    static class TrackViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        final ImageView indicator;

        TrackViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.title);
            description = (TextView) itemView.findViewById(R.id.description);
            indicator = (ImageView) itemView.findViewById(R.id.indicator);
        }
    }

    private final LayoutInflater inflater;
    private final TrackSelectListener selectListener;
    private final TrackContextMenuListener contextMenuListener;
    private final int rowLayoutResId;
    /**
     * Not final, since setPlaylist replaces it; while it is null the list shows no rows.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, TrackSelectListener selectListener,
                           TrackContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutResId) {
        this.inflater = LayoutInflater.from(context);
        this.selectListener = selectListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutResId = rowLayoutResId;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds every visible row, because the whole list may differ.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        return playlist.getItem(position);
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final TrackViewHolder holder = new TrackViewHolder(inflater.inflate(rowLayoutResId, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the position when the tap happens rather than when the holder is created,
                // so a holder recycled for another row reports the row it now shows.
                selectListener.onTrackSelected(holder.getAdapterPosition());
            }
        });
        // Setting this listener makes a long press on the row build a context menu, which the
        // listener fills for the row's current position.
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                contextMenuListener.onCreateTrackContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        if (holder.description != null) {
            holder.description.setText(item.description);
        }
        if (holder.indicator != null) {
            // The indicator shows only on the current track's row, and only while a state is known
            // and isn't Stopped. For example, the current row shows it while Paused and hides it
            // while Stopped.
            boolean current = playlist.isCurrentIndex(position) && (playlist.playerState != null)
                    && (playlist.playerState != AudioService.PlaybackState.Stopped);
            // Set on every bind, because a recycled holder keeps the previous row's visibility.
            // INVISIBLE keeps the icon's space in the layout.
            holder.indicator.setVisibility(current ? View.VISIBLE : View.INVISIBLE);
            // Pause icon while Paused, play icon in any other state, including on hidden
            // indicators.
            holder.indicator.setImageResource(playlist.playerState == AudioService.PlaybackState.Paused
                    ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
        }
    }

    @Override
    public int getItemCount() {
        return (playlist == null) ? 0 : playlist.size();
    }
}
