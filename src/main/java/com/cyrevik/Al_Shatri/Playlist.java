/*
 * Holds a list of AudioItem tracks, a cursor into it, and the shuffle, repeat and expansion modes.
 * next and previous move the cursor either in list order or in the stored shuffle order. Builder
 * gathers tracks in one of two ways: straight from parallel arrays, or by fetching m3u and pls
 * playlists over HTTP and splicing in their entries. build then copies those tracks into a new
 * Playlist. Store turns a Playlist into JSON and writes it, with a save time, to a data stream, or
 * loads it back from a private file; the constructor taking a Store rebuilds every field from that
 * JSON.
 */
package com.cyrevik.Al_Shatri;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of tracks with a cursor, the play modes, and the shuffle order used while
 * shuffle is on. Builder makes one from the resource arrays; Store saves and loads one as JSON.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ExpansionMode { NONE, AUTOMATIC }

    public enum AdvanceReason { MANUAL, TRACK_COMPLETED }

    /**
     * Shared by every playlist and created lazily by prepare. shuffle calls prepare first, so the
     * source is set whenever shuffling.
     */
    private static Random random;

    public String id;
    public String name;
    public String sourceUri;
    public String folder;
    public String ownerClassName;
    public String author;
    public String baseUrl;
    public String description;
    public String version;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ExpansionMode expansionMode = ExpansionMode.NONE;
    public List<AudioItem> items = new ArrayList<>();
    /**
     * Item indexes in play order while shuffle is on. The order is only followed while its size
     * matches items; otherwise the list order is used.
     */
    public List<Integer> shuffleOrder = new ArrayList<>();
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    /**
     * -1 means no current track; build sets 0 for a non-empty list.
     */
    private int currentIndex = -1;

    private Playlist() {
    }

    Playlist(Store store, Context context) throws IOException {
        try {
            JSONObject json = store.json;
            // optString with a null fallback gives null for an absent key. This matches toJson,
            // where org.json drops any key whose value is null, so a playlist saved with no author
            // comes back with author null.
            id = json.optString("id", null);
            name = json.optString("name", null);
            sourceUri = json.optString("sourceUri", null);
            folder = json.optString("folder", null);
            ownerClassName = json.optString("ownerClassName", null);
            author = json.optString("author", null);
            baseUrl = json.optString("baseUrl", null);
            description = json.optString("description", null);
            version = json.optString("version", null);
            // These keys are required. A missing one throws JSONException, and an unknown enum
            // name throws IllegalArgumentException from valueOf; both leave as IOException.
            shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            expansionMode = ExpansionMode.valueOf(json.getString("expansionMode"));
            playbackState = AudioService.PlaybackState.valueOf(json.getString("playbackState"));
            JSONArray array = json.getJSONArray("items");
            for (int i = 0; i < array.length(); i++) {
                items.add(AudioItem.fromJson(array.getJSONObject(i)));
            }
            array = json.getJSONArray("shuffleOrder");
            for (int i = 0; i < array.length(); i++) {
                shuffleOrder.add(array.getInt(i));
            }
            // Taken as stored; the accessors below check it against items before use.
            currentIndex = json.getInt("currentIndex");
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", id);
        json.put("name", name);
        json.put("sourceUri", sourceUri);
        json.put("folder", folder);
        json.put("ownerClassName", ownerClassName);
        json.put("author", author);
        json.put("baseUrl", baseUrl);
        json.put("description", description);
        json.put("version", version);
        json.put("shuffleMode", shuffleMode.name());
        json.put("repeatMode", repeatMode.name());
        json.put("expansionMode", expansionMode.name());
        json.put("playbackState", playbackState.name());
        JSONArray array = new JSONArray();
        for (AudioItem item : items) {
            array.put(item.toJson());
        }
        json.put("items", array);
        // Saved as is, so a stale or empty order survives a round trip, and isShuffled decides
        // later whether it is used.
        json.put("shuffleOrder", new JSONArray(shuffleOrder));
        json.put("currentIndex", currentIndex);
        return json;
    }

    /**
     * Readies the shared random source that shuffle uses.
     */
    public static void prepare() {
        if (random == null) {
            random = new Random();
        }
    }

    /**
     * True when the track types hold a playlist entry, which expanding replaces by its tracks.
     */
    public static boolean isExpandable(Context context) {
        // The first playlist type found is enough to answer true; an empty array gives false.
        for (String type : context.getResources().getStringArray(R.array.Audio23562_track_types)) {
            if (AudioItem.Source.fromType(type) == AudioItem.Source.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    public boolean isSameAs(Playlist other) {
        // Compared by id alone, so two playlists that both lack an id count as the same.
        return other != null && ObjectUtils.equal(id, other.id);
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * An index outside the items is ignored, and the cursor keeps its old value, -1 included.
     */
    public void setCurrentIndex(int index) {
        if (isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    private boolean isShuffled() {
        // The size check stops a stale order from being followed after items were added or removed
        // without a new shuffle.
        return shuffleMode == ShuffleMode.SHUFFLE && shuffleOrder.size() == items.size();
    }

    /**
     * Moves the cursor to the next track in play order (the shuffle order while shuffle is on).
     * A finished track is played again under ONE_TRACK; past the last track the cursor wraps
     * under ALL_TRACKS, else it stays and -1 is returned. Returns the new index.
     */
    public int next(AdvanceReason reason) {
        if (items.isEmpty()) {
            return -1;
        }
        // Under ONE_TRACK only a completed track repeats; a MANUAL advance moves on as usual.
        if (reason == AdvanceReason.TRACK_COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return currentIndex;
        }
        // With order [2, 0, 3, 1] and current 3, indexOf gives 2, so position is 3 and the next
        // track is 1. A cursor of -1 gives position 0, the first track in either order.
        int position = (isShuffled() ? shuffleOrder.indexOf(currentIndex) : currentIndex) + 1;
        // Sequentially, with 4 items and current 3, position 4 is past the end. OFF and ONE_TRACK
        // return -1 and leave the cursor at 3, while ALL_TRACKS goes to position 0.
        if (position >= items.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return -1;
            }
            position = 0;
        }
        currentIndex = isShuffled() ? shuffleOrder.get(position) : position;
        return currentIndex;
    }

    /**
     * Moves the cursor back one track in play order; before the first it wraps under ALL_TRACKS,
     * else it stays and -1 is returned.
     */
    public int previous() {
        if (items.isEmpty()) {
            return -1;
        }
        // From the first track, or from -1, the position drops below 0.
        int position = (isShuffled() ? shuffleOrder.indexOf(currentIndex) : currentIndex) - 1;
        if (position < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return -1;
            }
            // Wrapping takes the last position in play order. Under shuffle that is the last entry
            // of shuffleOrder, not the last item.
            position = items.size() - 1;
        }
        currentIndex = isShuffled() ? shuffleOrder.get(position) : position;
        return currentIndex;
    }

    /**
     * Makes a new random play order, led by the current track so the others all follow it.
     */
    public void shuffle() {
        prepare();
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        Collections.shuffle(order, random);
        if (isValidIndex(currentIndex)) {
            // Integer.valueOf makes remove drop that value, not the element at that position. With
            // 4 items, current 2 and a shuffle of [3, 2, 0, 1], this gives [3, 0, 1] and then [2,
            // 3, 0, 1].
            order.remove(Integer.valueOf(currentIndex));
            order.add(0, currentIndex);
        }
        // Replaced with a whole new list of items.size() entries, so the size check in isShuffled
        // passes right after.
        shuffleOrder = order;
    }

    public static class Builder {

        public enum Source { RESOURCES, PENDING, RUNNING, FINISHED, CANCELLED }

        public String id;
        public String name;
        public String sourceUri;
        public String folder;
        public String ownerClassName;
        public String author;
        public String baseUrl;
        public String description;
        public String version;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public ExpansionMode expansionMode = ExpansionMode.NONE;
        public Source source = Source.PENDING;
        /**
         * Volatile so that a cancel from another thread is seen by the loop in addTracks without
         * locking.
         */
        public volatile Source state = Source.PENDING;
        private final List<AudioItem> items = new ArrayList<>();

        /**
         * The context is not used.
         */
        public Builder(Context context) {
        }

        public Builder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Adds the tracks as given, playlist entries included.
         */
        public Builder setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Replaces any earlier tracks. Each of the four arrays must hold at least files.length
            // entries, or indexing throws.
            items.clear();
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Source.fromType(types[i])));
            }
            return this;
        }

        /**
         * Adds the tracks, each playlist entry fetched (m3u or pls) and replaced by the tracks it
         * lists; one that can't be read is left out. Stops early once cancelled.
         */
        public Builder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Unlike setTracks, this appends to the tracks already held.
            state = Source.RUNNING;
            // Cancellation is checked only between entries, so a playlist fetch already running
            // completes before the loop stops.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                AudioItem.Source type = AudioItem.Source.fromType(types[i]);
                if (type == AudioItem.Source.PLAYLIST) {
                    try {
                        items.addAll(fetchPlaylist(files[i]));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                }
            }
            // A cancel keeps CANCELLED, and the tracks added before it stay in the builder.
            if (!isCancelled()) {
                state = Source.FINISHED;
            }
            return this;
        }

        private static List<AudioItem> fetchPlaylist(String uri) throws IOException {
            URL url = new URL(uri);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            List<AudioItem> tracks = new ArrayList<>();
            List<String> plsTitles = new ArrayList<>();
            try {
                // Any status outside 200-299 fails, and the finally below still disconnects.
                if (connection.getResponseCode() / 100 != 2) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + uri);
                }
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
                String title = null;
                boolean pls = false;
                // One pass reads both formats: a [playlist] line switches to pls parsing, and
                // until then each non-comment line is an m3u entry.
                for (String line; (line = reader.readLine()) != null; ) {
                    line = line.trim();
                    int eq = line.indexOf('=');
                    if (line.equalsIgnoreCase("[playlist]")) {
                        pls = true;
                    } else if (pls && line.regionMatches(true, 0, "File", 0, 4) && eq > 4) {
                        String track = new URL(url, line.substring(eq + 1).trim()).toString();
                        tracks.add(new AudioItem(track, track, "", AudioItem.Source.URL));
                        plsTitles.add(line.substring(4, eq));
                    } else if (pls && line.regionMatches(true, 0, "Title", 0, 5) && eq > 5) {
                        // Title1=Name finds the track recorded under key "1" and renames it. A
                        // title whose key has not appeared yet is ignored, and with a repeated key
                        // only the first such track is renamed.
                        int n = plsTitles.indexOf(line.substring(5, eq));
                        if (n >= 0) {
                            tracks.get(n).title = line.substring(eq + 1).trim();
                        }
                    } else if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        // The text after the first comma of #EXTINF:duration,Name names the next
                        // m3u entry; without a comma the pending title is cleared.
                        title = comma >= 0 ? line.substring(comma + 1).trim() : null;
                    } else if (!pls && line.length() > 0 && !line.startsWith("#")) {
                        String track = new URL(url, line).toString();
                        // The pending title is used once and then cleared, so an entry without its
                        // own #EXTINF takes its url as its title.
                        tracks.add(new AudioItem(track, title != null ? title : track, "", AudioItem.Source.URL));
                        title = null;
                    }
                }
                reader.close();
            } finally {
                connection.disconnect();
            }
            return tracks;
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name;
            playlist.sourceUri = sourceUri;
            playlist.folder = folder;
            playlist.ownerClassName = ownerClassName;
            playlist.author = author;
            playlist.baseUrl = baseUrl;
            playlist.description = description;
            playlist.version = version;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.expansionMode = expansionMode;
            // Copying keeps later builder changes out of the built playlist.
            playlist.items = new ArrayList<>(items);
            playlist.currentIndex = items.isEmpty() ? -1 : 0;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                // Shuffling after the cursor is set to 0 puts track 0 first in the play order.
                playlist.shuffle();
            }
            return playlist;
        }

        public void cancel() {
            state = Source.CANCELLED;
        }

        public boolean isCancelled() {
            return state == Source.CANCELLED;
        }
    }

    /**
     * A playlist saved as JSON with the time it was saved, in the app's private files.
     */
    public static class Store {

        public enum State { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        public volatile State state = State.PENDING;
        public long savedTimeMillis;
        private JSONObject json;

        public Store() {
        }

        public Store(Playlist playlist) {
            try {
                // A conversion failure leaves json null and sets state to FAILED, and write then
                // throws.
                json = playlist.toJson();
            } catch (JSONException e) {
                state = State.FAILED;
            }
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public void write(DataOutputStream out) throws IOException {
            if (json == null) {
                throw new IOException("playlist could not be written as JSON");
            }
            // The layout is an 8-byte big-endian save time, a 4-byte length, then that many UTF-8
            // bytes; load reads them in the same order.
            savedTimeMillis = System.currentTimeMillis();
            byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
            out.writeLong(savedTimeMillis);
            out.writeInt(bytes.length);
            out.write(bytes);
        }

        /**
         * Throws FileNotFoundException when the file is absent.
         */
        public void load(Context context, String filename) throws IOException {
            state = State.RUNNING;
            // openFileInput runs before the try, so a missing file throws FileNotFoundException
            // unwrapped, and state stays RUNNING.
            DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
            try {
                savedTimeMillis = in.readLong();
                // A truncated file ends in EOFException, and a negative length in
                // NegativeArraySizeException. Both, like a JSONException, are caught below, set
                // FAILED and are rethrown wrapped.
                byte[] bytes = new byte[in.readInt()];
                in.readFully(bytes);
                json = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
            } catch (JSONException | IOException | RuntimeException e) {
                state = State.FAILED;
                throw new IOException(e);
            } finally {
                in.close();
            }
            // Only a state still RUNNING becomes FINISHED, so a value set meanwhile through the
            // public field is kept.
            if (state == State.RUNNING) {
                state = State.FINISHED;
            }
        }
    }
}
