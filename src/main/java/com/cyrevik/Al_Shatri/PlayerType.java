package com.cyrevik.Al_Shatri;

/**
 * How the audio player takes its tracks; this app streams them.
 */
public enum PlayerType {
    STREAM
}
