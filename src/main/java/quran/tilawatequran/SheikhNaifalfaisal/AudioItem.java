/*
 * Holds a track's URL, title, optional metadata and type. The URL's prefix decides the source
 * kind, checked as remote, then local, then resource, and any other non-empty URL counts as an
 * asset. Items go to and from JSON and Parcel with the fields in matching order, and two items
 * match by URL and title alone.
 */
package quran.tilawatequran.SheikhNaifalfaisal;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One track of a playlist. url is a remote URL, a local file, an android.resource URI or a path in
 * the app's assets (relative to the playlist's folder).
 */
public class AudioItem implements Parcelable {

    /**
     * The kinds of entries in the track_types arrays.
     */
    public enum TrackType {
        AUDIO,
        LIVE_STREAM,
        PODCAST;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    /**
     * Starts as an empty string, so the prefix checks on a new item work without null checks.
     */
    public String url = "";
    public String title = "";
    public String description;
    public String artist;
    public String album;
    public String year;
    public String author;
    public String country;
    public String date;
    public int durationSeconds;
    public TrackType type = TrackType.AUDIO;

    public AudioItem() {
    }

    AudioItem(String url, String title, String description, TrackType type) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    public static AudioItem createEmpty() {
        return new AudioItem();
    }

    public boolean isRemote() {
        return url.startsWith("http://") || url.startsWith("https://");
    }

    public boolean isLocal() {
        return url.startsWith("/") || url.startsWith("file:");
    }

    public boolean isResource() {
        return url.startsWith("android.resource:");
    }

    public boolean isAsset() {
        // "surah/001.mp3" is an asset; an empty URL is none of the four kinds.
        return url.length() > 0 && !isRemote() && !isLocal() && !isResource();
    }

    public boolean isLiveStream() {
        return type.isLiveStream();
    }

    /**
     * Only a remote URL means something to whoever the track is shared with.
     */
    public boolean isUrlShown() {
        return isRemote();
    }

    public boolean matches(AudioItem other) {
        // Metadata and type are ignored. The title is compared null-safely through
        // TextUtils.equals, while this item's url must be non-null.
        return other != null && url.equals(other.url) && TextUtils.equals(title, other.title);
    }

    public static boolean isSame(AudioItem a, AudioItem b) {
        // A null first item never matches, not even another null.
        return a != null && a.matches(b);
    }

    /**
     * org.json's put with a null value removes the key, so null fields are left out and come back
     * as null through optString.
     */
    JSONObject toJson() throws JSONException {
        return new JSONObject().put("url", url).put("title", title).put("description", description)
                .put("artist", artist).put("album", album).put("year", year).put("author", author)
                .put("country", country).put("date", date).put("durationSeconds", durationSeconds)
                .put("type", type.name());
    }

    /**
     * url, title and type are required, and getString throws JSONException when one is missing. An
     * unknown type name makes valueOf throw IllegalArgumentException, which is not a
     * JSONException. A missing duration becomes 0.
     */
    static AudioItem fromJson(JSONObject json) throws JSONException {
        AudioItem item = new AudioItem(json.getString("url"), json.getString("title"),
                json.optString("description", null), TrackType.valueOf(json.getString("type")));
        item.artist = json.optString("artist", null);
        item.album = json.optString("album", null);
        item.year = json.optString("year", null);
        item.author = json.optString("author", null);
        item.country = json.optString("country", null);
        item.date = json.optString("date", null);
        item.durationSeconds = json.optInt("durationSeconds");
        return item;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(url);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(author);
        out.writeString(country);
        out.writeString(date);
        out.writeInt(durationSeconds);
        out.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // The reads must follow the order of writeToParcel exactly; type is passed as null
            // because it is written last and set below.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.author = in.readString();
            item.country = in.readString();
            item.date = in.readString();
            item.durationSeconds = in.readInt();
            item.type = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
