/*
 * Every row is drawn from the Playlist the adapter holds, read fresh on each bind. getItemCount
 * and getItem treat a null playlist as empty. onBindViewHolder asks the playlist for the item and
 * whether its position is the current index, and only that row gets a state label from
 * playlist.playbackState. Each holder hands taps and context-menu requests to the two listeners,
 * passing its position at that moment, so the listeners must look the track up again by index.
 */
package quran.tilawatequran.SheikhNaifalfaisal;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist: each track's title, the current track in bold with its playback state.
 * A tap on a row goes to the ItemClickListener, a long press opens the row's context menu, which
 * the ContextMenuListener fills.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder> {

    public interface ItemClickListener {
        void onItemClick(int index);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int index);
    }

    protected final Context context;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    /**
     * May be null; onBindViewHolder reads it without a check because RecyclerView binds rows only
     * while getItemCount is above zero, and that needs a non-null playlist.
     */
    protected Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
                           Playlist playlist) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // No finer change is known when the whole source is swapped, so every row is rebound;
        // without this the list keeps showing the old tracks.
        notifyDataSetChanged();
    }

    public Object getItem(int index) {
        return playlist != null ? playlist.getItem(index) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackHolder(LayoutInflater.from(context).inflate(R.layout.track_row, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        boolean current = playlist.isCurrentIndex(position);
        holder.title.setText(item.title);
        // The normal style must be set again because holders are recycled: a row once bound as
        // current would otherwise stay bold.
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        // Other rows get empty text, which also clears a label left from a recycled current row.
        holder.state.setText(current ? stateLabel(playlist.playbackState) : "");
    }

    /**
     * Only Playing, Paused and Preparing have a label; every other state shows nothing, the same
     * as a row that is not current.
     */
    private String stateLabel(AudioService.PlaybackState state) {
        switch (state) {
            case Playing:
                return context.getString(R.string.status_playing);
            case Paused:
                return context.getString(R.string.status_paused);
            case Preparing:
                return context.getString(R.string.buffering);
            default:
                return "";
        }
    }

    class TrackHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener {
        final TextView title;
        final TextView state;

        TrackHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.row_title);
            state = (TextView) view.findViewById(R.id.row_state);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while a data change is
            // waiting for layout; it is passed on as it is.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
            menuListener.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }
}
