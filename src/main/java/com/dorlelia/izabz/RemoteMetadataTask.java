/*
 * Points MetadataTask's retriever at a URL, so the tags come from the remote file.
 */
package com.dorlelia.izabz;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote file, executed with its URL.
 */
public class RemoteMetadataTask extends MetadataTask<String> {

    public RemoteMetadataTask(Listener listener) {
        super(listener);
    }

    @Override
    protected void setSource(MediaMetadataRetriever retriever, String url) {
        // The empty map adds no request headers.
        retriever.setDataSource(url, new HashMap<String, String>());
    }
}
