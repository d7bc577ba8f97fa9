package com.cyrevik.Al_Shatri;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

/**
 * Only the decode format is changed; every other builder setting is left as it was.
 */
public class GlideConfiguration implements a {
    @Override
    public final void a(GlideBuilder builder) {
        // decode images in full ARGB_8888 quality
        builder.decodeFormat = DecodeFormat.PREFER_ARGB_8888;
    }
}
