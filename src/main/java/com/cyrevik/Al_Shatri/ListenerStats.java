package com.cyrevik.Al_Shatri;

/**
 * Figures of a live stream's server. The shared {@link #empty()} instance stands for a track
 * without any, and callers tell it apart by identity.
 */
public class ListenerStats {

    private static final ListenerStats EMPTY = new ListenerStats(0, 0, 0, 0, 0, 0, "");

    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    private final String nowPlaying;

    /**
     * Arguments in the order of the server's stats page.
     */
    public ListenerStats(int currentListeners, int status, int peakListeners, int maxListeners, int uniqueListeners, int bitrate, String nowPlaying) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.nowPlaying = nowPlaying != null ? nowPlaying : "";
    }

    public static ListenerStats empty() {
        return EMPTY;
    }

    public String getNowPlaying() {
        return nowPlaying;
    }
}
