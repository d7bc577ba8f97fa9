package com.cyrevik.Al_Shatri;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;
import java.util.Map;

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
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("User-Agent", "Mozilla/5.0");
                retriever.setDataSource(path, headers);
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
