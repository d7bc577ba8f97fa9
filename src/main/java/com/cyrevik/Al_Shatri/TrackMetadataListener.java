package com.cyrevik.Al_Shatri;

/**
 * Another form of the track info callback, kept for Audio23562$17.
 */
public interface TrackMetadataListener {
    void onMetadataObtained(TrackMetadata metadata);
}
