// Stand-in for Glide's GlideBuilder, as this app calls it: only the decode format a configuration sets.
package com.bumptech.glide;

import com.bumptech.glide.load.DecodeFormat;

public class GlideBuilder {
    public DecodeFormat decodeFormat = DecodeFormat.PREFER_RGB_565;
}
