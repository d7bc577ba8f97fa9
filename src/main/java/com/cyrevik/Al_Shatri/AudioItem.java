/*
 * Describes one playable track and carries it across boundaries, as JSON through toJson and
 * fromJson and as a Parcel with a fixed field order. The Source picks the handling: only ASSET is
 * read from the app's assets, only URL may be downloaded, and URL and STREAM share their uri.
 * isSameTrack compares only normalized uris, so two items can be the same track without being
 * equal.
 */
package com.cyrevik.Al_Shatri;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One track of a playlist. The source tells where the uri points: an asset of the app, a file on a
 * web server, a live stream, or a playlist file whose tracks replace it when expanded.
 */
public class AudioItem implements Parcelable {

    public enum Source {
        ASSET, URL, STREAM, PLAYLIST;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /**
         * Reads the type word of the track_types array; anything unknown counts as a url.
         */
        public static Source fromType(String type) {
            if (type != null) {
                for (Source source : values()) {
                    // Matching trims the word and ignores case, so " stream " gives STREAM, while
                    // null, empty or unknown words fall through to URL.
                    if (source.name().equalsIgnoreCase(type.trim())) {
                        return source;
                    }
                }
            }
            return URL;
        }
    }

    /**
     * empty() returns this single instance every time rather than a new object.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Source.URL);

    public String uri;
    public String title;
    public String description;
    public String album;
    public String artist;
    public String year;
    public Source source;

    public AudioItem(String uri, String title, String description, Source source) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        // A null source becomes URL, so source is set right after construction.
        this.source = source != null ? source : Source.URL;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return source == Source.ASSET;
    }

    public boolean isDownloadable() {
        return source == Source.URL;
    }

    public boolean shouldShareUri() {
        return source == Source.URL || source == Source.STREAM;
    }

    /**
     * Trims the uri and drops a trailing slash, so that two spellings of one address compare equal.
     */
    public static String normalizeUri(String uri) {
        if (uri == null) {
            return "";
        }
        String result = uri.trim();
        while (result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    /**
     * Two items are the same track when their normalized uris match, ignoring case.
     */
    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        // Two nulls count as the same track, and one null against an item never matches.
        if (a == null || b == null) {
            return a == b;
        }
        // Case is ignored across the whole uri, paths included, so ".../A.mp3" and ".../a.mp3"
        // count as one track.
        return normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        // Unlike isSameTrack, equality compares every field exactly and raw, with no normalizing.
        return ObjectUtils.equal(uri, other.uri) && ObjectUtils.equal(title, other.title)
            && ObjectUtils.equal(description, other.description) && ObjectUtils.equal(album, other.album)
            && ObjectUtils.equal(artist, other.artist) && ObjectUtils.equal(year, other.year)
            && source == other.source;
    }

    @Override
    public int hashCode() {
        // Only uri feeds the hash; items equal in every field share their uri, which keeps this
        // consistent with equals.
        return uri != null ? uri.hashCode() : 0;
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("uri", uri);
        json.put("title", title);
        json.put("description", description);
        json.put("album", album);
        json.put("artist", artist);
        json.put("year", year);
        // The source is stored by name; fromJson reads it back through fromType, so a missing or
        // unknown name becomes URL.
        json.put("source", source.name());
        return json;
    }

    static AudioItem fromJson(JSONObject json) {
        // The null fallbacks bring back as null any key that is absent, which includes values that
        // were null when toJson put them.
        AudioItem item = new AudioItem(json.optString("uri", null), json.optString("title", null),
            json.optString("description", null), Source.fromType(json.optString("source", null)));
        item.album = json.optString("album", null);
        item.artist = json.optString("artist", null);
        item.year = json.optString("year", null);
        return item;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order must match the read order in createFromParcel exactly, so adding a field
        // means changing both.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        out.writeString(source.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // The first three strings are read in their written order; the null source temporarily
            // becomes URL until the real one is read below.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            // This uses valueOf rather than fromType because the parcel holds the exact enum name
            // that writeToParcel wrote.
            item.source = Source.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
