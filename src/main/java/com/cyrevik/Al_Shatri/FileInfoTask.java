package com.cyrevik.Al_Shatri;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Checks that a track given by a local path or an http(s) url can be opened as media.
 */
public class FileInfoTask extends TrackInfoTask<String> {

    public FileInfoTask(TrackInfoListener listener) {
        super(listener);
    }

    @Override
    protected ListenerStats doInBackground(String... params) {
        String path = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (path.startsWith("http://") || path.startsWith("https://")) {
                retriever.setDataSource(path, new HashMap<String, String>());
            } else {
                retriever.setDataSource(path);
            }
            return ListenerStats.empty();
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            release(retriever);
        }
    }
}
