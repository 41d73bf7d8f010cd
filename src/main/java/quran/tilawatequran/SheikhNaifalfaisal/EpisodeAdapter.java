package quran.tilawatequran.SheikhNaifalfaisal;

import android.content.Context;

/**
 * The rows of a podcast's episodes: each episode's title and its status in the download cache.
 */
public class EpisodeAdapter extends PlaylistAdapter {

    /**
     * A screen that binds the player and the download cache.
     */
    public interface ServiceConnectionListener {
    }

    /**
     * A screen that follows the state of the player and the download cache.
     */
    public interface ServiceStateListener {
    }

    private AudioCacheControl cacheControl;

    public EpisodeAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
                          Playlist playlist, AudioCacheControl cacheControl) {
        super(context, clickListener, menuListener, playlist);
        this.cacheControl = cacheControl;
    }

    public void setCacheControl(AudioCacheControl cacheControl) {
        this.cacheControl = cacheControl;
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        AudioItem item = playlist.getItem(position);
        if (cacheControl != null) {
            holder.state.setText(cacheControl.getItemStatus(item.url).getLabel(context));
        }
    }
}
