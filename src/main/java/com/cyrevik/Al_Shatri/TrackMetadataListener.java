package com.cyrevik.Al_Shatri;

/**
 * Another form of the track info callback, kept for MetadataTrackInfoListener.
 */
public interface TrackMetadataListener {
    void onMetadataObtained(TrackMetadata metadata);
}
