/*
 * Opens an app asset's byte range with a MediaMetadataRetriever in the background and returns
 * empty stats when it reads as media, or null when it doesn't.
 */
package com.cyrevik.Al_Shatri;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Checks that an asset track can be opened as media; the descriptor is closed afterwards.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {

    public AssetInfoTask(TrackInfoListener listener) {
        super(listener);
    }

    @Override
    protected ListenerStats doInBackground(AssetFileDescriptor... params) {
        // Only the first descriptor is examined; any further params are ignored.
        AssetFileDescriptor afd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length matter because an asset's descriptor points into a larger
            // file, so reading it from its start would read the wrong bytes.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return ListenerStats.empty();
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            // The finally block runs on both returns, so the retriever and descriptor are released
            // whether or not the source was accepted.
            release(retriever);
            try {
                afd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
