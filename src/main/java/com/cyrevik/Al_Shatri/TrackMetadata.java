package com.cyrevik.Al_Shatri;

/**
 * Tags of a track, as MetadataTrackInfoListener reads them.
 */
public class TrackMetadata {
    public String artist;
    public String album;
    public String year;
}
