/*
 * Binds the shared Playlist's tracks to rows and builds each row's context menu. A row's text
 * comes from two sources: the playlist's current index and playbackState, and the cache state that
 * AudioCacheService keeps under CACHE_FILENAME, looked up by the track's uri. While the adapter is
 * attached to a RecyclerView, a local broadcast receiver rebinds every row on each cache status
 * change. A long press asks the screen's listener for its entries first, then appends the
 * adapter's own, so the screen's entries lead the menu.
 */
package com.zaldenex.freemusic2018tiuk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a screen's playlist: each shows the track's title and its play and download state;
 * the current track's row is activated. A tap plays, a long press opens the row's context menu:
 * the screen's entries first, then the play and download entries that apply to the row (context
 * groups 11 to 19, which the screens handle in onContextItemSelected; the item id is the row).
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    /** The cache file every screen switches the cache service to. */
    private static final String CACHE_FILENAME = "audio_cache.dat";

    private final Context context;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayout;
    /**
     * May be null, in which case the list shows no rows; setPlaylist swaps it and rebinds.
     */
    private Playlist playlist;

    /** Redraws the rows whenever the cache service announces a track's new cache state. */
    private final BroadcastReceiver cacheStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The intent's extras are ignored, so every visible row is rebound, not only the
            // changed track's.
            notifyDataSetChanged();
        }
    };

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener, Playlist playlist, int rowLayout) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // A full rebind is needed because the new playlist can differ in size and in its current
        // track.
        notifyDataSetChanged();
    }

    public Object getItem(int position) {
        // Returns null for a null playlist or an out-of-range position, such as -1, so callers can
        // check the result instead of the index.
        return playlist != null && playlist.isValidIndex(position) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        // Registering here and unregistering on detach keeps the receiver alive only while a list
        // shows the rows. The default category is added so broadcasts that carry it still match.
        IntentFilter filter = new IntentFilter("com.zaldenex.freemusic2018tiuk.AudioCache.broadcast.STATUS_CHANGE");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(cacheStatusReceiver, filter);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(cacheStatusReceiver);
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        // The playlist is non-null here, because getItemCount reports no rows for a null one.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.itemView.setActivated(playlist.isCurrentIndex(position));
        String status = "";
        // Only the current row can show playing or paused, because playbackState belongs to the
        // whole playlist.
        if (isCurrentIn(position, AudioService.PlaybackState.Playing)) {
            status = context.getString(R.string.row_playing);
        } else if (isCurrentIn(position, AudioService.PlaybackState.Paused)) {
            status = context.getString(R.string.row_paused);
        }
        CacheItem cacheItem = getCacheItem(item);
        // 0 means no cache label, since no resource id is 0. A cached track shows as cached even
        // if its state is still queued or downloading.
        int cacheText = 0;
        if (cacheItem != null && cacheItem.cached) {
            cacheText = R.string.row_cached;
        } else if (cacheItem != null && cacheItem.state == CacheItem.CacheState.QUEUED) {
            cacheText = R.string.row_queued;
        } else if (cacheItem != null && cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
            cacheText = R.string.row_downloading;
        }
        if (cacheText != 0) {
            // For example, a current, playing, cached track shows the row_playing text, then " ·
            // ", then the row_cached text. A track that is cached but not current shows only the
            // row_cached text.
            status = status.length() > 0 ? status + " · " + context.getString(cacheText) : context.getString(cacheText);
        }
        holder.status.setText(status);
    }

    private boolean isCurrentIn(int position, AudioService.PlaybackState state) {
        return playlist.isCurrentIndex(position) && playlist.playbackState == state;
    }

    /** The track's entry in the cache service's registered map, or null when it has none. */
    private static CacheItem getCacheItem(AudioItem item) {
        AudioCacheMap map = AudioCacheService.getCache(CACHE_FILENAME);
        // Yields null when the map is null or has no entry for this uri.
        return map != null && map.contains(item.uri) ? map.getItem(item.uri) : null;
    }

    private void addPlayAndCacheEntries(ContextMenu menu, int position) {
        AudioItem item = (AudioItem) getItem(position);
        // Positions with no track, such as -1 for a row that is being removed, add no entries.
        if (item == null) {
            return;
        }
        CacheItem cacheItem = getCacheItem(item);
        boolean cached = cacheItem != null && cacheItem.cached;
        boolean downloading = cacheItem != null && (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING);
        boolean playing = isCurrentIn(position, AudioService.PlaybackState.Playing);
        boolean playingOrPaused = playing || isCurrentIn(position, AudioService.PlaybackState.Paused);
        // The download entries appear only for remote, non-live tracks that are neither cached nor
        // already queued or downloading.
        if (item.isRemote() && !item.type.isLiveStream() && !cached && !downloading) {
            menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, position, 0, R.string.audio_context_menu_download);
        }
        if (downloading) {
            menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
        }
        // Play and pause exclude each other. For example, the paused current row gets play (14),
        // stop (17) and reset (18).
        if (!playing) {
            menu.add(14, position, 0, R.string.audio_context_menu_play);
        } else {
            menu.add(16, position, 0, R.string.audio_context_menu_pause);
        }
        if (playingOrPaused) {
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
        }
        // The playing or paused track resumes where it is; a track the cache keeps a progress for
        // resumes there.
        if (playingOrPaused || (cacheItem != null && cacheItem.progress > 0)) {
            menu.add(18, position, 0, R.string.audio_context_menu_reset);
        }
        if (cached) {
            menu.add(19, position, 0, R.string.audio_context_menu_delete);
        }
    }

    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView status;

        RowHolder(View row) {
            super(row);
            title = row.findViewById(R.id.row_title);
            status = row.findViewById(R.id.row_status);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // The position is read at tap time, so it reflects rows inserted or removed since
            // binding.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            // The screen's entries must be added before the adapter's, which keeps them first in
            // the menu.
            menuListener.onCreateItemContextMenu(menu, getAdapterPosition());
            addPlayAndCacheEntries(menu, getAdapterPosition());
        }
    }
}
