/*
 * Binds a shared Playlist to recycled rows: onCreateViewHolder inflates a row and hooks its tap
 * and long-press once, and onBindViewHolder fills it from the item at its position and marks the
 * row that is the playlist's cursor while the player is not Stopped. Changes to the cursor or
 * player state show only when the rows are rebound.
 */
package com.obdetec.music;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row per playlist item with its title, its description and whether the player is on it.
 * A tap and a long-press are handed to the screen with the row's position.
 */
public class AudioTrackAdapter extends RecyclerView.Adapter<AudioTrackAdapter.TrackViewHolder>
{
    public interface OnTrackClickListener
    {
        void onTrackClick(int index);
    }

    public interface OnTrackContextMenuListener
    {
        void onCreateTrackContextMenu(ContextMenu menu, int index);
    }

    /**
     * Package-private and may be null: getItemCount then returns 0, so onBindViewHolder, which
     * dereferences it, is not reached.
     */
    Playlist playlist;
    private final LayoutInflater inflater;
    private final OnTrackClickListener clickListener;
    private final OnTrackContextMenuListener contextMenuListener;

    public AudioTrackAdapter(Context context, OnTrackClickListener clickListener,
            OnTrackContextMenuListener contextMenuListener, Playlist playlist)
    {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
        // Every row is redrawn because the new list may differ from the old in length and order.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount()
    {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        return new TrackViewHolder(inflater.inflate(R.layout.audio_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position)
    {
        // getItem returns null for an index outside the list, and the row then shows empty text
        // instead of failing.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item != null ? item.title : "");
        holder.description.setText(item != null ? item.description : "");
        // The player state is written into the shared playlist by AudioService.
        boolean playing = position == playlist.currentIndex() && playlist.playerState != AudioService.PlayerState.Stopped;
        // Visibility and activation are set on every bind because holders are reused: a row that
        // showed the indicator for position 3 must lose it when rebound to position 5.
        holder.indicator.setVisibility(playing ? View.VISIBLE : View.GONE);
        holder.itemView.setActivated(playing);
    }

    class TrackViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener
    {
        final TextView title;
        final TextView description;
        final View indicator;

        TrackViewHolder(View itemView)
        {
            super(itemView);
            title = itemView.findViewById(R.id.track_row_title);
            description = itemView.findViewById(R.id.track_row_description);
            indicator = itemView.findViewById(R.id.playing_indicator);
            // The holder is its own listener, so handlers are attached once per inflated view and
            // read the position when the event happens.
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view)
        {
            // getAdapterPosition returns RecyclerView.NO_POSITION (-1) while the row has no
            // adapter position, and that value is passed on as it is.
            clickListener.onTrackClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
        {
            contextMenuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
        }
    }
}
