/*
 * Rows are bound from whichever playlist the adapter holds. setPlaylist can swap that playlist or
 * set it to null, which empties the list, and then asks for a full rebind. Each holder gets its
 * click and context-menu listeners once, when it is created. Those listeners look up the holder's
 * adapter position when the event fires, so they still act on the right row after rows are
 * recycled. The current-row highlight is worked out again on every bind from the playlist's
 * current index.
 */
package com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Rows of the sound list: each shows its track's title and description, the playlist's current
 * track is marked with R.color.current_row, a tap goes to OnItemClickListener and a long press
 * opens the row's context menu, filled by OnItemContextMenuListener (the activity then gets the
 * chosen item in onContextItemSelected).
 */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.ViewHolder>
{
    /**
     * The position passed on is an adapter position and is never RecyclerView.NO_POSITION.
     */
    public interface OnItemClickListener { void onItemClick(int position); }
    public interface OnItemContextMenuListener { void onCreateItemContextMenu(ContextMenu menu, int position); }

    /**
     * May be null; taps are then ignored.
     */
    private final OnItemClickListener clickListener;
    /**
     * May be null; the context menu then stays as the system built it.
     */
    private final OnItemContextMenuListener menuListener;
    /**
     * A resolved color value, not a resource id, looked up once in the constructor.
     */
    private final int currentColor;
    /**
     * A drawable resource id taken from the theme's selectableItemBackground attribute, put back
     * on rows that are not current.
     */
    private final int rowBackground;
    /**
     * May be null: getItemCount then gives 0 and getItem gives null.
     */
    private Playlist playlist;

    public TrackListAdapter(Context context, OnItemClickListener clickListener,
                            OnItemContextMenuListener menuListener, Playlist playlist)
    {
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        currentColor = ContextCompat.getColor(context, R.color.current_row);
        rowBackground = ThemeUtils.resolveResourceId(context, android.R.attr.selectableItemBackground);
    }

    public void setPlaylist(Playlist playlist) { this.playlist = playlist; notifyDataSetChanged(); }

    /**
     * Callers cast the result to AudioItem, as onBindViewHolder does.
     */
    public Object getItem(int position) { return playlist != null ? playlist.getItem(position) : null; }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        final ViewHolder holder = new ViewHolder(
                LayoutInflater.from(parent.getContext()).inflate(R.layout.audio_list_row, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Read when the tap happens, because one holder is reused for many positions; it
                // is NO_POSITION while the row is being removed or waiting for layout.
                int position = holder.getAdapterPosition();
                if (clickListener != null && position != RecyclerView.NO_POSITION)
                    clickListener.onItemClick(position);
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener()
        {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info)
            {
                int position = holder.getAdapterPosition();
                if (menuListener != null && position != RecyclerView.NO_POSITION)
                    menuListener.onCreateItemContextMenu(menu, position);
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position)
    {
        // A null item gives an empty title and a hidden description.
        AudioItem item = (AudioItem)getItem(position);
        holder.title.setText(item != null ? item.title : "");
        String description = item != null ? item.description : null;
        holder.description.setText(description);
        // A null or empty description uses GONE, so the row collapses rather than keeping a blank
        // line.
        holder.description.setVisibility(description != null && description.length() > 0 ? View.VISIBLE : View.GONE);

        // For example, with current index 3 only the row at position 3 is highlighted; with no
        // playlist no row is.
        boolean current = playlist != null && playlist.getCurrentIndex() == position;
        holder.itemView.setSelected(current);
        // Both branches set a background so that a recycled holder never keeps the highlight from
        // the position it showed before.
        if (current)
            holder.itemView.setBackgroundColor(currentColor);
        else
            holder.itemView.setBackgroundResource(rowBackground);
    }

    @Override
    public int getItemCount() { return playlist != null ? playlist.size() : 0; }

    /**
     * Caches the two text views so binding needs no findViewById.
     */
    static class ViewHolder extends RecyclerView.ViewHolder
    {
        final TextView title;
        final TextView description;

        ViewHolder(View view)
        {
            super(view);
            title = view.findViewById(R.id.row_title);
            description = view.findViewById(R.id.row_description);
        }
    }
}
