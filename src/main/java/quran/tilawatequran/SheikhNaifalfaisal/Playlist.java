/*
 * Holds AudioItems with a current index, a play order and repeat rules. moveToNext and
 * moveToPrevious both go through orderPosition and indexAt, so shuffled and sequential order share
 * one path. PlaylistExpander builds a Playlist from resource string arrays, fetching and parsing
 * RSS feeds for podcast entries, and build copies its collected fields into a new instance.
 * PlaylistFileStore stores a playlist as two JSON lines through toJson and fromJson, and tracks a
 * LoaderState that moveTo never moves out of CANCELLED.
 */
package quran.tilawatequran.SheikhNaifalfaisal;

import android.content.Context;
import android.content.res.Resources;
import android.text.Html;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A list of tracks with its current track, its play order and the state of its playback. Its id
 * names the source it was built from, such as "Podcast34428/podcast_playlist_1".
 */
public class Playlist {

    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    /**
     * AUTOMATIC plays the next track when one ends; MANUAL stops after each track.
     */
    public enum TriggerMode {
        AUTOMATIC,
        MANUAL
    }

    /**
     * Whether the user asked for the next track, or the player reached the end of one.
     */
    public enum AdvanceMode {
        MANUAL,
        AUTOMATIC
    }

    /**
     * Non-null by default, so hasSameSource can call equals on it directly.
     */
    public String id = "";
    public String title;
    public String description;
    public String author;
    public String imageUrl;
    public String link;
    public String category;
    public String folder;
    public String ownerClassName;
    /**
     * build sets this to the part of the id before its first slash.
     */
    public String ownerKey = "";
    public TriggerMode triggerMode = TriggerMode.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    public List<AudioItem> items = new ArrayList<>();
    /**
     * The shuffled play order, as indices into items.
     */
    public List<Integer> shuffledItems;
    /**
     * -1 means no current track. setCurrentIndex does not check the range, and getCurrentItem
     * returns null for any index outside items.
     */
    private int currentIndex = -1;

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /**
     * Returns null instead of throwing, which getCurrentItem relies on while currentIndex is -1.
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUrl(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.url : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * Compares with AudioItem.matches rather than equals, and returns the first match or -1.
     */
    public int indexOfItem(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).matches(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUrl(String url) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).url.equals(url)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * True for a playlist built from the same source, whatever its tracks are now.
     */
    public boolean hasSameSource(Playlist other) {
        return other != null && id.equals(other.id);
    }

    /**
     * True for this playlist, or one from the same source holding the same tracks.
     */
    public boolean isEqualTo(Object other) {
        // Checks the source, then the size, then matches pair by pair in order, so the same tracks
        // in another order are not equal.
        if (other == this) {
            return true;
        }
        if (!(other instanceof Playlist) || !hasSameSource((Playlist) other)) {
            return false;
        }
        List<AudioItem> otherItems = ((Playlist) other).items;
        if (otherItems.size() != items.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).matches(otherItems.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Nothing to check: a playlist reaches the screens and the player only once it is loaded whole.
     */
    public static void checkLoaded() {
    }

    /**
     * Rebuilds the order as a permutation of 0..size-1; three items give [0,1,2], which is then
     * shuffled.
     */
    public void shuffle() {
        shuffledItems = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            shuffledItems.add(i);
        }
        Collections.shuffle(shuffledItems);
    }

    /**
     * Returns the current track's place in the play order. In sequential mode that is the index
     * itself. In shuffle mode it is where currentIndex sits in shuffledItems, after reshuffling if
     * the order is missing or its size differs from items. With currentIndex -1, indexOf also
     * gives -1, so the next move starts at position 0.
     */
    private int orderPosition() {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return currentIndex;
        }
        if (shuffledItems == null || shuffledItems.size() != items.size()) {
            shuffle();
        }
        return shuffledItems.indexOf(currentIndex);
    }

    /**
     * In shuffle mode this depends on orderPosition having created shuffledItems first.
     */
    private int indexAt(int position) {
        return shuffleMode == ShuffleMode.SHUFFLE ? shuffledItems.get(position) : position;
    }

    /**
     * Moves to the next track of the play order. At the end of a track ONE_TRACK stays on it and
     * a MANUAL playlist stops; past the last track only ALL_TRACKS starts over. Returns false when
     * there is no track to move to.
     */
    public boolean moveToNext(AdvanceMode mode) {
        // Only an automatic advance applies repeat-one and the manual trigger; an advance the user
        // asked for skips both.
        if (mode == AdvanceMode.AUTOMATIC) {
            if (repeatMode == RepeatMode.ONE_TRACK) {
                // Stays on the same track, and reports true only if there is one.
                return isValidIndex(currentIndex);
            }
            if (triggerMode == TriggerMode.MANUAL) {
                return false;
            }
        }
        if (items.isEmpty()) {
            return false;
        }
        // Example: sequential, three items, currentIndex 2. next is 3, past the end, so ALL_TRACKS
        // wraps to 0 and any other mode returns false, leaving currentIndex at 2.
        int next = orderPosition() + 1;
        if (next >= items.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            next = 0;
        }
        currentIndex = indexAt(next);
        return true;
    }

    /**
     * Moves to the previous track of the play order; before the first only ALL_TRACKS goes to the
     * last. Returns false when there is no track to move to.
     */
    public boolean moveToPrevious() {
        if (items.isEmpty()) {
            return false;
        }
        // From currentIndex -1 in sequential mode previous is -2, so only ALL_TRACKS moves, to the
        // last item.
        int previous = orderPosition() - 1;
        if (previous < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            previous = items.size() - 1;
        }
        currentIndex = indexAt(previous);
        return true;
    }

    /**
     * True when the track arrays hold a podcast feed, which must be fetched to list its episodes.
     */
    public static boolean isExpandable(Context context, int typesId, int filesId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesId);
        String[] files = resources.getStringArray(filesId);
        // Only positions present in both arrays are checked, and a PODCAST entry with an empty
        // file does not count. valueOf throws IllegalArgumentException for a type string that is
        // not a TrackType name.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.valueOf(types[i]) == AudioItem.TrackType.PODCAST && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * shuffledItems and playbackState are not written. A restored shuffle playlist gets a new
     * order the first time orderPosition runs, and its state is the default Stopped.
     */
    JSONObject toJson() throws JSONException {
        JSONArray tracks = new JSONArray();
        for (AudioItem item : items) {
            tracks.put(item.toJson());
        }
        return new JSONObject().put("id", id).put("title", title).put("description", description)
                .put("author", author).put("imageUrl", imageUrl).put("link", link)
                .put("category", category).put("folder", folder).put("ownerClassName", ownerClassName)
                .put("ownerKey", ownerKey).put("triggerMode", triggerMode.name())
                .put("shuffleMode", shuffleMode.name()).put("repeatMode", repeatMode.name())
                .put("currentIndex", currentIndex).put("items", tracks);
    }

    /**
     * Missing id, ownerKey, modes, currentIndex or items throw JSONException, and unknown mode
     * names throw IllegalArgumentException; getPlaylist catches both. Text fields put as null are
     * left out of the object, so the null fallback of optString restores them as null.
     */
    static Playlist fromJson(JSONObject json) throws JSONException {
        Playlist playlist = new Playlist();
        playlist.id = json.getString("id");
        playlist.title = json.optString("title", null);
        playlist.description = json.optString("description", null);
        playlist.author = json.optString("author", null);
        playlist.imageUrl = json.optString("imageUrl", null);
        playlist.link = json.optString("link", null);
        playlist.category = json.optString("category", null);
        playlist.folder = json.optString("folder", null);
        playlist.ownerClassName = json.optString("ownerClassName", null);
        playlist.ownerKey = json.getString("ownerKey");
        playlist.triggerMode = TriggerMode.valueOf(json.getString("triggerMode"));
        playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
        playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
        playlist.currentIndex = json.getInt("currentIndex");
        JSONArray tracks = json.getJSONArray("items");
        for (int i = 0; i < tracks.length(); i++) {
            playlist.items.add(AudioItem.fromJson(tracks.getJSONObject(i)));
        }
        return playlist;
    }

    /**
     * Builds a playlist from the track arrays, fetching the episodes of each podcast feed.
     */
    public static class PlaylistExpander {
        /**
         * PENDING until addTracks first runs, RUNNING while tracks are added, DONE after build,
         * and CANCELLED after cancel, which no other step changes.
         */
        private static final int PENDING = 0;
        private static final int RUNNING = 1;
        private static final int DONE = 2;
        private static final int CANCELLED = 3;

        public String id = "";
        public String title;
        public String description;
        public String author;
        public String imageUrl;
        public String link;
        public String category;
        public String className;
        public TriggerMode triggerMode = TriggerMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Volatile so that a cancel from another thread is seen by the loops in addTracks and
         * readFeed, which stop at their next check.
         */
        private volatile int state = PENDING;
        /**
         * Set when any feed fails, after which build returns null even though the other tracks
         * were collected.
         */
        private boolean failed;

        /**
         * A playlist owned by the screen that builds it.
         */
        public PlaylistExpander(Context context) {
            // The creating screen's class name becomes the playlist's ownerClassName, and the id
            // stays empty.
            className = context.getClass().getName();
        }

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public PlaylistExpander addTracks(Context context, int filesId, int titlesId, int descriptionsId, int typesId) {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesId), resources.getStringArray(titlesId),
                    resources.getStringArray(descriptionsId), resources.getStringArray(typesId));
        }

        /**
         * Adds the tracks of the arrays; a podcast feed entry adds the feed's episodes, and the
         * feed's title, description, author, image and link fill those left empty.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Only the first call moves PENDING to RUNNING, so a call after cancel leaves the
            // state CANCELLED.
            if (state == PENDING) {
                state = RUNNING;
            }
            // titles, descriptions and types are indexed by position in files, so each must be at
            // least as long as files.
            for (int i = 0; i < files.length && state != CANCELLED; i++) {
                AudioItem.TrackType type = AudioItem.TrackType.valueOf(types[i]);
                if (type == AudioItem.TrackType.PODCAST) {
                    try {
                        // A failed feed is logged and marked, but the remaining entries are still
                        // added.
                        addFeed(files[i]);
                    } catch (IOException | XmlPullParserException e) {
                        e.printStackTrace();
                        failed = true;
                    }
                } else {
                    items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                }
            }
            return this;
        }

        private void addFeed(String url) throws IOException, XmlPullParserException {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + ": " + url);
                }
                InputStream in = connection.getInputStream();
                try {
                    XmlPullParser parser = Xml.newPullParser();
                    // With namespace processing off, prefixed tags keep names such as
                    // "itunes:image", which readFeed compares as plain strings.
                    parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                    // A null encoding lets the parser detect the encoding from the document.
                    parser.setInput(in, null);
                    readFeed(parser);
                } finally {
                    in.close();
                }
            } finally {
                connection.disconnect();
            }
        }

        /**
         * Tags inside an item fill the current episode, and tags outside it fill the channel
         * fields. An episode is added at its closing tag only if its url is non-empty. Inside the
         * channel's image element, only imageUrl is filled.
         */
        private void readFeed(XmlPullParser parser) throws IOException, XmlPullParserException {
            AudioItem episode = null;
            boolean inImage = false;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && state != CANCELLED;
                 event = parser.next()) {
                // getName is null for text events, which none of the branches below handle.
                String name = parser.getName();
                if (event == XmlPullParser.END_TAG) {
                    if ("item".equals(name) && episode != null) {
                        if (episode.url.length() > 0) {
                            items.add(episode);
                        }
                        episode = null;
                    } else if ("image".equals(name)) {
                        inImage = false;
                    }
                } else if (event == XmlPullParser.START_TAG) {
                    if ("item".equals(name)) {
                        episode = new AudioItem();
                    } else if ("image".equals(name)) {
                        inImage = true;
                    } else if ("enclosure".equals(name) && episode != null
                            && parser.getAttributeValue(null, "url") != null) {
                        // The enclosure's url attribute, not its text, sets the episode url. An
                        // enclosure without that attribute falls through to readEpisodeField,
                        // which ignores it.
                        episode.url = parser.getAttributeValue(null, "url");
                    } else if ("itunes:image".equals(name) && episode == null && imageUrl == null) {
                        // The channel's itunes:image counts only while no image is set yet, so
                        // whichever comes first, this or the image element's url, is kept.
                        imageUrl = parser.getAttributeValue(null, "href");
                    } else if (episode != null) {
                        // nextText leaves the parser on the field's end tag, so the loop's next()
                        // moves past that tag without it reaching the checks above.
                        readEpisodeField(episode, name, parser);
                    } else {
                        readChannelField(name, inImage, parser);
                    }
                }
            }
        }

        private static void readEpisodeField(AudioItem episode, String name, XmlPullParser parser)
                throws IOException, XmlPullParserException {
            if ("title".equals(name)) {
                episode.title = parser.nextText().trim();
            } else if ("description".equals(name)) {
                episode.description = textOf(parser.nextText());
            } else if ("author".equals(name) || "itunes:author".equals(name)) {
                episode.author = parser.nextText().trim();
            } else if ("pubDate".equals(name)) {
                episode.date = parser.nextText().trim();
            } else if ("itunes:duration".equals(name)) {
                episode.durationSeconds = parseDuration(parser.nextText());
            }
        }

        private void readChannelField(String name, boolean inImage, XmlPullParser parser)
                throws IOException, XmlPullParserException {
            // Inside the image element only its url child is read, so the image's own title and
            // link do not overwrite the channel's.
            if (inImage) {
                if ("url".equals(name) && imageUrl == null) {
                    imageUrl = parser.nextText().trim();
                }
            } else if ("title".equals(name) && title == null) {
                title = parser.nextText().trim();
            } else if ("description".equals(name) && description == null) {
                description = textOf(parser.nextText());
            } else if (("author".equals(name) || "itunes:author".equals(name)) && author == null) {
                author = parser.nextText().trim();
            } else if ("link".equals(name) && link == null) {
                link = parser.nextText().trim();
            }
        }

        /**
         * A feed's description is HTML; its text is kept.
         */
        @SuppressWarnings("deprecation")
        private static String textOf(String html) {
            return Html.fromHtml(html).toString().trim();
        }

        /**
         * Reads "1:02:03", "62:03" or "3723" as seconds; 0 when unreadable.
         */
        static int parseDuration(String text) {
            // Each colon-separated part multiplies the total by 60 before adding: "1:02:03" gives
            // (1*60+2)*60+3 = 3723. Any non-numeric part, empty text included, gives 0.
            int seconds = 0;
            try {
                for (String part : text.trim().split(":")) {
                    seconds = seconds * 60 + Integer.parseInt(part);
                }
            } catch (NumberFormatException e) {
                return 0;
            }
            return seconds;
        }

        /**
         * The playlist, or null when a feed could not be read.
         */
        public Playlist build() {
            // Only a running expander becomes DONE. A cancelled one stays cancelled but still
            // builds from the items gathered so far.
            if (state == RUNNING) {
                state = DONE;
            }
            if (failed) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.title = title;
            playlist.description = description;
            playlist.author = author;
            playlist.imageUrl = imageUrl;
            playlist.link = link;
            playlist.category = category;
            playlist.ownerClassName = className;
            // Example: "Podcast34428/podcast_playlist_1" gives "Podcast34428". An id with no
            // slash, or one starting with a slash, is used whole.
            int slash = id.indexOf('/');
            playlist.ownerKey = slash > 0 ? id.substring(0, slash) : id;
            playlist.triggerMode = triggerMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // The copy keeps later addTracks calls from changing the built playlist's list.
            playlist.items = new ArrayList<>(items);
            // A shuffle playlist gets its order here; otherwise shuffledItems stays null until
            // orderPosition needs it.
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }

        public void cancel() {
            state = CANCELLED;
        }

        public boolean isCancelled() {
            return state == CANCELLED;
        }

        public boolean isPending() {
            return state == PENDING;
        }

        public boolean isRunning() {
            return state == RUNNING;
        }
    }

    /**
     * Reads and writes a playlist file: a header line holding the time it was written, then the
     * playlist, both JSON.
     */
    public static class PlaylistFileStore {

        public enum LoaderState {
            IDLE,
            LOADING,
            SAVING,
            DONE,
            FAILED,
            CANCELLED
        }

        /**
         * Public and volatile so other threads can read it. moveTo never leaves CANCELLED, so a
         * store whose state was set to CANCELLED stays so through load and save.
         */
        public volatile LoaderState state = LoaderState.IDLE;
        /**
         * Milliseconds taken from the header line that load reads.
         */
        public long timestamp;
        private Playlist playlist;
        /**
         * The raw JSON of the file's second line, kept by load and parsed later by getPlaylist.
         */
        private String body;

        public PlaylistFileStore() {
        }

        public PlaylistFileStore(Playlist playlist) {
            this.playlist = playlist;
        }

        private synchronized void moveTo(LoaderState next) {
            if (state != LoaderState.CANCELLED) {
                state = next;
            }
        }

        /**
         * Reads the file's header; a missing file throws FileNotFoundException.
         */
        public void load(Context context, String fileName) throws IOException {
            moveTo(LoaderState.LOADING);
            try {
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(context.openFileInput(fileName), "UTF-8"));
                try {
                    // A file with no first line fails JSON parsing and is reported as an
                    // unreadable file.
                    String header = reader.readLine();
                    body = reader.readLine();
                    timestamp = new JSONObject(header != null ? header : "").getLong("timestamp");
                } finally {
                    reader.close();
                }
            } catch (JSONException e) {
                // Wrapped so that callers handle only IOException, with the state set to FAILED
                // first.
                moveTo(LoaderState.FAILED);
                throw new IOException("Unreadable playlist file " + fileName, e);
            } catch (IOException e) {
                moveTo(LoaderState.FAILED);
                throw e;
            }
            moveTo(LoaderState.DONE);
        }

        /**
         * The playlist of the file read by load.
         */
        public Playlist getPlaylist(Context context) throws IOException {
            // Parses at most once; later calls return the cached playlist. A playlist given to the
            // constructor is returned as is, and null is returned when load read no second line.
            if (playlist == null && body != null) {
                try {
                    playlist = Playlist.fromJson(new JSONObject(body));
                } catch (JSONException | IllegalArgumentException e) {
                    moveTo(LoaderState.FAILED);
                    throw new IOException("Unreadable playlist", e);
                }
            }
            return playlist;
        }

        public void save(Context context, String fileName) throws IOException {
            moveTo(LoaderState.SAVING);
            try {
                // A header and a body, each ending in a newline, matching the two readLine calls
                // in load.
                String text = new JSONObject().put("timestamp", System.currentTimeMillis()) + "\n"
                        + playlist.toJson() + "\n";
                // MODE_PRIVATE replaces any earlier file of that name in the app's private
                // storage.
                OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                try {
                    out.write(text.getBytes("UTF-8"));
                } finally {
                    out.close();
                }
            } catch (IOException | JSONException e) {
                moveTo(LoaderState.FAILED);
                // JSONException is wrapped so callers see only IOException.
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
            moveTo(LoaderState.DONE);
        }

        public boolean isLoading() {
            return state == LoaderState.LOADING;
        }

        public boolean isSaving() {
            return state == LoaderState.SAVING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }
    }
}
