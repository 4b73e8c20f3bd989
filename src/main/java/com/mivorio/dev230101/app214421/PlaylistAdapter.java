/*
 * Binds each sound of a Playlist to a row showing its title, reading the playlist's items and
 * selection at bind time instead of copying them. RowHolder passes taps and context-menu requests,
 * with the row's adapter position, to the two optional listeners given at construction. The
 * background of each row comes from one of two colors resolved once in the constructor. After the
 * playlist's selection moves, rows keep their old highlight until they are bound again, for
 * example through setPlaylist.
 */
package com.mivorio.dev230101.app214421;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row per sound of the playlist, showing its title. A tap reports the row's position, a long
 * press opens the row's context menu, and the selected (playing) row gets its own background.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder>
{
    public interface OnItemClickListener
    {
        void onItemClick(int position);
    }

    public interface OnContextMenuListener
    {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final OnItemClickListener clickListener;
    private final OnContextMenuListener contextMenuListener;
    private final int selectedColor;
    private final int normalColor;
    private Playlist playlist;

    public PlaylistAdapter(Context context, OnItemClickListener clickListener,
                           OnContextMenuListener contextMenuListener, Playlist playlist)
    {
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        // Resolved once from resources, so each bind only sets an int color.
        this.selectedColor = ContextCompat.getColor(context, R.color.playlist_row_selected);
        this.normalColor = ContextCompat.getColor(context, R.color.playlist_row_normal);
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;

        // Redraws every row, since both the row count and the selection may have changed.
        notifyDataSetChanged();
    }

    /**
     * The sound at that position, or null when there is no playlist or no such row.
     */
    public AudioItem getItem(int position)
    {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount()
    {
        // Playlist.size() is 0 when its item list is null, so a playlist without items shows no
        // rows.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View row = LayoutInflater.from(parent.getContext()).inflate(R.layout.playlist_row, parent, false);

        return new RowHolder(row);
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position)
    {
        AudioItem item = getItem(position);

        // A missing item sets an empty title, so a recycled row does not keep the text of the
        // sound it showed before.
        holder.titleView.setText(item != null ? item.title : "");

        // isSelected is false for -1 and for a stored index outside the list, so at most one row
        // is highlighted.
        boolean selected = playlist != null && playlist.isSelected(position);

        holder.itemView.setSelected(selected);
        // Both branches set a color because a recycled holder may still carry another row's
        // highlight.
        holder.itemView.setBackgroundColor(selected ? selectedColor : normalColor);
    }

    final class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener
    {
        final TextView titleView;

        RowHolder(View row)
        {
            super(row);

            titleView = (TextView) row.findViewById(R.id.playlist_row_title);

            row.setOnClickListener(this);
            // A context menu listener also makes the row long-clickable.
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view)
        {
            if (clickListener != null)
            {
                // getAdapterPosition is RecyclerView.NO_POSITION (-1) while a data change is
                // pending, and getItem returns null for that position.
                clickListener.onItemClick(getAdapterPosition());
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
        {
            if (contextMenuListener != null)
            {
                contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
            }
        }
    }
}
