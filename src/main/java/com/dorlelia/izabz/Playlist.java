/*
 * Holds one screen's tracks and the state for playing through them: currentIndex names an item,
 * and play order maps positions to item indices, either directly or through shuffleOrder when
 * shuffling. Loader reads and writes the saved form as JSON in private files, Expander builds a
 * fresh playlist from parallel track arrays, and the Loader constructor turns a loaded one into a
 * live playlist. The index starts at -1, meaning no current track.
 */
package com.dorlelia.izabz;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

/**
 * The tracks of one audio screen, with its play order, modes and current track.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum ExpandMode { AUTOMATIC, MANUAL }

    public enum AdvanceReason { MANUAL, COMPLETED }

    /**
     * Created once by ensureInitialized and shared by all playlists.
     */
    private static Random random;

    public String id;
    public String title;
    public String description;
    public String author;
    public String language;
    public String fileName;
    public String path;
    public String assetFolder;
    public String className;
    public ArrayList<AudioItem> items = new ArrayList<>();
    /**
     * shuffleOrder.get(position) is an item index; e.g. [2, 0, 1] plays item 2, then 0, then 1.
     * isShuffled keeps it the same size as items.
     */
    public ArrayList<Integer> shuffleOrder = new ArrayList<>();
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ExpandMode expandMode = ExpandMode.AUTOMATIC;
    /**
     * Neither saved nor loaded; every playlist starts Stopped.
     */
    public AudioService.State playerState = AudioService.State.Stopped;
    /**
     * When the items were expanded; saved with the playlist, so a load can tell its age.
     */
    public long timestamp;
    private int currentIndex = -1;

    private Playlist() {
    }

    /**
     * Copies the loaded playlist's saved fields; items is the same list object, not a copy, while
     * shuffleOrder, the current index and the player state start fresh. The loader must already
     * hold a playlist.
     */
    public Playlist(Loader loader, Context context) {
        Playlist source = loader.playlist;
        id = source.id;
        title = source.title;
        description = source.description;
        author = source.author;
        language = source.language;
        fileName = source.fileName;
        path = source.path;
        assetFolder = source.assetFolder;
        className = source.className;
        items = source.items;
        shuffleMode = source.shuffleMode;
        repeatMode = source.repeatMode;
        expandMode = source.expandMode;
        timestamp = source.timestamp;
    }

    public static void ensureInitialized() {
        if (random == null) {
            random = new Random();
        }
    }

    public static boolean isExpandable(Context context) {
        return context.getResources().getBoolean(R.bool.playlist_expandable);
    }

    /**
     * Playlists match by id only; a null id never matches, not even itself.
     */
    public boolean isSame(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    public int size() {
        return items == null ? 0 : items.size();
    }

    /**
     * Makes a new random play order of all the items.
     */
    public void shuffle() {
        ensureInitialized();
        shuffleOrder = new ArrayList<>();
        // Starts from the order 0 to size-1, so each item appears exactly once after shuffling.
        for (int i = 0; i < size(); i++) {
            shuffleOrder.add(i);
        }
        Collections.shuffle(shuffleOrder, random);
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUrl(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.url;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    /**
     * Moves to the next track in play order. A finished track follows the repeat mode: one track
     * stays, all tracks wraps, off ends after the last. A manual move always wraps.
     *
     * @return False when there is no next track.
     */
    public boolean moveToNext(AdvanceReason reason) {
        int count = size();
        if (count == 0) {
            return false;
        }
        // With ONE_TRACK a finished track stays current and true is returned without moving; a
        // manual skip still moves on.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        // With no valid current track the move lands on position 0, the first item in play order.
        int position = isValidIndex(currentIndex) ? getPosition(currentIndex) + 1 : 0;
        // Example with 3 items at the last position: COMPLETED with OFF returns false and keeps
        // the current index, while ALL_TRACKS or MANUAL moves to position 0.
        if (position >= count) {
            if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.OFF) {
                return false;
            }
            position = 0;
        }
        currentIndex = getIndexAt(position);
        return true;
    }

    public boolean moveToPrevious() {
        int count = size();
        if (count == 0) {
            return false;
        }
        // An invalid current index counts as position 0, so the move lands on the last item in
        // play order.
        int position = isValidIndex(currentIndex) ? getPosition(currentIndex) : 0;
        // Adding count before the modulo keeps the result non-negative: from position 0 of 3 it
        // gives (0 + 3 - 1) % 3 = 2.
        currentIndex = getIndexAt((position + count - 1) % count);
        return true;
    }

    private boolean isShuffled() {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return false;
        }
        // A missing order or one of another size, e.g. after items changed, is replaced by a new
        // full shuffle, so the old play order is lost.
        if (shuffleOrder == null || shuffleOrder.size() != size()) {
            shuffle();
        }
        return true;
    }

    private int getPosition(int index) {
        // Both position helpers go through isShuffled, so switching to SHUFFLE creates the order
        // on first use.
        return isShuffled() ? shuffleOrder.indexOf(index) : index;
    }

    private int getIndexAt(int position) {
        return isShuffled() ? shuffleOrder.get(position) : position;
    }

    /**
     * Reads and writes a playlist as JSON in a file of the app's private files.
     */
    public static class Loader {

        public enum State { PENDING, RUNNING, CANCELLED, ERROR, DONE }

        /**
         * volatile so that another thread can set CANCELLED and have the read loop in load stop at
         * the next chunk.
         */
        public volatile State state = State.PENDING;
        public long timestamp;
        /**
         * Replaced only when a load fully succeeds.
         */
        private Playlist playlist;

        public Loader() {
        }

        public Loader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * True once the loader has been cancelled.
         */
        public boolean isFinished() {
            return state == State.CANCELLED;
        }

        /**
         * A missing or unreadable file throws; a file that is not a playlist leaves the state ERROR.
         */
        public void load(Context context, String fileName) throws IOException {
            // Any state but RUNNING at the check after reading, e.g. CANCELLED set from another
            // thread, returns without parsing.
            state = State.RUNNING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(fileName)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1 && state == State.RUNNING; ) {
                    bytes.write(buffer, 0, n);
                }
            } catch (IOException e) {
                // ERROR is set before rethrowing so callers that poll state see the failure.
                state = State.ERROR;
                throw e;
            }
            if (state != State.RUNNING) {
                return;
            }
            try {
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                Playlist loaded = new Playlist();
                // optString with a null fallback reads absent keys as null; save drops null
                // values, so null fields come back as null.
                loaded.id = json.optString("id", null);
                loaded.title = json.optString("title", null);
                loaded.description = json.optString("description", null);
                loaded.author = json.optString("author", null);
                loaded.language = json.optString("language", null);
                loaded.fileName = json.optString("fileName", null);
                loaded.path = json.optString("path", null);
                loaded.assetFolder = json.optString("assetFolder", null);
                loaded.className = json.optString("className", null);
                // timestamp, the three modes, items, and each item's url and type are required: a
                // missing one throws JSONException and an unknown enum name
                // IllegalArgumentException, both giving ERROR.
                loaded.timestamp = json.getLong("timestamp");
                loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                loaded.expandMode = ExpandMode.valueOf(json.getString("expandMode"));
                JSONArray array = json.getJSONArray("items");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject entry = array.getJSONObject(i);
                    AudioItem.Builder builder = new AudioItem.Builder();
                    builder.url = entry.getString("url");
                    builder.title = entry.optString("title", null);
                    builder.description = entry.optString("description", null);
                    builder.type = AudioItem.Type.valueOf(entry.getString("type"));
                    loaded.items.add(builder.build());
                }
                // Set only after every item parsed, so a failed load leaves the previous playlist
                // in place.
                playlist = loaded;
                timestamp = loaded.timestamp;
                state = State.DONE;
            } catch (JSONException | IllegalArgumentException e) {
                state = State.ERROR;
            }
        }

        /**
         * Replaces any earlier content of the file; the loader must hold a playlist. Android's put
         * removes a key given null, so null string fields are simply left out.
         */
        public void save(Context context, String fileName) throws IOException {
            try {
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    array.put(new JSONObject().put("url", item.url).put("title", item.title)
                            .put("description", item.description).put("type", item.type.name()));
                }
                JSONObject json = new JSONObject().put("id", playlist.id).put("title", playlist.title)
                        .put("description", playlist.description).put("author", playlist.author)
                        .put("language", playlist.language).put("fileName", playlist.fileName)
                        .put("path", playlist.path).put("assetFolder", playlist.assetFolder)
                        .put("className", playlist.className).put("timestamp", playlist.timestamp)
                        .put("shuffleMode", playlist.shuffleMode.name()).put("repeatMode", playlist.repeatMode.name())
                        .put("expandMode", playlist.expandMode.name()).put("items", array);
                try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                    out.write(json.toString().getBytes("UTF-8"));
                }
                state = State.DONE;
            } catch (JSONException e) {
                state = State.ERROR;
                // Wrapped so callers handle a single exception type for any failed save.
                throw new IOException(e);
            }
        }
    }

    /**
     * Builds a playlist, its items made from the track arrays.
     */
    public static class Expander {

        public enum State { PENDING, RUNNING, CANCELLED, DONE }

        public volatile State state = State.PENDING;
        public String id;
        public String fileName;
        public String title;
        public String description;
        public String author;
        public String language;
        public String path;
        public String className;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public ArrayList<AudioItem> items;
        public long timestamp;

        /**
         * A playlist of this screen: its id is the screen's class name.
         */
        public Expander(Context context) {
            // The id is the full class name of the context passed in, typically the screen's
            // activity; fileName is null.
            this(context.getClass().getName(), null);
        }

        public Expander(String id, String fileName) {
            this.id = id;
            this.fileName = fileName;
        }

        /**
         * One item for each file; the four arrays must have the same length, or there are none.
         */
        public Expander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            state = State.RUNNING;
            items = new ArrayList<>();
            // With mismatched lengths no items are added, yet the expander still ends DONE with an
            // empty list and a timestamp.
            if (files.length == titles.length && files.length == descriptions.length && files.length == types.length) {
                for (int i = 0; i < files.length; i++) {
                    // A cancel from another thread stops between items, leaving the items built so
                    // far, state CANCELLED and no new timestamp.
                    if (state == State.CANCELLED) {
                        return this;
                    }
                    AudioItem.Builder builder = new AudioItem.Builder();
                    builder.url = files[i];
                    builder.title = titles[i];
                    builder.description = descriptions[i];
                    // A type name that is not an AudioItem.Type constant throws
                    // IllegalArgumentException out of expand, leaving state RUNNING.
                    builder.type = AudioItem.Type.valueOf(types[i]);
                    items.add(builder.build());
                }
            }
            // build passes this to the playlist and save stores it, so a later load can tell how
            // old the items are.
            timestamp = System.currentTimeMillis();
            state = State.DONE;
            return this;
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.fileName = fileName;
            playlist.title = title;
            playlist.description = description;
            playlist.author = author;
            playlist.language = language;
            playlist.path = path;
            playlist.className = className;
            playlist.expandMode = expandMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // Before expand, items is null and the playlist keeps its own empty list; after it,
            // both share the same list.
            if (items != null) {
                playlist.items = items;
            }
            playlist.timestamp = timestamp;
            return playlist;
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        /**
         * True once the expander has been cancelled.
         */
        public boolean isFinished() {
            return state == State.CANCELLED;
        }
    }
}
