// Stand-in for Glide's DecodeFormat, as this app calls it.
package com.bumptech.glide.load;

public enum DecodeFormat {
    PREFER_ARGB_8888, PREFER_RGB_565
}
