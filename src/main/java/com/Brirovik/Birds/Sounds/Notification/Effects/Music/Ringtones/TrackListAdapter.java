package com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/** SKELETON: rows of the sound list. */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.ViewHolder>
{
    public interface OnItemClickListener { void onItemClick(int position); }
    public interface OnItemContextMenuListener { void onCreateItemContextMenu(ContextMenu menu, int position); }

    private Playlist playlist;

    public TrackListAdapter(Context context, OnItemClickListener clickListener,
                            OnItemContextMenuListener menuListener, Playlist playlist)
    {
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) { this.playlist = playlist; notifyDataSetChanged(); }

    public Object getItem(int position) { return playlist != null ? playlist.getItem(position) : null; }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.audio_list_row, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {}

    @Override
    public int getItemCount() { return playlist != null ? playlist.size() : 0; }

    static class ViewHolder extends RecyclerView.ViewHolder
    {
        ViewHolder(View view) { super(view); }
    }
}
