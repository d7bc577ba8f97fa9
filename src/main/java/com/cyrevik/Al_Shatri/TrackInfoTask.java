package com.cyrevik.Al_Shatri;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Looks up a track in the background; a null result means the track couldn't be read.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, ListenerStats> {

    protected final TrackInfoListener listener;

    protected TrackInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(ListenerStats result) {
        if (result == null) {
            listener.onError();
        } else {
            listener.onTrackInfo(result);
        }
    }

    /**
     * Lets a retriever go; failing to release it changes nothing for the lookup.
     */
    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
    }
}
