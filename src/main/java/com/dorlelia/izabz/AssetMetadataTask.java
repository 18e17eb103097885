/*
 * Hands an asset's byte range to the metadata retriever for MetadataTask.
 */
package com.dorlelia.izabz;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset file, executed with its AssetFileDescriptor, which it closes.
 */
public class AssetMetadataTask extends MetadataTask<AssetFileDescriptor> {

    public AssetMetadataTask(Listener listener) {
        super(listener);
    }

    @Override
    protected void setSource(MediaMetadataRetriever retriever, AssetFileDescriptor file) {
        try {
            // The offset and length pick the asset's slice of the shared descriptor; the finally
            // closes it whether setDataSource succeeds or throws, and a failing close is ignored.
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
        } finally {
            try {
                file.close();
            } catch (IOException ignored) {
            }
        }
    }
}
