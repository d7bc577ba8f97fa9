/*
 * Binds a Playlist to RecyclerView rows, showing each item's title and description. The row the
 * playlist reports as current gets a bold title and a tinted background. Click and context-menu
 * listeners are attached once per holder when it is created, and they read the holder's adapter
 * position only when the event happens, so the position passed on is the row's position at that
 * moment. setPlaylist swaps the data and redraws every row. While no playlist is set, the list
 * shows no rows.
 */
package com.cyrevik.Al_Shatri;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Rows of the playlist: title and description, the current track in bold on a tinted row. A click
 * plays the row; a long press opens its context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    /** The primary colour, mostly transparent, behind the current row */
    private final int currentRowColor;
    /**
     * May be null; getItemCount then reports zero rows, so onBindViewHolder is never asked to read
     * it.
     */
    Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener itemClickListener,
                           ContextMenuListener contextMenuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        // Keeps the 24 RGB bits of the primary colour and forces alpha to 0x30, which is 48 of 255
        // or about 19% opaque; for example, a primary of 0xFF3F51B5 becomes 0x303F51B5.
        this.currentRowColor = 0x30000000 | (context.getResources().getColor(R.color.primary) & 0xFFFFFF);
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated against the parent so the row gets its layout params, but not attached to it,
        // because RecyclerView attaches rows itself.
        final ViewHolder holder = new ViewHolder(inflater.inflate(R.layout.audio_list_item, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is looked up at click time and may be RecyclerView.NO_POSITION
                // while the row is leaving the list; it is passed on as is.
                itemClickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                // A long press builds the menu through the listener, with the row's current
                // adapter position.
                contextMenuListener.onItemContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        boolean current = playlist.isCurrentIndex(position);
        holder.title.setText(item.title);
        // Both styles are set because holders are reused; without the NORMAL case, a recycled row
        // would keep the bold title of a former current row.
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item.description);
        // The transparent case likewise clears the tint a recycled holder may still carry.
        holder.itemView.setBackgroundColor(current ? currentRowColor : Color.TRANSPARENT);
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;

        ViewHolder(View itemView) {
            super(itemView);
            // The views are looked up once per holder rather than on every bind.
            title = itemView.findViewById(R.id.item_title);
            description = itemView.findViewById(R.id.item_description);
        }
    }
}
