package com.cyrevik.Al_Shatri;

/**
 * Answer of a {@link TrackInfoTask}, delivered on the main thread.
 */
public interface TrackInfoListener {
    void onTrackInfo(ListenerStats info);

    void onError();
}
