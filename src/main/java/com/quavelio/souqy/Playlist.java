/*
 * Holds a list of audio items and decides which one plays next. The current index points into the
 * list, while next() and previous() walk a play order that is either the list order or a shuffled
 * permutation of item indexes, rebuilt by currentPosition() whenever it is missing or sized
 * differently. AudioService reads and moves the current index and writes playerState back onto the
 * playlist. Three nested classes make instances: PlaylistBuilder straight from resource arrays,
 * PlaylistExpander by also reading the M3U or PLS files those arrays name, and PlaylistLoader from
 * a JSON file in app storage, which it can also write.
 */
package com.quavelio.souqy;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * An ordered list of audio items with a current index, an order (sequential or shuffled) and a
 * repeat mode. Asset items are found under {@code audioFolder} in the app's assets.
 */
public class Playlist {
    private static final String TAG = "Playlist";
    /**
     * Asset folder for new playlists, and the only folder PlaylistExpander reads asset playlist
     * files from, whatever audioFolder a playlist holds.
     */
    static final String AUDIO_FOLDER = "audio";

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum PlaylistOrder { SEQUENTIAL, SHUFFLE }

    public enum PlaylistSource { AUTOMATIC }

    /**
     * MANUAL is a skip; AudioService passes TRACK_COMPLETED both when a track ends and when one
     * fails to play.
     */
    public enum AdvanceReason { MANUAL, TRACK_COMPLETED }

    public String id;
    public String title;
    /**
     * AudioService passes it to AudioItem.getAssetPath for non-remote items; a loaded playlist
     * takes the saved value, which may be null.
     */
    public String audioFolder = AUDIO_FOLDER;
    public String artist;
    public String artworkUrl;
    public String album;
    public String year;
    public String description;
    public String category;
    public String author;
    public String className;
    public PlaylistSource source;
    public PlaylistOrder order = PlaylistOrder.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Written by AudioService on each state change; PlaylistLoader does not save it.
     */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    /**
     * The caller's List is kept as given, not copied.
     */
    private final List<AudioItem> items;
    /**
     * -1 means no current item; setCurrentIndex does not check range, so getCurrentItem returns
     * null for any out-of-range value.
     */
    private int currentIndex = -1;
    /** The shuffled play order: positions -> item indexes; null until shuffled. */
    private int[] shuffled;

    Playlist(String id, List<AudioItem> items) {
        this.id = id;
        this.items = items;
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    public String getUri(int index) {
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    /**
     * Matches with AudioItem.areEqual and returns the first match, so later duplicates of a track
     * are never found.
     */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (AudioItem.areEqual(items.get(i), item)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Compares uri only; a null uri never matches and gives -1.
     */
    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (uri != null && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /** Same playlist identity (id), whatever its items. */
    public boolean isSamePlaylist(Playlist other) {
        // Two distinct objects count as the same only when both have the same non-null id; a null
        // id matches only the object itself.
        return other != null && (other == this || (id != null && id.equals(other.id)));
    }

    /** The very same playlist object (a reloaded copy of it is not). */
    public boolean sameAs(Playlist other) {
        return other == this;
    }

    /** Same shuffled play order (or both never shuffled). */
    public boolean hasSameOrder(Playlist other) {
        // Arrays.equals is also true when both shuffled arrays are null.
        return other != null && Arrays.equals(shuffled, other.shuffled);
    }

    /** Makes a new random play order that starts with the current track. */
    public void shuffle() {
        // Every index but the current one is shuffled and the current one is then put first, so
        // the playing track keeps its place and next() moves to a random other one. Example: 4
        // items with current 2 give something like [2, 0, 3, 1]; with no valid current index all
        // items are shuffled.
        List<Integer> order = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            if (i != currentIndex) {
                order.add(i);
            }
        }
        Collections.shuffle(order);
        // An out-of-range current index was not skipped above, so it is not added either.
        if (isValidIndex(currentIndex)) {
            order.add(0, currentIndex);
        }
        shuffled = new int[order.size()];
        for (int i = 0; i < shuffled.length; i++) {
            shuffled[i] = order.get(i);
        }
    }

    /** The item index at a position of the play order. */
    private int indexAt(int position) {
        // Reads shuffled without a check; next() and previous() call currentPosition() first,
        // which builds it.
        return order == PlaylistOrder.SHUFFLE ? shuffled[position] : position;
    }

    /** The play-order position of the current item, -1 when there is none. */
    private int currentPosition() {
        // Rebuilds the order when none exists or the item count no longer matches, so indexAt
        // never reads past the array.
        if (order == PlaylistOrder.SHUFFLE && (shuffled == null || shuffled.length != items.size())) {
            shuffle();
        }
        // Linear search; -1 when the current index is -1 or outside the list, which next() turns
        // into position 0, the start of the order.
        for (int p = 0; p < items.size(); p++) {
            if (indexAt(p) == currentIndex) {
                return p;
            }
        }
        return -1;
    }

    /**
     * Moves to the next track in play order. MANUAL always moves on, wrapping at the end;
     * TRACK_COMPLETED follows the repeat mode (ONE_TRACK stays, ALL_TRACKS wraps, OFF stops after
     * the last). Returns whether there is a track to play.
     */
    public boolean next(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        boolean completed = reason == AdvanceReason.TRACK_COMPLETED;
        // ONE_TRACK keeps the same index after a completed track; a manual next still moves on.
        if (completed && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        // Example: 3 items in list order with current 2 give position 3, which wraps to 0 for a
        // manual skip or ALL_TRACKS, and returns false for a completed track under OFF.
        int position = currentPosition() + 1;
        if (position >= items.size()) {
            if (completed && repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        // Under SHUFFLE the index comes from the permutation, so the new current track is the next
        // one in the shuffled order, not in the list.
        currentIndex = indexAt(position);
        return true;
    }

    /** Moves to the previous track in play order, wrapping to the last. */
    public void previous() {
        if (items.isEmpty()) {
            return;
        }
        // Position 0, or -1 with no current item, wraps to the last position; with 3 items that is
        // position 2.
        int position = currentPosition();
        currentIndex = indexAt(position <= 0 ? items.size() - 1 : position - 1);
    }

    /** Logs that a screen is syncing its playlist with the service's. */
    public static void logState() {
        // Only logs, with the calling thread's name; it changes nothing.
        Log.d(TAG, "syncing playlist with the service on " + Thread.currentThread().getName());
    }

    /** True when the arrays hold an expandable ("playlist") entry. Note: types first. */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        // Only as far as both arrays reach is read, so a type beyond the end of the files array is
        // ignored.
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesRes);
        String[] files = res.getStringArray(filesRes);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.fromString(types[i]) == AudioItem.TrackType.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    /**
     * files sets the count; through at(), shorter titles, descriptions or types arrays give null
     * for the missing places.
     */
    private static List<AudioItem> tracks(String[] files, String[] titles, String[] descriptions, String[] types) {
        List<AudioItem> list = new ArrayList<AudioItem>();
        for (int i = 0; i < files.length; i++) {
            list.add(new AudioItem(at(titles, i), at(descriptions, i), files[i],
                    AudioItem.TrackType.fromString(at(types, i))));
        }
        return list;
    }

    private static String at(String[] a, int i) {
        return (a != null && i < a.length) ? a[i] : null;
    }

    /**
     * Reads the tracks an M3U or PLS playlist lists, as "audio" items. Titles come from #EXTINF or
     * TitleN, else from the file name.
     */
    static List<AudioItem> parsePlaylist(String text, String description) {
        List<AudioItem> list = new ArrayList<AudioItem>();
        // Splits on both CRLF and LF; a lone CR does not split.
        String[] lines = text.split("\r?\n");
        // PLS is detected only by a leading [playlist] line, ignoring case and leading whitespace;
        // anything else is read as M3U.
        if (text.trim().toLowerCase(Locale.US).startsWith("[playlist]")) {
            // TreeMap keeps tracks in ascending number order, so File2 comes before File10
            // whatever the line order; a repeated number keeps the last value.
            Map<Integer, String> files = new TreeMap<Integer, String>();
            Map<Integer, String> titles = new TreeMap<Integer, String>();
            for (String line : lines) {
                int eq = line.indexOf('=');
                if (eq < 0) {
                    continue;
                }
                String key = line.substring(0, eq).trim().toLowerCase(Locale.US);
                String value = line.substring(eq + 1).trim();
                // Keys are routed by their file or title prefix and others, such as
                // NumberOfEntries, are skipped; only a purely numeric rest counts, so "filename=x"
                // is dropped.
                Map<Integer, String> target = key.startsWith("file") ? files : key.startsWith("title") ? titles : null;
                String number = key.replaceFirst("^(file|title)", "");
                if (target != null && number.matches("\\d+")) {
                    target.put(Integer.valueOf(number), value);
                }
            }
            for (Map.Entry<Integer, String> e : files.entrySet()) {
                // A file with no TitleN of the same number gets null and so takes its name from
                // the uri.
                list.add(listed(e.getValue(), titles.get(e.getKey()), description));
            }
        } else {
            String title = null;
            for (String line : lines) {
                line = line.trim();
                // An #EXTINF title applies only to the next uri line and is cleared after it;
                // "#EXTINF:123,My Song" gives "My Song". Other # lines and blank lines are
                // skipped.
                if (line.toUpperCase(Locale.US).startsWith("#EXTINF:")) {
                    int comma = line.indexOf(',');
                    title = comma < 0 ? null : line.substring(comma + 1).trim();
                } else if (line.length() > 0 && !line.startsWith("#")) {
                    list.add(listed(line, title, description));
                    title = null;
                }
            }
        }
        return list;
    }

    private static AudioItem listed(String uri, String title, String description) {
        if (title == null || title.length() == 0) {
            title = uri.substring(uri.lastIndexOf('/') + 1);
        }
        return new AudioItem(title, description, uri, AudioItem.TrackType.AUDIO);
    }

    private static String readText(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            // A read of 0 also ends the loop; the finally closes the stream even when reading
            // fails.
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            // Bytes are collected first and decoded once as UTF-8, so a multi-byte character split
            // across two reads still decodes correctly.
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }

    /** Builds a playlist from the four resource arrays, without expanding anything. */
    public static class PlaylistBuilder {
        public String id;
        public PlaylistSource source;
        public PlaylistOrder order = PlaylistOrder.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String className;
        private List<AudioItem> items = new ArrayList<AudioItem>();

        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources res = context.getResources();
            // Replaces any items set earlier; the files array sets the number of items.
            items = tracks(res.getStringArray(filesRes), res.getStringArray(titlesRes),
                    res.getStringArray(descriptionsRes), res.getStringArray(typesRes));
            return this;
        }

        public Playlist build() {
            // Order and repeat mode are copied; shuffled stays null until a SHUFFLE playlist first
            // moves, when currentPosition() builds it.
            Playlist playlist = new Playlist(id, items);
            playlist.source = source;
            playlist.order = order;
            playlist.repeatMode = repeatMode;
            playlist.className = className;
            return playlist;
        }
    }

    /**
     * Reads and writes a playlist, with the time it was saved, as a JSON file in the app's files
     * dir. The managers cancel it by setting {@code state} to CANCELLED.
     */
    public static class PlaylistLoader {
        /** STOPPING: the read ended early, the file held no tracks. */
        public enum State { PENDING, RUNNING, STOPPING, FINISHED, CANCELLED }

        /**
         * Volatile because another thread may set CANCELLED while read() runs.
         */
        public volatile State state = State.PENDING;
        /**
         * Milliseconds since the epoch: set by write() when it saves and by read() from the file.
         */
        public long savedTimeMillis;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isStopping() {
            return state == State.STOPPING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /** Throws FileNotFoundException when there is no such file, IOException when it is corrupt. */
        public void read(Context context, String filename) throws IOException {
            // A cancel before the start leaves the playlist untouched; the check after reading
            // means a cancel during the file I/O skips parsing.
            if (isCancelled()) {
                return;
            }
            state = State.RUNNING;
            String text = readText(context.openFileInput(filename));
            if (isCancelled()) {
                return;
            }
            try {
                JSONObject json = new JSONObject(text);
                JSONArray list = json.getJSONArray("items");
                List<AudioItem> tracks = new ArrayList<AudioItem>();
                for (int i = 0; i < list.length(); i++) {
                    JSONObject o = list.getJSONObject(i);
                    AudioItem item = new AudioItem(str(o, "title"), str(o, "description"), o.getString("uri"),
                            AudioItem.TrackType.valueOf(o.getString("type")));
                    item.album = str(o, "album");
                    item.artist = str(o, "artist");
                    item.year = str(o, "year");
                    tracks.add(item);
                }
                Playlist p = new Playlist(str(json, "id"), tracks);
                p.title = str(json, "title");
                p.audioFolder = str(json, "audioFolder");
                p.artist = str(json, "artist");
                p.artworkUrl = str(json, "artworkUrl");
                p.album = str(json, "album");
                p.year = str(json, "year");
                p.description = str(json, "description");
                p.category = str(json, "category");
                p.author = str(json, "author");
                p.className = str(json, "className");
                // source may be null, but order, repeatMode and savedTimeMillis must be present or
                // the file counts as corrupt.
                p.source = json.isNull("source") ? null : PlaylistSource.valueOf(json.getString("source"));
                p.order = PlaylistOrder.valueOf(json.getString("order"));
                p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                savedTimeMillis = json.getLong("savedTimeMillis");
                // Assigned only after every field parsed, so a corrupt file leaves the previous
                // playlist in place.
                playlist = p;
            } catch (JSONException | IllegalArgumentException e) {
                // The state becomes FINISHED before the exception leaves, so the loader does not
                // stay RUNNING.
                state = State.FINISHED;
                throw new IOException("Corrupt playlist file " + filename, e);
            }
            if (!isCancelled()) {
                // A cancel during parsing keeps CANCELLED even though playlist was replaced; an
                // empty list gives STOPPING.
                state = playlist.size() == 0 ? State.STOPPING : State.FINISHED;
            }
        }

        public Playlist createPlaylist(Context context) {
            // The playlist from the constructor or from read(), or null if neither gave one;
            // context is not used.
            return playlist;
        }

        public void write(Context context, String filename) throws IOException {
            // write() does not check CANCELLED, and the finally always ends it in FINISHED, even
            // when it throws.
            state = State.RUNNING;
            try {
                JSONObject json = new JSONObject();
                json.put("id", playlist.id);
                json.put("title", playlist.title);
                json.put("audioFolder", playlist.audioFolder);
                json.put("artist", playlist.artist);
                json.put("artworkUrl", playlist.artworkUrl);
                json.put("album", playlist.album);
                json.put("year", playlist.year);
                json.put("description", playlist.description);
                json.put("category", playlist.category);
                json.put("author", playlist.author);
                json.put("className", playlist.className);
                // org.json drops a key put with a null value, so null fields are simply absent and
                // str() reads them back as null.
                json.put("source", playlist.source == null ? null : playlist.source.name());
                json.put("order", playlist.order.name());
                json.put("repeatMode", playlist.repeatMode.name());
                JSONArray list = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject o = new JSONObject();
                    o.put("title", item.title);
                    o.put("description", item.description);
                    o.put("uri", item.uri);
                    o.put("album", item.album);
                    o.put("artist", item.artist);
                    o.put("year", item.year);
                    o.put("type", item.type.name());
                    list.put(o);
                }
                json.put("items", list);
                // Taken before the file is opened; read() restores it from the file.
                savedTimeMillis = System.currentTimeMillis();
                json.put("savedTimeMillis", savedTimeMillis);
                // MODE_PRIVATE replaces any earlier file of that name.
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                } finally {
                    out.close();
                }
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                state = State.FINISHED;
            }
        }

        private static String str(JSONObject o, String key) {
            // A missing key and a JSON null both give null; otherwise optString turns the value
            // into a string.
            return o.isNull(key) ? null : o.optString(key);
        }
    }

    /**
     * Builds a playlist from the four arrays, replacing each "playlist" entry (an M3U or PLS file,
     * a bundled asset under the audio folder or at an http(s) URL) by the tracks it lists. Runs on
     * the caller's (worker) thread; cancel() stops it between entries.
     */
    public static class PlaylistExpander {
        public final String id;
        public String title;
        public String artist;
        public String artworkUrl;
        public String album;
        public String year;
        public String description;
        public String category;
        public String author;
        /**
         * Uses the loader's State values; here only PENDING, RUNNING, FINISHED and CANCELLED
         * occur, never STOPPING.
         */
        private volatile PlaylistLoader.State state = PlaylistLoader.State.PENDING;
        private List<AudioItem> entries = new ArrayList<AudioItem>();

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public boolean isPending() {
            return state == PlaylistLoader.State.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.State.RUNNING;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.State.CANCELLED;
        }

        public void cancel() {
            state = PlaylistLoader.State.CANCELLED;
        }

        /**
         * Can be called more than once; each call appends its entries in order, and build()
         * expands them later.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            entries.addAll(tracks(files, titles, descriptions, types));
            return this;
        }

        /** Returns null when cancelled or when a listed playlist cannot be read. */
        public Playlist build() {
            // Cancel is checked before the start, before each entry and once more at the end, so a
            // cancel during the last fetch still returns null.
            if (isCancelled()) {
                return null;
            }
            state = PlaylistLoader.State.RUNNING;
            List<AudioItem> items = new ArrayList<AudioItem>();
            for (AudioItem entry : entries) {
                if (isCancelled()) {
                    return null;
                }
                // Non-playlist entries pass through unchanged; each playlist entry is replaced in
                // place by its tracks, keeping the order.
                if (entry.type != AudioItem.TrackType.PLAYLIST) {
                    items.add(entry);
                    continue;
                }
                try {
                    for (AudioItem item : parsePlaylist(fetch(entry), entry.description)) {
                        if (entry.isRemote()) {
                            // a remote playlist may name its tracks relative to its own URL
                            item.uri = new URL(new URL(entry.uri), item.uri).toString();
                        }
                        items.add(item);
                    }
                } catch (IOException e) {
                    // One unreadable playlist fails the whole build with null rather than a
                    // playlist without those tracks; a malformed URL also lands here, being an
                    // IOException.
                    Log.w(TAG, "Cannot read playlist " + entry.uri, e);
                    state = PlaylistLoader.State.FINISHED;
                    return null;
                }
            }
            if (isCancelled()) {
                return null;
            }
            state = PlaylistLoader.State.FINISHED;
            // Only descriptive fields are copied; order and repeat mode keep their defaults,
            // SEQUENTIAL and OFF.
            Playlist playlist = new Playlist(id, items);
            playlist.title = title;
            playlist.artist = artist;
            playlist.artworkUrl = artworkUrl;
            playlist.album = album;
            playlist.year = year;
            playlist.description = description;
            playlist.category = category;
            playlist.author = author;
            return playlist;
        }

        private static String fetch(AudioItem entry) throws IOException {
            if (entry.isRemote()) {
                HttpURLConnection conn = (HttpURLConnection) new URL(entry.uri).openConnection();
                // 15 seconds each for connecting and for any single read, so a stalled server
                // fails the build instead of blocking the worker indefinitely.
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(15000);
                try {
                    // Any code outside 200-299 counts as failure.
                    if (conn.getResponseCode() / 100 != 2) {
                        throw new IOException("HTTP " + conn.getResponseCode() + " for " + entry.uri);
                    }
                    return readText(conn.getInputStream());
                } finally {
                    // Runs after readText has consumed and closed the stream, since the return
                    // value is computed first.
                    conn.disconnect();
                }
            }
            // Non-remote entries are assets under AUDIO_FOLDER; uri list.m3u opens audio/list.m3u.
            Context context = AndromoApplication.getAppContext();
            if (context == null) {
                throw new IOException("No application context for asset " + entry.uri);
            }
            return readText(context.getAssets().open(AUDIO_FOLDER + "/" + entry.uri));
        }
    }
}
