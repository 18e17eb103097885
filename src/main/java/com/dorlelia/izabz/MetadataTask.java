/*
 * Base for tasks that read title, album, artist and year with MediaMetadataRetriever: subclasses
 * only choose the source through setSource, and doInBackground does the reading and the delivery.
 */
package com.dorlelia.izabz;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Reads a track's tags in the background and hands them to the listener unless the task was
 * cancelled. A source that can't be read gives null tags, so the caller still hears back.
 */
public abstract class MetadataTask<P> extends AsyncTask<P, Void, Void> {

    public interface Listener {
        void onMetadata(String title, String album, String artist, String year);
    }

    private final Listener listener;

    protected MetadataTask(Listener listener) {
        this.listener = listener;
    }

    /**
     * Points the retriever at the source. The tag reading tasks override this.
     */
    protected void setSource(MediaMetadataRetriever retriever, P source) {
    }

    @Override
    protected Void doInBackground(P... sources) {
        String title = null, album = null, artist = null, year = null;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first source is used; calling with none throws here and is caught, giving
            // all nulls.
            setSource(retriever, sources[0]);
            title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        } catch (RuntimeException error) {
            // A failure at any step keeps the tags read so far and leaves the rest null.
            error.printStackTrace();
        } finally {
            try {
                // Released on every path, including after a failure.
                retriever.release();
            } catch (IOException ignored) {
            }
        }
        if (!isCancelled()) {
            // Called from doInBackground, so the listener runs on the background thread, not the
            // main thread.
            listener.onMetadata(title, album, artist, year);
        }
        return null;
    }
}
